package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One call addressed by id, with the SIP code used when it is closed (answer, close, hold, retrieve, query).
 */
@Root(name = "call", strict = false)
public class BaseBean {
	/**
	 * Setters only: the bean is built to be written as a command. An unset id or code is written
	 * as 0.
	 */
	@Element(name = "id", required = false)
	private int callId;

	@Element(name = "code", required = false)
	private int code;

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public void setCode(int code) {
		this.code = code;
	}
}
