package com.evberia.woyou.ui.friend;

/**
 * One condition of a user search on CAB (v1/profiles/all): the profile field to match, the
 * value typed by the user and how it is matched. Sent as {"Field","Value","Mode"}.
 */
public class SearchFilter {

	//查询字段编号
	private int field;
	//查询内容
	private String value;
	//匹配方式(0: 模糊匹配, 1: 精确匹配)
	private int mode;

	public int getField() {
		return field;
	}
	public void setField(int field) {
		this.field = field;
	}
	public String getValue() {
		return value;
	}
	/**
	 * The value is stored exactly as given: it is not trimmed, and null is kept.
	 */
	public void setValue(String value) {
		this.value = value;
	}
	public int getMode() {
		return mode;
	}
	/**
	 * Only 0 and 1 have a meaning here. Any other number is stored unchanged.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
}
