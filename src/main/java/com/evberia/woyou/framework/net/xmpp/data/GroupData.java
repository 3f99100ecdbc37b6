package com.evberia.woyou.framework.net.xmpp.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Commands of the group component {32B8580E-E3D7-4a7a-8919-342A67928489}. Each carries my full
 * JID as {@code <from>} and the group JID (or the group service) as {@code <to>}; the other
 * elements are named as in the notifications (GroupNotification).
 */
public class GroupData {

    /**
     * Fields common to the group commands.
     */
    public abstract static class GroupCmdData extends SimpleXmlCmdData {

        /**
         * My full JID. Simple leaves out a null element, so an unset from is not sent.
         */
        @Element(name = "from", required = false)
        private String from;

        /**
         * The group JID, or the group service for 402, 421 and 422.
         */
        @Element(name = "to", required = false)
        private String to;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    /**
     * Command 402: create a group (to = the group service); answered by 4097.
     */
    @Root(name = "create", strict = false)
    public static class CreateCmdData extends GroupCmdData {

        /**
         * The String fields left null are left out of the XML.
         */
        @Element(name = "groupname", required = false)
        private String groupName;

        @Element(name = "groupdesc", required = false)
        private String groupDesc;

        @Element(name = "grouplabel", required = false)
        private String groupLabel;

        @Element(name = "groupnick", required = false)
        private String groupNick;

        /**
         * An int is never null, so groupsort is always written, 0 when unset.
         */
        @Element(name = "groupsort", required = false)
        private int groupSort;

        @Element(name = "grouptype", required = false)
        private String groupType;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupDesc() {
            return groupDesc;
        }

        public void setGroupDesc(String groupDesc) {
            this.groupDesc = groupDesc;
        }

        public String getGroupLabel() {
            return groupLabel;
        }

        public void setGroupLabel(String groupLabel) {
            this.groupLabel = groupLabel;
        }

        public String getGroupNick() {
            return groupNick;
        }

        public void setGroupNick(String groupNick) {
            this.groupNick = groupNick;
        }

        public int getGroupSort() {
            return groupSort;
        }

        public void setGroupSort(int groupSort) {
            this.groupSort = groupSort;
        }

        public String getGroupType() {
            return groupType;
        }

        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }
    }

    /**
     * Command 421: list my groups (to = the group service); answered by 4117.
     */
    @Root(name = "group-list", strict = false)
    public static class GetGroupListCmdData extends GroupCmdData {
    }

    /**
     * Command 420: delete a group; answered by 4115, members get 4116.
     */
    @Root(name = "destroy", strict = false)
    public static class DestroyCmdData extends GroupCmdData {

        /**
         * Optional; null leaves the element out.
         */
        @Element(name = "reason", required = false)
        private String reason;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Command 424: give a member an affiliation ("owner" hands the group over); answered by 4121,
     * members get 4135.
     */
    @Root(name = "set-affiliation", strict = false)
    public static class MemberSetAffiliationCmdData extends GroupCmdData {

        /**
         * "owner" hands the group to jid; any other value gives jid that affiliation.
         */
        @Element(name = "affiliation", required = false)
        private String affiliation;

        /**
         * The member whose affiliation changes.
         */
        @Element(name = "jid", required = false)
        private String jid;

        public String getAffiliation() {
            return affiliation;
        }

        public void setAffiliation(String affiliation) {
            this.affiliation = affiliation;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }
    }

    /**
     * Command 422: search groups (to = the group service); answered by 4118.
     */
    @Root(name = "search", strict = false)
    public static class SearchGroupCmdData extends GroupCmdData {

        /**
         * Both paging values are always written, 0 when unset.
         */
        @Element(name = "pageid", required = false)
        private int pageID;

        @Element(name = "pagesize", required = false)
        private int pageSize;

        @Element(name = "searchkey", required = false)
        private String searchKey;

        @Element(name = "searchtype", required = false)
        private String searchType;

        public int getPageID() {
            return pageID;
        }

        public void setPageID(int pageID) {
            this.pageID = pageID;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public String getSearchKey() {
            return searchKey;
        }

        public void setSearchKey(String searchKey) {
            this.searchKey = searchKey;
        }

        public String getSearchType() {
            return searchType;
        }

        public void setSearchType(String searchType) {
            this.searchType = searchType;
        }
    }

    /**
     * Command 414: remove members (memberjid = GROUPJID/ACCOUNT); answered by 4111, the removed get
     * 4112, the others 4110.
     */
    @Root(name = "member-remove", strict = false)
    public static class MemberRemoveCmdData extends GroupCmdData {

        /**
         * Inline: each JID is its own <memberjid> element directly under <member-remove>, with no
         * wrapper; a null list writes none.
         */
        @ElementList(entry = "memberjid", inline = true, required = false)
        private List<String> memberJids;

        @Element(name = "affiliation", required = false)
        private String affiliation;

        @Element(name = "reason", required = false)
        private String reason;

        public List<String> getMemberJids() {
            return memberJids;
        }

        public void setMemberJids(String[] memberJids) {
            // Copies the array into a new list, replacing any earlier one; later changes to the
            // array do not reach it, and a null array throws NullPointerException.
            this.memberJids = new ArrayList<String>(Arrays.asList(memberJids));
        }

        public String getAffiliation() {
            return affiliation;
        }

        public void setAffiliation(String affiliation) {
            this.affiliation = affiliation;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Command 431: change my member info and message policies (2 receive, 5 not); answered by 4126.
     */
    @Root(name = "member-info", strict = false)
    public static class MemberChangeInfoCmdData extends GroupCmdData {

        @Element(name = "describe", required = false)
        private String describe;

        @Element(name = "logo", required = false)
        private String logo;

        /**
         * Both policies are always written; 0 when unset, which is neither 2 nor 5.
         */
        @Element(name = "mobilepolicy", required = false)
        private int mobilePolicy;

        @Element(name = "pcpolicy", required = false)
        private int pcPolicy;

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getLogo() {
            return logo;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public int getMobilePolicy() {
            return mobilePolicy;
        }

        public void setMobilePolicy(int mobilePolicy) {
            this.mobilePolicy = mobilePolicy;
        }

        public int getPCPolicy() {
            return pcPolicy;
        }

        public void setPCPolicy(int pcPolicy) {
            this.pcPolicy = pcPolicy;
        }
    }

    /**
     * Command 423: list a group's members; answered by 4120.
     */
    @Root(name = "member-list", strict = false)
    public static class MemberGetMemberListCmdData extends GroupCmdData {

        /**
         * Always written, 0 when unset, like pagesize.
         */
        @Element(name = "pageid", required = false)
        private int pageID;

        @Element(name = "pagesize", required = false)
        private int pageSize;

        public int getPageID() {
            return pageID;
        }

        public void setPageID(int pageID) {
            this.pageID = pageID;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    /**
     * Command 405: invite users; answered by 4140, the invitees get 4100.
     */
    @Root(name = "invite", strict = false)
    public static class MemberInviteCmdData extends GroupCmdData {

        @Element(name = "reason", required = false)
        private String reason;

        /**
         * Written as a nested <person> element; null leaves it out.
         */
        @Element(name = "person", required = false)
        private XmppCommonClass.Person person;

        /**
         * Inline: each invitee is an <item jid="" name=""/> directly under <invite>.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<Item> items;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public XmppCommonClass.Person getPerson() {
            return person;
        }

        /**
         * Sets the inviter's card shown to the invitees.
         */
        public void setPerson(String nick, String logo) {
            // Replaces any card set before.
            person = new XmppCommonClass.Person();
            person.setNick(nick);
            person.setLogo(logo);
        }

        public List<Item> getItems() {
            return items;
        }

        /**
         * Adds the invitees, each given as {jid, name}, to the ones already added.
         */
        public void addItem(List<String[]> itemList) {
            // Created on first use, so an invite without invitees writes no item.
            if (items == null) {
                items = new ArrayList<Item>();
            }
            // Each array needs at least {jid, name}; a shorter one throws
            // ArrayIndexOutOfBoundsException, extra entries are ignored, and a null list throws
            // NullPointerException.
            for (String[] member : itemList) {
                Item item = new Item();
                item.setJid(member[0]);
                item.setName(member[1]);
                // Items keep the order in which they were given.
                items.add(item);
            }
        }

        /**
         * One invitee: {@code <item jid="" name=""/>}.
         */
        @Root(name = "item", strict = false)
        public static class Item {

            /**
             * Attributes, not child elements; a null one is left out.
             */
            @Attribute(name = "jid", required = false)
            private String jid;

            @Attribute(name = "name", required = false)
            private String name;

            public String getJid() {
                return jid;
            }

            public void setJid(String jid) {
                this.jid = jid;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    /**
     * Command 406: accept an invitation; answered by 4141, members get 4135.
     */
    @Root(name = "invite-accept", strict = false)
    public static class MemberInviteAcceptCmdData extends GroupCmdData {

        @Element(name = "describe", required = false)
        private String describe;

        @Element(name = "groupnick", required = false)
        private String groupNick;

        /**
         * As in 431, 2 receives and 5 does not; both ints are always written, 0 when unset.
         */
        @Element(name = "mobilepolicy", required = false)
        private int mobilePolicy;

        @Element(name = "pcpolicy", required = false)
        private int pcPolicy;

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getGroupNick() {
            return groupNick;
        }

        public void setGroupNick(String groupNick) {
            this.groupNick = groupNick;
        }

        public int getMobilePolicy() {
            return mobilePolicy;
        }

        public void setMobilePolicy(int mobilePolicy) {
            this.mobilePolicy = mobilePolicy;
        }

        public int getPCPolicy() {
            return pcPolicy;
        }

        public void setPCPolicy(int pcPolicy) {
            this.pcPolicy = pcPolicy;
        }
    }

    /**
     * Command 407: refuse an invitation; the inviter (declineto) gets 4101.
     */
    @Root(name = "invite-decline", strict = false)
    public static class MemberInviteDeclineCmdData extends GroupCmdData {

        @Element(name = "reason", required = false)
        private String reason;

        /**
         * The inviter's JID; that user gets 4101.
         */
        @Element(name = "declineto", required = false)
        private String declineTo;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public String getDeclineTo() {
            return declineTo;
        }

        public void setDeclineTo(String declineTo) {
            this.declineTo = declineTo;
        }
    }

    /**
     * Command 425: read a group's config form; answered by 4122.
     */
    @Root(name = "get-config", strict = false)
    public static class GetConfigInfoCmdData extends GroupCmdData {
    }

    /**
     * Command 426: change a group's config form; answered by 4123, members get 4136.
     */
    @Root(name = "submit-config", strict = false)
    public static class SubmitConfigInfoCmdData extends GroupCmdData {

        /**
         * Not inline: the fields are wrapped in one <x> element, each as a <field>.
         */
        @ElementList(name = "x", entry = "field", required = false)
        private ArrayList<XmppCommonClass.GroupConfigFieldData> fields;

        public List<XmppCommonClass.GroupConfigFieldData> getFields() {
            return fields;
        }

        /**
         * Adds a field to the form.
         */
        public void addField(XmppCommonClass.GroupConfigFieldData field) {
            // Created on first use, so a form without fields writes no <x>.
            if (fields == null) {
                fields = new ArrayList<XmppCommonClass.GroupConfigFieldData>();
            }
            // Fields are written in the order they were added.
            fields.add(field);
        }
    }

    /**
     * Command 410: ask to join a group; answered by 4139, admins get 4105 (restricted) or members
     * 4135 (open).
     */
    @Root(name = "join", strict = false)
    public static class MemberJoinApplyCmdData extends GroupCmdData {

        @Element(name = "describe", required = false)
        private String describe;

        @Element(name = "groupnick", required = false)
        private String groupNick;

        /**
         * 2 receives and 5 does not; always written, 0 when unset.
         */
        @Element(name = "mobilepolicy", required = false)
        private int mobilePolicy;

        @Element(name = "pcpolicy", required = false)
        private int pcPolicy;

        /**
         * Optional; null leaves the element out.
         */
        @Element(name = "reason", required = false)
        private String reason;

        public String getDescribe() {
            return describe;
        }

        public void setDescribe(String describe) {
            this.describe = describe;
        }

        public String getGroupNick() {
            return groupNick;
        }

        public void setGroupNick(String groupNick) {
            this.groupNick = groupNick;
        }

        public int getMobilePolicy() {
            return mobilePolicy;
        }

        public void setMobilePolicy(int mobilePolicy) {
            this.mobilePolicy = mobilePolicy;
        }

        public int getPCPolicy() {
            return pcPolicy;
        }

        public void setPCPolicy(int pcPolicy) {
            this.pcPolicy = pcPolicy;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Command 412: accept a join request of jid; the applicant gets 4107, members 4135.
     */
    @Root(name = "join-accept", strict = false)
    public static class MemberJoinAcceptCmdData extends GroupCmdData {

        /**
         * The applicant being accepted.
         */
        @Element(name = "jid", required = false)
        private String jid;

        /**
         * Role given to the applicant; null leaves the element out.
         */
        @Element(name = "affiliation", required = false)
        private String affiliation;

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getAffiliation() {
            return affiliation;
        }

        public void setAffiliation(String affiliation) {
            this.affiliation = affiliation;
        }
    }

    /**
     * Command 411: refuse a join request; answered by 4143, the applicant (declineto) gets 4106.
     */
    @Root(name = "join-decline", strict = false)
    public static class MemberJoinDeclineCmdData extends GroupCmdData {

        /**
         * The applicant's JID; that user gets 4106.
         */
        @Element(name = "declineto", required = false)
        private String declineTo;

        @Element(name = "reason", required = false)
        private String reason;

        public String getDeclineTo() {
            return declineTo;
        }

        public void setDeclineTo(String declineTo) {
            this.declineTo = declineTo;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Command 413: leave a group; the leaver and the members get 4110.
     */
    @Root(name = "quit", strict = false)
    public static class MemberQuitCmdData extends GroupCmdData {
    }

    /**
     * Command 432: ask the presence of members (item = member JID); answered by 4127.
     */
    @Root(name = "member-presence", strict = false)
    public static class MemberGetPresenceCmdData extends GroupCmdData {

        /**
         * Inline: each member JID is its own <item> text element directly under <member-presence>.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<String> items;

        public List<String> getItems() {
            return items;
        }

        /**
         * Adds the given member JIDs to the ones already added.
         */
        public void addItem(List<String> itemList) {
            if (items == null) {
                items = new ArrayList<String>();
            }
            // A null list throws NullPointerException; duplicates are kept.
            items.addAll(itemList);
        }
    }

    /**
     * Command 430: change a member's nick in the group (memberjid empty = mine); answered by 4125,
     * members get 4135.
     */
    @Root(name = "change-nick", strict = false)
    public static class MemberChangeNickCmdData extends GroupCmdData {

        @Element(name = "groupnick", required = false)
        private String groupNick;

        /**
         * Null leaves the element out.
         */
        @Element(name = "memberjid", required = false)
        private String memberJId;

        public String getGroupNick() {
            return groupNick;
        }

        public void setGroupNick(String groupNick) {
            this.groupNick = groupNick;
        }

        public String getMemberJId() {
            return memberJId;
        }

        public void setMemberJId(String memberJId) {
            this.memberJId = memberJId;
        }
    }

    /**
     * Command 433: send a group message (type im-gp-public or im-gp-locshare). The return
     * (BaseRetData.Group) gives its sequence; the engine then sends 4130 with the result, and 4131
     * to the members.
     */
    @Root(name = "msg-send", strict = false)
    public static class MessageSendCmdData extends GroupCmdData {

        /**
         * Nested as a <message> element; null leaves it out, so the command carries no message.
         */
        @Element(name = "message", required = false)
        private MessageCommonClass.CommonMessageData message;

        public MessageCommonClass.CommonMessageData getMessage() {
            return message;
        }

        public void setMessage(MessageCommonClass.CommonMessageData message) {
            this.message = message;
        }
    }
}
