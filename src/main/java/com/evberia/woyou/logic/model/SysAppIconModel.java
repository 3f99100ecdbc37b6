package com.evberia.woyou.logic.model;

/**
 * The icon of a system application (table AppIcon, shared by all accounts).
 */
public class SysAppIconModel {

	//应用ID
	private String appId;
	//图标URL
	private String faceUrl;
	//图标数据
	private byte[] faceBytes;
	//引用计数
	private int faceCount;

	public SysAppIconModel() {
	}

	/**
	 * Leaves faceBytes null and faceCount 0; the three-argument form only adds the bytes.
	 */
	public SysAppIconModel(String appId, String faceUrl) {
		this.appId = appId;
		this.faceUrl = faceUrl;
	}

	public SysAppIconModel(String appId, String faceUrl, byte[] faceBytes) {
		this(appId, faceUrl);
		this.faceBytes = faceBytes;
	}

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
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

	/**
	 * Reference count of this shared icon; every constructor starts it at 0.
	 */
	public int getFaceCount() {
		return faceCount;
	}
	public void setFaceCount(int faceCount) {
		this.faceCount = faceCount;
	}
}
