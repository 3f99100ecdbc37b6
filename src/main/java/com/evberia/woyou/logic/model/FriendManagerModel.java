package com.evberia.woyou.logic.model;

import java.io.Serializable;

/**
 * A notice of the friend helper (好友小助手, table FriendManager): a friend or group request and
 * its state. The face comes from FaceThumbnail (faceId = friendUserId).
 */
public class FriendManagerModel implements Serializable {

	/**
	 * Keep this at 1L. A changed id makes older serialized notices unreadable, with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	//通知类别, 见 SubserviceType.codeValue
	private int subService;
	//对方系统ID
	private String friendSysId;
	//通知ID
	private String msgId;
	//对方用户ID
	private String friendUserId;
	//名
	private String firstName;
	//中间名
	private String middleName;
	//姓
	private String lastName;
	//签名
	private String signature;
	//昵称
	private String nickName;
	//1:同意 2:拒绝 3:等待验证
	private int status;
	//验证信息
	private String reason;
	//操作时间
	private String operateTime;
	//群ID
	private String groupId;
	//群名称
	private String groupName;
	//头像URL (头像表)
	private String faceUrl;
	//头像数据 (头像表)
	private byte[] faceBytes;

	public int getSubService() {
		return subService;
	}
	/**
	 * Any int is accepted here, including one that matches no SubserviceType.codeValue.
	 */
	public void setSubService(int subService) {
		this.subService = subService;
	}

	public String getFriendSysId() {
		return friendSysId;
	}
	public void setFriendSysId(String friendSysId) {
		this.friendSysId = friendSysId;
	}

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getOperateTime() {
		return operateTime;
	}
	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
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

	public String getFaceUrl() {
		return faceUrl;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	public byte[] getFaceBytes() {
		return faceBytes;
	}
	/**
	 * The face array is kept by reference, so changes through either holder show in both.
	 */
	public void setFaceBytes(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}

	/**
	 * 小助手通知的类别, stored in column subService. It is looked up by codeValue through
	 * EnumUtils, so the constants have no bodies.
	 */
	public static enum SubserviceType {
		/**
		 * These codes are the numbers stored in column subService, each used once from 1 to 11.
		 * Changing one makes rows already stored read as another type.
		 */
		SUBSERVICE_ADD_FRIEND(1), // 加好友验证结果
		SUBSERVICE_BE_ADD(2), // 被加好友
		SUBSERVICE_FRIEND_COMMON(3), // 通过好友
		SUBSERVICE_PUSH_FRIEND(4),
		SUBSERVICE_GROUP_APPLY(5), // 申请入群
		SUBSERVICE_GET_GROUP_APPLY(6), // 被群邀请
		SUBSERVICE_GROUP_WAITTING(7), // 被邀加群
		SUBSERVICE_GROUP_JOINED(8),
		SUBSERVICE_GROUP_COMMON_OWNER(9), // 成功加群 群主
		SUBSERVICE_GROUP_COMMON_SELF(10),
		SUBSERVICE_INVITE_REGISTER(11);

		SubserviceType(int codeValue) {
			this.codeValue = codeValue;
		}

		public final int codeValue;
	}
}
