package com.evberia.woyou.logic.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群信息数据库操作. Rows of table GroupInfo; the group's face is kept in FaceThumbnail under
 * faceId = groupId. Writes for one group go through the per-group Uri, so that the provider
 * notifies both it and GROUPINFO_URI.
 */
public class GroupInfoDbAdapter {

	private static final String TAG = "GroupInfoDbAdapter";
	private ContentResolver cr;
	private Context context;
	private static GroupInfoDbAdapter instance;
	private FaceThumbnailDbAdapter faceAdapter;

	private GroupInfoDbAdapter(Context context) {
		this.cr = context.getContentResolver();
		this.context = context;
	}

	/**
	 * The first caller's context is kept for the process lifetime, and later contexts are ignored.
	 */
	public synchronized static GroupInfoDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new GroupInfoDbAdapter(context);
			// The face adapter is set inside the same lock as construction, so no caller gets an
			// instance without it.
			instance.faceAdapter = FaceThumbnailDbAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * 插入一个群
	 * 
	 * @param userSysId 当前用户系统ID
	 * @param info 群信息
	 * @return 插入的记录ID, -1为插入失败
	 */
	public long insertGroupInfo(String userSysId, GroupInfoModel info) {
		long result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null
					&& !StringUtil.isNullOrEmpty(info.getGroupId())) {
				Uri resultUri = cr.insert(groupUri(userSysId, info.getGroupId()), setValues(userSysId, info));
				if (resultUri != null) {
					result = ContentUris.parseId(resultUri);
					FaceManager.updateFace(context, info.getGroupId(), info.getFaceUrl());
				}
				Log.debug(TAG, "insertGroupInfo, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 批量插入群 (one transaction; the faces are stored by the caller)
	 * 
	 * @return 插入的记录数, -1为失败
	 */
	public long insert(String userSysId, List<GroupInfoModel> list) {
		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && list != null && list.size() > 0) {
			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			for (GroupInfoModel info : list) {
				// The batch goes to GROUPINFO_URI, not to the per-group Uri. groupId is not
				// checked here as it is in insertGroupInfo.
				cpoLst.add(ContentProviderOperation.newInsert(URIField.GROUPINFO_URI)
						.withValues(setValues(userSysId, info)).build());
			}
			try {
				ContentProviderResult[] cpResult = cr.applyBatch(URIField.AUTHORITY, cpoLst);
				// The length counts the operations applied. A null result or an exception gives
				// -1.
				result = cpResult != null ? cpResult.length : -1;
			} catch (Exception e) {
				Log.error(TAG, "insert:批处理群_error:" + e.getMessage());
			}
		}
		Log.info(TAG, "insert:批处理群_result:" + result);
		return result;
	}

	/**
	 * 根据群ID更新群 (all the model's fields)
	 * 
	 * @return 影响的记录数, -1为失败
	 */
	public int updateByGroupId(String userSysId, String groupId, GroupInfoModel info) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId) && info != null) {
				ContentValues cv = setValues(userSysId, info);
				// The row is located by the arguments; the key columns are not rewritten.
				cv.remove("userSysID");
				cv.remove("groupId");
				result = cr.update(groupUri(userSysId, groupId), cv, "userSysID=? AND groupId=?",
						new String[] { userSysId, groupId });
				if (result > 0) {
					// The face is keyed by the groupId argument, not by the model's groupId.
					FaceManager.updateFace(context, groupId, info.getFaceUrl());
				}
				Log.debug(TAG, "updateByGroupId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据群ID更新群
	 * 
	 * @param params 包含一个或多个 列名/值 对
	 * @return 影响的记录数, -1为失败
	 */
	public int updateByGroupId(String userSysId, String groupId, Map<String, Object> params) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)
					&& params != null && params.size() > 0) {
				// Unlike the model overload, this one updates no face.
				result = cr.update(groupUri(userSysId, groupId), AdapterUtil.getContentValuesFromMap(params),
						"userSysID=? AND groupId=?", new String[] { userSysId, groupId });
				Log.debug(TAG, "updateByGroupId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据群ID删除群, and its face unless it is used elsewhere.
	 * 
	 * @return 删除的记录数, -1为失败
	 */
	public int deleteByGroupId(String userSysId, String groupId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				result = cr.delete(groupUri(userSysId, groupId), "userSysID=? AND groupId=?",
						new String[] { userSysId, groupId });
				if (result > 0) {
					// The face is deleted only when a group row was deleted.
					faceAdapter.deleteByFaceId(groupId);
				}
				Log.debug(TAG, "deleteByGroupId, result = " + result);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据群ID查询群, with its face and the number of stored members.
	 * 
	 * @return 群信息, null when there is none
	 */
	public GroupInfoModel queryByGroupId(String userSysId, String groupId) {
		GroupInfoModel info = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				cursor = cr.query(groupUri(userSysId, groupId), null, null, null, null);
				// Only the first row is read.
				if (cursor != null && cursor.moveToFirst()) {
					info = parseCursorToGroupInfo(cursor);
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
	 * 根据群ID查询群 (不带头像信息)
	 */
	public Cursor queryByGroupIdNoUnionWithCursor(String userSysId, String groupId) {
		// The caller owns the returned cursor and must close it. It is null on empty arguments or
		// failure.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				cursor = cr.query(URIField.GROUPINFO_QUERY_URI, null, "userSysID=? AND groupId=?",
						new String[] { userSysId, groupId }, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据群ID查询群 (不带头像信息)
	 * 
	 * @return 群信息, null when there is none
	 */
	public GroupInfoModel queryByGroupIdNoUnion(String userSysId, String groupId) {
		GroupInfoModel info = null;
		Cursor cursor = null;
		try {
			cursor = queryByGroupIdNoUnionWithCursor(userSysId, groupId);
			if (cursor != null && cursor.moveToFirst()) {
				info = parseCursorToGroupInfo(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return info;
	}

	/**
	 * 查询用户的所有群, with their faces, ordered by name.
	 * 
	 * @return 群列表, null when there is none
	 */
	public List<GroupInfoModel> queryAll(String userSysId) {
		List<GroupInfoModel> list = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				cursor = cr.query(Uri.withAppendedPath(URIField.GROUPINFO_QUERY_ALL_URI, userSysId), null,
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					list = new ArrayList<GroupInfoModel>();
					while (!cursor.isAfterLast()) {
						list.add(parseCursorToGroupInfo(cursor));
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
	 * The provider reads user and group from the path: groupInfo_groupId/userSysId/groupId.
	 */
	private Uri groupUri(String userSysId, String groupId) {
		// The text is appended as an already encoded path, so the "/" separates two segments.
		// Neither id may contain "/".
		return Uri.withAppendedPath(URIField.GROUPINFO_QUERY_BY_GROUPID_URI, userSysId + "/" + groupId);
	}

	/**
	 * 设置ContentValues属性. Column names differ from the model for userSysID, recvPolicy,
	 * affilication, ownerUserId and ownerNick.
	 */
	private ContentValues setValues(String userSysId, GroupInfoModel info) {
		ContentValues cv = new ContentValues();
		// This key is spelled "userSysID", and updateByGroupId removes it under the same spelling.
		cv.put("userSysID", userSysId);
		cv.put("groupId", info.getGroupId());
		cv.put("groupName", info.getGroupName());
		cv.put("groupDesc", info.getGroupDesc());
		cv.put("groupLabel", info.getGroupLabel());
		cv.put("chatType", info.getChatType());
		cv.put("groupSort", info.getGroupSort());
		cv.put("groupType", info.getGroupType());
		cv.put("groupBulletin", info.getGroupBulletin());
		cv.put("recvPolicy", info.getRecvRolicy());
		cv.put("maxMembers", info.getMaxMembers());
		cv.put("affilication", info.getAffiliation());
		cv.put("ownerUserId", info.getGroupOwnerUserId());
		cv.put("ownerNick", info.getGroupOwnerNick());
		cv.put("joinType", info.getJoinType());
		cv.put("memberCount", info.getMemberCount());
		return cv;
	}

	/**
	 * 解析一个游标到一个群. The face columns exist only in the joined queries.
	 */
	private GroupInfoModel parseCursorToGroupInfo(Cursor cursor) {
		GroupInfoModel info = new GroupInfoModel();
		// The other columns are read unchecked, so every query parsed here must return them.
		info.setUserSysId(cursor.getString(cursor.getColumnIndex("userSysID")));
		info.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
		info.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
		info.setGroupDesc(cursor.getString(cursor.getColumnIndex("groupDesc")));
		info.setGroupLabel(cursor.getString(cursor.getColumnIndex("groupLabel")));
		info.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
		info.setGroupSort(cursor.getInt(cursor.getColumnIndex("groupSort")));
		info.setGroupType(cursor.getInt(cursor.getColumnIndex("groupType")));
		info.setGroupBulletin(cursor.getString(cursor.getColumnIndex("groupBulletin")));
		info.setRecvRolicy(cursor.getInt(cursor.getColumnIndex("recvPolicy")));
		info.setMaxMembers(cursor.getInt(cursor.getColumnIndex("maxMembers")));
		info.setAffiliation(cursor.getString(cursor.getColumnIndex("affilication")));
		info.setGroupOwnerUserId(cursor.getString(cursor.getColumnIndex("ownerUserId")));
		info.setGroupOwnerNick(cursor.getString(cursor.getColumnIndex("ownerNick")));
		info.setJoinType(cursor.getInt(cursor.getColumnIndex("joinType")));
		info.setMemberCount(cursor.getInt(cursor.getColumnIndex("memberCount")));
		// The face columns are absent from queryByGroupIdNoUnion's cursor. Checking the index
		// leaves faceUrl and faceBytes unset there instead of failing.
		int index = cursor.getColumnIndex("faceUrl");
		if (index != -1) {
			info.setFaceUrl(cursor.getString(index));
		}
		index = cursor.getColumnIndex("faceBytes");
		if (index != -1) {
			info.setFaceBytes(cursor.getBlob(index));
		}
		return info;
	}
}
