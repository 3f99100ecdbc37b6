package com.evberia.woyou.logic.model;

/**
 * A cached avatar (table FaceThumbnail). faceId is the friend's or member's user id, or a group id.
 */
public class FaceThumbnailModel {

	//头像所属ID
	private String faceId;
	//头像URL
	private String faceUrl;
	//头像数据
	private byte[] faceBytes;
	//引用计数
	private int faceCount;

	public FaceThumbnailModel() {
	}

	/**
	 * faceBytes stays null and faceCount stays 0 until they are set.
	 */
	public FaceThumbnailModel(String faceId, String faceUrl) {
		this.faceId = faceId;
		this.faceUrl = faceUrl;
	}

	/**
	 * Runs the two-argument constructor first, then keeps the array without copying it. faceCount
	 * still starts at 0.
	 */
	public FaceThumbnailModel(String faceId, String faceUrl, byte[] faceBytes) {
		this(faceId, faceUrl);
		this.faceBytes = faceBytes;
	}

	public String getFaceId() {
		return faceId;
	}
	public void setFaceId(String faceId) {
		this.faceId = faceId;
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

	public int getFaceCount() {
		return faceCount;
	}
	public void setFaceCount(int faceCount) {
		this.faceCount = faceCount;
	}
}
