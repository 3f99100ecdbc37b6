package com.evberia.woyou.logic.model;

/**
 * A message in a group chat; the sender's nick is stored in column memberName.
 */
public class GroupMessageModel extends CommonMessageModel {

	/**
	 * Java serialization matches this value against the stream; changing it makes messages of this
	 * class written earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	//群ID
	private String groupId;
	//发送者用户ID
	private String memberUserId;
	//发送者昵称
	private String memberNick;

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

	public String getMemberNick() {
		return memberNick;
	}
	public void setMemberNick(String memberNick) {
		this.memberNick = memberNick;
	}
}
