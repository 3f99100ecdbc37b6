package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The stack's notice that a call is talking.
 */
@Root(name = "talking", strict = false)
public class TalkingNotifyBean {
	/**
	 * There are no accessors. Simple XML fills these fields by reflection when reading.
	 */
	@Element(name = "id", required = false)
	private int id;

	@Element(name = "session-id", required = false)
	private int sessionId;
}
