package com.evberia.woyou.utils;

/**
 * Base64 编码
 */
public class Base64Util {

	/**
	 * 标准 Base64，不换行
	 */
	public static String encode(byte[] data) {
		// NO_WRAP gives a single line with no breaks and no trailing newline.
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
