/*
 * Fixed entry shown in the contact list. It extends BaseContactModel so it can sit in the same
 * lists as contacts. A type code picks one of the TYPE constants, and two int ids supplied by the
 * caller give its text and picture.
 */
package com.evberia.woyou.logic.model;

public class SystemPlugin extends BaseContactModel{

	private static final long serialVersionUID = 1L;
	/**
	 * Type codes run from 0 to 5 with no gaps.
	 */
	public static final int TYPE_WOYOU_SEC		= 0;
	public static final int TYPE_FIND_FRIEND_SEC= 1;
	public static final int TYPE_FRIEND_COMMEND = 2;
	public static final int TYPE_BLOG_SEC   	= 3;
	public static final int TYPE_EMAIL_SEC	 	= 4;
	public static final int TYPE_SM_SEC   		= 5;
	
	private int type;
	private int textResId;
	private int picResId;
	/**
	 * Does not set a display name, so the inherited name and sort key stay null until
	 * setDisplayName is called.
	 */
	public SystemPlugin(int type, int textResId, int picResId) {
		this.type = type;
		this.textResId = textResId;
		this.picResId = picResId;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getTextResId() {
		return textResId;
	}
	public void setTextResId(int textResId) {
		this.textResId = textResId;
	}
	public int getPicResId() {
		return picResId;
	}
	public void setPicResId(int picResId) {
		this.picResId = picResId;
	}
	

}
