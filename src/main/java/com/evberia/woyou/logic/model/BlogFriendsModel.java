/*
 * Serializable contact entry that pairs a microblog account with a woyou account. It inherits the
 * display name and its derived sort key from BaseContactModel. The added fields are independent
 * values with getters and setters, and no setter here changes any other field.
 */
package com.evberia.woyou.logic.model;

public class BlogFriendsModel extends BaseContactModel {

	private static final long serialVersionUID = 1L;
	//微博昵称
	private String weiBoName;
	//微博ID
	private String weiBoId;
	//沃友昵称
	private String woYouName;
	//沃友ID
	private String woYouId;
	//沃友用户标识
	private boolean isWoYou;
	
	/**
	 * Set independently of isWoYou; nothing in this class ties the two flags together, so callers
	 * must keep them consistent.
	 */
	private boolean isMyFriend;
	/**
	 * Stored as a string here, while ContactFriendCommon keeps its photo id as a long, so the two
	 * are not interchangeable without conversion.
	 */
	private String photoId;
	private String description;

	public String getWeiBoName() {
		return weiBoName;
	}
	public void setWeiBoName(String weiBoName) {
		this.weiBoName = weiBoName;
	}
	public String getWeiBoId() {
		return weiBoId;
	}
	public void setWeiBoId(String weiBoId) {
		this.weiBoId = weiBoId;
	}	
	public String getWoYouName() {
		return woYouName;
	}
	public void setWoYouName(String woYouName) {
		this.woYouName = woYouName;
	}
	public String getWoYouId() {
		return woYouId;
	}
	public void setWoYouId(String woYouId) {
		this.woYouId = woYouId;
	}
	public boolean isWoYou() {
		return isWoYou;
	}
	/**
	 * Setter and getter drop the "is" prefix of the field, so bean-style tools see the property as
	 * "woYou".
	 */
	public void setWoYou(boolean isWoYou) {
		this.isWoYou = isWoYou;
	}
	public boolean isMyFriend() {
		return isMyFriend;
	}
	public void setMyFriend(boolean isMyFriend) {
		this.isMyFriend = isMyFriend;
	}
	public String getPhotoId() {
		return photoId;
	}
	public void setPhotoId(String photoId) {
		this.photoId = photoId;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
