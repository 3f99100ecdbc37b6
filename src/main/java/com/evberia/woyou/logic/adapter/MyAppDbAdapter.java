package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.SysAppInfoModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的应用数据库操作. Table MyApp holds the appIds the user added; their details are the user's
 * SysAppInfo rows of type 2.
 */
public class MyAppDbAdapter {

	private static final String TAG = "MyAppDbAdapter";
	private ContentResolver cr;
	private static MyAppDbAdapter instance;

	/**
	 * Only the ContentResolver is kept; the context itself is not stored.
	 */
	private MyAppDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * One shared instance; the first caller's context supplies the ContentResolver for the life of
	 * the process.
	 */
	public synchronized static MyAppDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new MyAppDbAdapter(context);
		}
		return instance;
	}

	/**
	 * 添加一个我的应用
	 * 
	 * @return 插入的记录ID, -1为插入失败
	 */
	public long insert(String userSysId, String appId) {
		long result = -1;
		try {
			// A null or empty id skips the provider entirely and the method returns -1.
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(appId)) {
				ContentValues cv = new ContentValues();
				cv.put("userSysID", userSysId);
				cv.put("appId", appId);
				Uri resultUri = cr.insert(URIField.MY_APP_URI, cv);
				if (resultUri != null) {
					// The new row id is the last path segment of the returned Uri; a null Uri
					// leaves -1.
					result = ContentUris.parseId(resultUri);
				}
				Log.debug(TAG, "insert, result = " + result);
			}
		} catch (Exception e) {
			// Provider failures are logged and reported as -1 rather than thrown.
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 删除一个我的应用
	 * 
	 * @return 删除的记录数, -1为失败
	 */
	public int deleteByAppId(String userSysId, String appId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(appId)) {
				// Both ids must match, so only this user's row for that app goes; 0 means nothing
				// matched.
				result = cr.delete(URIField.MY_APP_URI, "userSysID=? AND appId=?",
						new String[] { userSysId, appId });
				Log.debug(TAG, "deleteByAppId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 查询我的应用 (with their icons)
	 * 
	 * @return 应用列表 (an ArrayList), null when there is none
	 */
	public List<SysAppInfoModel> queryAll(String userSysId) {
		ArrayList<SysAppInfoModel> list = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				// The user id travels as a path segment of MY_APP_ALL_URI, not as a selection
				// argument.
				cursor = cr.query(Uri.withAppendedPath(URIField.MY_APP_ALL_URI, userSysId), null, null,
						null, null);
				// The reply carries the SysAppInfo columns, so the shared parser reads it; no row
				// gives null.
				list = SysAppInfoAdapter.parseCursorToList(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			// The list is fully built before the cursor closes here.
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * 查询我的应用的appId
	 * 
	 * @return appId列表, null when there is none
	 */
	public ArrayList<String> queryAllAppIds(String userSysId) {
		ArrayList<String> list = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				cursor = cr.query(URIField.MY_APP_URI, new String[] { "appId" }, "userSysID=?",
						new String[] { userSysId }, null);
				// An empty cursor leaves the list null rather than empty, so callers must check
				// for null.
				if (cursor != null && cursor.moveToFirst()) {
					list = new ArrayList<String>();
					while (!cursor.isAfterLast()) {
						list.add(cursor.getString(0));
						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}
}
