package com.evberia.woyou.utils;

/**
 * Quoted-Printable 编码
 */
public class QuotedPrintable {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * str 的每个字符为一个字节（见 Utf8.encode）：可打印的 ASCII 字符（"=" 除外）和空格原样保留，
	 * 其他字节写成 "=XX"
	 */
	public static String encode(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			// Only the low byte is kept. Characters above 0xFF lose their high bits, so the input
			// must hold one byte per character.
			int b = str.charAt(i) & 0xff;
			if ((b >= 33 && b <= 126 && b != '=') || b == ' ') {
				sb.append((char) b);
			} else {
				// For example, byte 0xE4 becomes "=E4", and "=" itself becomes "=3D".
				sb.append('=').append(HEX[b >> 4]).append(HEX[b & 0xf]);
			}
		}
		return sb.toString();
	}
}
