package com.huawei.fast.voip;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls the FAST stack has open, by call id.
 */
public class FastCallSessionManager {

	private static final FastCallSessionManager instance = new FastCallSessionManager();

	private final Map<Integer, FastCallSession> mSessions = new HashMap<Integer, FastCallSession>();

	private FastCallSessionManager() {
	}

	public static FastCallSessionManager getInstance() {
		return instance;
	}

	public synchronized void addCallSession(FastCallSession session) {
		// A later session with the same call id replaces the earlier one. Changing the id after
		// adding does not move the entry.
		mSessions.put(session.getCallId(), session);
	}

	public synchronized void delCallSession(int callId) {
		// Removing an unknown id does nothing.
		mSessions.remove(callId);
	}

	/**
	 * @return 呼叫对应的媒体会话ID，未知的呼叫返回-1
	 */
	public synchronized int getSessionId(int callId) {
		FastCallSession session = mSessions.get(callId);
		return session == null ? -1 : session.getSessionId();
	}
}
