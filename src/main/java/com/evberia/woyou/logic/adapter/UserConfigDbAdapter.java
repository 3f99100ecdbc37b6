/*
 * Keeps per-user key/value settings in the content-provider table at URIField.USERCONFIG_URI, with
 * each row matched by the pair of userSysId and key. One lazily created instance wraps a
 * ContentResolver. The insert, delete, update and query methods reject empty input with a warning
 * log, catch exceptions through DatabaseHelper.printException, and return -1 or null. exeSql
 * combines them into an insert-or-update: it looks the key up with queryByKey, then calls
 * insertUserConfig or updateByKey.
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
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

/**
 * 便于通过key值来查询，维护一张用户配置信息表
 */
public class UserConfigDbAdapter {
	private ContentResolver cr;
    private static UserConfigDbAdapter instance;
	private static final String TAG = "UserConfigDbAdapter";

	private UserConfigDbAdapter(Context context) {
			cr = context.getContentResolver();
	}
	public synchronized static UserConfigDbAdapter getInstance(Context context){
		if(instance == null){
			instance = new UserConfigDbAdapter(context);
		}
		return instance;
	}
	/**
	 * Returns the new row id or -1. The stored key comes from config.getKey(), which this method
	 * does not check for emptiness.
	 */
	public long insertUserConfig(String userSysId,UserConfigModel config){
		long result = -1;
		try {
			if(StringUtil.isNullOrEmpty(userSysId) || config == null){
				Log.warn(TAG, "insertUserConfig fail, config is null...");
				return result;
			}
			Uri insertUri = URIField.USERCONFIG_URI;
			ContentValues cv = new ContentValues();
			cv.put("userSysId", userSysId);
			cv.put("key", config.getKey());
			cv.put("value", config.getValue());

			Uri insertResultUri = cr.insert(insertUri, cv);
			if(insertResultUri != null){
				result = ContentUris.parseId(insertResultUri);
				Log.debug(TAG, "insertUserConfig, result = " + result);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;

	}

	public int deleteByKey(String userSysId, String key){
		int result = -1;
		try {
			Uri uri = URIField.USERCONFIG_URI;
			if(StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(key)){
				Log.warn(TAG, "deleteByKey fail, key is null...");
				return result;
			}
			// Both conditions must match, so the same key under two different users is deleted
			// independently.
			result = cr.delete(uri, "key=? AND userSysId=?", new String[]{key, userSysId});
			Log.debug(TAG, "deleteByKey, result = " + result);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * The row is found by the key parameter, but the key column is rewritten with config.getKey().
	 * With key "a" and a config whose key is "b", the row is renamed to "b".
	 */
	public int updateByKey(String userSysId, String key, UserConfigModel config){
		int result = -1;
		try {
			if(StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(key) || config == null){
				Log.warn(TAG, "updateByKey fail, value is null...");
				return result;
			}

			Uri uri = URIField.USERCONFIG_URI;
			ContentValues values = new ContentValues();
			values.put("key", config.getKey());
			values.put("value", config.getValue());


			result = cr.update(uri, values, "key=? AND userSysId=?", new String[]{key, userSysId});
			Log.debug(TAG, "updateByKey, result = " + result);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * Returns the first matching row, or null when there is no match, the input is empty, or the
	 * query throws.
	 */
	public UserConfigModel queryByKey(String userSysId, String key){
		UserConfigModel config = null;
		Cursor cursor = null;
		try {
			cursor = queryByKeyWithCursor(userSysId, key);
			if (cursor != null && cursor.moveToFirst()) {
				config = parseCursorToUserConfig(cursor);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return config;
	}

	/**
	 * The returned cursor is closed by queryByKey, which is its only caller here.
	 */
	private Cursor queryByKeyWithCursor(String userSysId, String key){
		Cursor cursor = null;
		try {
			if(StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(key)){
				return cursor;
			}
			Uri uri = URIField.USERCONFIG_URI;
			cursor = cr.query(uri, null, "key=? AND userSysId=?",
					new String[] { key, userSysId }, null);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;

	}
	private UserConfigModel parseCursorToUserConfig(Cursor cursor){
		UserConfigModel config = new UserConfigModel();
		config.setKey(cursor.getString(cursor.getColumnIndex("key")));
		config.setValue(cursor.getString(cursor.getColumnIndex("value")));
		return config;
	}

	/**
	 * A null from queryByKey, whether from no row or from a caught exception, leads to an insert.
	 * That insert stores config.getKey(), not the key parameter.
	 */
	public void exeSql(String userSysId, String key, UserConfigModel config){
		UserConfigModel oldConfig = queryByKey(userSysId, key);
		if(oldConfig == null){
			insertUserConfig(userSysId, config);
		}else{
			updateByKey(userSysId, key, config);
		}
	}
}
