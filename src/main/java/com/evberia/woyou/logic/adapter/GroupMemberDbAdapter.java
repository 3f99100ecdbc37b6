/*
 * Stores and reads group-member rows for the signed-in user through a ContentResolver, where each
 * row is keyed by userSysID, groupId and memberUserId. Writes are either single insert, update and
 * delete calls or applyBatch operation lists sent to the "com.evberia.woyou.database" authority.
 * Reads use either path-based URIs, whose rows may carry faceUrl and faceBytes columns, or the
 * plain query URI with a selection. Every cursor row becomes a GroupMemberModel through
 * parseCursorToGroupMember. Deletes also remove face thumbnails through the shared
 * FaceThumbnailDbAdapter, and failures come back as -1, 0 or null instead of being thrown.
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
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.sqlite.TSqliteValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 群成员数据库操作方法
 */
public class GroupMemberDbAdapter {

	String TAG = "GroupMemberDbAdapter";
	private ContentResolver cr;
	/**
	 * Single shared adapter, created lazily by getInstance and kept for the life of the process.
	 */
	private static GroupMemberDbAdapter instance;
	/**
	 * Assigned only in getInstance, not in the constructor, so the delete methods that use it
	 * depend on the instance having been obtained through getInstance.
	 */
	private FaceThumbnailDbAdapter faceAdapter;
	/**
	 * Kept so that insertGroupMember can pass it to FaceManager.updateFace.
	 */
	private Context context;

	private GroupMemberDbAdapter(Context context) {
		this.cr = context.getContentResolver();
		this.context = context;
	}

	/**
	 * Synchronized so that two threads cannot both build an instance; the context from the first
	 * call is the one kept, and contexts passed on later calls are ignored.
	 */
	public synchronized static GroupMemberDbAdapter getInstance(Context context) {
		if (null == instance) {
			instance = new GroupMemberDbAdapter(context);
			instance.faceAdapter = FaceThumbnailDbAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * 插入一个群成员
	 * 
	 * @param userSysId
	 *            当前注册用户的ID
	 * @param member
	 *            一个群成员
	 * @return 插入的记录ID -1为插入失败
	 */
	public synchronized long insertGroupMember(String userSysId,
			GroupMemberModel member) {
		// Stays -1 when userSysId is empty, member is null, the provider returns no Uri, or any
		// exception is caught below.
		long result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && member != null) {
				Uri uri = URIField.GROUPMEMBER_URI;
				ContentValues cv = setValues(userSysId, member);
				Uri resultUri = cr.insert(uri, cv);
				if (resultUri == null) {
					result = -1;
				} else {
					// parseId reads the last path segment as a number, so a returned Uri ending in
					// "/42" yields 42 as the new row id.
					result = ContentUris.parseId(resultUri);

					// The face is handed to FaceManager only after the row was inserted, and only
					// when the member has a non-empty face URL.
					String memberFaceUrl = member.getMemberFaceUrl();
					if (!StringUtil.isNullOrEmpty(memberFaceUrl)) {
						FaceManager.updateFace(this.context,
								member.getMemberUserId(), memberFaceUrl);
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 插入一组群成员
	 * 
	 * @param userSysId
	 *            当前注册用户的ID
	 * @param list
	 *            群成员列表
	 * @return 插入的记录数
	 */
	public long insert(String userSysId, List<GroupMemberModel> list) {
		// Remains -1 for an empty userSysId, a null or empty list, or a batch that fails with one
		// of the two caught exceptions; any other exception reaches the caller. Unlike
		// insertGroupMember, this path does not pass face URLs to FaceManager.
		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && list != null
				&& list.size() > 0) {
			// 批处理
			Log.info(TAG, "insert:批处理群成员");
			try {
				List<ContentProviderResult> cprLst = new ArrayList<ContentProviderResult>();
				ArrayList<ContentProviderOperation> cpoLst = TSqliteValues
						.generateOperations(URIField.GROUPMEMBER_URI, list,
								1, null, null);
				// All operations go to the provider in one applyBatch call, so a failure in the
				// batch is reported through the catch blocks instead of a partial count.
				ContentProviderResult[] cpResult = cr.applyBatch(
						"com.evberia.woyou.database", cpoLst);
				// The result is the number of operation results, one per generated operation, not
				// a count of rows written; for example, a list of 3 members gives 3 when the batch
				// succeeds.
				result = cpResult != null ? cpResult.length : -1;
			} catch (RemoteException e) {
				Log.error(TAG, "insert:批处理群成员_error:" + e.getMessage());
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.error(TAG, "insert:批处理群成员_error:" + e.getMessage());
				e.printStackTrace();
			}

		}
		Log.info(TAG, "insert:批处理群成员_result:" + result);
		return result;
	}
	
	/**
	 * 更新一组群成员
	 * 
	 * @param userSysId
	 * @param list
	 * @return 更新操作的结果数
	 */
	public long update(String userSysId, List<GroupMemberModel> list) {
		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && list != null
				&& list.size() > 0) {
			// 批处理
			Log.info(TAG, "update:批处理群更新成员");
			Uri uri = URIField.GROUPMEMBER_URI;
			ArrayList<ContentProviderOperation> cpoLst = new ArrayList<ContentProviderOperation>();
			// Members without a groupId or memberUserId get no operation and are skipped without
			// notice, so the batch can be shorter than the list.
			for (GroupMemberModel member : list) {
				if (!StringUtil.isNullOrEmpty(userSysId)
						&& !StringUtil.isNullOrEmpty(member.getGroupId())
						&& !StringUtil.isNullOrEmpty(member.getMemberUserId())) {
					// Only memberId, affiliation, memberNick, memberDesc and status are written;
					// the three key columns are used only in the selection and are never changed.
					ContentProviderOperation.Builder mBuilder = ContentProviderOperation.newUpdate(uri);
					mBuilder.withValue("memberId", member.getMemberId());
					mBuilder.withValue("affiliation", member.getAffiliation());
					mBuilder.withValue("memberNick", member.getMemberNick());
					mBuilder.withValue("memberDesc", member.getMemberDesc());
					mBuilder.withValue("status", member.getStatus());
					mBuilder
							.withSelection(
									"userSysID=? AND groupId=? AND memberUserId=?",
									new String[] { userSysId,
											member.getGroupId(),
											member.getMemberUserId() });
					ContentProviderOperation operation = mBuilder.build();
					cpoLst.add(operation);
				}
			}
			try {
				// The returned count follows the operations, not the matched rows; for example, 5
				// members where one lacks a groupId give 4 operations and therefore 4 results,
				// even if some selections match no row.
				ContentProviderResult[] cpResult = cr.applyBatch(
						"com.evberia.woyou.database", cpoLst);
				result = cpResult != null ? cpResult.length : -1;
			} catch (RemoteException e) {
				Log.error(TAG, "update:批处理群更新成员_error:" + e.getMessage());
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.error(TAG, "update:批处理群更新成员_error:" + e.getMessage());
				e.printStackTrace();
			}
		}
		Log.info(TAG, "update:批处理群更新成员_result:" + result);
		return result;
	}

	/**
	 * 根据群成员的用户ID删除群成员
	 * 
	 * @param userSysId
	 *            当前注册用户的ID
	 * @param groupId
	 *            群ID
	 * @param memberUserId
	 *            群成员的用户ID
	 */
	public synchronized int deleteMemberByMemberUserId(String userSysId,
			String groupId, String memberUserId) {
		// -1 also covers the case where the member row does not exist, which keeps it apart from a
		// delete that removed 0 rows.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(memberUserId)) {
				Uri uri = URIField.GROUPMEMBER_URI;
				// The existence check comes first so that the face thumbnail is removed only when
				// there was a member row to delete.
				GroupMemberModel member = queryByMemberUserIdNoUnion(userSysId,
						groupId, memberUserId);
				if (member != null) {
					result = cr
							.delete(uri,
									"userSysID=? AND groupId=? AND memberUserId=?",
									new String[] { userSysId, groupId,
											memberUserId });
					// The thumbnail is keyed by memberUserId alone, not by group.
					faceAdapter.deleteByFaceId(
							memberUserId);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据群的ID删除该群群成员
	 * 
	 * @param userSysId
	 *            当前注册用户的ID
	 * @param groupId
	 *            群ID
	 */
	public int deleteMemberByGroupId(String userSysId, String groupId) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.GROUPMEMBER_URI;
				// The member ids are read before the delete because after it the rows are gone and
				// the thumbnails to remove could no longer be found.
				List<String> list = queryMemberIdListByGroupIdNoUnion(
						userSysId, groupId);
				// A null list means the group had no rows or the query failed; nothing is deleted
				// then and the result stays -1, so an empty group returns -1 rather than 0.
				if (list != null) {
					result = cr.delete(uri, "userSysID=? AND groupId=?",
							new String[] { userSysId, groupId });
					if (list != null && list.size() > 0) {
						// Each former member's face thumbnail is removed one by one after the rows
						// are deleted.
						for (int i = 0; i < list.size(); i++) {
							faceAdapter.deleteByFaceId(
									 list.get(i));
						}
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 更新群成员
	 * 
	 * @param groupId
	 *            群的ID
	 * @param memberUserId
	 *            群成员的用户ID
	 * @param params
	 *            包含一个或多个field，value对
	 * @return 影响的记录数
	 */
	public int updateBy(String userSysId, String groupId, String memberUserId,
			Map<String, Object> params) {
		// Returns -1 when any key is empty or params is null or empty; otherwise it returns the
		// number of rows the provider reports as updated.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)&& !StringUtil.isNullOrEmpty(memberUserId)
					&& params != null && params.size() > 0) {
				Uri uri = URIField.GROUPMEMBER_URI;
				// The map keys are used as column names, so each key must name a column of the
				// group-member table.
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				result = cr.update(uri, cv,
						"userSysID=? AND groupId=? AND memberUserId=?",
						new String[] { userSysId, groupId, memberUserId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据用户ID更新群成员
	 * 
	 * @param memberUserId
	 *            群成员的用户ID
	 * @param params
	 *            包含一个或多个field，value对
	 * @return 影响的记录数
	 */
	public int updateByMemberUserId(String userSysId, String memberUserId,
			Map<String, Object> params) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(memberUserId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.GROUPMEMBER_URI;
				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				// The selection has no groupId, so the values are written to this member's row in
				// every group of the current user; for example, a user who is in 3 groups has 3
				// rows updated.
				result = cr.update(uri, cv,
						"userSysID=? AND memberUserId=?", new String[] {
								userSysId, memberUserId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 通过群成员的用户id修改群成员
	 * 
	 * @param memberUserId
	 *            群成员的用户id
	 * @param member
	 *            群成员实例
	 * @return 影响的记录数
	 */
	public synchronized int updateBy(String userSysId, String groupId, String memberUserId,
			GroupMemberModel member) {
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(memberUserId)) {
				Uri uri = URIField.GROUPMEMBER_URI;
				// setValues also fills the key columns, so they are removed next; the update then
				// never rewrites userSysID, groupId or memberUserId, and every other column is
				// replaced by the model's value, including nulls. A null member throws inside
				// setValues and the method returns -1.
				ContentValues cv = setValues(userSysId, member);
				cv.remove("userSysID");
				cv.remove("groupId");
				cv.remove("memberUserId");
				result = cr.update(uri, cv,
						"userSysID=? AND groupId=? AND memberUserId=?",
						new String[] { userSysId, groupId, memberUserId });
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 通过群的id获取这个群下的群成员 (带有头像信息)
	 * 
	 * @param userSysId
	 * 
	 * @param groupId
	 *            群的id
	 * @return 这个群下的群成员游标
	 */
	public Cursor queryByGroupIdWithCursor(String userSysId, String groupId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				// The key values are appended to the path instead of being passed as a selection,
				// for example "u1/g9", and the provider reads them from the path.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMEMBER_GROUPID_URI, userSysId + "/"
								+ groupId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 通过群id获取这个群下的群成员(带有头像信息)
	 * 
	 * @param groupId
	 * @return 群成员list
	 */
	public List<GroupMemberModel> queryByGroupId(String userSysId, String groupId) {
		List<GroupMemberModel> list = null;
		Cursor cursor = null;
		try {
			cursor = queryByGroupIdWithCursor( userSysId, groupId);
			// When there are no rows the result is null, not an empty list, so callers must check
			// for null.
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<GroupMemberModel>();
				while (!cursor.isAfterLast()) {
					GroupMemberModel member = parseCursorToGroupMember(cursor);
					list.add(member);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			// The cursor is closed in finally, so it is released even when parsing a row throws.
			DatabaseHelper.closeCursor(cursor);
		}
		return list;
	}

	/**
	 * 通过群ID获取该群下的所有群成员(不带有头像信息)
	 * 
	 * @param groupId
	 * @return 群成员游标
	 */
	public Cursor queryByGroupIdNoUnionWithCursor(String userSysId,
			String groupId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.GROUPMEMBER_QUERY_URI;
				// Rows are sorted by memberNick, so the NoUnion list and id-list methods return
				// members in nickname order.
				cursor = cr.query(uri, null, "userSysID=? AND groupId=?",
						new String[] { userSysId, groupId }, "memberNick");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 通过群ID获取该群下的所有群成员(不带有头像信息)
	 * 
	 * @param groupId
	 * @return 群成员list
	 */
	public synchronized List<GroupMemberModel> queryByGroupIdNoUnion(String userSysId,
			String groupId) {
		List<GroupMemberModel> list = null;
		Cursor cursor = null;
		try {
			cursor = queryByGroupIdNoUnionWithCursor(userSysId, groupId);
			if (cursor != null && cursor.moveToFirst()) {
				list = new ArrayList<GroupMemberModel>();
				while (!cursor.isAfterLast()) {
					GroupMemberModel member = parseCursorToGroupMember(cursor);
					list.add(member);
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
	 * 通过群ID和UserSysId获取群的成员数量
	 * 
	 * @param userSysId
	 * @param groupId
	 */
	public synchronized int queryMemberCountByGroupId(String userSysId, String groupId) {
		int count = 0;
		
		// Counting loads every member of the group; it returns 0 when the group has no rows or the
		// query fails.
		List<GroupMemberModel> memberList = queryByGroupIdNoUnion(userSysId, groupId);
		if (memberList != null && memberList.size() >= 1) {
			for(GroupMemberModel model : memberList) {
				// Members whose affiliation is "none" are not counted; for example, affiliations
				// "owner", "member" and "none" give a count of 2.
				if (!model.getAffiliation().equals("none")) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	/**
	 * 通过群ID和UserSysId获取群成员ID列表(不带有头像信息)
	 * 
	 * @param userSysId
	 * 
	 * @param groupId
	 *            群ID
	 * @return 群成员用户ID列表
	 */
	public synchronized List<String> queryMemberIdListByGroupIdNoUnion(
			String userSysId, String groupId) {
		List<String> idList = null;
		Cursor cursor = null;
		try {
			cursor = queryByGroupIdNoUnionWithCursor(userSysId, groupId);
			if (cursor != null && cursor.moveToFirst()) {
				// The list is sized to the row count up front, since exactly one id is added for
				// each row.
				idList = new ArrayList<String>(cursor.getCount());
				while (!cursor.isAfterLast()) {
					// The whole row is parsed although only memberUserId is kept from it.
					GroupMemberModel member = parseCursorToGroupMember(cursor);
					idList.add(member.getMemberUserId());
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return idList;
	}

	public Cursor queryByMemberUserIdWithCursor(String userSysId,
			String groupId, String memberUserId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId) && !StringUtil.isNullOrEmpty(memberUserId)) {
				// This URI joins the keys with "|" instead of the "/" used for the group query,
				// for example "u1|g9|m3", and the provider splits the path on that separator.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMEMBER_QUERY_BY_MEMBERUSERID_URI,
						userSysId + "|" + groupId + "|" + memberUserId);
				cursor = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 通过群成员的用户id获取这个群成员 (带有头像信息)
	 * 
	 * @param memberUserId
	 *            群成员的用户id
	 * @return 群成员
	 */
	public GroupMemberModel queryByMemberUserId(String userSysId, String groupId, String memberUserId) {
		GroupMemberModel member = null;
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId) 
					&& !StringUtil.isNullOrEmpty(memberUserId)) {
				cursor = queryByMemberUserIdWithCursor(userSysId, groupId, memberUserId);
				// Only the first row is read; any further rows that match are ignored.
				if (cursor != null && cursor.moveToFirst()) {
					member = parseCursorToGroupMember(cursor);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return member;
	}

	/**
	 * 通过群成员的用户id获取这个群成员 (不带有头像信息)
	 * 
	 * @param memberUserId
	 *            群成员的用户id
	 * @return 群成员游标
	 */
	public Cursor queryByMemberUserIdNoUnionWithCursor(String userSysId,
			String groupId, String memberUserId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)
					&& !StringUtil.isNullOrEmpty(groupId)
					&& !StringUtil.isNullOrEmpty(memberUserId)) {
				Uri uri = URIField.GROUPMEMBER_QUERY_URI;
				cursor = cr.query(uri, null,
						"userSysID=? AND groupId=? AND memberUserId=?",
						new String[] { userSysId, groupId, memberUserId }, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 通过群成员的用户id获取这个群成员 (不带有头像信息)
	 * 
	 * @param memberUserId
	 *            群成员的用户id
	 * @return 群成员
	 */
	public GroupMemberModel queryByMemberUserIdNoUnion(String userSysId, String groupId,
			String memberUserId) {
		GroupMemberModel member = null;
		Cursor cursor = null;
		try {
			// No argument check is needed here because the cursor method returns null for empty
			// keys, which leaves member null.
			cursor =  queryByMemberUserIdNoUnionWithCursor(userSysId, groupId, memberUserId);
			if (cursor != null && cursor.moveToFirst()) {
				member = parseCursorToGroupMember(cursor);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cursor);
		}
		return member;
	}

	/**
	 * 解析一个游标到一个群成员
	 * 
	 * @param cursor
	 *            游标
	 * @return 群成员
	 */
	private GroupMemberModel parseCursorToGroupMember(Cursor cursor) {
		// Required columns are looked up by name, so every query used with this method must return
		// groupId, memberUserId, memberId, affiliation, memberNick, memberDesc and status.
		GroupMemberModel member = new GroupMemberModel();
		member.setGroupId(cursor.getString(cursor
				.getColumnIndex("groupId")));
		member.setMemberUserId(cursor.getString(cursor.getColumnIndex("memberUserId")));
		member.setMemberId(cursor.getString(cursor
				.getColumnIndex("memberId")));
		member.setAffiliation(cursor.getString(cursor
				.getColumnIndex("affiliation")));
		member.setMemberNick(cursor.getString(cursor
				.getColumnIndex("memberNick")));
		member.setMemberDesc(cursor.getString(cursor
				.getColumnIndex("memberDesc")));
		member.setStatus(cursor.getString(cursor
				.getColumnIndex("status")));
		// getColumnIndex returns -1 when the column is not in the result, as with the plain query
		// URI, so the face fields are set to null instead of being read.
		int index = cursor.getColumnIndex("faceUrl");
		if (index != -1)
			member.setMemberFaceUrl(cursor.getString(index));
		else
			member.setMemberFaceUrl(null);
		int indexB = cursor.getColumnIndex("faceBytes");
		if (indexB != -1)
			member.setMemberFaceBytes(cursor.getBlob(indexB));
		else
			member.setMemberFaceBytes(null);
		return member;
	}

	/**
	 * 设置ContentValues属性
	 * 
	 * @param userSysId
	 *            注册用户的ID
	 * @param member
	 *            一个群成员实例
	 * @return
	 */
	private ContentValues setValues(String userSysId, GroupMemberModel member) {
		// The column names, including "userSysID" with its capital ID, must match the selections
		// used elsewhere in this class. Face data is not part of these values; it is handled
		// through FaceManager and the thumbnail adapter.
		ContentValues cv = new ContentValues();
		cv.put("userSysID", userSysId);
		cv.put("groupId", member.getGroupId());
		cv.put("memberUserId", member.getMemberUserId());
		cv.put("memberId", member.getMemberId());
		cv.put("affiliation", member.getAffiliation());
		cv.put("memberNick", member.getMemberNick());
		cv.put("memberDesc", member.getMemberDesc());
		cv.put("status", member.getStatus());
		return cv;
	}
}
