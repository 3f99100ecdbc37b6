package com.evberia.woyou.utils.lang;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则匹配
 */
public class RegexUtils {

	/**
	 * text 中第一处匹配 regex 的内容；没有匹配（或 text 为 null）时返回 null
	 */
	public static String match(String text, String regex) {
		return match(text, regex, 0);
	}

	/**
	 * text 中第一处匹配 regex 时第 group 组的内容；没有匹配（或 text 为 null）时返回 null
	 */
	public static String match(String text, String regex, int group) {
		if (text == null) {
			return null;
		}
		// The pattern is compiled on every call. A malformed regex, or a group beyond the
		// pattern's count, throws instead of returning null.
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(group) : null;
	}
}
