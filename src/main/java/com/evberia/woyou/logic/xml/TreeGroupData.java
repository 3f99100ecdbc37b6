package com.evberia.woyou.logic.xml;

import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Binding classes for the replies of the tree (organisation) group server, read by
 * {@link com.evberia.woyou.logic.group.TreeGroupManager}; element names in the annotations must
 * match the tags the server sends.
 */
public class TreeGroupData {

    /**
     * 结果码：加入树状群、发送群公告的返回，也是其他返回的公共部分
     */
    @XmlRootElement(name = "result")
    public static class Result {

        @XmlElement(name = "retcode")
        private int retcode;

        @XmlElement(name = "retdesc")
        private String retdesc;

        /**
         * RootGroup and TreeGroupMember extend Result, so their replies carry retcode and retdesc
         * beside their lists.
         */
        public int getRetcode() {
            return retcode;
        }

        public void setRetcode(int retcode) {
            this.retcode = retcode;
        }

        public String getRetdesc() {
            return retdesc;
        }

        public void setRetdesc(String retdesc) {
            this.retdesc = retdesc;
        }

    }

    /**
     * 一个树状群节点。作为 "tree_group_model" 传给群详情页，所以是Serializable；byteData只缓存
     * 已下载的群头像，不来自服务器。
     */
    @XmlRootElement(name = "groupInfo")
    public static class GroupInfo implements Serializable {

        /**
         * GroupInfo is passed between screens as "tree_group_model"; a fixed id keeps the
         * serialized form matching across builds.
         */
        private static final long serialVersionUID = 1L;

        @XmlElement(name = "groupId")
        private String groupId;

        @XmlElement(name = "groupName")
        private String groupName;

        @XmlElement(name = "groupdesc")
        private String groupdesc;

        @XmlElement(name = "groupLogo")
        private String groupLogo;

        @XmlElement(name = "adminnick")
        private String adminnick;

        @XmlElement(name = "ownerId")
        private String ownerId;

        /**
         * 路径式的关系id，下级群的关系id包含上级群的关系id
         */
        @XmlElement(name = "grouprelationId")
        private String grouprelationId;

        /**
         * "1" 表示有下级群
         */
        @XmlElement(name = "ifHasSon")
        private String ifHasSon;

        /**
         * 上级群id，顶层群为空或 "null"
         */
        @XmlElement(name = "fatherId")
        private String fatherId;

        /**
         * 成员数
         */
        @XmlElement(name = "membernumer")
        private String membernumer;

        /**
         * Has no XmlElement, so the parser never fills it. It is set only through setByteData and
         * is serialized with the group.
         */
        private byte[] byteData;

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupdesc() {
            return groupdesc;
        }

        public void setGroupdesc(String groupdesc) {
            this.groupdesc = groupdesc;
        }

        public String getGroupLogo() {
            return groupLogo;
        }

        public void setGroupLogo(String groupLogo) {
            this.groupLogo = groupLogo;
        }

        public String getAdminnick() {
            return adminnick;
        }

        public void setAdminnick(String adminnick) {
            this.adminnick = adminnick;
        }

        public String getOwnerId() {
            return ownerId;
        }

        public void setOwnerId(String ownerId) {
            this.ownerId = ownerId;
        }

        /**
         * These fields have no setters; only the parser fills them.
         */
        public String getGrouprelationId() {
            return grouprelationId;
        }

        /**
         * Only "1" means the group has sub-groups; any other value, null included, means none.
         */
        public String getIfHasSon() {
            return ifHasSon;
        }

        /**
         * A top-level group gives empty or the text "null", so test for both and not only for
         * null.
         */
        public String getFatherId() {
            return fatherId;
        }

        public String getMembernumer() {
            return membernumer;
        }

        public byte[] getByteData() {
            return byteData;
        }

        public void setByteData(byte[] byteData) {
            this.byteData = byteData;
        }

    }

    /**
     * 根节点群或某个群的下级群列表
     */
    @XmlRootElement(name = "rootGroup")
    public static class RootGroup extends Result {

        /**
         * Created empty with the object; type tells the parser which class each groupInfo element
         * becomes.
         */
        @XmlElement(name = "groupInfo", type = GroupInfo.class)
        private List<GroupInfo> mGroupList = new ArrayList<TreeGroupData.GroupInfo>();

        public List<GroupInfo> getGroupList() {
            return mGroupList;
        }

    }

    /**
     * 成员的一项信息，名字为 memberconfig_nick 或 memberconfig_affiliation
     */
    @XmlRootElement(name = "memberInfoItem")
    public static class MemberInfoItem {

        /**
         * The item's name, memberconfig_nick or memberconfig_affiliation; gpMemInfoItemVal holds
         * its value.
         */
        @XmlElement(name = "memberInfoItemName")
        private String memberInfoItemName;

        @XmlElement(name = "gpMemInfoItemVal")
        private String gpMemInfoItemVal;

        public String getMemberInfoItemName() {
            return memberInfoItemName;
        }

        public String getGpMemInfoItemVal() {
            return gpMemInfoItemVal;
        }

    }

    /**
     * 一个树状群成员：成员账号和其信息项
     */
    @XmlRootElement(name = "gpMemItem")
    public static class TreeMemberInfo {

        @XmlElement(name = "memberId")
        private String memberId;

        @XmlElement(name = "memberInfoItem", type = MemberInfoItem.class)
        private List<MemberInfoItem> mMemberInfoItems = new ArrayList<TreeGroupData.MemberInfoItem>();

        public String getMemberId() {
            return memberId;
        }

        /**
         * Returns the list itself, not a copy; changes show in this member.
         */
        public List<MemberInfoItem> getMemberInfiItem() {
            return mMemberInfoItems;
        }

    }

    /**
     * 一页成员
     */
    @XmlRootElement(name = "groupList")
    public static class GroupMemberList {

        /**
         * Each gpMemItem element becomes one TreeMemberInfo in this list.
         */
        @XmlElement(name = "gpMemItem", type = TreeMemberInfo.class)
        private List<TreeMemberInfo> mGpMemItems = new ArrayList<TreeGroupData.TreeMemberInfo>();

        public List<TreeMemberInfo> getGpMemItemList() {
            return mGpMemItems;
        }

    }

    /**
     * 树状群成员列表的返回
     */
    @XmlRootElement(name = "treeGroupMember")
    public static class TreeGroupMember extends Result {

        /**
         * The reply nests treeGroupMember, then groupList, then gpMemItem, then memberInfoItem.
         */
        @XmlElement(name = "groupList")
        private GroupMemberList mGroupList = new GroupMemberList();

        public GroupMemberList getGroupList() {
            return mGroupList;
        }

    }
}
