package com.evberia.woyou.logic.model;

import java.util.List;

/**
 * A friend section (分组) as written to table ContactSection, with the friends the server lists
 * in it.
 */
public class ContactSectionModel {

	//分组ID
	private String contactSectionId;
	//分组名称
	private String name;
	//备注信息
	private String notes;
	//分组中的好友
	private List<ContactInfoModel> friendList;
	//分组中好友的系统ID
	private List<String> friendSysIds;

	public String getContactSectionId() {
		return contactSectionId;
	}
	public void setContactSectionId(String contactSectionId) {
		this.contactSectionId = contactSectionId;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getNotes() {
		return notes;
	}
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public List<ContactInfoModel> getFriendList() {
		return friendList;
	}
	/**
	 * The list is stored as given. friendList and friendSysIds are set separately, and nothing
	 * here keeps them the same length or order.
	 */
	public void setFriendList(List<ContactInfoModel> friendList) {
		this.friendList = friendList;
	}

	public List<String> getFriendSysIds() {
		return friendSysIds;
	}
	public void setFriendSysIds(List<String> friendSysIds) {
		this.friendSysIds = friendSysIds;
	}
}
