package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Redial request for a call, with the digits to send.
 */
@Root(name = "redial", strict = false)
public class RedialBean {
	/**
	 * The field is callId, but the XML element is "id".
	 */
	@Element(name = "id", required = false)
	private int callId;

	@Element(name = "code", required = false)
	private String code;

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
