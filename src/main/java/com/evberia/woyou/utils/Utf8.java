package com.evberia.woyou.utils;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8 编码
 */
public class Utf8 {

	/**
	 * 返回 str 的 UTF-8 字节序列，每个字节为一个字符（0 到 255）
	 */
	public static String encode(String str) {
		try {
			// ISO-8859-1 maps each byte to one char, so "é" becomes the two chars 0xC3 and 0xA9.
			return new String(str.getBytes("UTF-8"), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8 and ISO-8859-1, so this is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}
}
