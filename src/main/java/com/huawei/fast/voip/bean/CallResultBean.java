package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A call event from the stack: ringing, queued, closed, hold.
 */
@Root(name = "call-result", strict = false)
public class CallResultBean {
	/**
	 * Each int reads as 0 when its element is missing, so an absent value looks the same as a real
	 * 0.
	 */
	@Element(name = "id", required = false)
	private int id;

	@Element(name = "remote-uri", required = false)
	private String remoteUri;

	/**
	 * An int, not a flag: absent reads as 0, like a stated 0.
	 */
	@Element(name = "with-sdp", required = false)
	private int withSdp;

	@Element(name = "reason", required = false)
	private String reason;

	@Element(name = "rspcode", required = false)
	private int rspcode;

	public int getId() {
		return id;
	}

	public String getRemoteUri() {
		return remoteUri;
	}

	public int getWithSdp() {
		return withSdp;
	}

	public String getReason() {
		return reason;
	}

	public int getRspcode() {
		return rspcode;
	}
}
