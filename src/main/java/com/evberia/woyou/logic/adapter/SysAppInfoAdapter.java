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
 * 系统应用数据库操作. Rows of table SysAppInfo, one per app of a user; the queries by type and by
 * appId also return the app's icon from AppIcon.
 */
public class SysAppInfoAdapter {

	private static final String TAG = "SysAppInfoAdapter";
	private ContentResolver cr;
	private static SysAppInfoAdapter instance;

	private SysAppInfoAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * One shared instance; the first caller's context supplies the ContentResolver for the life of
	 * the process.
	 */
	public synchronized static SysAppInfoAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new SysAppInfoAdapter(context);
		}
		return instance;
	}

	/**
	 * 插入一个应用
	 * 
	 * @return 插入的记录ID, -1为插入失败
	 */
	public long insert(String userSysId, SysAppInfoModel info) {
		long result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null) {
				// setValues takes userSysId from the argument and appId from info.
				Uri resultUri = cr.insert(URIField.SYSAPPINFO_URI, setValues(userSysId, info));
				if (resultUri != null) {
					result = ContentUris.parseId(resultUri);
				}
				Log.debug(TAG, "insert, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据appId更新应用
	 * 
	 * @return 影响的记录数, -1为失败
	 */
	public int updateByAppId(String userSysId, String appId, SysAppInfoModel info) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(appId) && info != null) {
				ContentValues cv = setValues(userSysId, info);
				// Key columns are dropped so the update never moves a row to another user or app;
				// info's own appId is ignored.
				cv.remove("userSysID");
				cv.remove("appId");
				// The row is found by the arguments alone; 0 means this user has no such app.
				result = cr.update(URIField.SYSAPPINFO_URI, cv, "userSysID=? AND appId=?",
						new String[] { userSysId, appId });
				Log.debug(TAG, "updateByAppId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 删除用户某一类别的所有应用
	 * 
	 * @return 删除的记录数, -1为失败
	 */
	public int deleteAll(String userSysId, int type) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				// Selection arguments are strings, so type is compared as its decimal text, e.g. 2
				// as "2".
				result = cr.delete(URIField.SYSAPPINFO_URI, "userSysID=? AND type=?",
						new String[] { userSysId, String.valueOf(type) });
				Log.debug(TAG, "deleteAll, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据appId和类别查询应用 (with its icon)
	 */
	public Cursor queryByAppIdWithCursor(String userSysId, String appId, int type) {
		Cursor cursor = null;
		try {
			// Both ids are joined into the path unescaped, so neither may contain '/' without
			// shifting the segments.
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(appId)) {
				// Path sysApp_by_appId/userSysId/appId/type.
				cursor = cr.query(Uri.withAppendedPath(URIField.SYSAPPINFO_APPID_URI,
						userSysId + "/" + appId + "/" + type), null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		// The caller owns the returned cursor and must close it; null when an id is empty or the
		// query failed.
		return cursor;
	}

	/**
	 * 查询用户某一类别的所有应用
	 * 
	 * @return 应用列表 (an ArrayList), null when there is none
	 */
	public List<SysAppInfoModel> queryAll(String userSysId, int type) {
		ArrayList<SysAppInfoModel> list = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				// Path userSysId/type, e.g. "u1/2" for the user's type-2 apps.
				cursor = cr.query(Uri.withAppendedPath(URIField.SYSAPPINFO_ALL_URI, userSysId + "/" + type),
						null, null, null, null);
				list = parseCursorToList(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			// Closed after parsing, even when the query or the parse threw.
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * Reads all rows of an app cursor; null when there is no row. Also used by MyAppDbAdapter,
	 * whose query returns the same SysAppInfo columns.
	 */
	static ArrayList<SysAppInfoModel> parseCursorToList(Cursor cursor) {
		ArrayList<SysAppInfoModel> list = null;
		// An empty cursor gives null, not an empty list.
		if (cursor != null && cursor.moveToFirst()) {
			list = new ArrayList<SysAppInfoModel>();
			while (!cursor.isAfterLast()) {
				SysAppInfoModel info = new SysAppInfoModel();
				// getColumnIndex gives -1 for a missing column and the read then throws;
				// queryAll's catch turns that into null.
				info.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
				info.setName(cursor.getString(cursor.getColumnIndex("name")));
				info.setType(cursor.getInt(cursor.getColumnIndex("type")));
				info.setDesc(cursor.getString(cursor.getColumnIndex("desc")));
				// Column iconName holds what the model calls iconUrl, the reverse of setValues.
				info.setIconUrl(cursor.getString(cursor.getColumnIndex("iconName")));
				info.setAppUrl(cursor.getString(cursor.getColumnIndex("appUrl")));
				info.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
				info.setSso(cursor.getString(cursor.getColumnIndex("sso")));
				list.add(info);
				cursor.moveToNext();
			}
		}
		return list;
	}

	/**
	 * 设置ContentValues属性; iconUrl is stored in column iconName.
	 */
	private ContentValues setValues(String userSysId, SysAppInfoModel info) {
		ContentValues cv = new ContentValues();
		cv.put("userSysID", userSysId);
		cv.put("appId", info.getAppId());
		cv.put("name", info.getName());
		// Type is stored as an int; deleteAll and the path queries match it by its text.
		cv.put("type", info.getType());
		cv.put("desc", info.getDesc());
		cv.put("iconName", info.getIconUrl());
		cv.put("appUrl", info.getAppUrl());
		cv.put("updateTime", info.getUpdateTime());
		cv.put("sso", info.getSso());
		return cv;
	}
}
