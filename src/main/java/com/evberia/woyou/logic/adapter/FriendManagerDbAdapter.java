/*
 * Stores friend-manager rows for an owner (userSysID) through ContentResolver URIs and keeps one
 * summary conversation, type 6 with id "007", in step with them. Insert and update methods write
 * the row, refresh the face thumbnail when a face URL is given, and then write the summary
 * conversation with the caller's content. Delete methods read the latest row before deleting.
 * Afterwards deleteConversationFriendManager either rebuilds the summary from the new latest row,
 * using generateConversationString, or removes the conversation when no row is left. Each query
 * comes as a WithCursor method, which returns an open cursor the caller must close, and a
 * companion that parses rows with parseCursorToFriendHelperModel and closes the cursor itself.
 * Exceptions are caught and logged, so callers only see -1 or null.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.EnumUtils;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 验证通知数据库适配器
 * 
 */
public class FriendManagerDbAdapter {

	/**
	 * Resolver taken from the first context passed to getInstance. Every query, insert, update and
	 * delete in this class goes through it.
	 */
	private ContentResolver cr;

	/**
	 * Lazily created single instance, shared by every caller of getInstance.
	 */
	private static FriendManagerDbAdapter instance;
	/**
	 * Thumbnail store keyed by face id (a friendUserId or a groupId). It is assigned in
	 * getInstance right after construction, not in the constructor.
	 */
	private FaceThumbnailDbAdapter faceAdapter;
	/**
	 * Writes and deletes the summary conversation that mirrors the latest friend-manager row.
	 */
	private ConversationDbAdapter conversationDbAdapter;
	/**
	 * Context from the first getInstance call. It is used for resource strings in
	 * generateConversationString and for FaceManager.updateFace.
	 */
	private Context context;
	private final static String TAG = "FriendManagerDbAdapter";

	/**
	 * Private, so instances only come from getInstance. That method fills faceAdapter and
	 * conversationDbAdapter after this constructor returns.
	 */
	private FriendManagerDbAdapter(Context context) {
		cr = context.getContentResolver();
		this.context = context;
	}

	/**
	 * Synchronized lazy singleton. Only the context of the first call is kept, and contexts passed
	 * on later calls are ignored.
	 */
	public static synchronized FriendManagerDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new FriendManagerDbAdapter(context);
			// Both helper adapters are set inside the same synchronized block, so any instance
			// handed out already has them.
			instance.faceAdapter = FaceThumbnailDbAdapter.getInstance(context);
			instance.conversationDbAdapter = ConversationDbAdapter
					.getInstance(context);
		}
		return instance;
	}

	/**
	 * 插入一条消息
	 * 
	 * @param userSysId
	 * @param info
	 * @return
	 */
	public long insert(String userSysId, FriendManagerModel info, String content,
			boolean isOut) {
		// Stays -1 when the arguments are missing, when the provider returns no URI, or when an
		// exception is thrown before the insert completes.
		long result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null) {
				// The target URI is the friend-user base URI with friendUserId appended as its
				// last path segment.
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						info.getFriendUserId());

				// setValues includes the owner column and a freshly generated msgId.
				ContentValues cv = setValues(userSysId, info);

				Uri resutltUri = cr.insert(uri, cv);
				if (resutltUri == null) {
					result = -1;
				} else {
					// parseId reads the numeric last segment of the returned URI, so a result URI
					// ending in "/15" gives 15. If a later step throws, this id is still returned.
					result = ContentUris.parseId(resutltUri);
					String faceUrl = info.getFaceUrl();
					// The face is refreshed only when the model carries a non-empty URL; otherwise
					// the existing thumbnail is left alone.
					if (!StringUtil.isNullOrEmpty(faceUrl)) {
						FaceManager
								.updateFace(context, info.getFriendUserId(),
										faceUrl);
					}
					// The summary conversation is written only after a successful insert. A null
					// content makes the helper write nothing.
					insertConversationFriendManager(userSysId,
							info.getOperateTime(), content, isOut);
					Log.debug(TAG, "insertFriendHelper, result = " + result);
				}
			} else {
				Log.warn(TAG, "insertFriendHelper fail, account is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId删除FriendHelper
	 * 
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public int deleteByFriendUserId(String userSysId, String friendUserId) {
		// Returns the number of deleted rows, or -1 on bad input, when no matching row exists, or
		// when an exception is thrown.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				Uri uri = URIField.FRIENDMANAGER_URI;
				// The latest row must be read before the delete. deleteConversationFriendManager
				// compares it with the removed row, and after the delete that row can no longer be
				// found.
				FriendManagerModel lastFM = queryLastFriendManager(userSysId);
				FriendManagerModel info = queryByFriendUserIdNoUnion(userSysId,
						friendUserId);
				// With no row to remove, nothing is deleted and the summary conversation is not
				// touched.
				if (info == null) {
					return result;
				}
				// Rows are matched by both friendUserId and owner, so another owner's rows for the
				// same friend survive.
				result = cr.delete(uri, "friendUserId=? AND userSysID=?",
						new String[] { friendUserId, userSysId });
				if (result == -1) {
					return -1;
				}
				// The friend's thumbnail is removed together with the rows.
				faceAdapter.deleteByFaceId(friendUserId);
				// Rebuilds or removes the summary only if the deleted row was the latest one.
				deleteConversationFriendManager(userSysId, lastFM, info);
				Log.debug(TAG, "deleteByFriendUserId, result = " + result);
			} else {
				Log.warn(TAG,
						"deleteByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId删除FriendHelper
	 * 
	 * @param userSysId
	 * @param subService
	 *            子业务标识
	 * @param friendUserId
	 * @return
	 */
	public int deleteByFriendUserId(String userSysId, int[] subService,
			String friendUserId) {
		// Same flow as the two-argument overload, but the rows removed are narrowed to the given
		// subService codes.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && subService != null
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				// This overload deletes through the friend-user URI with friendUserId appended,
				// not through the plain table URI.
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				FriendManagerModel lastFM = queryLastFriendManager(userSysId);
				FriendManagerModel info = queryByFriendUserIdNoUnion(userSysId,
						friendUserId);
				if (info == null) {
					return result;
				}
				// Builds an IN list from the codes. For {1, 4} the loop gives "subService IN
				// (1,4," and deleteCharAt drops the trailing comma.
				StringBuilder sb = new StringBuilder();
				sb.append("subService").append(" IN (");
				for (int service : subService) {
					sb.append(service).append(",");
				}
				sb.deleteCharAt(sb.length() - 1);
				sb.append(")");
				// For {1, 4} the full selection is "friendUserId=? AND userSysID=? AND subService
				// IN (1,4)". The codes are inlined as numbers, and only the two ids are bound.
				result = cr.delete(uri, "friendUserId=? AND userSysID=? AND "
						+ sb.toString(), new String[] { friendUserId,
						userSysId });
				if (result == -1) {
					return -1;
				}
				faceAdapter.deleteByFaceId(friendUserId);
				deleteConversationFriendManager(userSysId, lastFM, info);
				Log.debug(TAG, "deleteByFriendUserId, result = " + result);
			} else {
				Log.warn(TAG,
						"deleteByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * Removes every row of the group for this owner, whatever the friend or subService. Unlike the
	 * friend overloads, it goes ahead even when no row is found. In that case info is null and the
	 * summary step does nothing.
	 */
	public int deleteByGroupId(String userSysId, String groupId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.FRIENDMANAGER_URI;
				FriendManagerModel lastFM = queryLastFriendManager(userSysId);
				// info is the first row found for the group, and it is the row compared with the
				// latest row.
				FriendManagerModel info = queryByGroupIdNoUnion(userSysId,
						groupId);
				result = cr.delete(uri, "groupId=? AND userSysID=? ",
						new String[] { groupId, userSysId });
				if (result == -1) {
					return -1;
				}
				// The thumbnail stored under the group id is removed.
				faceAdapter.deleteByFaceId(groupId);
				deleteConversationFriendManager(userSysId, lastFM, info);
				Log.debug(TAG, "deleteByFriendUserId, result = " + result);
			} else {
				Log.warn(TAG,
						"deleteByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据GroupId和FriendJid删除FriendHelper
	 * 
	 * @param userSysId
	 * @param groupId
	 * @param friendJid
	 * @return
	 */
	public int deleteByGroupIdAndFriendJid(String userSysId, String groupId,
			String friendJid) {
		// Deletes the single row matching owner, group and friend.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(friendJid)) {
				Uri uri = URIField.FRIENDMANAGER_URI;
				FriendManagerModel lastFM = queryLastFriendManager(userSysId);
				// For the summary check, info is the group's first row as returned by
				// queryByGroupIdNoUnion(userSysId, groupId).
				FriendManagerModel info = queryByGroupIdNoUnion(userSysId,
						groupId);
				// The selection order here is owner, group, friend, and the argument array follows
				// the same order.
				result = cr.delete(uri,
						"userSysID=? AND groupId=? AND friendUserId=?",
						new String[] { userSysId, groupId, friendJid });
				if (result == -1) {
					return -1;
				}
				// The thumbnail removed is the one keyed by the group id.
				faceAdapter.deleteByFaceId(groupId);
				deleteConversationFriendManager(userSysId, lastFM, info);
				Log.debug(TAG, "deleteByGroupIdAndFriendJid, result = "
						+ result);
			} else {
				Log.warn(TAG,
						"deleteByGroupIdAndFriendJid fail, userSysId or groupId or friendJid is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId更新FriendHelper
	 * 
	 * @param userSysId
	 * @param friendUserId
	 * @param info
	 * @return
	 */
	public int updateByFriendUserId(String userSysId, String friendUserId,
			FriendManagerModel info, String content) {
		// Overwrites the matching row with the model's fields and returns the provider's update
		// count.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId) && info != null) {
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				// setValues also puts a new msgId, so the updated row gets a new message id.
				ContentValues cv = setValues(userSysId, info);
				// The owner column is removed so it is never rewritten. The selection still
				// filters on it.
				cv.remove("userSysID");
				result = cr.update(uri, cv, "friendUserId=? AND userSysID=?",
						new String[] { friendUserId, userSysId });

				if (result == -1) {
					result = -1;
				} else {
					Log.debug(TAG, "updateByFriendUserId, result = " + result);

					String faceUrl = info.getFaceUrl();
					byte[] faceBytes = info.getFaceBytes();
					// A thumbnail is written only for a non-empty URL. The bytes go along as they
					// are, even when null.
					if (!StringUtil.isNullOrEmpty(faceUrl)) {
						FaceThumbnailModel faceModel = faceAdapter
								.queryByFaceId(friendUserId);
						FaceThumbnailModel newFace = new FaceThumbnailModel();
						newFace.setFaceId(friendUserId);
						newFace.setFaceUrl(faceUrl);
						newFace.setFaceBytes(faceBytes);
						// Insert-or-update: the thumbnail is inserted when none exists for this
						// id, and updated in place otherwise.
						if (faceModel == null) {
							faceAdapter.insertFaceThumbnail(newFace);
						} else {
							faceAdapter.updateByFaceId(friendUserId, newFace);
						}
					}
					String lastTime = info.getOperateTime();
					// Uses the three-argument helper, so no isOut flag reaches the conversation
					// adapter.
					insertConversationFriendManager(userSysId, lastTime,
							content);
				}
			} else {
				Log.warn(TAG,
						"updateByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * Updates the one row that matches owner, group and friend, then refreshes the thumbnail and
	 * the summary conversation, passing isOut through.
	 */
	public int updateByGroupId(String userSysId, String groupId,
			String friendUserId, FriendManagerModel info, String content,
			boolean isOut) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(friendUserId) && info != null) {
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				// The three key columns are removed from the values so the update cannot move the
				// row to another owner, group or friend. All other fields, including a new msgId,
				// are overwritten.
				ContentValues cv = setValues(userSysId, info);
				cv.remove("userSysID");
				cv.remove("groupId");
				cv.remove("friendUserId");
				result = cr.update(uri, cv,
						"userSysID=? AND groupId=? AND friendUserId=?",
						new String[] { userSysId, groupId, friendUserId });

				if (result == -1) {
					result = -1;
				} else {
					Log.debug(TAG, "updateByFriendUserId, result = " + result);

					String faceUrl = info.getFaceUrl();
					byte[] faceBytes = info.getFaceBytes();
					// The thumbnail is stored under friendUserId, not under groupId.
					if (!StringUtil.isNullOrEmpty(faceUrl)) {
						FaceThumbnailModel faceModel = faceAdapter
								.queryByFaceId(friendUserId);
						FaceThumbnailModel newFace = new FaceThumbnailModel();
						newFace.setFaceId(friendUserId);
						newFace.setFaceUrl(faceUrl);
						newFace.setFaceBytes(faceBytes);
						if (faceModel == null) {
							faceAdapter.insertFaceThumbnail(newFace);
						} else {
							faceAdapter.updateByFaceId(friendUserId, newFace);
						}
					}
					// isOut is forwarded to the conversation adapter through the four-argument
					// helper.
					insertConversationFriendManager(userSysId,
							info.getOperateTime(), content, isOut);
				}
			} else {
				Log.warn(TAG,
						"updateByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId更新FriendHelper
	 * 
	 * @param userSysId
	 * @param friendUserId
	 * @param params
	 * @return
	 */
	public int updateByFriendUserId(String userSysId, String friendUserId,
			Map<String, Object> params, String content) {
		// Partial update: only the columns named as keys in params are written.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)
					&& params != null && params.size() > 0) {
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				// Map keys become column names as they are. A key that is not a column in the
				// provider's table would make the update fail, and the exception is caught below.
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				result = cr.update(uri, cv, "friendUserId=? AND userSysID=?",
						new String[] { friendUserId, userSysId });
				if (result == -1) {
					return -1;
				}
				Log.debug(TAG, "updateByFriendUserId, result = " + result);
				// Whatever is stored under "operateTime" is passed as the conversation time. When it
				// is absent, the helper falls back to the current time.
				insertConversationFriendManager(userSysId,
						params.get("operateTime"), content);
			} else {
				Log.warn(TAG,
						"updateByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId更新FriendHelper
	 * 
	 * @param userSysId
	 * @param subService
	 *            子业务标识
	 * @param friendUserId
	 * @param params
	 * @return
	 */
	public int updateByFriendUserId(String userSysId, int[] subService,
			String friendUserId, Map<String, Object> params, String content) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && subService != null
					&& subService.length > 0
					&& !StringUtil.isNullOrEmpty(friendUserId)
					&& params != null && params.size() > 0) {
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				// Same as the previous overload, with rows further limited to the listed
				// subService codes.
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);

				// Builds an OR group. For {1, 2} the loop gives " AND (subService=1 OR
				// subService=2 OR ". delete(len-3, len-1) removes the last "OR" and leaves its
				// trailing space, so appending ")" gives " AND (subService=1 OR subService=2 )".
				StringBuilder sb = new StringBuilder();
				sb.append(" AND (");
				for (int service : subService) {
					sb.append("subService").append("=")
							.append(service).append(" OR ");
				}
				sb.delete(sb.length() - 3, sb.length() - 1);
				sb.append(")");
				// The fragment begins with " AND", so it is appended straight after the two bound
				// conditions.
				result = cr.update(uri, cv, "friendUserId=? AND userSysID=? "
						+ sb.toString(), new String[] { friendUserId, userSysId });
				if (result == -1) {
					return -1;
				}
				Log.debug(TAG, "updateByFriendUserId, result = " + result);
				// Passes params.get("operateTime") as the conversation time, the same way as the
				// overload above.
				insertConversationFriendManager(userSysId,
						params.get("operateTime"), content);
			} else {
				Log.warn(TAG,
						"updateByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId更新FriendHelper
	 * 
	 * @param userSysId
	 * @param subService
	 *            子业务标识
	 * @param friendUserId
	 * @param params
	 * @return
	 */
	public int updateByFriendUserId(String userSysId, int[] subService,
			String friendUserId, Map<String, Object> params, String content,
			boolean isOut) {
		// Identical to the previous overload except that isOut is forwarded when the summary
		// conversation is written.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && subService != null
					&& subService.length > 0
					&& !StringUtil.isNullOrEmpty(friendUserId)
					&& params != null && params.size() > 0) {
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						friendUserId);
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);

				// Same OR-group construction as above; {3} becomes " AND (subService=3 )".
				StringBuilder sb = new StringBuilder();
				sb.append(" AND (");
				for (int service : subService) {
					sb.append("subService").append("=")
							.append(service).append(" OR ");
				}
				sb.delete(sb.length() - 3, sb.length() - 1);
				sb.append(")");
				result = cr.update(uri, cv, "friendUserId=? AND userSysID=? "
						+ sb.toString(), new String[] { friendUserId, userSysId });
				if (result == -1) {
					return -1;
				}
				Log.debug(TAG, "updateByFriendUserId, result = " + result);
				insertConversationFriendManager(userSysId,
						params.get("operateTime"), content, isOut);
			} else {
				Log.warn(TAG,
						"updateByFriendUserId fail, friendUserId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据FriendUserId查询FriendHelper Cursor
	 * 
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public Cursor queryByFriendUserIdWithCursor(String userSysId,
			String friendUserId) {
		// Returns an open cursor the caller must close. It returns null when an id is empty or the
		// query throws.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				// Both ids travel in one path segment joined by "|", for example "u1|f9", and the
				// provider must split it. No selection is passed.
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI,
						userSysId + "|" + friendUserId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据FriendUserId查询FriendHelper
	 * 
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public FriendManagerModel queryByFriendUserId(String userSysId,
			String friendUserId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				// The cursor is closed in the finally block, even when parsing throws.
				cursor = queryByFriendUserIdWithCursor(userSysId, friendUserId);
				if (cursor != null && cursor.moveToFirst()) {
					// Only the first row is parsed; any further rows are ignored.
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 根据子服务FriendUserId查询FriendHelper Cursor
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public Cursor queryBySubserviceAndFriendUserIdWithCursor(String userSysId,
			int subService, String friendUserId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				// Ids are joined by "/" into separate path segments, so owner "u1", code 2 and
				// friend "f9" give "u1/2/f9".
				Uri uri = Uri
						.withAppendedPath(
								URIField.FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI,
								userSysId + "/" + subService + "/"
										+ friendUserId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据子服务FriendUserId查询FriendHelper
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public FriendManagerModel queryBySubServiceAndFriendUserId(String userSysId,
			int subService, String friendUserId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				cursor = queryBySubserviceAndFriendUserIdWithCursor(userSysId,
						subService, friendUserId);
				// A null or empty cursor leaves info null.
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 根据子服务(几种子服务)FriendUserId查询FriendHelper Cursor
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public Cursor queryBySubserviceAndFriendUserIdWithCursor(String userSysId,
			int[] subService, String friendUserId) {
		Cursor cursor = null;
		try {
			// A null or empty code array returns a null cursor before any URI is built.
			if (!StringUtil.isNullOrEmpty(userSysId) && subService != null
					&& subService.length > 0
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				StringBuilder sb = new StringBuilder();
				for (int service : subService) {
					sb.append(service).append(",");
				}
				// The codes are joined by commas into one segment, so {1, 4} with "u1" and "f9"
				// gives "u1/1,4/f9".
				sb.deleteCharAt(sb.length() - 1);
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI,
						userSysId + "/" + sb.toString() + "/" + friendUserId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据子服务(几种子服务)FriendUserId查询FriendHelper
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendUserId
	 * @return
	 */
	public List<FriendManagerModel> queryBySubServiceAndFriendUserId(String userSysId,
			int[] subService, String friendUserId) {
		List<FriendManagerModel> list = null;
		Cursor cursor = null;
		try {
			// subService is not checked here. A null or empty array makes the cursor method return
			// null, so the list stays null.
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				cursor = queryBySubserviceAndFriendUserIdWithCursor(userSysId,
						subService, friendUserId);
				// The list is created only when at least one row exists, so callers get null, not
				// an empty list, for no rows.
				if (cursor != null && cursor.moveToFirst()) {
					list = new ArrayList<FriendManagerModel>();
					while (!cursor.isAfterLast()) {
						FriendManagerModel info = parseCursorToFriendHelperModel(cursor);
						list.add(info);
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

	/**
	 * 根据子服务FriendSysId查询FriendHelper Cursor
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendSysId
	 * @return
	 */
	public Cursor queryBySubserviceAndFriendSysIdWithCursor(String userSysId,
			int subService, String friendSysId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendSysId)) {
				// Same "/" layout as the friend-user variant, with friendSysId in the last
				// segment, for example "u1/2/s7".
				Uri uri = Uri
						.withAppendedPath(
								URIField.FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID_URI,
								userSysId + "/" + subService + "/"
										+ friendSysId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据子服务FriendSysId查询FriendHelper
	 * 
	 * @param subService
	 *            子业务标识
	 * @param userSysId
	 * @param friendSysId
	 * @return
	 */
	public FriendManagerModel queryBySubService(String userSysId, int subService,
			String friendSysId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendSysId)) {
				cursor = queryBySubserviceAndFriendSysIdWithCursor(userSysId,
						subService, friendSysId);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 根据FriendSysId查询FriendHelper Cursor
	 * 
	 * @param userSysId
	 * @param friendSysId
	 * @return
	 */
	public Cursor queryByFriendSysIdWithCursor(String userSysId,
			String friendSysId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendSysId)) {
				// Owner and friendSysId share one segment joined by "|", as in
				// queryByFriendUserIdWithCursor.
				Uri uri = Uri.withAppendedPath(
						URIField.FRIENDMANAGER_QUERY_BY_FRIENDSYSID_URI,
						userSysId + "|" + friendSysId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据UserId/FriendSysId查询FriendHelper
	 * 
	 * @param userSysId
	 * @param friendSysId
	 * @return
	 */
	public FriendManagerModel queryByFriendSysId(String userSysId,
			String friendSysId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(friendSysId)) {
				cursor = queryByFriendSysIdWithCursor(userSysId, friendSysId);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 查询userId的所有FriendHelper Cursor
	 * 
	 * @param userSysId
	 * @return
	 */
	public Cursor queryAllWithCursor(String userSysId) {
		Cursor cursor = null;
		try {
			// No argument check here. queryAll checks that userSysId is not empty before calling.
			Uri uri = Uri.withAppendedPath(
					URIField.FRIENDMANAGER_QUERY_ALL_URI, userSysId);
			cursor = cr.query(uri, null, null, null, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 查询所有friendHelper
	 * 
	 * @param userSysId
	 * @return
	 */
	public ArrayList<FriendManagerModel> queryAll(String userSysId) {
		// Null is returned when userSysId is empty or when the owner has no rows.
		ArrayList<FriendManagerModel> list = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				cursor = queryAllWithCursor(userSysId);
				if (cursor != null && cursor.moveToFirst()) {
					list = new ArrayList<FriendManagerModel>();
					while (!cursor.isAfterLast()) {
						FriendManagerModel info = parseCursorToFriendHelperModel(cursor);
						list.add(info);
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

	/**
	 * 根据条件查询friendHelper, 按照operateTime排列
	 * 
	 * @param userSysId
	 * @param params
	 * @return
	 */
	public Cursor queryByMapWithCursor(String userSysId,
			Map<String, Object> params) {
		Cursor cursor = null;
		try {
			// userSysId is only checked for emptiness. It is not added to the selection, so the
			// filter comes entirely from params.
			if (!StringUtil.isNullOrEmpty(userSysId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
				Iterator<Map.Entry<String, Object>> it = params.entrySet()
						.iterator();
				int i = 0;
				String selection = "";
				// Sized to the map so each entry gets exactly one placeholder argument.
				String[] selectionArgs = new String[params.size()];
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String key = entry.getKey();
					Object value = entry.getValue();
					// Entries follow the map's iteration order. {status=3, subService=1} gives
					// "status=? AND subService=?" with arguments ["3", "1"].
					if (i > 0) {
						selection += " AND ";
					}
					selection += key;
					selection += "=?";
					// value + "" gives the value's string form, and a null value becomes the text
					// "null".
					selectionArgs[i] = value + "";
					i++;
				}
				// The provider receives "operateTime" as the sort order.
				cursor = cr.query(uri, null, selection, selectionArgs,
						"operateTime");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据条件查询friendHelper, 按照operateTime排列
	 * 
	 * @param userSysId
	 * @param params
	 * @return
	 */
	public List<FriendManagerModel> queryByMap(String userSysId,
			Map<String, Object> params) {
		List<FriendManagerModel> list = null;
		Cursor cursor = null;
		try {
			// All argument checks happen inside queryByMapWithCursor, so bad input simply produces
			// a null list here.
			cursor = queryByMapWithCursor(userSysId, params);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<FriendManagerModel>();
				while (!cursor.isAfterLast()) {
					FriendManagerModel info = parseCursorToFriendHelperModel(cursor);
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
	 * Queries the plain query URI with an explicit selection on friend and owner, and returns the
	 * first row or null.
	 */
	public FriendManagerModel queryByFriendUserIdNoUnion(String userSysId,
			String friendUserId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(friendUserId)) {
				Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
				// The argument order matches the selection: friendUserId first, then userSysId.
				cursor = cr.query(uri, null,
						"friendUserId=? AND userSysID=?", new String[] {
								friendUserId, userSysId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Returns the first row matching group, owner and friend, or null when any id is empty or
	 * nothing matches.
	 */
	public FriendManagerModel queryByGroupIdNoUnion(String userSysId,
			String groupId, String friendUserId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(friendUserId)) {
				Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
				cursor = cr.query(uri, null,
						"groupId=? AND userSysID=? AND friendUserId=?",
						new String[] { groupId, userSysId, friendUserId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Returns the first row of the group for this owner, whatever the friend. The delete-by-group
	 * methods use it to decide whether the summary must change.
	 */
	public FriendManagerModel queryByGroupIdNoUnion(String userSysId,
			String groupId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
				cursor = cr.query(uri, null, "groupId=? AND userSysID=?",
						new String[] { groupId, userSysId }, null);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Looks up the first row for owner, a single subService code and group. The code is bound as a
	 * string argument.
	 */
	public FriendManagerModel queryBySubServiceAndGroupIdNoUnion(String userSysId,
			int subService, String groupId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
				cursor = cr.query(uri, null,
						"userSysID=? AND subService=? AND groupId=?",
						new String[] { userSysId, String.valueOf(subService), groupId },
						null);
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToFriendHelperModel(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Sorts the owner's rows by operateTime ascending and takes the last, so for times t1 < t2 <
	 * t3 the t3 row is returned. It returns null when the owner has no rows.
	 */
	public FriendManagerModel queryLastFriendManager(String userSysId) {
		FriendManagerModel info = null;
		Cursor cursor = null;
		try {
			Uri uri = URIField.FRIENDMANAGER_QUERY_URI;
			cursor = cr.query(uri, null, "userSysID=?",
					new String[] { userSysId }, "operateTime ASC ");
			// moveToLast returns false on an empty cursor, which leaves info null.
			if (cursor != null && cursor.moveToLast()) {
				info = parseCursorToFriendHelperModel(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * Writes the summary conversation without an isOut flag. A null content skips the write
	 * entirely.
	 */
	private void insertConversationFriendManager(String userSysId,
			Object lastTime, String content) {
		if (content != null) {
			// When no time is given, the current time formatted with TIMESTAMP_DF is used.
			final long time = System.currentTimeMillis();
			if (lastTime == null) {
				lastTime = Constants.MyDateFormat.TIMESTAMP_DF
						.format(new Date(time));
			}
			// 验证通知会话: 类型6, 会话ID "007"
			ConversationModel conversationModel = new ConversationModel();
			// Every write gets a newly generated last-message id.
			conversationModel.setLastMsgId(MessageUtils.generateMsgId());
			conversationModel.setConversationType(6);
			conversationModel.setConversationId("007");
			conversationModel.setLastMsgType(1);
			conversationModel.setLastMsgContent(content);
			// lastTime can be a String from a model or any object taken from a params map. + ""
			// stores its string form.
			conversationModel.setLastTime(lastTime + "");
			// The unread count is written as 0 each time.
			conversationModel.setUnReadmsg(0);
			conversationDbAdapter.insertConversation(userSysId,
					conversationModel);
		}
	}

	/**
	 * Same as the three-argument helper, but passes isOut on to
	 * ConversationDbAdapter.insertConversation.
	 */
	private void insertConversationFriendManager(String userSysId,
			Object lastTime, String content, boolean isOut) {
		if (content != null) {
			final long time = System.currentTimeMillis();
			if (lastTime == null) {
				lastTime = Constants.MyDateFormat.TIMESTAMP_DF
						.format(new Date(time));
			}
			ConversationModel conversationModel = new ConversationModel();
			conversationModel.setLastMsgId(MessageUtils.generateMsgId());
			conversationModel.setConversationType(6);
			conversationModel.setConversationId("007");
			conversationModel.setLastMsgType(1);
			conversationModel.setLastMsgContent(content);
			conversationModel.setLastTime(lastTime + "");
			conversationModel.setUnReadmsg(0);
			conversationDbAdapter.insertConversation(userSysId,
					conversationModel, isOut);
		}
	}

	/**
	 * Runs after a delete. lastFM is the latest row captured before the delete, and currentFM is
	 * the row that was looked up for deletion.
	 */
	private void deleteConversationFriendManager(String userSysId,
			FriendManagerModel lastFM, FriendManagerModel currentFM) {
		if (lastFM != null && currentFM != null) {
			boolean isLastObj = false;
			// Rows are identified by msgId. setValues gives each insert and each full-model update
			// a new msgId.
			if (StringUtil.equals(currentFM.getMsgId(), lastFM.getMsgId())) {
				isLastObj = true;
			}
			if (isLastObj) {
				// Queried again after the delete, this now returns the newest remaining row.
				FriendManagerModel newLastFM = queryLastFriendManager(userSysId);
				if (newLastFM != null) {
					// The text comes from the new latest row, but the time is the deleted row's
					// operateTime. If generateConversationString returns null, the helper writes
					// nothing and the old summary stays.
					insertConversationFriendManager(userSysId,
							currentFM.getOperateTime(),
							generateConversationString(context, newLastFM),
							true);
				} else {
					// With no rows left for the owner, the summary conversation itself is deleted.
					conversationDbAdapter
							.deleteByConversationId(
									userSysId,
									"007",
									6);
				}
			}
		}
	}

	/**
	 * Builds the summary text from a row's subService code and status. It returns null for
	 * combinations it does not handle.
	 */
	private String generateConversationString(Context context,
			FriendManagerModel friendManagerModel) {
		String lastConversationMsg = null;
		int subservice = friendManagerModel.getSubService();
		int status = friendManagerModel.getStatus();
		Log.debug(TAG, "generateConversationString -------> subservice:"
				+ subservice);
		Log.debug(TAG, "generateConversationString -------> status:" + status);
		Resources rcs = context.getResources();
		String displayGroupName = "";
		String displayFriendName = "";
		// An empty group name falls back to the group id.
		if (StringUtil.isNullOrEmpty(friendManagerModel.getGroupName())) {
			displayGroupName = friendManagerModel.getGroupId();
		} else {
			displayGroupName = friendManagerModel.getGroupName();
		}
		// An empty nickname falls back to friendUserId.
		if (StringUtil.isNullOrEmpty(friendManagerModel.getNickName())) {
			displayFriendName = friendManagerModel.getFriendUserId();
		} else {
			displayFriendName = friendManagerModel.getNickName();
		}
		FriendManagerModel.SubserviceType type = null;
		try {
			// EnumUtils.get maps the stored integer to a constant. If that throws, the error is
			// logged and type stays null.
			type = EnumUtils.get(FriendManagerModel.SubserviceType.values(), subservice);
		} catch (Exception e) {
			Log.error("FriendManagerModel.SubserviceType", "SubserviceType not in");
		}

		// status: 1 同意, 2 拒绝, 3 等待验证
		switch (type) {
		case SUBSERVICE_GROUP_APPLY:// 申请入群
			// Status 1 and 2 share one result template, filled with the agree or decline word.
			// Status 3 uses a waiting template, and any other status leaves the text null.
			if (1 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_group_result),
						rcs.getString(R.string.friendmanager_message_agree),
						displayGroupName);
			} else if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_group_wait),
						displayGroupName);
			} else if (2 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_group_result),
						rcs.getString(R.string.friendmanager_message_decline),
						displayGroupName);
			}
			break;
		case SUBSERVICE_BE_ADD:// 被加好友
			if (1 == status) {
				// The first template argument is the pass or decline word and the second is the
				// friend's display name.
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_result),
						rcs.getString(R.string.friendmanager_message_pass),
						displayFriendName);
			} else if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_wait),
						displayFriendName);
			} else if (2 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_result),
						rcs.getString(R.string.friendmanager_message_decline),
						displayFriendName);
			}
			break;
		case SUBSERVICE_FRIEND_COMMON:// 通过好友
			// This case ignores status, so the same text is produced for any status.
			lastConversationMsg = String.format(context.getResources()
					.getString(R.string.friendmanager_message_friend_success),
					displayFriendName);
			break;
		case SUBSERVICE_ADD_FRIEND:// 加好友验证结果
			if (1 == status) {
				// In the add-friend result template the order differs from the cases above: the
				// friend's name comes first, then the pass or decline word.
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_result),
						displayFriendName,
						rcs.getString(R.string.friendmanager_message_pass));
			} else if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_wait),
						displayFriendName);
			} else if (2 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_add_result),
						displayFriendName,
						rcs.getString(R.string.friendmanager_message_decline));
			}

			break;
		case SUBSERVICE_GROUP_WAITTING:// 被邀加群
			if (1 == status) {
				// The group-invitation templates take the friend's name and then the group name,
				// after the agree or decline word.
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_group_result),
						rcs.getString(R.string.friendmanager_message_agree),
						displayFriendName, displayGroupName);
			} else if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_group_wait),
						displayFriendName, displayGroupName);
			} else if (2 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_group_result),
						rcs.getString(R.string.friendmanager_message_decline),
						displayFriendName, displayGroupName);
			}
			break;
		case SUBSERVICE_GROUP_COMMON_OWNER:// 成功加群 群主
			// This case ignores status.
			lastConversationMsg = String.format(context.getResources()
					.getString(R.string.friendmanager_message_group_success_owner),
					displayFriendName, displayGroupName);
			break;
		case SUBSERVICE_PUSH_FRIEND:
			// Only status 3 yields text here; any other status returns null.
			if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_be_add_wait),
						displayFriendName);
			}
			break;

		case SUBSERVICE_GET_GROUP_APPLY:// 被群邀请
			// Each status has its own template, and each takes only the group's display name.
			if (1 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_inviting_agree),
						displayGroupName);
			} else if (3 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.friendmanager_message_inviting),
						displayGroupName);
			} else if (2 == status) {
				lastConversationMsg = String.format(
						rcs.getString(R.string.firendmanager_message_inviting_refuse),
						displayGroupName);
			}
			break;

		// Unlisted constants return null, so the summary conversation is not rewritten.
		default:
			break;
		}
		Log.debug(TAG, "generateConversationString -------> 生成的字符串  lastConversationMsg: "
				+ lastConversationMsg);
		return lastConversationMsg;
	}

	/**
	 * 解析返回的Cursor
	 * 
	 * @param cursor
	 * @return
	 */
	private FriendManagerModel parseCursorToFriendHelperModel(Cursor cursor) {
		// Column names must match the provider's projection. The columns before faceUrl are read
		// without checking whether they exist.
		FriendManagerModel info = new FriendManagerModel();
		info.setSubService(cursor.getInt(cursor
				.getColumnIndex("subService")));
		info.setFriendSysId(cursor.getString(cursor
				.getColumnIndex("friendSysId")));
		info.setMsgId(cursor.getString(cursor
				.getColumnIndex("msgId")));
		info.setFriendUserId(cursor.getString(cursor
				.getColumnIndex("friendUserId")));
		info.setFirstName(cursor.getString(cursor
				.getColumnIndex("firstName")));
		info.setMiddleName(cursor.getString(cursor
				.getColumnIndex("middleName")));
		info.setLastName(cursor.getString(cursor
				.getColumnIndex("lastName")));
		info.setSignature(cursor.getString(cursor
				.getColumnIndex("signature")));
		info.setNickName(cursor.getString(cursor
				.getColumnIndex("nickName")));
		info.setStatus(cursor.getInt(cursor
				.getColumnIndex("status")));
		info.setReason(cursor.getString(cursor
				.getColumnIndex("reason")));
		info.setOperateTime(cursor.getString(cursor
				.getColumnIndex("operateTime")));
		info.setGroupId(cursor.getString(cursor
				.getColumnIndex("groupId")));
		info.setGroupName(cursor.getString(cursor
				.getColumnIndex("groupName")));
		int faceUrlColumn = cursor
				.getColumnIndex("faceUrl");
		// getColumnIndex returns -1 when a projection lacks the column. In that case the face URL
		// and bytes are set to null instead of being read.
		if (faceUrlColumn != -1) {
			info.setFaceUrl(cursor.getString(faceUrlColumn));
		} else {
			info.setFaceUrl(null);
		}
		int faceBytesColumn = cursor
				.getColumnIndex("faceBytes");
		if (faceBytesColumn != -1) {
			info.setFaceBytes(cursor.getBlob(faceBytesColumn));
		} else {
			info.setFaceBytes(null);
		}
		return info;
	}

	/**
	 * 装载数据
	 * 
	 * @param userSysId
	 * @param info
	 * @return
	 */
	private ContentValues setValues(String userSysId, FriendManagerModel info) {
		// Builds the full column set for insert and update. Update callers remove the key columns
		// they must not change.
		ContentValues cv = new ContentValues();
		// The key is spelled "userSysID". The cv.remove calls in the update methods depend on this
		// exact spelling.
		cv.put("userSysID", userSysId);
		cv.put("subService", info.getSubService());
		cv.put("friendSysId", info.getFriendSysId());
		// The msgId is generated here, not taken from the model, so any value the model carries is
		// replaced.
		cv.put("msgId", MessageUtils.generateMsgId());
		cv.put("friendUserId", info.getFriendUserId());
		cv.put("nickName", info.getNickName());
		cv.put("firstName", info.getFirstName());
		cv.put("middleName", info.getMiddleName());
		cv.put("lastName", info.getLastName());
		cv.put("signature", info.getSignature());
		cv.put("status", info.getStatus());
		cv.put("reason", info.getReason());
		// operateTime is copied from the model as given. queryLastFriendManager and
		// queryByMapWithCursor sort on this column.
		cv.put("operateTime", info.getOperateTime());
		cv.put("groupId", info.getGroupId());
		cv.put("groupName", info.getGroupName());
		return cv;
	}
}
