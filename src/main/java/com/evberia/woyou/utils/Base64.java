package com.evberia.woyou.utils;

/**
 * Base64 解码
 */
public class Base64 {

	/**
	 * 标准 Base64，忽略换行
	 */
	public static byte[] decode(String data) {
		// DEFAULT skips line breaks. Malformed input throws IllegalArgumentException, which
		// DecodeUtil.decrypt catches.
		return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
	}
}
