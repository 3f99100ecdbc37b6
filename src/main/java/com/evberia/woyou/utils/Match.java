package com.evberia.woyou.utils;

import java.util.Locale;

/**
 * 列表搜索的匹配
 */
public class Match {

	/**
	 * key 为空时全部匹配；否则任一字段包含 key（不区分大小写）即匹配
	 */
	public static boolean match(String key, String... fields) {
		if (StringUtil.isNullOrEmpty(key)) {
			return true;
		}
		// The key and the fields are lowercased with the same locale so that they compare
		// consistently. Null fields never match.
		String lowerKey = key.toLowerCase(Locale.getDefault());
		for (String field : fields) {
			if (field != null && field.toLowerCase(Locale.getDefault()).contains(lowerKey)) {
				return true;
			}
		}
		return false;
	}
}
