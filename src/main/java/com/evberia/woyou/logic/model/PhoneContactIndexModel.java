package com.evberia.woyou.logic.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A contact of the phone's address book and its index row (table PhoneContactIndex), which tells
 * whether the contact is a WoYou user and friend. contactModifyFlag: 0 新增, 1 已修改, 2 已删除,
 * 3 未变.
 */
public class PhoneContactIndexModel extends BaseContactModel {

	/**
	 * Java serialization matches this value against the stream; changing it makes contacts written
	 * earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	//索引表记录ID (列 _ID)
	private long id;
	//联系人类型
	private int contactType;
	//通讯录中的联系人ID
	private String contactLUID;
	//服务器上的联系人ID
	private String contactGUID;
	//联系人数据的CRC
	private String contactCrcValue;
	//对应沃友用户的系统ID
	private String contactSysId;
	//对应沃友用户的用户ID
	private String contactUserId;
	//通讯录头像ID
	private long photoId;
	//是否有电话号码
	private int hasPhoneNumber;
	//SIM卡联系人
	private String simContact;
	//签名
	private String signature;
	//是否沃友用户
	private boolean woYou;
	//是否我的好友
	private boolean myFriend;
	//上传标志
	private int contactModifyFlag;
	//电话号码
	private Set<String> phoneNumbers;
	//邮箱地址
	private List<String> emailAddrs;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}

	public int getContactType() {
		return contactType;
	}
	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	public String getContactLUID() {
		return contactLUID;
	}
	public void setContactLUID(String contactLUID) {
		this.contactLUID = contactLUID;
	}

	public String getContactGUID() {
		return contactGUID;
	}
	public void setContactGUID(String contactGUID) {
		this.contactGUID = contactGUID;
	}

	public String getContactCrcValue() {
		return contactCrcValue;
	}
	public void setContactCrcValue(String contactCrcValue) {
		this.contactCrcValue = contactCrcValue;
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

	public long getPhotoId() {
		return photoId;
	}
	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	public int getHasPhoneNumber() {
		return hasPhoneNumber;
	}
	public void setHasPhoneNumber(int hasPhoneNumber) {
		this.hasPhoneNumber = hasPhoneNumber;
	}

	public String getSimContact() {
		return simContact;
	}
	public void setSimContact(String simContact) {
		this.simContact = simContact;
	}

	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}

	public boolean isWoYou() {
		return woYou;
	}
	public void setWoYou(boolean woYou) {
		this.woYou = woYou;
	}

	public boolean isMyFriend() {
		return myFriend;
	}
	public void setMyFriend(boolean myFriend) {
		this.myFriend = myFriend;
	}

	public int getContactModifyFlag() {
		return contactModifyFlag;
	}
	public void setContactModifyFlag(int contactModifyFlag) {
		this.contactModifyFlag = contactModifyFlag;
	}

	/**
	 * Null until a number is added or a set is given; the stored set is returned, so changes made
	 * by the caller show here.
	 */
	public Set<String> getPhoneNumbers() {
		return phoneNumbers;
	}
	/**
	 * Replaces the whole set; a set passed in keeps its own ordering and duplicate rules, not
	 * those of addPhoneNumber.
	 */
	public void setPhoneNumbers(Set<String> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public List<String> getEmailAddrs() {
		return emailAddrs;
	}
	public void setEmailAddrs(List<String> emailAddrs) {
		this.emailAddrs = emailAddrs;
	}

	/**
	 * Adds one number; the set is created on the first add and keeps the order of adding.
	 */
	public void addPhoneNumber(String phoneNumber) {
		// LinkedHashSet drops a repeated number and keeps first-added order, e.g. adding "123",
		// "456", "123" leaves two entries in that order.
		if (phoneNumbers == null) {
			phoneNumbers = new LinkedHashSet<String>();
		}
		phoneNumbers.add(phoneNumber);
	}

	/**
	 * Unlike numbers, addresses go into a list, so a repeated address is kept twice.
	 */
	public void addEmailAddr(String emailAddr) {
		if (emailAddrs == null) {
			emailAddrs = new ArrayList<String>();
		}
		emailAddrs.add(emailAddr);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" id:").append(id);
		sb.append(" contactLUID:").append(contactLUID);
		sb.append(" displayName:").append(getDisplayName());
		sb.append(" phoneNumbers:").append(phoneNumbers);
		sb.append(" contactSysId:").append(contactSysId);
		sb.append(" contactUserId:").append(contactUserId);
		sb.append(" contactModifyFlag:").append(contactModifyFlag);
		return sb.toString();
	}
}
