package com.evberia.woyou.logic.model;

/**
 * A login account remembered on this device (table Accout).
 */
public class AccountModel {

	//登录账号
	private String loginAccount;
	//时间戳
	private String timestamp;
	//密码(加密后)
	private String password;
	//是否自动登录
	private int autoLogin;
	//最后状态
	private int lastStatus;
	//用户系统ID
	private String userSysId;
	//用户ID(账号)
	private String userId;
	//用户状态
	private String userStatus;
	//绑定手机
	private String bindMobile;
	//绑定邮箱
	private String bindEmail;

	/**
	 * Plain holder: no field is checked, converted or defaulted here.
	 */
	public String getLoginAccount() {
		return loginAccount;
	}
	public void setLoginAccount(String loginAccount) {
		this.loginAccount = loginAccount;
	}

	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Returns the password as held in the row, not as typed.
	 */
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * autoLogin and lastStatus are int codes whose meaning is set by callers, not by this class.
	 */
	public int getAutoLogin() {
		return autoLogin;
	}
	public void setAutoLogin(int autoLogin) {
		this.autoLogin = autoLogin;
	}

	public int getLastStatus() {
		return lastStatus;
	}
	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public String getUserSysId() {
		return userSysId;
	}
	public void setUserSysId(String userSysId) {
		this.userSysId = userSysId;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserStatus() {
		return userStatus;
	}
	public void setUserStatus(String userStatus) {
		this.userStatus = userStatus;
	}

	/**
	 * bindMobile and bindEmail may be null when the account has none bound.
	 */
	public String getBindMobile() {
		return bindMobile;
	}
	public void setBindMobile(String bindMobile) {
		this.bindMobile = bindMobile;
	}

	public String getBindEmail() {
		return bindEmail;
	}
	public void setBindEmail(String bindEmail) {
		this.bindEmail = bindEmail;
	}
}
