package com.huawei.fast.voip;

/**
 * A call as the FAST stack numbers it: call id, media session id and state (2 = outgoing,
 * 3 = incoming and alerting).
 */
public class FastCallSession {

	/**
	 * FastCallSessionManager stores the session under this id as it was when added.
	 */
	private int callId;

	private int sessionId;

	/**
	 * Stays 0 until set, which is neither of the states above.
	 */
	private int status;

	public int getCallId() {
		return callId;
	}

	public void setCallId(int callId) {
		this.callId = callId;
	}

	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
