package com.evberia.woyou.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON 读写：读不到或格式不对时返回 null（整数为 -1，表示未设置），不抛异常
 */
public class JSONUtil {
	private static final String TAG = "JSONUtil";

	public static JSONObject newJSONObject(String json) {
		if (StringUtil.isNullOrEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			Log.warn(TAG, "newJSONObject: " + json, e);
			return null;
		}
	}

	public static String getString(JSONObject obj, String name) {
		// isNull is true for a missing key and for JSON null. Both give null instead of the text
		// "null".
		if (obj == null || obj.isNull(name)) {
			return null;
		}
		return obj.optString(name, null);
	}

	public static int getInt(JSONObject obj, String name) {
		if (obj == null || obj.isNull(name)) {
			return -1;
		}
		// Non-numeric values also give -1, so a stored -1 cannot be told from a missing key.
		return obj.optInt(name, -1);
	}

	public static JSONObject getJSONObject(JSONObject obj, String name) {
		return obj == null ? null : obj.optJSONObject(name);
	}

	public static JSONObject getJSONObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	public static JSONArray getJSONArray(JSONObject obj, String name) {
		return obj == null ? null : obj.optJSONArray(name);
	}

	public static void putPairIntoJSONObject(JSONObject obj, String name, Object value) {
		try {
			// obj must not be null. A null name or a non-finite number throws JSONException, which
			// is logged, and nothing is stored.
			obj.put(name, value);
		} catch (JSONException e) {
			Log.warn(TAG, "putPairIntoJSONObject: " + name, e);
		}
	}
}
