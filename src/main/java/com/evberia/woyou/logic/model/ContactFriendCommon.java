package com.evberia.woyou.logic.model;

/**
 * Serializable list entry shared by woyou friends and address-book contacts. The type field marks
 * which kind it is, and the id fields hold the keys for each source. It extends BaseContactModel,
 * so setting the display name also updates the sort key.
 */
public class ContactFriendCommon extends BaseContactModel {

	private static final long serialVersionUID = 1L;
	//公共类型
	private int type;
	//通讯录ID标识
	private String contactLUID;
	//沃友用户ID
	private String friendUserId;
	//签名（沃友常用签名类型）
	private String signature;
	//手机号码
	private String mobileNum;
	//头像
	private byte[] photoBytes;
	//头像LUID
	private long photoId;
	
	private String faceUrl;
	public static final int TYPE_FRIEND=1;
	public static final int TYPE_CONTACT=2;
	
	
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public String getContactLUID() {
		return contactLUID;
	}
	public void setContactLUID(String contactLUID) {
		this.contactLUID = contactLUID;
	}
	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getMobileNum() {
		return mobileNum;
	}
	public void setMobileNum(String mobileNum) {
		this.mobileNum = mobileNum;
	}	
	/**
	 * Returns the stored array itself, so changes made by the caller show up in this object.
	 */
	public byte[] getPhotoBytes() {
		return photoBytes;
	}
	public void setPhotoBytes(byte[] photoBytes) {
		this.photoBytes = photoBytes;
	}	
	public long getPhotoId() {
		return photoId;
	}
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}
	public String getFaceUrl() {
		return faceUrl;
	}
	public void setFaceUrl(String faceUrl) {
		this.faceUrl = faceUrl;
	}
	/**
	 * Leaves out faceUrl and the inherited pinyin fields. photoBytes is appended as an array
	 * reference, so it prints an identity string, not the image bytes.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(" type:").append(this.type);
		sb.append(" contactLUID:").append(this.contactLUID);
		sb.append(" friendUserId:").append(this.friendUserId);
        sb.append(" displayName:").append(this.getDisplayName());
		sb.append(" signature:").append(this.signature);
		sb.append(" mobileNum:").append(this.mobileNum);
		sb.append(" photoBytes:").append(this.photoBytes);
		sb.append(" photoId:").append(this.photoId);
		return sb.toString();
	}
}
