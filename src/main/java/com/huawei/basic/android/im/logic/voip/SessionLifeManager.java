package com.huawei.basic.android.im.logic.voip;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.evberia.woyou.logic.xml.VoipXml;
import com.evberia.woyou.utils.Log;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Timed call set-up sessions, one per account and type: INITIAL while this side calls out, REPLY
 * while it answers an offer. A session that runs out is dropped, and if it was given an error code
 * the call screen gets message 5006 with that code.
 */
public class SessionLifeManager {

	private static final String TAG = "SessionLifeManager";

	/**
	 * Message to the VoIP handlers when a session with an error code runs out.
	 */
	private static final int MSG_SESSION_TIMEOUT = 5006;

	public enum SessionType {
		/** 主叫发起的会话 */
		INITIAL,
		/** 被叫应答的会话 */
		REPLY
	}

	public enum SessionLife {
		LIFE_30(30), LIFE_60(60), LIFE_150(150);

		private final int seconds;

		private SessionLife(int seconds) {
			this.seconds = seconds;
		}

		public int getSeconds() {
			return seconds;
		}
	}

	/**
	 * Inner maps are made on the first add of each type. Every access holds the class lock.
	 */
	private static final Map<SessionType, Map<String, Session>> sSessions = new EnumMap<SessionType, Map<String, Session>>(
			SessionType.class);

	private static Handler sTimer;

	private SessionLifeManager() {
	}

	/**
	 * <pre>
	 * 添加或续期会话
	 * </pre>
	 * @param account 对端账号
	 * @param type 会话类型
	 * @param life 有效期
	 * @param errorCode 过期时通知界面的错误码，为空则不通知
	 */
	public static synchronized void addToSessionSet(String account, SessionType type, SessionLife life,
			VoipXml.ErrorCode errorCode) {
		Map<String, Session> sessions = sSessions.get(type);
		if (sessions == null) {
			sessions = new HashMap<String, Session>();
			sSessions.put(type, sessions);
		}
		// Adding the same account again replaces its session and cancels the old callback, so only
		// the newest deadline fires. For example, LIFE_30 renewed 20s in runs out 50s after the
		// first add.
		Session old = sessions.remove(account);
		if (old != null) {
			getTimer().removeCallbacks(old);
		}
		Session session = new Session(account, type, life, errorCode);
		sessions.put(account, session);
		// Runs on the main looper on the uptimeMillis clock, the same clock as expireAt. Uptime
		// stops in deep sleep, so in wall time a session can last longer than its seconds.
		getTimer().postAtTime(session, session.expireAt);
		Log.info(TAG, "addToSessionSet | " + type + " " + account + " " + life.getSeconds() + "s, code:" + errorCode);
	}

	/**
	 * <pre>
	 * 移除某类型的全部会话
	 * </pre>
	 */
	public static synchronized void removeSession(SessionType type) {
		Map<String, Session> sessions = sSessions.get(type);
		if (sessions != null) {
			for (Session session : sessions.values()) {
				getTimer().removeCallbacks(session);
			}
			sessions.clear();
		}
	}

	/**
	 * <pre>
	 * 清空全部会话并停止计时
	 * </pre>
	 */
	public static synchronized void clearSessionsAndStopTimer() {
		// Only the pending callbacks are removed; the Handler itself stays.
		for (SessionType type : SessionType.values()) {
			removeSession(type);
		}
	}

	public static synchronized int getSessionSize(SessionType type) {
		Map<String, Session> sessions = sSessions.get(type);
		return sessions == null ? 0 : sessions.size();
	}

	/**
	 * <pre>
	 * 会话是否存在且未过期
	 * </pre>
	 */
	public static synchronized boolean isEffectSession(String account, SessionType type) {
		Map<String, Session> sessions = sSessions.get(type);
		Session session = sessions == null ? null : sessions.get(account);
		// A session past its deadline whose callback has not run yet already counts as not in
		// effect.
		return session != null && SystemClock.uptimeMillis() < session.expireAt;
	}

	/**
	 * Runs on the main thread from the timer and takes the same lock as the methods that add and
	 * remove sessions.
	 */
	private static synchronized void expire(Session session) {
		Map<String, Session> sessions = sSessions.get(session.type);
		// A renewed or removed session is no longer the one in the map.
		if (sessions == null || sessions.get(session.account) != session) {
			return;
		}
		sessions.remove(session.account);
		Log.info(TAG, "expire | " + session.type + " " + session.account + ", code:" + session.errorCode);
		if (session.errorCode != null) {
			// The handlers only get a queued message, so screen code never runs while this lock is
			// held. The message obj is the code value.
			VoipLogic.getInstance().sendMessage(MSG_SESSION_TIMEOUT, session.errorCode.getCodeValue());
		}
	}

	private static Handler getTimer() {
		// Created lazily and always on the main looper, so sessions expire on the main thread
		// whatever thread added them.
		if (sTimer == null || sTimer.getLooper() != Looper.getMainLooper()) {
			sTimer = new Handler(Looper.getMainLooper());
		}
		return sTimer;
	}

	private static class Session implements Runnable {
		final String account;
		final SessionType type;
		final VoipXml.ErrorCode errorCode;
		final long expireAt;

		Session(String account, SessionType type, SessionLife life, VoipXml.ErrorCode errorCode) {
			this.account = account;
			this.type = type;
			this.errorCode = errorCode;
			// Long multiplication. LIFE_150 gives now + 150 * 1000 = 150000 ms.
			this.expireAt = SystemClock.uptimeMillis() + life.getSeconds() * 1000L;
		}

		@Override
		public void run() {
			expire(this);
		}
	}
}
