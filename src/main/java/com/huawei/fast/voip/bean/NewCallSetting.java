package com.huawei.fast.voip.bean;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A new outgoing call: caller and callee URIs and its media streams.
 */
@Root(name = "new-call", strict = false)
public class NewCallSetting {
	@Element(name = "from", required = false)
	private String from;

	@Element(name = "to", required = false)
	private String to;

	@Element(name = "new-call-type", required = false)
	private int newCallType;

	@Element(name = "session", required = false)
	private Session session;

	public void setFrom(String from) {
		this.from = from;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setNewCallType(int newCallType) {
		this.newCallType = newCallType;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	/**
	 * Media streams of the call.
	 */
	@Root(name = "session", strict = false)
	public static class Session {
		/**
		 * count is set on its own and is not computed from cList, so keep the two in step by hand.
		 */
		@Element(name = "count", required = false)
		private int count;

		/**
		 * inline means each SessionContent is written as a session-content element directly under
		 * session, with no wrapper element. A null list writes none.
		 */
		@ElementList(entry = "session-content", inline = true, required = false)
		private List<SessionContent> cList;

		public void setCount(int count) {
			this.count = count;
		}

		public void setcList(List<SessionContent> cList) {
			this.cList = cList;
		}
	}

	/**
	 * One media stream of the call.
	 */
	@Root(name = "session-content", strict = false)
	public static class SessionContent {
		/**
		 * Both values are plain text. A null one is left out of the element.
		 */
		@Element(name = "sendmode", required = false)
		private String sendmode;

		@Element(name = "content", required = false)
		private String content;

		public void setSendmode(String sendmode) {
			this.sendmode = sendmode;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}
}
