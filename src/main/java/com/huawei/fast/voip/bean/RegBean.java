package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A registration and, in the stack's notifications, its result and state.
 */
@Root(name = "reg", strict = false)
public class RegBean {
	/**
	 * The same bean is used for requests and for notifications. Any int missing from a
	 * notification reads as 0.
	 */
	@Element(name = "id", required = false)
	private int id;

	@Element(name = "result", required = false)
	private int result;

	@Element(name = "errorcode", required = false)
	private int errorcode;

	/**
	 * state and event are null when the notification leaves them out.
	 */
	@Element(name = "state", required = false)
	private String state;

	@Element(name = "event", required = false)
	private String event;

	/**
	 * Reads as 0 when the element is absent, the same as a stated 0.
	 */
	@Element(name = "retry-after", required = false)
	private int retryAfter;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getResult() {
		return result;
	}

	public int getErrorcode() {
		return errorcode;
	}

	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}

	public String getState() {
		return state;
	}

	public String getEvent() {
		return event;
	}

	public int getRetryAfter() {
		return retryAfter;
	}

	public void setRetryAfter(int retryAfter) {
		this.retryAfter = retryAfter;
	}
}
