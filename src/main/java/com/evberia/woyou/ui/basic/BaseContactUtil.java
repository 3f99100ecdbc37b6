package com.evberia.woyou.ui.basic;

import android.content.Context;

import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Helpers for showing contacts: A-Z order and section headers, and the texts for profile codes,
 * recommendation reasons and distances.
 */
public class BaseContactUtil {

	/** 非字母开头的联系人所在分组 */
	private static final String OTHER_LETTER = "#";

	/**
	 * Orders contacts by their pinyin sort key (BaseContactModel.getSimplePinyin), collated for
	 * Locale.CHINA; contacts whose key does not start with a Latin letter go last. The list is
	 * sorted in place.
	 */
	@SuppressWarnings("unchecked")
	public static void sort(List<? extends BaseContactModel> list) {
		// Null, empty or single-item lists need no sorting.
		if (list == null || list.size() < 2) {
			return;
		}
		final Collator collator = Collator.getInstance(Locale.CHINA);
		Collections.sort((List<BaseContactModel>) list, new Comparator<BaseContactModel>() {
			@Override
			public int compare(BaseContactModel c1, BaseContactModel c2) {
				// Upper-cased in Locale.US, so the keys do not depend on the device's locale.
				String key1 = StringUtil.getString(c1.getSimplePinyin()).toUpperCase(Locale.US);
				String key2 = StringUtil.getString(c2.getSimplePinyin()).toUpperCase(Locale.US);
				boolean other1 = OTHER_LETTER.equals(getHeadLetter(key1));
				boolean other2 = OTHER_LETTER.equals(getHeadLetter(key2));
				// "#" keys go after every letter key whatever the collator says; for example,
				// "9ABC" comes after "ZHANG".
				if (other1 != other2) {
					return other1 ? 1 : -1;
				}
				return collator.compare(key1, key2);
			}
		});
	}

	/**
	 * Sorts the contacts in place, sets each one's head letter ("A" to "Z", or "#") and returns
	 * the display list: each letter as a String header followed by its contacts.
	 */
	public static List<Object> contactListForDisplay(List<? extends BaseContactModel> list) {
		List<Object> result = new ArrayList<Object>();
		if (list == null) {
			return result;
		}
		// Sorted first so each letter's contacts are contiguous and each header is added only
		// once.
		sort(list);
		String lastLetter = null;
		for (BaseContactModel model : list) {
			String letter = getHeadLetter(StringUtil.getString(model.getSimplePinyin()));
			model.setNameHeadLetter(letter);
			if (!letter.equals(lastLetter)) {
				result.add(letter);
				lastLetter = letter;
			}
			result.add(model);
		}
		return result;
	}

	private static String getHeadLetter(String sortKey) {
		if (sortKey.length() > 0) {
			// Only A to Z count; an empty key, or one starting with a digit, a symbol or a
			// non-Latin character, goes under "#".
			char ch = Character.toUpperCase(sortKey.charAt(0));
			if (ch >= 'A' && ch <= 'Z') {
				return String.valueOf(ch);
			}
		}
		return OTHER_LETTER;
	}

	/**
	 * 生肖: code 1 to 12 picks the entry of R.array.zodiac; other codes give "".
	 */
	public static String getZodiac(Context context, int code) {
		return getArrayItem(context, R.array.zodiac, code);
	}

	/**
	 * 血型: code 1 to 4 picks the entry of R.array.blood; other codes give "".
	 */
	public static String getBlood(Context context, int code) {
		return getArrayItem(context, R.array.blood, code);
	}

	/**
	 * 星座: code 1 to 12 picks the entry of R.array.astro; other codes give "".
	 */
	public static String getAstro(Context context, int code) {
		return getArrayItem(context, R.array.astro, code);
	}

	private static String getArrayItem(Context context, int arrayId, int code) {
		String[] items = context.getResources().getStringArray(arrayId);
		// Codes are 1-based: code 1 gives items[0], and 0, negative codes or codes past the array
		// give "".
		return code >= 1 && code <= items.length ? items[code - 1] : "";
	}

	/**
	 * 推荐理由: with common friends, "你们有N个共同好友"; otherwise the text for the recommendation
	 * type (R.array.recommand_reason, indexed by type). Unknown types give "".
	 */
	public static String getRecommandReason(Context context, int type, int commonCount) {
		// Common friends take precedence over the type.
		if (commonCount > 0) {
			return context.getString(R.string.recommand_common_friend, commonCount);
		}
		String[] reasons = context.getResources().getStringArray(R.array.recommand_reason);
		// Unlike the profile codes, the type is 0-based here.
		return type >= 0 && type < reasons.length ? reasons[type] : "";
	}

	/**
	 * 距离: meters below 1000 as "N米", farther as kilometres with one decimal, e.g. 1500 gives
	 * "1.5公里".
	 */
	public static String getDistance(Context context, double meters) {
		if (meters < 1000) {
			// The cast truncates, so 999.9 meters shows as 999.
			return context.getString(R.string.distance_meter, (int) meters);
		}
		return context.getString(R.string.distance_kilometer, meters / 1000);
	}
}
