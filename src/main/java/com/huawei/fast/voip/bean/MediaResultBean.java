package com.huawei.fast.voip.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Network quality report of a call's media session.
 */
@Root(name = "media-result", strict = false)
public class MediaResultBean {
	@Element(name = "session-id", required = false)
	private int sessionId;

	/**
	 * Null when the report has no send element, so check it before calling getMos.
	 */
	@Element(name = "send", required = false)
	private Send send;

	public int getSessionId() {
		return sessionId;
	}

	public Send getSend() {
		return send;
	}

	/**
	 * Quality of the sent stream.
	 */
	@Root(name = "send", strict = false)
	public static class Send {
		/**
		 * Reads as 0 when the report leaves mos out.
		 */
		@Element(name = "mos", required = false)
		private float mos;

		public float getMos() {
			return mos;
		}
	}
}
