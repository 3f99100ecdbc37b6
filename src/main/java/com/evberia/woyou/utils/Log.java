package com.evberia.woyou.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志工具：按日志开关输出到 android.util.Log，并可统计一段操作的耗时（start/end）。
 */
public class Log {

	/**
	 * 日志开关。关闭时本类不输出任何日志，WoYouService 也据此关闭 XMPP 组件的日志。
	 */
	private static final boolean LOG_SWITCH = true;

	/**
	 * start 记下的开始时间，按 key 保存，end 取出后删除
	 */
	private static final Map<String, Long> START_TIMES = new HashMap<String, Long>();

	public static boolean getLogSwitch() {
		return LOG_SWITCH;
	}

	public static void verbose(String tag, String msg) {
		if (LOG_SWITCH) {
			// String.valueOf turns a null msg into "null" before passing it to android.util.Log.
			android.util.Log.v(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if (LOG_SWITCH) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		if (LOG_SWITCH) {
			android.util.Log.i(tag, String.valueOf(msg));
		}
	}

	/**
	 * 输出 msg 及其后的附加内容，如 info(TAG, "当前IP ", ip)
	 */
	public static void info(String tag, String msg, Object extra) {
		// A null extra is printed as "null".
		info(tag, msg + extra);
	}

	public static void warn(String tag, String msg) {
		if (LOG_SWITCH) {
			android.util.Log.w(tag, String.valueOf(msg));
		}
	}

	public static void warn(String tag, String msg, Throwable tr) {
		if (LOG_SWITCH) {
			android.util.Log.w(tag, String.valueOf(msg), tr);
		}
	}

	public static void error(String tag, String msg) {
		if (LOG_SWITCH) {
			android.util.Log.e(tag, String.valueOf(msg));
		}
	}

	public static void error(String tag, Throwable tr) {
		if (LOG_SWITCH) {
			android.util.Log.e(tag, String.valueOf(tr), tr);
		}
	}

	public static void error(String tag, String msg, Throwable tr) {
		if (LOG_SWITCH) {
			android.util.Log.e(tag, String.valueOf(msg), tr);
		}
	}

	/**
	 * 附加内容不是异常时（如错误码字符串）接在 msg 之后输出
	 */
	public static void error(String tag, String msg, Object extra) {
		error(tag, msg + extra);
	}

	/**
	 * 开始计时
	 */
	public static void start(String key, String msg) {
		// START_TIMES is a plain HashMap, and start/end may run on different threads, so every
		// access is synchronized on it.
		synchronized (START_TIMES) {
			// A second start with the same key replaces the earlier start time.
			START_TIMES.put(key, System.currentTimeMillis());
		}
		info(key, msg + " start");
	}

	/**
	 * 结束计时，输出自同一 key 的 start 以来的毫秒数；没有 start 时只输出 msg
	 */
	public static void end(String key, String msg) {
		Long startTime;
		synchronized (START_TIMES) {
			// The entry is removed, so a second end for the same key prints no duration.
			startTime = START_TIMES.remove(key);
		}
		if (startTime == null) {
			info(key, msg + " end");
		} else {
			info(key, msg + " end, " + (System.currentTimeMillis() - startTime) + "ms");
		}
	}
}
