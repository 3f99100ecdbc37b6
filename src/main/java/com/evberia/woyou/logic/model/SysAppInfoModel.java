package com.evberia.woyou.logic.model;

/**
 * An application of the app centre (table SysAppInfo). type: 2 可添加到我的应用, 3 热门应用.
 * iconUrl is stored in column iconName.
 */
public class SysAppInfoModel {

	//应用ID
	private String appId;
	//应用名称
	private String name;
	//应用类别
	private int type;
	//应用描述
	private String desc;
	//图标URL
	private String iconUrl;
	//应用地址
	private String appUrl;
	//更新时间
	private String updateTime;
	//"1": 打开时带上token
	private String sso;

	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Only 2 and 3 are named; this class gives no meaning to other values.
	 */
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getAppUrl() {
		return appUrl;
	}
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	/**
	 * Kept as text; comparing two times as strings works only if both use the same fixed-width
	 * format.
	 */
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * Only "1" is marked as meaning the token is sent; held as text, so compare with equals, not
	 * ==.
	 */
	public String getSso() {
		return sso;
	}
	public void setSso(String sso) {
		this.sso = sso;
	}
}
