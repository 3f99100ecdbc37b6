/*
 * Reads and writes rows of the content-provider table at URIField.SYSAPP_ICON_URI, one row per
 * appId, each holding a face URL, face bytes and a face count. One lazily created instance wraps a
 * ContentResolver. The insert, delete, update and query methods catch any exception, pass it to
 * DatabaseHelper.printException, and return -1 or null. insert and the model-based update both
 * build their columns through setValues. queryByAppId opens a cursor through
 * queryByAppIdWithCursor, reads only its first row and closes it.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.SysAppIconModel;
import com.evberia.woyou.utils.StringUtil;

import java.util.Map;

/**
 * 系统应用图标数据库操作
 */
public class SysAppIconDbAdapter {
	private ContentResolver cr;
	/**
	 * Created on the first getInstance call; later calls ignore their Context, so the resolver
	 * always comes from the first caller's context.
	 */
	private static SysAppIconDbAdapter instance;

	private SysAppIconDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * Synchronized so that two threads making the first call at the same time still create only
	 * one instance.
	 */
	public synchronized static SysAppIconDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new SysAppIconDbAdapter(context);
		}
		return instance;
	}

	/**
	 * Returns the new row id parsed from the Uri the provider returns. Returns -1 when info is
	 * null, appId is empty, setValues yields null, the provider returns null, or an exception is
	 * thrown.
	 */
	public long insert(SysAppIconModel info){
		long result = -1;
		try {
			if(info == null
					|| StringUtil.isNullOrEmpty(info.getAppId())){
				return result;
			}
			Uri insertUri = URIField.SYSAPP_ICON_URI;
			ContentValues cv = setValues(info);
			if(cv != null){
				Uri insertResultUri = cr.insert(insertUri, cv);
				if(insertResultUri != null){
					result = ContentUris.parseId(insertResultUri);
				}
			}
		} catch (Exception e) {
				DatabaseHelper.printException(e);
		}
		return result;
	}

		/**
	 * 根据appId删除记录
	 * @param appId
	 * @return
	 */
	public int deleteByAppId(String appId){
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(appId)) {
				return result;
			}
			Uri uri = URIField.SYSAPP_ICON_URI;
			result = cr.delete(uri, "appId=?", new String[]{appId});

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}
		/**
	 * 根据appId更新数据库
	 * @param appId
	 * @param info
	 * @return
	 */
	public int updateByAppId(String appId, SysAppIconModel info){
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(appId) || info == null) {
				return result;
			}
			Uri uri = URIField.SYSAPP_ICON_URI;
			ContentValues values = setValues(info);
			// appId is dropped from the values so the key column is not rewritten; the row is
			// matched by the appId parameter instead.
			values.remove("appId");
			result = cr.update(uri, values, "appId=?", new String[]{appId});

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

		/**
	 * 根据appId更新数据库
	 * @param appId
	 * @param params
	 * @return
	 */
	public int updateByAppId(String appId, Map<String, Object> params){
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(appId) || params == null || params.size() <= 0) {
				return result;
			}

			Uri uri = URIField.SYSAPP_ICON_URI;
			ContentValues cv = AdapterUtil.getContentValuesFromMap(params);

			result = cr.update(uri, cv, "appId=?", new String[]{appId});

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据appid,查询其记录
	 * @param appId
	 * @return
	 */
	public Cursor queryByAppIdWithCursor(String appId){
		Cursor cursor = null;
		try {
			if (StringUtil.isNullOrEmpty(appId)) {
				return cursor;
			}
			Uri uri = URIField.SYSAPP_ICON_URI;
			cursor = cr.query(uri, null, "appId=?",
					new String[] { appId }, null);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

		/**
	 * 根据appId,查询数据库
	 * @param appId
	 * @return
	 */
	public SysAppIconModel queryByAppId(String appId){
		SysAppIconModel info = null;
		Cursor cursor = null;
		try {
			cursor = queryByAppIdWithCursor(appId);
			// Only the first matching row is read; any further rows with the same appId are
			// ignored.
			if(cursor != null && cursor.moveToFirst()){
				info = parseCursorToSysAppIconModel(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally{
			// Runs on every path, so the cursor opened above is released even when parsing throws.
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Returns null unless faceUrl is non-empty or faceBytes is non-null. For example, a model with
	 * only faceBytes set still yields all four columns, with faceUrl stored as null.
	 */
	private ContentValues setValues(SysAppIconModel info){
		ContentValues cv = null;
		if(!StringUtil.isNullOrEmpty(info.getFaceUrl())
				|| info.getFaceBytes() != null){
			cv = new ContentValues();
			cv.put("appId", info.getAppId());
			cv.put("faceUrl", info.getFaceUrl());
			cv.put("faceBytes", info.getFaceBytes());
			cv.put("faceCount", info.getFaceCount());
		}
		return cv;
	}

	/**
	 * The cursor must already be positioned on a row. Columns are looked up by name, so their
	 * order in the table does not matter.
	 */
	private SysAppIconModel parseCursorToSysAppIconModel(Cursor cursor){
		SysAppIconModel info = new SysAppIconModel();
		info.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
		info.setFaceUrl(cursor.getString(cursor.getColumnIndex("faceUrl")));
		info.setFaceBytes(cursor.getBlob(cursor.getColumnIndex("faceBytes")));
		info.setFaceCount(cursor.getInt(cursor.getColumnIndex("faceCount")));
		return info;

	}

}
