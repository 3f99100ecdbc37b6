package com.evberia.woyou.logic.model;

import java.io.Serializable;
import java.util.List;

/**
 * A group of the user (table GroupInfo). Columns named otherwise: userSysId -> userSysID,
 * recvRolicy -> recvPolicy, affiliation -> affilication, groupOwnerUserId -> ownerUserId,
 * groupOwnerNick -> ownerNick. The face comes from FaceThumbnail (faceId = groupId).
 */
public class GroupInfoModel implements Serializable {

	/**
	 * Keep this at 1L so that serialized groups stay readable. Changing it gives
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	//当前用户系统ID
	private String userSysId;
	//群ID
	private String groupId;
	//群名称
	private String groupName;
	//群描述
	private String groupDesc;
	//群标签
	private String groupLabel;
	//聊天类型
	private String chatType;
	//群分类
	private int groupSort;
	//群类型, 见 GroupType.codeValue
	private int groupType;
	//群公告
	private String groupBulletin;
	//消息接收策略
	private int recvRolicy;
	//最大成员数
	private int maxMembers;
	//我在群中的身份, 见 GroupMemberModel.AffiliationType
	private String affiliation;
	//群主用户ID
	private String groupOwnerUserId;
	//群主昵称
	private String groupOwnerNick;
	//加入方式
	private int joinType;
	//成员数
	private int memberCount;
	//群头像URL (头像表)
	private String faceUrl;
	//群头像数据 (头像表)
	private byte[] faceBytes;
	//群成员
	private List<GroupMemberModel> groupMembers;

	public String getUserSysId() {
		return userSysId;
	}
	public void setUserSysId(String userSysId) {
		this.userSysId = userSysId;
	}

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

	public String getChatType() {
		return chatType;
	}
	public void setChatType(String chatType) {
		this.chatType = chatType;
	}

	public int getGroupSort() {
		return groupSort;
	}
	public void setGroupSort(int groupSort) {
		this.groupSort = groupSort;
	}

	public int getGroupType() {
		return groupType;
	}
	public void setGroupType(int groupType) {
		this.groupType = groupType;
	}

	public String getGroupBulletin() {
		return groupBulletin;
	}
	public void setGroupBulletin(String groupBulletin) {
		this.groupBulletin = groupBulletin;
	}

	public int getRecvRolicy() {
		return recvRolicy;
	}
	public void setRecvRolicy(int recvRolicy) {
		this.recvRolicy = recvRolicy;
	}

	public int getMaxMembers() {
		return maxMembers;
	}
	public void setMaxMembers(int maxMembers) {
		this.maxMembers = maxMembers;
	}

	public String getAffiliation() {
		return affiliation;
	}
	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getGroupOwnerUserId() {
		return groupOwnerUserId;
	}
	public void setGroupOwnerUserId(String groupOwnerUserId) {
		this.groupOwnerUserId = groupOwnerUserId;
	}

	public String getGroupOwnerNick() {
		return groupOwnerNick;
	}
	public void setGroupOwnerNick(String groupOwnerNick) {
		this.groupOwnerNick = groupOwnerNick;
	}

	public int getJoinType() {
		return joinType;
	}
	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}

	public int getMemberCount() {
		return memberCount;
	}
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	public String getFaceUrl() {
		return faceUrl;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public byte[] getFaceBytes() {
		return faceBytes;
	}
	public void setFaceBytes(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}

	public List<GroupMemberModel> getGroupMembers() {
		return groupMembers;
	}
	/**
	 * The list is stored as passed. memberCount is a separate field and is not updated from it.
	 */
	public void setGroupMembers(List<GroupMemberModel> groupMembers) {
		this.groupMembers = groupMembers;
	}

	/**
	 * Sets groupType from the server's type string ("session", "close", "open", "tree",
	 * "preassign"); an unknown or empty string gives 0.
	 */
	public void setGroupTypeStr(String groupTypeStr) {
		// 0 stays when nothing matches, including for null, because codeName.equals(null) is
		// false. Matching is exact and case-sensitive, so "Open" gives 0.
		int type = 0;
		// values() lists GROUPTYPE_* before GROUP_TYPE_*, and each pair carries the same number,
		// so the first match gives the same result either way: "open" -> 2.
		for (GroupType t : GroupType.values()) {
			if (t.codeName.equals(groupTypeStr)) {
				type = t.codeValue;
				break;
			}
		}
		this.groupType = type;
	}

	/**
	 * The server's type string for groupType, or null when the type is unknown (0).
	 */
	public String getGroupTypeString() {
		// 0, or any value outside 1 to 5, gives null. The first hit is a GROUPTYPE_* entry whose
		// string matches its GROUP_TYPE_* twin, so 2 -> "open", and setGroupTypeStr("open") gives
		// 2 back.
		for (GroupType t : GroupType.values()) {
			if (t.codeValue == groupType) {
				return t.codeName;
			}
		}
		return null;
	}

	/**
	 * 群类型. codeValue is what the GroupInfo table stores, codeName the server's type string. The
	 * GROUPTYPE_* names are used for the number and the GROUP_TYPE_* names for the string; a pair
	 * with the same meaning carries the same two values. LIMITED and OPENED are 1 and 2, the
	 * entries of the join-validation choice (group_validate_title).
	 */
	public static enum GroupType {
		/**
		 * Both loops above rely on each pair sharing codeValue and codeName. A pair that differed
		 * would make the result depend on declaration order.
		 */
		GROUPTYPE_LIMITED(1, "close"),
		GROUPTYPE_OPENED(2, "open"),
		GROUPTYPE_TREE(3, "tree"),
		GROUPTYPE_SYSTEM(4, "preassign"),
		GROUPTYPE_NVN(5, "session"), // 聊吧
		GROUP_TYPE_CLOSE(1, "close"),
		GROUP_TYPE_OPEN(2, "open"),
		GROUP_TYPE_TREE(3, "tree"),
		GROUP_TYPE_PREASSIGN(4, "preassign"),
		GROUP_TYPE_SESSION(5, "session");

		GroupType(int codeValue, String codeName) {
			this.codeValue = codeValue;
			this.codeName = codeName;
		}

		public final int codeValue;
		public final String codeName;
	}
}
