package com.evberia.woyou.logic.model;

import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.sqlite.annotation.Transient;

import java.io.Serializable;

/**
 * A member of a group (table GroupMember). Rows are also written by TSqliteValues, which takes
 * the field names as column names, so the fields with no column are @Transient.
 */
public class GroupMemberModel implements Serializable {

	private static final long serialVersionUID = 1L;
	//当前用户系统ID
	private String userSysID;
	//群ID
	private String groupId;
	//成员用户ID
	private String memberUserId;
	//成员在群中的ID
	private String memberId;
	//身份, 见 AffiliationType
	private String affiliation;
	//成员昵称
	private String memberNick;
	//成员描述
	private String memberDesc;
	//状态
	private String status;
	//成员头像URL (头像表)
	@Transient
	private String memberFaceUrl;
	//成员头像数据 (头像表)
	@Transient
	private byte[] memberFaceBytes;
	//昵称首字母
	@Transient
	private String nameHeadLetter;

	public String getUserSysID() {
		return userSysID;
	}
	public void setUserSysID(String userSysID) {
		this.userSysID = userSysID;
	}

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getMemberUserId() {
		return memberUserId;
	}
	public void setMemberUserId(String memberUserId) {
		this.memberUserId = memberUserId;
	}

	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getAffiliation() {
		return affiliation;
	}
	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getMemberNick() {
		return memberNick;
	}
	public void setMemberNick(String memberNick) {
		this.memberNick = memberNick;
	}

	public String getMemberDesc() {
		return memberDesc;
	}
	public void setMemberDesc(String memberDesc) {
		this.memberDesc = memberDesc;
	}

	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public String getMemberFaceUrl() {
		return memberFaceUrl;
	}
	public void setMemberFaceUrl(String memberFaceUrl) {
		this.memberFaceUrl = memberFaceUrl;
	}

	public byte[] getMemberFaceBytes() {
		return memberFaceBytes;
	}
	public void setMemberFaceBytes(byte[] memberFaceBytes) {
		this.memberFaceBytes = memberFaceBytes;
	}

	public String getNameHeadLetter() {
		return nameHeadLetter;
	}
	public void setNameHeadLetter(String nameHeadLetter) {
		this.nameHeadLetter = nameHeadLetter;
	}

	/**
	 * Two members are equal when every stored column is equal, so a member read back from the
	 * table equals the same member from the server unless something changed.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also admits subclasses, and null falls through to false here.
		if (!(o instanceof GroupMemberModel)) {
			return false;
		}
		GroupMemberModel m = (GroupMemberModel) o;
		// userSysID and the @Transient face and letter fields are not compared. The same member
		// read for another user, or with another face, is therefore still equal.
		return StringUtil.equals(groupId, m.groupId)
				&& StringUtil.equals(memberUserId, m.memberUserId)
				&& StringUtil.equals(memberId, m.memberId)
				&& StringUtil.equals(affiliation, m.affiliation)
				&& StringUtil.equals(memberNick, m.memberNick)
				&& StringUtil.equals(memberDesc, m.memberDesc)
				&& StringUtil.equals(status, m.status);
	}

	@Override
	public int hashCode() {
		// Hashes only memberUserId, which equals also compares. A change to the nick, the status
		// or other fields leaves the hash unchanged. A null id hashes to 0.
		return memberUserId == null ? 0 : memberUserId.hashCode();
	}

	/**
	 * 群成员身份, codeName is the server's (and the table's) value.
	 */
	public static enum AffiliationType {
		/**
		 * These strings must match the affiliation values the server sends and the rows already
		 * stored. Changing one leaves stored rows with a value that no constant carries.
		 */
		AFFILIATION_OWNER("owner"), // 群主
		AFFILIATION_ADMIN("admin"), // 管理员
		AFFILIATION_MEMBER("member"), // 成员
		AFFILIATION_NONE("none"); // 非成员

		AffiliationType(String codeName) {
			this.codeName = codeName;
		}

		public final String codeName;
	}
}
