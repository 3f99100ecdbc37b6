package com.evberia.woyou.logic.contact;

/**
 * A phone contact that CAB reports as belonging to a WoYou user
 * (v1/contacts/user/me/get/all, one entry of "ContactUsers").
 */
public class PhoneContactBean {

	//CAB上联系人的GUID
	private String contactGUID;
	//沃友用户系统ID
	private String contactSysId;
	//沃友ID
	private String contactUserId;
	//加好友隐私设置
	private String fp;
	//是否自动确认好友请求
	private String acf;

	/**
	 * contactGUID names the entry on CAB; contactSysId and contactUserId name the WoYou user
	 * behind it.
	 */
	public String getContactGUID() {
		return contactGUID;
	}
	public void setContactGUID(String contactGUID) {
		this.contactGUID = contactGUID;
	}
	public String getContactSysId() {
		return contactSysId;
	}
	public void setContactSysId(String contactSysId) {
		this.contactSysId = contactSysId;
	}
	public String getContactUserId() {
		return contactUserId;
	}
	public void setContactUserId(String contactUserId) {
		this.contactUserId = contactUserId;
	}
	/**
	 * fp and acf keep the raw strings received; no value is checked or converted here.
	 */
	public String getFp() {
		return fp;
	}
	public void setFp(String fp) {
		this.fp = fp;
	}
	public String getAcf() {
		return acf;
	}
	public void setAcf(String acf) {
		this.acf = acf;
	}
}
