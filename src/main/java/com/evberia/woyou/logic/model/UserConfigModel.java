package com.evberia.woyou.logic.model;

/**
 * One key/value setting of the user (table UserConfig); value may not be null in the table.
 */
public class UserConfigModel {

	//配置项名称
	private String key;
	//配置项值
	private String value;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}
	/**
	 * No null check here; the table does not take a null value, so callers must pass one.
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
