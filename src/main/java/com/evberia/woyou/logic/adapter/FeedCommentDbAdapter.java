/*
 * Stores and retrieves feed comment rows through the ContentResolver at URIField.FEEDCOMMENT_URI,
 * mapping FeedCommentModel fields to columns such as cmntId, feedId and channel. One shared
 * instance from getInstance holds the resolver. Single-comment lookups query FEEDCOMMENT_URI with
 * a cmntId selection. Per-feed lookups append the feedId to FEEDCOMMENT_FEEDID_URI and pass no
 * selection. The cursor-returning queries leave closing to the caller, while the model and list
 * queries wrap them, parse rows with parseCursorToFeedCommentModel and close the cursor
 * themselves.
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
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedCommentDbAdapter {
	/**
	 * Lazily created and never reset, so the first Context supplied fixes the resolver.
	 */
	private static FeedCommentDbAdapter instance = null;
	private ContentResolver cr = null;

	private FeedCommentDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized FeedCommentDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new FeedCommentDbAdapter(context);
		}
		return instance;
	}

	/**
	 * Returns the row id parsed from the inserted URI, or -1 for null info, a missing result URI
	 * or an exception. cmntId is written from the model, so the caller supplies the comment id.
	 */
	public long insert(FeedCommentModel info) {
		long result = -1;
		if (info != null) {
			try {
				Uri uri = URIField.FEEDCOMMENT_URI;
				ContentValues cv = new ContentValues();
				cv.put("cmntId", info.getCommentId());
				cv.put("feedId", info.getFeedId());
				cv.put("feedUserId", info.getFeedUserId());
				cv.put("cmntTime", info.getCommentTime());
				cv.put("cmntUserId",
						info.getCommentUserId());
				cv.put("cmntUserName",
						info.getCommentUserName());
				cv.put("cmntDesc", info.getCommentDesc());
				// Stored as an integer column and read back with getInt in
				// parseCursorToFeedCommentModel.
				cv.put("channel", Integer.valueOf(info.getChannel()));
				Uri resultUri = cr.insert(uri, cv);
				if (resultUri != null) {
					result = ContentUris.parseId(resultUri);
				}
			} catch (Exception e) {
				DatabaseHelper.printException(e);
			}
		}
		return result;
	}


	/**
	 * Returns the provider's delete count, or -1 for an empty id or an exception.
	 */
	public int deleteByCommentId(String commentId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(commentId)) {
				Uri uri = URIField.FEEDCOMMENT_URI;
				result = cr.delete(uri, "cmntId=?",
						new String[] { commentId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * Removes every comment of one feed in a single delete call, returning -1 in the same cases.
	 */
	public int deleteByFeedId(String feedId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(feedId)) {
				Uri uri = URIField.FEEDCOMMENT_URI;
				result = cr.delete(uri, "feedId=?",
						new String[] { feedId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}


	/**
	 * Map keys become column names through AdapterUtil, so they must match the table's names such
	 * as cmntDesc, not the model's property names.
	 */
	public int updateByCommentId(String commentId, Map<String, Object> params) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(commentId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.FEEDCOMMENT_URI;
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				result = cr.update(uri, cv, "cmntId=?",
						new String[] { commentId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}


	/**
	 * 根据评论ID查询评论
	 */
	public Cursor queryByCommentIdWithCursor(String commentId) {
		// The caller must close the returned cursor. It is null for an empty id or a failed query.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(commentId)) {
				Uri uri = URIField.FEEDCOMMENT_URI;
				cursor = cr.query(uri, null, "cmntId=?",
						new String[] { commentId }, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}


	/**
	 * No empty-id check is needed here: queryByCommentIdWithCursor returns null in that case,
	 * which leaves info null. Only the first matching row is parsed.
	 */
	public FeedCommentModel queryByCommentId(String commentId) {
		FeedCommentModel info = null;
		Cursor cursor = null;
		try {
			cursor = queryByCommentIdWithCursor(commentId);
			if (cursor != null && cursor.moveToFirst()) {
				info = parseCursorToFeedCommentModel(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}

		return info;
	}


	/**
	 * For feedId "f1" the URI is FEEDCOMMENT_FEEDID_URI/f1. The selection is null, so the
	 * provider's handling of that path decides which rows come back and in what order.
	 */
	public Cursor queryByFeedIdWithCursor(String feedId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(feedId)) {
				Uri uri = Uri.withAppendedPath(
						URIField.FEEDCOMMENT_FEEDID_URI, feedId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据好友动态ID查询评论
	 */
	public List<FeedCommentModel> queryByFeedId(String feedId) {
		// Returns null rather than an empty list when there are no comments. The loop walks the
		// rows in cursor order until isAfterLast.
		List<FeedCommentModel> list = null;
		Cursor cursor = null;
		try {
			cursor = queryByFeedIdWithCursor(feedId);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<FeedCommentModel>();
				while (!cursor.isAfterLast()) {
					FeedCommentModel info = parseCursorToFeedCommentModel(cursor);
					list.add(info);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}

		return list;
	}

	/**
	 * Column indexes are resolved by name for each row.
	 */
	private FeedCommentModel parseCursorToFeedCommentModel(Cursor cursor) {
		FeedCommentModel info = new FeedCommentModel();

		info.setCommentId(cursor.getString(cursor
				.getColumnIndex("cmntId")));
		info.setFeedId(cursor.getString(cursor
				.getColumnIndex("feedId")));
		info.setFeedUserId(cursor.getString(cursor
				.getColumnIndex("feedUserId")));
		info.setCommentTime(cursor.getString(cursor
				.getColumnIndex("cmntTime")));
		info.setCommentUserId(cursor.getString(cursor
				.getColumnIndex("cmntUserId")));
		info.setCommentUserName(cursor.getString(cursor
				.getColumnIndex("cmntUserName")));
		info.setCommentDesc(cursor.getString(cursor
				.getColumnIndex("cmntDesc")));

		info.setChannel(cursor.getInt(cursor
				.getColumnIndex("channel")));

		return info;
	}

}
