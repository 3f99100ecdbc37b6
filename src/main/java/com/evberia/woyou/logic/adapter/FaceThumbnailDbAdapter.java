/*
 * Reads and writes cached face thumbnail rows (faceId, faceBytes, faceUrl) through the app's
 * ContentResolver against URIField.FACETHUMBNAIL_URI. One shared instance comes from getInstance,
 * and every database call goes through the resolver it captured. Write paths pass the URL through
 * FaceManager.getSipFaceURL before saving, while read paths rebuild FaceThumbnailModel objects
 * with parseCursorToFaceThumbnail. The batch insert, update and delete methods each collect a
 * ContentProviderOperation list and submit it in one applyBatch call to the
 * "com.evberia.woyou.database" authority. Deletes first call isQuoted, which probes five other
 * tables through FACETHUMBNAIL_ISQUOTED_URI, and skip any faceId still referenced there.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FaceThumBnail 数据库访问组件
 */
public class FaceThumbnailDbAdapter {
	private final static String TAG = "FaceThumbnailDbAdapter";

	/**
	 * Created lazily by getInstance and never reset, so the resolver taken from the first Context
	 * passed in is the one used afterwards.
	 */
	private static FaceThumbnailDbAdapter instance = null;
	private ContentResolver cr = null;

	private FaceThumbnailDbAdapter(Context context) {
		// Only the resolver is kept, not the Context itself.
		cr = context.getContentResolver();
	}

	/**
	 * Synchronized so that two threads passing the null check at once cannot create two instances;
	 * the Context argument is ignored once the instance exists.
	 */
	public static synchronized FaceThumbnailDbAdapter getInstance(
			Context context) {
		if (instance == null) {
			instance = new FaceThumbnailDbAdapter(context);
		}
		return instance;
	}

	/**
	 * 插入头像缓存信息
	 * 
	 * @param ft
	 *            头像缓存信息对象
	 */
	public long insertFaceThumbnail(final FaceThumbnailModel ft) {
		// Returns the new row id parsed from the URI the provider hands back. It returns -1 when
		// ft is null, its faceId is empty, setValues yields null because faceUrl is empty, the
		// provider returns no URI, or the call throws.
		long result = -1;
		try {
			if (ft != null && !StringUtil.isNullOrEmpty(ft.getFaceId())) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				ContentValues cv = setValues(ft);

				if (cv != null) {
					Uri resultUri = cr.insert(uri, cv);
					if (resultUri != null) {
						result = ContentUris.parseId(resultUri);
					}
				}
			} else {
				Log.warn(TAG, "insertFaceThumbnail fail, ft is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 批量插入头像信息
	 * 
	 * @param modelLst
	 *            头像缓存信息集合对象
	 * @return 插入记录数
	 */
	public long insert(List<FaceThumbnailModel> modelLst) {
		// Builds one insert per model and applies them in a single batch. The result is the length
		// of the result array, one entry per operation, so it counts operations rather than giving
		// a row id. It is -1 for a null or empty list or when applyBatch throws. A model is
		// skipped only when both faceUrl and faceId are empty, so an entry with just one of them
		// is still inserted.
		long result = -1;
		if (modelLst != null && modelLst.size() > 0) {
			Log.info(TAG, "insert:批处理头像");
			Uri uri = URIField.FACETHUMBNAIL_URI;

			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (FaceThumbnailModel ft : modelLst) {
				ContentProviderOperation.Builder mBuilder = ContentProviderOperation
						.newInsert(uri);
				if (StringUtil.isNullOrEmpty(ft.getFaceUrl())
						&& StringUtil.isNullOrEmpty(ft.getFaceId())) {
					continue;
				} else {
					mBuilder.withValue("faceId", ft.getFaceId());
					mBuilder.withValue("faceBytes", ft.getFaceBytes());
					// 头像URL转为SIPServer URL
					String tempUrl = FaceManager.getSipFaceURL(ft.getFaceUrl(),
							ft.getFaceId());
					// The stored URL is the converted one, so later lookups by faceUrl must use
					// that converted form.
					mBuilder.withValue("faceUrl", tempUrl);
				}
				ContentProviderOperation operation = mBuilder.build();
				cpoLst.add(operation);
			}
			// If every model was skipped, the batch is still submitted with an empty operation
			// list.
			try {
				// 获得ContentProviderResult数组对象
				ContentProviderResult[] cpResult = cr.applyBatch(
						"com.evberia.woyou.database", cpoLst);
				result = cpResult != null ? cpResult.length : -1;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

		}
		Log.info(TAG, "insert:批处理头像_result:" + result);
		return result;
	}

	/**
	 * 批量更新头像信息
	 * 
	 * @param modelLst
	 *            头像缓存信息集合对象
	 * @return 批处理操作数
	 */
	public long update(List<FaceThumbnailModel> modelLst) {
		// Each non-skipped model becomes an update of faceBytes and faceUrl on the rows whose
		// faceId matches; faceId is used only in the selection. The result counts operations, so
		// three updatable models give 3 even if some match no row. It is -1 for a null or empty
		// list or when the batch throws.
		long result = -1;

		if (modelLst != null && modelLst.size() > 0) {
			Log.info(TAG, "update:批处理更新头像");
			Uri uri = URIField.FACETHUMBNAIL_URI;

			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (FaceThumbnailModel ft : modelLst) {
				ContentProviderOperation.Builder mBuilder = ContentProviderOperation
						.newUpdate(uri);
				if (StringUtil.isNullOrEmpty(ft.getFaceUrl())
						&& StringUtil.isNullOrEmpty(ft.getFaceId())) {
					continue;
				} else {
					mBuilder.withValue("faceBytes", ft.getFaceBytes());
					// 头像URL转为SIPServer URL
					String tempUrl = FaceManager.getSipFaceURL(ft.getFaceUrl(),
							ft.getFaceId());
					mBuilder.withValue("faceUrl", tempUrl);
					mBuilder.withSelection("faceId=?",
							new String[] { ft.getFaceId() });
				}
				ContentProviderOperation operation = mBuilder.build();
				cpoLst.add(operation);
			}

			try {
				// 获得ContentProviderResult数组对象
				ContentProviderResult[] cpResult = cr.applyBatch(
						"com.evberia.woyou.database", cpoLst);
				result = cpResult != null ? cpResult.length : -1;
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}
		Log.info(TAG, "update:批处理更新头像_result:" + result);
		return result;
	}

	/**
	 * 根据faceId删除头像，判断该头像是否在其他地方引用。
	 * 在其它地方引用的头像不能删除，比如：ContactInfo, FriendManager, GroupMember, GroupInfo, SuggestFriendInfo
	 * 
	 * @param faceId
	 *            主键
	 * @return 删除记录数，失败时为-1
	 */
	public int deleteByFaceId(String faceId) {
		// Returns the provider's delete count. It returns -1 when faceId is empty, when isQuoted
		// finds the face still referenced in another table, or when the call throws.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(faceId)) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				boolean isQuoted = isQuoted(faceId);
				if (!isQuoted) {
					result = cr
							.delete(uri, "faceId=? ",
									new String[] { faceId });
				} else {
					Log.warn(TAG, "头像在其它地方引用，不能删除。");
				}

				Log.debug(TAG, "deleteByFaceId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据faceId批量删除头像缓存,判断该头像是否在其他地方引用.
	 * 在其它地方引用的头像不能删除，比如：ContactInfo, FriendManager, GroupMember, GroupInfo, SuggestFriendInfo
	 * 
	 * @param faceLst
	 *            头像缓存信息集合对象
	 * @return 删除操作数
	 */
	public long delete(List<FaceThumbnailModel> faceLst) {
		// Only faces that isQuoted reports as unreferenced get a delete operation. The return
		// value is the number of those operations: a list of four with one referenced face returns
		// 3, which is not necessarily the number of rows removed.
		long result = -1;
		if (faceLst != null && faceLst.size() > 0) {
			Log.info(TAG, "delete:批删除头像");
			Uri uri = URIField.FACETHUMBNAIL_URI;
			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (FaceThumbnailModel face : faceLst) {
				// isQuotedByTable returns false for an empty faceId, so such an entry is never
				// treated as referenced and its delete is still added.
				boolean isQuoted = isQuoted(face.getFaceId());
				if (!isQuoted) {
					ContentProviderOperation.Builder mBuilder = ContentProviderOperation
							.newDelete(uri);
					mBuilder.withSelection("faceId=?",
							new String[] { face.getFaceId() });
					ContentProviderOperation operation = mBuilder.build();
					cpoLst.add(operation);
				}
			}

			try {
				// 获得ContentProviderResult数组对象
				ContentProviderResult[] cpResult = cr.applyBatch(
						"com.evberia.woyou.database", cpoLst);
				result = cpResult != null ? cpResult.length : -1;
			} catch (RemoteException e) {
				e.printStackTrace();
				Log.info(TAG, "delete:批删除头像_error:" + e.getMessage());
			} catch (OperationApplicationException e) {
				Log.info(TAG, "delete:批删除头像_error:" + e.getMessage());
				e.printStackTrace();
			}
		}
		Log.info(TAG, "delete:批删除头像_result:" + result);
		return result;
	}

	/**
	 * 更新头像缓存信息
	 * 
	 * @param faceId
	 * @param ft
	 *            头像缓存信息对象
	 * @return 影响（更新）记录数
	 */
	public int updateByFaceId(String faceId, final FaceThumbnailModel ft) {
		// Overwrites faceBytes and faceUrl on the row matching the faceId argument. setValues
		// needs both faceUrl and faceId on ft; otherwise it returns null and this method returns
		// -1.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(faceId) && ft != null) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				ContentValues cv = setValues(ft);
				if (cv != null) {
					// Removing faceId leaves the key column unchanged; the row is chosen by the
					// faceId parameter, which may differ from ft's own id.
					cv.remove("faceId");
					result = cr.update(uri, cv, "faceId=?",
							new String[] { faceId });
					Log.debug(TAG, "updateByFaceId, result = " + result);
				}
			} else {
				Log.warn(TAG, "updateByFaceId, faceId or ft is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 更新头像缓存信息
	 * 
	 * @param faceId
	 * @param params
	 * @return 影响（更新）记录数
	 */
	public int updateByFaceId(String faceId, Map<String, Object> params) {
		// Each map entry becomes a column value through AdapterUtil, so keys must be column names
		// of the face table. Unlike the model overload, no URL conversion happens here. Returns -1
		// for an empty faceId, a null or empty map, or an exception.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(faceId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				result = cr.update(uri, cv, "faceId=?",
						new String[] { faceId });
				Log.debug(TAG, "updateByFaceId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 
	 * 根据faceId查询头像缓存信息
	 * 
	 * @param faceId
	 * @return 头像缓存信息对象
	 */
	public FaceThumbnailModel queryByFaceId(String faceId) {
		// Delegates the query to queryByFaceIdWithCursor and parses only the first row. The cursor
		// is closed in finally on every path. Returns null when nothing matches.
		FaceThumbnailModel ft = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(faceId)) {
				cursor = queryByFaceIdWithCursor(faceId);
				if (cursor != null && cursor.moveToFirst()) {
					ft = parseCursorToFaceThumbnail(cursor);
				} else {
					Log.debug(TAG, "query, cursor is null...");
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}

		return ft;
	}
	
	/**
	 * 
	 * 根据faceUrl查询头像缓存信息
	 * 
	 * @param faceUrl
	 * @return 头像缓存信息对象
	 */
	public FaceThumbnailModel queryByFaceUrl(String faceUrl) {
		// Compares faceUrl exactly as stored, which is the form produced by getSipFaceURL at write
		// time.
		FaceThumbnailModel ft = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(faceUrl)) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				cursor = cr.query(uri, null, "faceUrl=? ",new String[] { faceUrl }, null);
				if(cursor != null && cursor.moveToFirst()){
					ft = parseCursorToFaceThumbnail(cursor);
				}
			}
		}catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return ft;
	}

	/**
	 * 查询所有头像缓存信息，返回List<Model>
	 * 
	 * @return 头像缓存信息集合对象
	 */
	public List<FaceThumbnailModel> queryAll() {
		// Returns null, not an empty list, when the table is empty or the query fails. The
		// do-while parses its first row only after moveToFirst has succeeded.
		List<FaceThumbnailModel> list = null;
		Cursor cursor = null;
		try {
			Uri uri = URIField.FACETHUMBNAIL_URI;
			cursor = cr.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<FaceThumbnailModel>();
				do {
					FaceThumbnailModel ft = parseCursorToFaceThumbnail(cursor);
					list.add(ft);
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * 根据faceId查询头像缓存信息，返回Cursor
	 * 
	 * @param faceId
	 * @return 查询结果，faceId为空或出错时为null
	 */
	public Cursor queryByFaceIdWithCursor(String faceId) {
		// The caller owns the returned cursor and must close it, as queryByFaceId does through
		// DatabaseHelper.closeCursor.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(faceId)) {
				Uri uri = URIField.FACETHUMBNAIL_URI;
				cursor = cr.query(uri, null, "faceId=? ",
						new String[] { faceId }, null);
			} else {
				Log.warn(TAG, "queryByFaceId, faceId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}

		return cursor;
	}

	/**
	 * bean to ContentValues
	 * 
	 * @param ft
	 *            头像缓存信息对象
	 * @return contentValues
	 */
	public ContentValues setValues(final FaceThumbnailModel ft) {
		// Returns null unless both faceUrl and faceId are non-empty, and callers treat null as
		// nothing to write. ft must not be null here. faceCount is not written.
		ContentValues cv = null;
		if (!StringUtil.isNullOrEmpty(ft.getFaceUrl())
				&& !StringUtil.isNullOrEmpty(ft.getFaceId())) {
			cv = new ContentValues();
			cv.put("faceId", ft.getFaceId());
			cv.put("faceBytes", ft.getFaceBytes());
			String tempUrl = FaceManager.getSipFaceURL(ft.getFaceUrl(),
					ft.getFaceId());
			cv.put("faceUrl", tempUrl);
		}
		return cv;
	}

	/**
	 * cursor to FaceThumbnailModel
	 * 
	 * @param cursor
	 * @return FaceThumbnailModel
	 */
	public FaceThumbnailModel parseCursorToFaceThumbnail(Cursor cursor) {

		// Columns are looked up by name on each call. faceCount is read here, although no write
		// path in this class sets it.
		FaceThumbnailModel ft = new FaceThumbnailModel();

		ft.setFaceId(cursor.getString(cursor
				.getColumnIndex("faceId")));
		ft.setFaceCount(cursor.getInt(cursor
				.getColumnIndex("faceCount")));
		ft.setFaceBytes(cursor.getBlob(cursor
				.getColumnIndex("faceBytes")));
		ft.setFaceUrl(cursor.getString(cursor
				.getColumnIndex("faceUrl")));

		return ft;
	}

	/**
	 * 判断头像是否在其它实体类中引用，该头像不能删除。
	 * 判断条件：FaceId引用。
	 * 
	 * @param faceId
	 * @return 是否被引用
	 */
	private boolean isQuoted(String faceId) {
		// Checks ContactInfo, FriendManager, GroupMember, GroupInfo and SuggestFriendInfo in that
		// order. It stops at the first table that reports a reference, so at most five queries are
		// made.
		boolean boo = false;
		try {
			// 查询ContactInfo
			boo = isQuotedByTable(faceId, "ContactInfo");
			if (!boo) {
				// 查询FriendManager
				boo = isQuotedByTable(faceId, "FriendManager");
			}
			if (!boo) {
				// 查询GroupMember(群成员)
				boo = isQuotedByTable(faceId, "GroupMember");
			}

			if (!boo) {
				// 查询GroupInfo(群聊信息)
				boo = isQuotedByTable(faceId, "GroupInfo");
			}
			if (!boo) {
				// 查询SuggestFriendInfo(热点圈推荐好友信息)
				boo = isQuotedByTable(faceId,
						"SuggestFriendInfo");
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return boo;
	}

	/**
	 * 判断是否被对应实体表引用，比如ContactInfo， GroupInfo
	 * 
	 * @param faceId
	 * @param tableName
	 * @return 是否被引用
	 */
	private boolean isQuotedByTable(String faceId, String tableName) {

		// For faceId "abc" and table "GroupInfo" the path is
		// FACETHUMBNAIL_ISQUOTED_URI/abc/GroupInfo, and any returned row counts as a reference. An
		// empty faceId or table name, or a query that throws, yields false.
		Cursor cursor = null;
		boolean boo = false;

		try {
			if (!StringUtil.isNullOrEmpty(faceId)
					&& !StringUtil.isNullOrEmpty(tableName)) {
				// uri: FACETHUMBNAIL_ISQUOTED_URI/{faceId}/{tableName}
				Uri uri = Uri
						.withAppendedPath(
								URIField.FACETHUMBNAIL_ISQUOTED_URI,
								new StringBuilder(faceId).append("/")
										.append(tableName).toString());
				cursor = cr.query(uri, null, null, null, null);

				if (cursor != null && cursor.getCount() > 0) {
					boo = true;
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}

		return boo;
	}

}
