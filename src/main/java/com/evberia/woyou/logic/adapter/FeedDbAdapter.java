/*
 * Reads and writes one user's feed rows through the app's ContentResolver, choosing between a feed
 * table and an origin feed table by an int table type that the private URI helpers map to content
 * URIs. Writes turn a FeedModel into ContentValues via setValues, and reads turn each cursor row
 * back into a FeedModel via parseCursorToFeedModel, attaching a media model when the row carries a
 * mediaId. Inserts, updates and deletes also update the media map and comment adapters, keyed by
 * feedId. Public methods report failure as -1 or null and log any exception through DatabaseHelper
 * instead of throwing it. One shared instance comes from getInstance.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: FeedDbAdapter
 * @Description:feed表操作
 * 
 */
public class FeedDbAdapter {

	/**
	 * These two values are the only table types the URI helpers recognise; any other value makes
	 * them return null, and the calling method then returns its failure value.
	 */
	public static final int TABLE_TYPE_FEED = 1;
	public static final int TABLE_TYPE_TORIGIN_FEED = 2;

	/**
	 * Created lazily by the synchronized getInstance and then shared by all callers.
	 */
	private static FeedDbAdapter instance;

	/**
	 * Taken from the context passed to the first getInstance call; every query, insert, update and
	 * delete goes through it.
	 */
	private ContentResolver cr;

	/**
	 * Assigned in getInstance straight after construction, so it is set on the only instance
	 * callers can obtain.
	 */
	private FeedMediaMapDbAdapter mediaAdapter;

	private FeedCommentDbAdapter commentAdapter;

	private FeedDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * Only the first call's context is used; later calls return the same instance whatever context
	 * they pass.
	 */
	public synchronized static FeedDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new FeedDbAdapter(context);
			instance.mediaAdapter = FeedMediaMapDbAdapter.getInstance(context);
			instance.commentAdapter = FeedCommentDbAdapter
					.getInstance(context);
		}
		return instance;
	}

	/**
	 * 添加信息推送
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param feedInfo
	 *            feed信息
	 * @return 成功：行号；失败：-1
	 */
	public long insert(int tableType, String userSysId, FeedModel feedInfo) {
		// Stays -1 for a blank userSysId, a null model, an unknown table type, a null URI from the
		// provider or any exception.
		long result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || feedInfo == null)
				return result;

			Uri uri = getUri(tableType);
			if (uri == null)
				return result;

			Uri tempUri = cr.insert(uri, setValues(userSysId, feedInfo));
			if (tempUri != null) {

				// parseId reads the last path segment of the returned row URI as the new row id.
				result = ContentUris.parseId(tempUri);

				// Only contentType 2 stores media. result is already set at this point, so if the
				// media insert throws, the caller still gets the row id.
				if (feedInfo.getContentType() == 2)
					mediaAdapter.insert(feedInfo.getFeedMedia());
			}
		} catch (Exception e) {

			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 删除信息推送
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param feedId
	 *            信息id
	 * @return 成功：删除的行数；失败：-1
	 */
	public int deleteByFeedId(int tableType, String userSysId, String feedId) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(feedId))
				return result;

			Uri uri = getUri(tableType);
			if (uri == null)
				return result;

			// result becomes the number of rows removed; 0 means nothing matched and skips the
			// cleanup below.
			result = cr.delete(uri, "userSysId=? AND feedId=?", new String[] {
					userSysId, feedId });
			if (result > 0) {
				// 删除信息的同时删除媒体和评论
				mediaAdapter.deleteByFeedId(feedId);
				// Media and comments are removed by feedId alone, not by userSysId, so they go for
				// every user who holds that feedId.
				commentAdapter.deleteByFeedId(feedId);

				// 判断原始表中是否有相同的数据，如果有，也删除
				uri = URIField.ORIGIN_FEED_URI;

				// This runs whatever tableType was, so a delete on the origin table repeats the
				// same delete there. Its count is not added to result.
				cr.delete(uri, "userSysId=? AND feedId=?", new String[] {
						userSysId, feedId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据发布人id删除数据
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param publishUserId
	 *            发布人ID
	 * @return 成功：删除的行数；失败：-1
	 */
	public int deleteByPublishUserID(int tableType, String userSysId,
			String publishUserId) {

		int result = -1;
		try {

			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(publishUserId))
				return result;

			Uri uri = getUri(tableType);
			if (uri == null)
				return result;

			// 删除前先取出要删除的信息，用于删除其媒体和评论
			List<FeedModel> feedList = queryByPublishUserId(tableType,
					userSysId, publishUserId);

			// The list was read before this call because the matching rows no longer exist once
			// the delete returns.
			result = cr.delete(uri, "userSysId=? AND publishUserId=?",
					new String[] { userSysId, publishUserId });
			if (result > 0) {
				// 发广播通知
				Intent intent = new Intent();
				// The intent carries no extras, so receivers learn only that some feed was
				// deleted, not which one.
				intent.setAction("feed.delete.broadcast");
				WoYouApp.getContext().sendBroadcast(intent);

				// The list is null when the earlier query found no rows or failed; in that case
				// media and comments are left alone even if rows were deleted here.
				if (feedList != null && feedList.size() > 0) {
					for (FeedModel feedInfo : feedList) {
						mediaAdapter.deleteByFeedId(feedInfo.getFeedId());
						commentAdapter.deleteByFeedId(feedInfo.getFeedId());
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 更新信息推送
	 * 见public int updateByFeedId(int tableType, String userSysId, String
	 * feedId, Map<String, Object> keyValues)
	 * 
	 * @param userSysId
	 *            信息推送id
	 * @param feedId
	 *            更新条件
	 * @param feedInfo
	 *            新信息
	 * @return 成功：更新信息行数；失败：-1
	 */
	public int updateByFeedId(int tableType, String userSysId, String feedId,
			FeedModel feedInfo) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(feedId) || feedInfo == null)
				return result;

			Uri uri = getUri(tableType);
			if (uri == null)
				return result;

			// The insert mapping is reused. The two key columns are dropped so the update cannot
			// change a row's identity; they appear only in the where clause.
			ContentValues cv = setValues(userSysId, feedInfo);
			cv.remove("userSysId");
			cv.remove("feedId");

			result = cr.update(uri, cv, "userSysId=? AND feedId=?", new String[] {
					userSysId, feedId });

			if (result > 0) {
				// The model's media is passed whatever its contentType, unlike insert, which
				// stores media only for contentType 2.
				mediaAdapter.updateByFeedId(feedId, feedInfo.getFeedMedia());
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 更新信息
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param feedId
	 *            更新条件
	 * @param keyValues
	 *            要更新的数据
	 * @return 成功：更新信息行数；失败：-1
	 */
	public int updateByFeedId(int tableType, String userSysId, String feedId,
			Map<String, Object> keyValues) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(feedId) || keyValues == null
					|| keyValues.size() <= 0)
				return result;

			Uri uri = getUri(tableType);
			if (uri == null)
				return result;

			// Only the columns named in the map change, and the media map is not touched here,
			// unlike the FeedModel overload. Map keys must be column names of the chosen table.
			ContentValues cv = AdapterUtil.getContentValuesFromMap(keyValues);
			result = cr.update(uri, cv, "userSysId=? AND feedId=?",
					new String[] { userSysId, feedId });
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据信息id查询信息推送
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param feedId
	 *            信息推送id
	 * @return cursor
	 */
	public Cursor queryByFeedIdNoUnionWithCursor(int tableType,
			String userSysId, String feedId) {
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(feedId))
				return c;

			Uri uri = getUri(tableType);
			if (uri == null)
				return c;

			// The selection is applied directly to the table URI with all columns. The caller owns
			// the returned cursor and must close it; null comes back on blank input, an unknown
			// table type or an exception.
			c = cr.query(uri, null, "userSysId=? AND feedId=?", new String[] {
					userSysId, feedId }, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 根据信息id查询信息推送-不联合查询
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param feedId
	 *            信息id
	 * @return 表模型
	 */
	public FeedModel queryByFeedIdNoUnion(int tableType, String userSysId,
			String feedId) {
		Cursor c = null;
		FeedModel feedInfo = null;
		try {
			// Only the first matching row is parsed, and the cursor is closed in the finally block
			// even when parsing throws.
			c = queryByFeedIdNoUnionWithCursor(tableType, userSysId, feedId);
			if (c != null) {
				if (c.moveToFirst())
					feedInfo = parseCursorToFeedModel(c);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return feedInfo;
	}

	/**
	 * 根据信息推送id查询信息
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param feedId
	 *            信息推送id
	 * @return 表模型
	 */
	public FeedModel queryByFeedId(int tableType, String userSysId, String feedId) {
		Cursor c = null;
		FeedModel feedInfo = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(feedId))
				return feedInfo;

			Uri tempUri = getFeedIdUri(tableType);
			if (tempUri == null)
				return feedInfo;

			// The keys go into the URI path instead of a selection, so the provider chooses the
			// rows and columns. For example, userSysId "u1" and feedId "f9" give base/u1/f9.
			Uri uri = Uri.withAppendedPath(tempUri, userSysId + "/" + feedId);

			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				// The media block is filled only if the provider's result includes a mediaId
				// column.
				if (c.moveToFirst())
					feedInfo = parseCursorToFeedModel(c);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return feedInfo;
	}

	/**
	 * 根据用户账号查询所有信息推送
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @return 信息模型列表
	 */
	public List<FeedModel> queryAll(int tableType, String userSysId) {
		Cursor c = null;
		List<FeedModel> list = null;
		try {
			// The list stays null, not empty, when the cursor is null or has no rows.
			c = queryAllWithCursor(tableType, userSysId);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<FeedModel>();

					while (!c.isAfterLast()) {

						FeedModel feedInfo = parseCursorToFeedModel(c);
						list.add(feedInfo);
						c.moveToNext();
					}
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
	 * 根据用户账号查询所有信息推送
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @return cursor
	 */
	public Cursor queryAllWithCursor(int tableType, String userSysId) {
		Cursor c = null;
		try {
			Uri tempUri = getAllFeedUri(tableType);
			if (tempUri == null)
				return c;

			// Path form is base/userSysId. userSysId is appended as given, without the blank check
			// the other methods make.
			Uri uri = Uri.withAppendedPath(tempUri, userSysId);
			c = cr.query(uri, null, null, null, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 查询指定条数数据库条数
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param userAccount
	 *            用户账号(不包括)
	 * @param count
	 *            条数
	 * @return cursor
	 */
	public Cursor queryForCountWithCursor(String userSysId,
			String userAccount, int count) {
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(userAccount))
				return c;

			// The exclusion account and the row limit go into the path. For example, "u1", "a2"
			// and 20 append "u1/a2/20". count is not range-checked here.
			Uri uri = Uri.withAppendedPath(URIField.FEED_FOR_COUNT_URI,
					userSysId + "/" + userAccount + "/" + count);
			c = cr.query(uri, null, null, null, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 查询指定条数数据库条数
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param userAccount
	 *            用户账号(不包括)
	 * @param count
	 *            条数
	 * @return 信息模型列表
	 */
	public List<FeedModel> queryForCount(String userSysId, String userAccount,
			int count) {
		Cursor c = null;
		List<FeedModel> list = null;
		try {
			// As with queryAll, the result is null rather than empty when nothing comes back.
			c = queryForCountWithCursor(userSysId, userAccount, count);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<FeedModel>();

					while (!c.isAfterLast()) {

						FeedModel feedInfo = parseCursorToFeedModel(c);
						list.add(feedInfo);
						c.moveToNext();
					}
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
	 * 分页查询信息
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param currentPage
	 *            当前第几页
	 * @param perPageCount
	 *            每页显示条数
	 * @return 信息模型列表
	 */
	public List<FeedModel> queryForPage(int tableType, String userSysId,
			int currentPage, int perPageCount) {
		Cursor c = null;
		List<FeedModel> list = null;
		try {
			// Page 0 is accepted; only negative pages and non-positive page sizes are rejected.
			if (StringUtil.isNullOrEmpty(userSysId) || currentPage < 0
					|| perPageCount <= 0)
				return list;

			Uri uri = getFeedForPageUri(tableType, userSysId, currentPage,
					perPageCount);
			if (uri == null)
				return list;

			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<FeedModel>();

					while (!c.isAfterLast()) {

						FeedModel feedInfo = parseCursorToFeedModel(c);
						list.add(feedInfo);
						c.moveToNext();
					}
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
	 * 获取好友发布信息的最大id
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param userAccount
	 *            用户账号(不包括)
	 * @return 最大信息id
	 */
	public String queryMaxFriendFeed(String userSysId, String userAccount) {
		// The result is the first row's feedId after sorting descending, or null when no other
		// user's feed exists.
		return queryFriendFeedByFeedId(userSysId, userAccount, true);
	}

	/**
	 * 获取好友发布信息的最小id
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param userAccount
	 *            用户账号(不包括)
	 * @return 最小信息id
	 */
	public String queryMinFriendFeed(String userSysId, String userAccount) {
		// Same query as the max variant, sorted ascending.
		return queryFriendFeedByFeedId(userSysId, userAccount, false);
	}

	/**
	 * 根据发布人ID查询全部
	 * 
	 * @param tableType
	 *            表类型
	 * @param userSysId
	 *            用户账号
	 * @param publishUserId
	 *            发布人ID
	 * @return 实体列表
	 */
	private List<FeedModel> queryByPublishUserId(int tableType,
			String userSysId, String publishUserId) {

		// Used by deleteByPublishUserID to collect feedIds before deleting; it returns null when
		// no rows match.
		Cursor c = null;
		List<FeedModel> list = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(publishUserId))
				return list;

			Uri uri = getUri(tableType);
			if (uri == null)
				return list;
			c = cr.query(uri, null, "userSysId=? AND publishUserId=?",
					new String[] { userSysId, publishUserId }, null);

			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<FeedModel>();

					while (!c.isAfterLast()) {

						FeedModel feedInfo = parseCursorToFeedModel(c);
						list.add(feedInfo);
						c.moveToNext();
					}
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
	 * 将信息从cursor中取出
	 * 
	 * @param c
	 *            游标
	 * @return 表模型
	 */
	private FeedModel parseCursorToFeedModel(Cursor c) {
		FeedModel feedInfo = new FeedModel();

		// The core columns are read without checking their index; only the media block below
		// checks whether its column is present.
		String feedId = c.getString(c.getColumnIndex("feedId"));
		feedInfo.setFeedId(feedId);
		feedInfo.setPublishUserId(c.getString(c
				.getColumnIndex("publishUserId")));
		feedInfo.setPublishUserName(c.getString(c
				.getColumnIndex("publishUserName")));
		feedInfo.setFeedTime(c.getString(c.getColumnIndex("feedTime")));
		feedInfo.setFeedContent(c.getString(c
				.getColumnIndex("feedContent")));
		feedInfo.setFeedType(c.getInt(c.getColumnIndex("feedType")));
		feedInfo.setOriginFeedId(c.getString(c
				.getColumnIndex("originFeedId")));
		feedInfo.setContentType(c.getInt(c
				.getColumnIndex("contentType")));
		feedInfo.setForwardCount(c.getInt(c
				.getColumnIndex("fwdCount")));
		feedInfo.setCommentCount(c.getInt(c
				.getColumnIndex("cmntCount")));

		// 判断是否有id对应的数据，有才构建媒体模型
		int mediaIdIndex = c.getColumnIndex("mediaId");
		// getColumnIndex gives -1 when the cursor has no such column, for example when it came
		// from a plain table query, so no media model is built.
		if (mediaIdIndex != -1) {
			String mediaId = c.getString(mediaIdIndex);
			// An empty mediaId also leaves the feed without media.
			if (!StringUtil.isNullOrEmpty(mediaId)) {

				FeedMediaMapModel feedMedia = new FeedMediaMapModel();
				// The value is read from the mediaId column index as written.
				feedMedia.setFeedId(c.getString(mediaIdIndex));
				feedMedia.setMediaType(c.getInt(c
						.getColumnIndex("mediaType")));
				feedMedia.setMediaSize(c.getString(c
						.getColumnIndex("mediaSize")));
				feedMedia.setMediaFilePath(c.getString(c
						.getColumnIndex("mediaFilePath")));
				feedMedia
						.setMediaSmallFilePath(c.getString(c
								.getColumnIndex("mediaSmallFilePath")));
				feedMedia.setMediaUrl(c.getString(c
						.getColumnIndex("mediaUrl")));

				feedMedia.setMediaSmallUrl(c.getString(c
						.getColumnIndex("mediaSmallUrl")));

				feedMedia.setPlayTime(c.getInt(c
						.getColumnIndex("playTime")));

				feedMedia.setMediaRemark(c.getString(c
						.getColumnIndex("mediaRemark")));

				feedMedia.setMediaContent(c.getString(c
						.getColumnIndex("mediaContent")));

				feedMedia.setMediaTempSize(c.getInt(c
						.getColumnIndex("mediaTempSize")));

				feedMedia.setTaskId(c.getString(c
						.getColumnIndex("taskId")));

				feedMedia.setUploadUrl(c.getString(c
						.getColumnIndex("uploadURL")));

				feedInfo.setFeedMedia(feedMedia);
			}
		}

		return feedInfo;
	}

	/**
	 * 设置键值对
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param feedInfo
	 *            表模型
	 * @return 键值对
	 */
	private ContentValues setValues(String userSysId, FeedModel feedInfo) {
		ContentValues cv = new ContentValues();
		cv.put("userSysId", userSysId);
		cv.put("feedId", feedInfo.getFeedId());
		cv.put("publishUserId", feedInfo.getPublishUserId());
		cv.put("publishUserName", feedInfo.getPublishUserName());
		cv.put("feedTime", feedInfo.getFeedTime());
		cv.put("feedContent", feedInfo.getFeedContent());
		cv.put("feedType", feedInfo.getFeedType());
		cv.put("originFeedId", feedInfo.getOriginFeedId());
		cv.put("contentType", feedInfo.getContentType());
		cv.put("fwdCount", feedInfo.getForwardCount());
		cv.put("cmntCount", feedInfo.getCommentCount());
		// channel is written here but not read back by parseCursorToFeedModel.
		cv.put("channel", feedInfo.getChannel());
		return cv;

	}

	/**
	 * 根据表类型获取相应的Uri
	 * 
	 * @param tableType
	 *            表类型
	 * @return Uri
	 */
	private Uri getUri(int tableType) {
		// Returns null for any type other than the two constants; every caller treats null as
		// failure.
		Uri uri = null;
		if (tableType == TABLE_TYPE_FEED)
			uri = URIField.FEED_URI;
		else if (tableType == TABLE_TYPE_TORIGIN_FEED)
			uri = URIField.ORIGIN_FEED_URI;

		return uri;
	}

	/**
	 * 根据表类型获取FeedId相应的Uri
	 * 
	 * @param tableType
	 *            表类型
	 * @return Uri
	 */
	private Uri getFeedIdUri(int tableType) {
		Uri uri = null;
		// Same mapping as getUri, but to the URIs that take userSysId/feedId in the path.
		if (tableType == TABLE_TYPE_FEED)
			uri = URIField.FEED_FEEDID_URI;
		else if (tableType == TABLE_TYPE_TORIGIN_FEED)
			uri = URIField.ORIGIN_FEED_FEEDID_URI;
		return uri;
	}

	/**
	 * 根据表类型获取相应的Uri
	 * 
	 * @param tableType
	 *            表类型
	 * @return Uri
	 */
	private Uri getAllFeedUri(int tableType) {
		Uri uri = null;
		// Same mapping, to the URIs that take userSysId in the path.
		if (tableType == TABLE_TYPE_FEED)
			uri = URIField.FEED_ALL_URI;
		else if (tableType == TABLE_TYPE_TORIGIN_FEED)
			uri = URIField.ORIGIN_FEED_ALL_URI;
		return uri;
	}

	/**
	 * 根据表类型获取相应的Uri
	 * 
	 * @param tableType
	 *            表类型
	 * @return Uri
	 */
	private Uri getFeedForPageUri(int tableType, String userSysId,
			int currentPage, int perPageCount) {
		Uri uri = null;
		// Path form is userSysId/currentPage|perPageCount. For example, user "u1", page 2 with 10
		// rows per page gives "u1/2|10".
		if (tableType == TABLE_TYPE_FEED)
			uri = Uri.withAppendedPath(URIField.FEED_FOR_PAGE_URI, userSysId
					+ "/" + currentPage + "|" + perPageCount);
		else if (tableType == TABLE_TYPE_TORIGIN_FEED)
			uri = Uri.withAppendedPath(URIField.ORIGIN_FEED_FOR_PAGE_URI,
					userSysId + "/" + currentPage + "|" + perPageCount);

		return uri;
	}

	/**
	 * 根据条件查询获取最大或者最小的信息id
	 * 
	 * @param userSysId
	 *            用户账号
	 * @param userAccount
	 *            用户账号(不包括)
	 * @param isMax
	 *            是否取最大
	 * @return 最大或者最小信息id
	 */
	private String queryFriendFeedByFeedId(String userSysId,
			String userAccount, boolean isMax) {
		String feedId = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(userAccount))
				return feedId;

			// Always the feed table; there is no table type for this lookup.
			Uri uri = URIField.FEED_URI;

			// Rows published by userAccount are excluded. The sort direction picks whether the
			// first row holds the largest or the smallest feedId.
			c = cr.query(uri, null, "userSysId=? AND publishUserId!=?",
					new String[] { userSysId, userAccount }, "feedId"
							+ (isMax ? " DESC " : " ASC "));
			if (c != null) {
				if (c.moveToFirst()) {
					// Only the first row is read; feedId stays null when the cursor is empty.
					feedId = c.getString(c
							.getColumnIndex("feedId"));
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return feedId;
	}
}
