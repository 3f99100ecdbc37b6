package com.evberia.woyou.logic.adapter;

import android.content.ContentValues;

import com.evberia.woyou.utils.StringUtil;

import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the *DbAdapter classes.
 */
public final class AdapterUtil {

	private AdapterUtil() {
	}

	/**
	 * Turns a field/value map into ContentValues; the keys are the column names. A null value
	 * clears the column, a List of strings is stored joined the same way the adapters join list
	 * columns (StringUtil.parseListToString), and any other type is stored as its toString().
	 */
	@SuppressWarnings("unchecked")
	public static ContentValues getContentValuesFromMap(Map<String, Object> params) {
		ContentValues cv = new ContentValues();
		// An empty map gives empty ContentValues; a null map throws NullPointerException.
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value == null) {
				// Stores SQL NULL rather than skipping the key, so the column is cleared on
				// update.
				cv.putNull(key);
			} else if (value instanceof String) {
				cv.put(key, (String) value);
			} else if (value instanceof Integer) {
				cv.put(key, (Integer) value);
			} else if (value instanceof Long) {
				cv.put(key, (Long) value);
			} else if (value instanceof Short) {
				cv.put(key, (Short) value);
			} else if (value instanceof Byte) {
				cv.put(key, (Byte) value);
			} else if (value instanceof Boolean) {
				cv.put(key, (Boolean) value);
			} else if (value instanceof Float) {
				cv.put(key, (Float) value);
			} else if (value instanceof Double) {
				cv.put(key, (Double) value);
			} else if (value instanceof byte[]) {
				// Stored as a blob, not as text.
				cv.put(key, (byte[]) value);
			} else if (value instanceof List) {
				// The cast is unchecked: the element type is not verified here.
				cv.put(key, StringUtil.parseListToString((List<String>) value, null));
			} else {
				// Any other type, for example a Character, is stored as its toString() text.
				cv.put(key, value.toString());
			}
		}
		return cv;
	}
}
