package com.huawei.fast.voip.bean;

import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An incoming call from the stack: call id, media session id and the caller's number. Read with
 * simple-xml (queue notice) and with the app's XmlParser (alerting notice), so it carries both
 * sets of annotations.
 */
@Root(name = "alerting", strict = false)
@XmlRootElement(name = "alerting")
public class AlertingNotifyBean {
	/**
	 * With simple-xml, a missing element leaves the default: id and session-id read as 0,
	 * remote-number as null. There are no setters; only the parsers fill the fields.
	 */
	@Element(name = "id", required = false)
	@XmlElement(name = "id")
	private int id;

	@Element(name = "session-id", required = false)
	@XmlElement(name = "session-id")
	private int sessionId;

	@Element(name = "remote-number", required = false)
	@XmlElement(name = "remote-number")
	private String remoteNumber;

	public int getId() {
		return id;
	}

	public int getSessionId() {
		return sessionId;
	}

	public String getRemoteNumber() {
		return remoteNumber;
	}
}
