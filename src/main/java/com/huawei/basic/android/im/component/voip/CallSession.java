package com.huawei.basic.android.im.component.voip;

/**
 * One call known to CallManager: the call id the FAST stack gave it, the remote number and
 * whether this side placed it.
 */
public class CallSession {

	/**
	 * Fixed at construction; only the talking flag can change later.
	 */
	private final int callId;

	private final String remoteNumber;

	private final boolean isOutgoing;

	/**
	 * Set once the stack reports the talking state.
	 */
	private boolean isTalking = false;

	public CallSession(int callId, String remoteNumber, boolean isOutgoing) {
		this.callId = callId;
		this.remoteNumber = remoteNumber;
		this.isOutgoing = isOutgoing;
	}

	/**
	 * @return 呼叫ID
	 */
	public int getCallId() {
		return callId;
	}

	/**
	 * @return 对端号码
	 */
	public String getRemoteNumber() {
		return remoteNumber;
	}

	/**
	 * @return 是否主叫
	 */
	public boolean isOutgoing() {
		return isOutgoing;
	}

	public boolean isTalking() {
		return isTalking;
	}

	/**
	 * Package-private, so only classes in this package can mark a call as talking.
	 */
	void setTalking(boolean isTalking) {
		this.isTalking = isTalking;
	}
}
