package com.evberia.woyou.logic.model;

import java.util.List;

/**
 * A person suggested as a friend (table SuggestFriendInfo; type is stored in column Type). The face
 * comes from FaceThumbnail (faceId = suggestUserId).
 */
public class SuggestFriendInfoModel {

	//推荐类型
	private int type;
	//推荐依据
	private String value;
	//被推荐人系统ID
	private String suggestSysId;
	//被推荐人用户ID
	private String suggestUserId;
	//昵称
	private String nickName;
	//签名
	private String signature;
	//在线状态
	private int onlineFlag;
	//1:本地
	private int homeLocation;
	//加好友权限
	private int addFriendPrivacy;
	//共同好友用户ID
	private List<String> userIds;
	//头像URL (头像表)
	private String faceUrl;
	//头像数据 (头像表)
	private byte[] faceBytes;

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	public String getSuggestSysId() {
		return suggestSysId;
	}
	public void setSuggestSysId(String suggestSysId) {
		this.suggestSysId = suggestSysId;
	}

	public String getSuggestUserId() {
		return suggestUserId;
	}
	public void setSuggestUserId(String suggestUserId) {
		this.suggestUserId = suggestUserId;
	}

	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public int getOnlineFlag() {
		return onlineFlag;
	}
	public void setOnlineFlag(int onlineFlag) {
		this.onlineFlag = onlineFlag;
	}

	public int getHomeLocation() {
		return homeLocation;
	}
	public void setHomeLocation(int homeLocation) {
		this.homeLocation = homeLocation;
	}

	public int getAddFriendPrivacy() {
		return addFriendPrivacy;
	}
	public void setAddFriendPrivacy(int addFriendPrivacy) {
		this.addFriendPrivacy = addFriendPrivacy;
	}

	/**
	 * Null until set; the list is stored as given, so later changes by the caller show here.
	 */
	public List<String> getUserIds() {
		return userIds;
	}
	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public String getFaceUrl() {
		return faceUrl;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}

	/**
	 * Returns the stored array itself, not a copy; writing into it changes this model.
	 */
	public byte[] getFaceBytes() {
		return faceBytes;
	}
	/**
	 * Keeps the caller's array without copying it.
	 */
	public void setFaceBytes(byte[] faceBytes) {
		this.faceBytes = faceBytes;
	}
}
