package com.evberia.woyou.utils.sys;

import android.net.TrafficStats;
import android.os.Process;

/**
 * 流量统计
 */
public class TrafficStatsUtils {

	/**
	 * 本应用开机以来发送的字节数
	 */
	public static long getUidTxBytes() {
		// Counts every process sharing this app's uid; the platform returns
		// TrafficStats.UNSUPPORTED (-1) where per-uid stats are not kept.
		return TrafficStats.getUidTxBytes(Process.myUid());
	}
}
