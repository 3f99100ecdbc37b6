/*
 * Plain holder pairing a Weibo user ID with an account string and a member name; all three start
 * null and change only through their setters.
 */
package com.evberia.woyou.logic.model.blog;

public class AttentionItem {
	private String weiboUserId;
	private String userAccount;
	private String memberName;
	
	public String getWeiboUserId() {
		return this.weiboUserId;
	}

	public void setWeiboUserId(String weiboUserId) {
		this.weiboUserId = weiboUserId;
	}

	public String getUserAccount() {
		return this.userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	public String getMemberName() {
		return this.memberName;
	}

	public void setMemberName(String memberName) {
		this.memberName = memberName;
	}
	
	
}
