/*
 * Stores and reads "people you may know" rows for one owning account through the ContentResolver
 * and keeps face thumbnails in step with them. Inserts pass a row's face URL to FaceManager, and
 * deletes remove the matching thumbnails through FaceThumbnailDbAdapter, keyed by suggestUserId.
 * Reads take one of two paths: the "WithCursor" and queryAll methods append the ids to dedicated
 * query URIs and let the provider pick the rows, while the "NoUnion" methods query the base URI
 * with a userSysID selection. Every public method catches exceptions, prints them through
 * DatabaseHelper and returns -1 or null, or the list built so far.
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
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.SuggestFriendInfoModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 「可能认识的人」列表数据库操作类
 * 
 */
public class SuggestFriendInfoDbAdapter {

	/**
	 * Tag passed to Log.debug when a delete finds no matching row.
	 */
	private static final String TAG = "SuggestFriendInfoDbAdapter";

	/**
	 * Created lazily inside the synchronized getInstance, so concurrent first calls still build
	 * only one adapter.
	 */
	private static SuggestFriendInfoDbAdapter instance;
	private ContentResolver cr;
	private Context context;
	/**
	 * Set by getInstance right after construction rather than in the constructor, but before the
	 * instance is handed to any caller.
	 */
	private FaceThumbnailDbAdapter faceAdapter;

	/**
	 * this class cannot be extended
	 */
	private SuggestFriendInfoDbAdapter(Context context) {
		this.cr = context.getContentResolver();
		this.context = context;
	}

	/**
	 * get instance
	 */
	public synchronized static SuggestFriendInfoDbAdapter getInstance(
			Context context) {
		// Only the Context from the first call is kept; contexts passed on later calls are
		// ignored.
		if (instance == null) {
			instance = new SuggestFriendInfoDbAdapter(context);
			instance.faceAdapter = FaceThumbnailDbAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * 创建记录
	 * 
	 * @param mUserSysId
	 *            自己的UserSysId，作为查询条件
	 * @param info
	 *            需要创建的记录
	 * @return 返回新记录在数据库里面的ROW_ID，出错的时候返回 -1
	 */
	public synchronized long insertSuggestFriendInfo(String mUserSysId,
			SuggestFriendInfoModel info) {
		// -1 marks failure; it is returned for blank input, a null insert result or any exception.
		long insertID = -1;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId) || info == null) {
				return insertID;
			}
			Uri url = URIField.SUGGEST_FRIENDINFO_URI;
			ContentValues values = new ContentValues();
			// Every row is tagged with the owner id, and each delete and NoUnion query filters on
			// this column, so different accounts never see each other's rows.
			values.put("userSysID", mUserSysId);
			values.put("Type", info.getType());
			values.put("value", info.getValue());
			values.put("suggestSysId",
					info.getSuggestSysId());
			values.put("suggestUserId",
					info.getSuggestUserId());
			values.put("nickName", info.getNickName());
			values.put("signature", info.getSignature());
			values.put("onlineFlag", info.getOnlineFlag());
			values.put("homeLocation",
					info.getHomeLocation());
			values.put("addFriendPrivacy",
					info.getAddFriendPrivacy());
			// The id list is flattened with a null separator argument, and
			// parseCursorToSuggestFriendInfoModel reverses it with parseStringToList using the
			// same null argument, so the two calls must stay matched.
			values.put("userIds",
					StringUtil.parseListToString(info.getUserIds(), null));
			Uri insertUri = cr.insert(url, values);
			// ContentResolver.insert yields null when the provider rejects the row; the face is
			// then left untouched.
			if (insertUri == null) {
				insertID = -1;
			} else {
				// parseId reads the trailing numeric path segment of the returned Uri as the row
				// id.
				insertID = ContentUris.parseId(insertUri);
				String url2 = info.getFaceUrl();
				// The face is only recorded after a successful insert and under suggestUserId, the
				// same key the delete methods later pass to deleteByFaceId.
				if (!StringUtil.isNullOrEmpty(url2)) {
					FaceManager.updateFace(context, info.getSuggestUserId(),
							url2);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return insertID;
	}

	/**
	 * 批量创建记录
	 * 
	 * @param mUserSysId
	 *            自己的UserSysId，作为查询条件
	 * @param list
	 *            需要创建记录的集合
	 */
	public void insertBatch(String mUserSysId, List<SuggestFriendInfoModel> list) {
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId) || list == null
					|| list.size() <= 0) {
				return;
			}
			int count = list.size();
			// Items are inserted one by one, each under insertSuggestFriendInfo's lock, with no
			// transaction; a failed item returns -1, which is ignored, and the rows already
			// inserted stay.
			for (int i = 0; i < count; i++) {
				insertSuggestFriendInfo(mUserSysId, list.get(i));
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
	}

	/**
	 * 根据SuggestUserId来删除某条记录
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 * @param suggestUserId
	 *            要删除的某条记录的suggestUserId
	 * @return 返回所影响的行数，失败返回-1
	 */
	public int deleteBySuggestUserId(String mUserSysId, String suggestUserId) {
		int ret = -1;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)
					|| StringUtil.isNullOrEmpty(suggestUserId)) {
				return ret;
			}
			Uri url = URIField.SUGGEST_FRIENDINFO_URI;
			// Existence is checked first so that the thumbnail is only dropped for a row that was
			// present; with no row the method returns -1 rather than 0.
			SuggestFriendInfoModel ai = queryBySuggestUserIdNoUnion(mUserSysId,
					suggestUserId);
			if (ai == null) {
				Log.debug(TAG, "deleteBySuggestUserId, no query about...");
			} else {
				ret = cr.delete(url, "userSysID=? AND suggestUserId=?",
						new String[] { mUserSysId, suggestUserId });
				// Thumbnail removal runs after the row delete, using the same suggestUserId.
				faceAdapter.deleteByFaceId(suggestUserId);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return ret;
	}

	/**
	 * 删除所有记录
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 * @return 返回所影响的行数
	 */
	public int deleteAll(String mUserSysId) {
		int ret = -1;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)) {
				return ret;
			}
			Uri url = URIField.SUGGEST_FRIENDINFO_URI;
			// The rows are read before they are deleted, because their suggestUserIds are needed
			// afterwards to remove each thumbnail.
			List<SuggestFriendInfoModel> list = queryAllNoUnion(mUserSysId);
			if (list == null) {
				return ret;
			}
			// Deletes every row of this owner at once; ret is the provider's count of affected
			// rows.
			ret = cr.delete(url, "userSysID=?",
					new String[] { mUserSysId });
			if (list != null && list.size() > 0) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					faceAdapter.deleteByFaceId(list.get(i).getSuggestUserId());
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return ret;
	}

	/**
	 * 根据SuggestUserId查询
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 * @param suggestuserid
	 *            可能认识的人的userid
	 */
	public Cursor queryBySuggestUserIdWithCursor(String mUserSysId,
			String suggestuserid) {
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)
					|| StringUtil.isNullOrEmpty(suggestuserid)) {
				return c;
			}
			// Both ids go into one appended path segment joined by "|", e.g. owner "a1" and
			// suggested user "b2" give ".../a1|b2".
			Uri url = Uri
					.withAppendedPath(URIField.SUGGEST_FRIENDINFO_QUERY_BY_SUGGEST_USERID_URI,
							mUserSysId + "|" + suggestuserid);
			// The URI alone selects the rows, and the caller owns the returned cursor and must
			// close it.
			c = cr.query(url, null, null, null, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 根据SuggestUserId查询
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 * @param suggestuserid
	 *            可能认识的人的userid
	 */
	public SuggestFriendInfoModel queryBySuggestUserId(String mUserSysId,
			String suggestuserid) {
		SuggestFriendInfoModel result = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)
					|| StringUtil.isNullOrEmpty(suggestuserid)) {
				return result;
			}
			// Reuses the cursor variant but keeps only the first row; the cursor is closed in
			// finally whether parsing succeeds or not.
			c = queryBySuggestUserIdWithCursor(mUserSysId, suggestuserid);
			if (c != null && c.moveToFirst()) {
				result = parseCursorToSuggestFriendInfoModel(c);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return result;
	}

	/**
	 * 查询所有有效的记录
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 */
	public Cursor queryAllWithCursor(String mUserSysId) {
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)) {
				return c;
			}
			Uri url = Uri.withAppendedPath(
					URIField.SUGGEST_FRIENDINFO_QUERY_ALL_URI, mUserSysId);
			c = cr.query(url, null, null, null, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 查询所有有效的记录
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 */
	public List<SuggestFriendInfoModel> queryAll(String mUserSysId) {
		List<SuggestFriendInfoModel> list = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)) {
				return list;
			}
			// The list is created before querying, so an empty result or a failure mid-loop yields
			// an empty or partial list; null is returned only for a blank owner id.
			list = new ArrayList<SuggestFriendInfoModel>();
			c = queryAllWithCursor(mUserSysId);
			if (c != null && c.moveToFirst()) {
				// Walks every row from the first until the cursor is past the last one, converting
				// each with the shared parser.
				while (!c.isAfterLast()) {
					SuggestFriendInfoModel ai = parseCursorToSuggestFriendInfoModel(c);
					list.add(ai);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return list;
	}

	/**
	 * 查询所有有效的记录,不排序不联合查询
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 */
	public List<SuggestFriendInfoModel> queryAllNoUnion(String mUserSysId) {
		List<SuggestFriendInfoModel> list = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)) {
				return list;
			}
			list = new ArrayList<SuggestFriendInfoModel>();
			Uri url = URIField.SUGGEST_FRIENDINFO_URI;
			// Plain query on the base URI with userSysID as the selection argument, so rows come
			// straight from the table without going through the query-all URI.
			c = cr.query(url, null, "userSysID=?",
					new String[] { mUserSysId }, null);
			if (c != null && c.moveToFirst()) {
				while (!c.isAfterLast()) {
					SuggestFriendInfoModel ai = parseCursorToSuggestFriendInfoModel(c);
					list.add(ai);
					c.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return list;
	}

	/**
	 * 根据SuggestUserId查询,不排序不联合查询
	 * 
	 * @param mUserSysId
	 *            自己的SysId，用于作为查询条件
	 * @param suggestuserid
	 *            可能认识的人的userid
	 */
	public SuggestFriendInfoModel queryBySuggestUserIdNoUnion(
			String mUserSysId, String suggestuserid) {
		SuggestFriendInfoModel result = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(mUserSysId)
					|| StringUtil.isNullOrEmpty(suggestuserid)) {
				return result;
			}
			Uri url = URIField.SUGGEST_FRIENDINFO_URI;
			// Filters on both owner and suggested user id; if several rows match, only the first
			// is parsed.
			c = cr.query(url, null, "userSysID=? AND suggestUserId=?",
					new String[] { mUserSysId, suggestuserid }, null);
			if (c != null && c.moveToFirst()) {
				result = parseCursorToSuggestFriendInfoModel(c);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return result;
	}

	/**
	 * 将数据源解析成SuggestFriendInfoModel对象
	 * 
	 * @param c
	 *            数据源
	 */
	private SuggestFriendInfoModel parseCursorToSuggestFriendInfoModel(Cursor c) {
		// Reads the cursor's current row without moving it; callers position the cursor first.
		SuggestFriendInfoModel ai = new SuggestFriendInfoModel();
		ai.setSuggestSysId(c.getString(c
				.getColumnIndex("suggestSysId")));
		ai.setSuggestUserId(c.getString(c
				.getColumnIndex("suggestUserId")));
		ai.setType(c.getInt(c.getColumnIndex("Type")));
		ai.setValue(c.getString(c.getColumnIndex("value")));
		ai.setNickName(c.getString(c
				.getColumnIndex("nickName")));
		// getColumnIndex returns -1 when the cursor has no such column, so faceUrl and faceBytes
		// are optional and become null, while the other columns are read without that check.
		int index1 = c.getColumnIndex("faceUrl");
		int index2 = c.getColumnIndex("faceBytes");
		if (index1 != -1) {
			ai.setFaceUrl(c.getString(index1));
		} else {
			ai.setFaceUrl(null);
		}
		if (index2 != -1) {
			ai.setFaceBytes(c.getBlob(index2));
		} else {
			ai.setFaceBytes(null);
		}
		ai.setSignature(c.getString(c
				.getColumnIndex("signature")));
		ai.setOnlineFlag(c.getInt(c
				.getColumnIndex("onlineFlag")));
		ai.setHomeLocation(c.getInt(c
				.getColumnIndex("homeLocation")));
		ai.setAddFriendPrivacy(c.getInt(c
				.getColumnIndex("addFriendPrivacy")));
		ai.setUserIds(StringUtil.parseStringToList(c.getString(c
				.getColumnIndex("userIds")), null));
		return ai;
	}

}
