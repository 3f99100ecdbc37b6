/*
 * Converts a display name into lowercase, toneless pinyin for sorting and for splitting into
 * syllables. A lazily created singleton holds one pinyin4j output format, set up once in the
 * constructor. getSortKey separates each character's reading with a space, getGroupSortKey joins
 * the readings into one word, and getStringArray splits getSortKey's result back into pieces.
 * Characters without a reading are copied unchanged.
 */
package com.evberia.woyou.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HanziToPinyin {
	private final String TAG = "HanziToPinyin";

	private static HanziToPinyin sInstance;

	/**
	 * Shared by every call; init sets it to lowercase, ü written as a Unicode character and no
	 * tone marks.
	 */
	private HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();

	private HanziToPinyin() {
		init();
	}

	private void init() {
		outputFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		outputFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
		outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static HanziToPinyin getInstance() {
		// The whole check runs under the lock, so every call synchronizes, and the first call
		// creates the instance.
		synchronized (HanziToPinyin.class) {
			if (sInstance != null) {
				return sInstance;
			}
			sInstance = new HanziToPinyin();
			return sInstance;
		}
	}

	/**
	 * Each trimmed character is followed by one space, for example "李7" becomes "li 7"; null or
	 * empty input returns "".
	 */
	public String getSortKey(String displayName) {
		if (StringUtil.isNullOrEmpty(displayName)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		try {
			char[] chars = displayName.trim().toCharArray();
			for (char cha : chars) {
				// Returns null (pinyin4j 2.5.1: an empty array) for characters with no pinyin such as
				// Latin letters and digits, which are then kept as they are; for polyphonic characters
				// only the first reading is used.
				String[] sty = PinyinHelper.toHanyuPinyinStringArray(cha, outputFormat);
				if (sty != null && sty.length > 0) {
					sb.append(sty[0] + " ");
				} else {
					sb.append(cha + " ");
				}
			}

			// Removes the space added after the last character.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return sb.toString().trim();
	}

	/**
	 * Like getSortKey, but with no separators: "李7" becomes "li7". Only the last character gets a
	 * trailing space, and the step below removes it.
	 */
	public String getGroupSortKey(String displayName) {
		if (StringUtil.isNullOrEmpty(displayName)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		try {
			char[] chars = displayName.trim().toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char cha = chars[i];
				String[] sty = PinyinHelper.toHanyuPinyinStringArray(cha, outputFormat);
				if (sty != null && sty.length > 0) {
					if (i == chars.length - 1) {
						sb.append(sty[0] + " ");
					} else {
						sb.append(sty[0]);
					}
				} else {
					if (i == chars.length - 1) {
						sb.append(cha + " ");
					} else {
						sb.append(cha);
					}
				}
			}

			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return sb.toString().trim();
	}

	/**
	 * getSortKey never returns null, so the array is always built. Splitting on whitespace runs
	 * gives one entry per character, and an empty or null name yields one empty string.
	 */
	public String[] getStringArray(String str) {
		String strs = getSortKey(str);
		String[] strArr = (String[]) null;
		if (strs != null)
			strArr = strs.split("\\s+");
		return strArr;
	}
}
