package com.evberia.woyou.logic.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The reply of the OSE common-setting interfaces (queryComCnfg / setComCnfg), read with
 * simple-xml:
 * <pre>
 * &lt;result&gt;&lt;resultCode&gt;0&lt;/resultCode&gt;
 *   &lt;setting&gt;&lt;name&gt;autoConfirm&lt;/name&gt;&lt;value&gt;1&lt;/value&gt;&lt;/setting&gt;...&lt;/result&gt;
 * </pre>
 * strict = false lets the parser skip elements not declared here.
 */
@Root(name = "result", strict = false)
public class StrangerResult {

	//结果码 0:成功
	@Element(name = "resultCode")
	private int resultCode;

	//配置项列表
	@ElementList(entry = "setting", inline = true, required = false)
	private List<Setting> settings;

	/**
	 * resultCode is required, so simple-xml rejects a reply without it instead of returning 0.
	 */
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * Null, not empty, when the reply holds no setting element; inline means the entries sit
	 * directly under result with no wrapping element.
	 */
	public List<Setting> getSettings() {
		return settings;
	}
	public void setSettings(List<Setting> settings) {
		this.settings = settings;
	}

	/**
	 * One setting: its name and value.
	 */
	@Root(name = "setting", strict = false)
	public static class Setting {

		@Element(name = "name")
		private String name;

		@Element(name = "value", required = false)
		private String value;

		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Null when a setting has no value element; name, by contrast, is required.
		 */
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
	}
}
