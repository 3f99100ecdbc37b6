package com.evberia.woyou.utils;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * 本应用的表以 "_ID" 为主键列，而 CursorAdapter 按 "_id" 查列：列名查找不区分大小写。
 * requery 后停在第一行，可直接读取最新的一行。
 */
public class WoYouCursorWrapper extends CursorWrapper {

	public WoYouCursorWrapper(Cursor cursor) {
		super(cursor);
	}

	@Override
	public int getColumnIndex(String columnName) {
		// An exact match is tried first. The case-insensitive scan runs only when that fails, and
		// it returns the first column that matches.
		int index = super.getColumnIndex(columnName);
		if (index < 0 && columnName != null) {
			String[] names = getColumnNames();
			for (int i = 0; i < names.length; i++) {
				if (columnName.equalsIgnoreCase(names[i])) {
					return i;
				}
			}
		}
		return index;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) {
		// This goes through the lookup above, so "_id" also finds "_ID" here instead of throwing.
		int index = getColumnIndex(columnName);
		if (index < 0) {
			throw new IllegalArgumentException("column '" + columnName + "' does not exist");
		}
		return index;
	}

	@Override
	@SuppressWarnings("deprecation")
	public boolean requery() {
		boolean result = super.requery();
		if (result) {
			// The cursor moves to the first row only when requery succeeded; on failure its
			// position is left as it was.
			moveToFirst();
		}
		return result;
	}
}
