/*
 * Stores and reads group chat messages through the ContentResolver, keying each call on a user
 * system ID and usually a group ID, and builds provider URIs by appending path segments to
 * URIField base URIs. Writes keep the conversation table in step: insertGroupMsg creates or
 * updates the group's conversation row, while the delete and status paths re-read the newest
 * message and push its id, type, content or status into ConversationDbAdapter. Image messages also
 * touch MediaIndexAdapter; their media rows are written before the message and removed before it.
 * Queries come in pairs: a WithCursor method returns an open cursor that the caller must close,
 * and its twin parses each row with parseCursorToGroupMessageModel and then closes the cursor.
 * Many methods catch exceptions, pass them to DatabaseHelper.printException and return -1, 0 or
 * null instead of throwing.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GroupMessageDbAdapter {

	private static final String TAG = "GroupMessageDbAdapter";

	/**
	 * Taken from the context given to the first getInstance call; every insert, query, update and
	 * delete in this class goes through it.
	 */
	private ContentResolver cr;
	/**
	 * Set by getInstance right after construction, not by the constructor; it keeps the group's
	 * conversation row (last message, status, unread count) in step with the message table.
	 */
	private ConversationDbAdapter conversationAdapter;
	private MediaIndexAdapter mediaIndexAdapter;

	/**
	 * Single shared instance; once it exists, later getInstance calls ignore their context
	 * argument.
	 */
	private static GroupMessageDbAdapter instance;

	private GroupMessageDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * Synchronized, so two first callers cannot build two instances, and the adapter fields are
	 * filled inside the same lock before any other caller can get the object.
	 */
	public synchronized static GroupMessageDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new GroupMessageDbAdapter(context);
			instance.conversationAdapter = ConversationDbAdapter
					.getInstance(context);
			instance.mediaIndexAdapter = MediaIndexAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * Inserts one message into the outbox or inbox URI chosen by msgSendOrRecv (1 or 2), then
	 * creates or updates the group's conversation row. Returns the new row id, or -1 when
	 * userSysId, msg or its group id is empty, when msgSendOrRecv is any other value, when the
	 * insert returns null, or when an exception is caught before the id is parsed.
	 */
	public long insertGroupMsg(String userSysId, int conversationType, GroupMessageModel msg) {
		long result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || msg == null) {
				return result;
			}
			String groupId = msg.getGroupId();
			if (StringUtil.isNullOrEmpty(groupId)) {
				return result;
			}
			int sendOrRecv = msg.getMsgSendOrRecv();
			// The two branches differ in base URI, in how image media is stored and in the unread
			// counter: only the receive branch sets or raises unreadMsg.
			if (sendOrRecv == 1) {
				//发件箱
				Uri sendUri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_SEND_URI,
						groupId + "/" + msg.getMsgId());
				Log.debug(TAG, "sendUri:" + sendUri);
				// The URI path is groupId/msgId, and the same ids are also written into the row's
				// columns.
				ContentValues cv = new ContentValues();
				cv.put("userSysID", userSysId);
				cv.put("groupId", msg.getGroupId());
				cv.put("msgId", msg.getMsgId());
				cv.put("msgSequence", msg.getMsgSequence());
				cv.put("memberUserId", msg.getMemberUserId());
				cv.put("memberName", msg.getMemberNick());
				cv.put("msgSendOrRecv", sendOrRecv);
				String timestamp = msg.getMsgTime();
				// An empty msgTime is replaced by the current time in TIMESTAMP_DF format; the
				// conversation code below repeats this fallback on its own, so the two generated
				// times may differ slightly.
				if (StringUtil.isNullOrEmpty(timestamp)) {
					timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
				}
				cv.put("msgTime", timestamp);
				cv.put("msgContent",
						msg.getMsgContent());
				//消息类型，文本、图像、语音、动态表情等等。
				int msgType = msg.getMsgType();
				if (2 == msgType) {
					//图像，need insert mediaIndex first.
					MediaIndexModel mediaIndex = msg.getMediaIndex();
					// The media row is written only for type 2 and only when msg carries one; a
					// media index attached to any other type is not stored.
					if (mediaIndex != null) {
						mediaIndexAdapter.insertMediaIndex(mediaIndex);
					}
				}
				cv.put("msgType", msgType);
				cv.put("msgStatus", msg.getMsgStatus());
				Uri resultUri = cr.insert(sendUri, cv);
				if (resultUri != null) {
					// The group check runs after the insert has succeeded, so for a type 6 message
					// in a group unknown to GroupInfoDbAdapter the message row stays in the table,
					// the conversation is not touched and -1 is returned.
					if (msg.getMsgType() == 6) {
						//若是群组系统消息，群组未存在就不更新会话
						boolean isGroupExist = (GroupInfoDbAdapter.getInstance(WoYouApp.getContext()).queryByGroupId(userSysId, groupId) != null);
						if (!isGroupExist) {
							return result;
						}
					}
					// result is set here from the id at the end of the returned URI, so any
					// failure in the conversation steps below still returns this id.
					result = ContentUris.parseId(resultUri);
					ConversationModel conversation = conversationAdapter.queryByConversationId(userSysId, groupId);
					// A missing conversation is created with this message as its last one; for
					// sent messages no unread count is set.
					if (conversation == null) {
						ConversationModel cm = new ConversationModel();
						cm.setConversationId(groupId);
						cm.setConversationType(conversationType);
						String time = msg.getMsgTime();
						if (StringUtil.isNullOrEmpty(time)) {
							time = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
						}
						cm.setLastTime(time);
						cm.setLastMsgId(msg.getMsgId());
						int msgtype = msg.getMsgType();
						cm.setLastMsgType(msgtype);
						cm.setLastMsgStatus(msg.getMsgStatus());

						cm.setLastMsgContent(msg.getMsgContent());
						conversationAdapter.insertConversation(userSysId, cm);
					} else {
						// An existing conversation gets only the last message id, type, status,
						// content and time replaced; its unread count is left as it was for sent
						// messages.
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.put("msgId", msg.getMsgId());
						params.put("msgType", msg.getMsgType());
						params.put("lastMsgStatus", msg.getMsgStatus());
						params.put("msgContent", msg.getMsgContent());
						timestamp = msg.getMsgTime();
						if (StringUtil.isNullOrEmpty(timestamp)) {
							timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
						}
						params.put("msgTime", timestamp);
						conversationAdapter.updateByConversationId(userSysId, conversation.getConversationId(), params);
					}
				}
			} else if (sendOrRecv == 2) {
				//收件箱
				Uri receiveUri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_RECEIVE_URI,
						groupId + "/" + msg.getMsgId());
				// Same column set as the outbox branch, written to the inbox URI for this group
				// and message.
				ContentValues cv = new ContentValues();
				cv.put("userSysID", userSysId);
				cv.put("msgId", msg.getMsgId());
				cv.put("msgSequence", msg.getMsgSequence());
				cv.put("groupId", msg.getGroupId());
				cv.put("memberUserId",
						msg.getMemberUserId());
				cv.put("memberName",
						msg.getMemberNick());
				cv.put("msgSendOrRecv", sendOrRecv);
				String timestamp = msg.getMsgTime();
				if (StringUtil.isNullOrEmpty(timestamp)) {
					timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
				}
				cv.put("msgTime", timestamp);
				cv.put("msgContent",
						msg.getMsgContent());
				int msgType = msg.getMsgType();
				if (2 == msgType) {
					//图像，need insert mediaIndex first.
					MediaIndexModel mediaIndex = msg.getMediaIndex();
					if (mediaIndex != null) {
						// For received images the media type picks the insert call: type 2 goes to
						// insertMediaIndexForAuto, any other type to insertMediaIndex.
						if (mediaIndex.getMediaType() == 2) {
							//APP自主发现新图像角标.
							mediaIndexAdapter.insertMediaIndexForAuto(mediaIndex);
						} else {
							mediaIndexAdapter.insertMediaIndex(mediaIndex);
						}
					}
				}
				cv.put("msgType", msgType);
				cv.put("msgStatus", msg.getMsgStatus());

				Uri resultUri = cr.insert(receiveUri, cv);
				if (resultUri != null) {
					// As in the send branch, the message is already stored when this check returns
					// -1 for an unknown group.
					if (msg.getMsgType() == 6) {
						//收到的群组系统消息，且群组未存在就不更新会话
						boolean isGroupExist = (GroupInfoDbAdapter.getInstance(WoYouApp.getContext()).queryByGroupId(userSysId, groupId) != null);
						if (!isGroupExist) {
							return result;
						}
					}
					result = ContentUris.parseId(resultUri);

					//若查不到此条会话，则插入会话。否则直接更新会话
					ConversationModel conversation = conversationAdapter.queryByConversationId(userSysId, groupId);

					if (conversation == null) {
						ConversationModel cm = new ConversationModel();
						cm.setConversationId(groupId);
						cm.setConversationType(conversationType);
						String time = msg.getMsgTime();
						if (StringUtil.isNullOrEmpty(time)) {
							time = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
						}
						cm.setLastTime(time);
						cm.setLastMsgId(msg.getMsgId());
						int msgtype = msg.getMsgType();
						cm.setLastMsgType(msgtype);
						cm.setLastMsgStatus(msg.getMsgStatus());
						cm.setLastMsgContent(msg.getMsgContent());
						// A conversation created from a received message starts with one unread
						// message.
						cm.setUnReadmsg(1);
						conversationAdapter.insertConversation(userSysId,cm);
					} else {
						// The stored unread count is read and written back plus one, so a
						// conversation showing 3 unread shows 4 after this message.
						int unread = conversation.getUnReadmsg();
						HashMap<String, Object> params = new HashMap<String, Object>();
						params.clear();
						params.put("msgId", msg.getMsgId());
						params.put("msgType", msg.getMsgType());
						params.put("lastMsgStatus", msg.getMsgStatus());
						params.put("msgContent", msg.getMsgContent());
						timestamp = msg.getMsgTime();
						if (StringUtil.isNullOrEmpty(timestamp)) {
							timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
						}
						params.put("msgTime", timestamp);
						params.put("unreadMsg", unread + 1);
						conversationAdapter.updateByConversationId(userSysId, conversation.getConversationId(), params);
					}
				}

			}
		} catch (Exception e) {
			// On an exception the method returns whatever result holds at that point: -1 if it
			// failed before parseId, or the new row id if the failure came later.
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据消息ID删除消息，需要考虑到当被删除消息为当前会话最后一条消息的情况，
	 * 需要用会话model来保存当前会话的最后一条消息或更新状态
	 * @param msgType:消息类型，为0时不删除
	 */
	public synchronized int deleteByMsgId(String userSysId, String msgId,
			int msgType, String groupId) {
		// Returns the provider's deleted-row count, or -1 when userSysId or msgId is empty,
		// msgType is 0, the message is not found, or an exception is caught. Only this method and
		// deleteByGroupId lock the instance, so the lock keeps the two deletes apart but does not
		// cover inserts or updates.
		int result = -1;
		Cursor c = null;
		Cursor newLastMsgCursor = null;
		try {
			// groupId is not checked here; with an empty groupId the last-message query returns
			// null, so lastMsg stays null and the conversation is never touched.
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(msgId) || msgType == 0) {
				Log.warn(TAG, "deleteByMsgId fail, msgId is null...");
				return result;
			}

			Uri messageUri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_HISTORY_URI, groupId);
			//先到数据库查询此消息
			GroupMessageModel oldMsg = queryByMsgId(userSysId, msgId);
			if (oldMsg == null) {
				//说明数据库中就没有此条消息记录，无需删除
				return result;
			}
			// 查找当前会话的最后一条消息
			GroupMessageModel lastMsg =  null;
			// The last message must be read before the delete; read afterwards it would already be
			// the new last message and the comparison below could never match.
			c = queryLastMsgByGroupIdWithCursor(userSysId, groupId);
			if (c != null && c.moveToFirst()) {
				lastMsg = parseCursorToGroupMessageModel(c);
			}
			// 如果是图像,需先删除本地角标数据
			if (msgType == 2) {// 图像
				// The caller's msgType, not the stored message's type, decides whether media rows
				// are removed, and they go before the message row.
				mediaIndexAdapter.deleteByMsgId(msgId);
			}
			//根据消息ID删除消息
			result = cr.delete(messageUri,
					"userSysID=? AND msgId=?",
					new String[] { userSysId, msgId });
			// The conversation is rewritten only when the deleted message was the latest one;
			// deleting an older message leaves it unchanged.
			if (lastMsg != null && msgId.equals(lastMsg.getMsgId())) {
				//被删除的消息是会话的最后一条消息，需要修改会话表中的
				//会话最后一条消息以及消息状态
				newLastMsgCursor = queryLastMsgByGroupIdWithCursor(
						userSysId, groupId);
				//当前此会话下还有消息，以正确状态显示最后一条消息
				if (newLastMsgCursor != null && newLastMsgCursor.moveToFirst()) {
					// The new latest message supplies id, type, content and status; the
					// conversation's time and unread count are not changed on this path.
					GroupMessageModel newLastMsg = parseCursorToGroupMessageModel(newLastMsgCursor);
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("msgId",
							newLastMsg.getMsgId());
					params.put("msgType",
							newLastMsg.getMsgType());
					params.put("msgContent",
							newLastMsg.getMsgContent());
					params.put("lastMsgStatus",
							newLastMsg.getMsgStatus());
					conversationAdapter.updateByConversationId(userSysId, groupId, params);
				} else {
					//此会话下没有消息了，修改会话最后一条消息为空
					Map<String, Object> params = new HashMap<String, Object>();
					// With no messages left, content, id, sequence and time are blanked, the
					// unread count goes to 0, and status and type are set to 5 and 1.
					params.put("msgContent", "");
					params.put("msgId", "");
					params.put("msgSequence", "");
					params.put("lastMsgStatus", 5);
					params.put("msgType", 1);
					params.put("msgTime", "");
					params.put("unreadMsg", 0);
					conversationAdapter.updateByConversationId(userSysId, groupId, params);
				}
			}
			Log.debug(TAG, "deleteByMsgId, result = " + result);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			// c stays open through the delete and both cursors are closed here on every path.
			DatabaseHelper.closeCursor(c);
			DatabaseHelper.closeCursor(newLastMsgCursor);
		}
		return result;
	}
	
	/**
	 * 根据会话ID删除全部同组相关的消息内容
	 */
	public synchronized void deleteByGroupId(String userSysId, String groupId) {
		// Removes the group's media rows, then its messages, then hands file cleanup to a
		// background thread; the conversation row is not touched.
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(groupId)) {
				return;
			}
			//先根据userSysID和groupID查询出所有消息的切图，一并删除.
			Uri queryMediaUri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_BY_QUERY_MEDIAINDEX_URI, userSysId + "/" + groupId);
			// The media query runs before either delete, so it is made while the group's media
			// rows still exist.
			Cursor cursor = cr.query(queryMediaUri, null, null, null, null);
			
			Uri deleteGroupMsgMediaUri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_BY_DELETE_MEDIAINDEX_URI, userSysId + "/" + groupId);
			// Media rows are deleted before the messages, mirroring the order used in
			// deleteByMsgId.
			cr.delete(deleteGroupMsgMediaUri, null, null);
			//1、删除群组消息
			Uri deleteMsgUri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_BY_CONVERSTION_URI, userSysId + "/" + groupId);
			cr.delete(deleteMsgUri, null, null);
			
			//2、如果有切图，再删除本地文件.
			if (cursor != null && cursor.moveToFirst()) {
				DeleteMediaFileThread deleteMediaFileThread = new DeleteMediaFileThread(cursor);
				deleteMediaFileThread.start();
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
	}

	/**
	 * 将某会话下的所有消息改为已读状态
	 */
	public int changeAllMsgToReaded(String userSysId, String groupId) {
		// Returns 0 on every path; the count from the update is not kept.
		int result = 0;
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(groupId)) {
				Log.warn(TAG, "changeAllMsgToReaded fail....");
				return result;
			}
			Uri uri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_CHANGE_MSGSTATUS_URI, userSysId + "/" + groupId);

			// No values or selection are passed, so which rows change and to what status is
			// decided by the provider from the userSysId/groupId path.
			cr.update(uri, null, null, null);

			//更新会话的状态
			changeLastMsgStatusInConversation(userSysId, groupId, true);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据用户系统ID和发送/接收的状态（消息刚发送和正在接受）
	 * 将所有信息的送状态全部改为发送失败
	 */
	public void changeAllMsgStatusToFail(String userSysId, List<String> groupIdList) {
		// Does nothing for an empty userSysId or a null or empty list.
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| groupIdList == null || groupIdList.size() <= 0) {
				return;
			}
			ContentValues cv = new ContentValues();
			cv.put("msgStatus", 101);
			for (String groupId : groupIdList) {
				Uri uri = Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI, groupId);
				// Within each listed group, only this user's rows whose status is 1 or 100 are set
				// to 101.
				cr.update(uri, cv, "userSysID=? AND (msgStatus=? OR msgStatus=?) AND groupId=?",
						new String[] { userSysId, String.valueOf(1),
						String.valueOf(100), groupId });
			
				// Each group is also marked read, which refreshes its conversation status and
				// clears its unread count.
				changeAllMsgToReaded(userSysId, groupId);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
	}

	/**
	 * 根据发送/接收的状态（消息刚发送和正在接受）
	 * 将所有信息的送状态全部改为发送失败
	 */
	public void changeAllMsgStatusToFail() {
		// Applies to every user and group with no userSysID filter, does not refresh any
		// conversation, and has no try block, so provider errors reach the caller.
		Uri uri = URIField.GROUPMESSAGE_URI;
		ContentValues cv = new ContentValues();
		cv.put("msgStatus", 101);
		cr.update(uri, cv, "msgStatus=? OR msgStatus=? ",
				new String[] {String.valueOf(1), 
						String.valueOf(100)});
	}
	/**
	 * 根据消息id更新消息
	 * @param updateColumns	更新的字段名称和新值，其中可能包括msgStatus字段（表示更新状态）,
	 * 						若没有则无需更新会话，相当于只修改图像对应的存储路径，切图路径等。
	 */
	public int updateByMsgId(String userSysId, String groupId, String msgId, Map<String, Object> updateColumns) {
		// Returns the updated-row count, or -1 on empty ids, an empty map or an exception. Each
		// value is written as a string and a null value as an empty string, so {"msgStatus": 12}
		// stores "12".
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(groupId)
					|| StringUtil.isNullOrEmpty(msgId)
					|| updateColumns == null || updateColumns.size() <= 0) {
				Log.warn(TAG, "updateByMsgId fail, msgId or params is null...");
				return result;
			}
			
			// The path carries the group, but the where-clause filters only on userSysID and
			// msgId.
			Uri uri = Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI, groupId);
			ContentValues cv = new ContentValues();
			boolean updateConversation  = false;
			Iterator<Map.Entry<String, Object>> content = updateColumns.entrySet().iterator();
			while (content.hasNext()) {
				Map.Entry<String, Object> entry = content.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null) {
					cv.put(key, "");
				} else {
					// Only a non-null msgStatus entry triggers the conversation refresh; a null
					// msgStatus is written as an empty string without one.
					if (StringUtil.equals(key, "msgStatus")) {
						//表示更新消息状态，也即可能需要更新会话列表的信息
						updateConversation  = true;
					}
					//统统按字符串处理
					cv.put(key, "" + value);
				}
			}
			result = cr.update(uri, cv, "userSysID=? AND msgId=?", 
					new String[]{userSysId,msgId});
			if (updateConversation) {
				//这种方式是改变最后一条消息的状态，需要更新会话表.
				changeLastMsgStatusInConversation(userSysId, groupId, false);
			}
			Log.debug(TAG, "updateByMsgId, result = " + result);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据消息MsgSequence更新消息
	 */
	public int updateByMsgSequence(String userSysId, String groupId, String msgSequence,
			Map<String, Object> updateColumns) {
		// Works like updateByMsgId but selects rows by msgSequence, so the where-clause matches
		// every row of this user carrying that sequence.
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(groupId)
					|| StringUtil.isNullOrEmpty(msgSequence)
					|| updateColumns == null || updateColumns.size() <= 0) {
				Log.warn(TAG, "updateByMsgSequence fail, msgSequence or params is null...");
				return result;
			}
			Uri uri = Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI, groupId);
			ContentValues cv = new ContentValues();
			boolean updateConversation  = false;
			Iterator<Map.Entry<String, Object>> content = updateColumns.entrySet().iterator();
			while (content.hasNext()) {
				Map.Entry<String, Object> entry = content.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value == null) {
					cv.put(key, "");
				} else {
					if (StringUtil.equals(key, "msgStatus")) {
						//表示更新消息状态，也即可能需要更新会话列表的信息
						updateConversation  = true;
					}
					//统统按字符串处理
					cv.put(key, "" + value);
				}
			}
			result = cr.update(uri, cv, "userSysID=? AND msgSequence=?", 
					new String[]{userSysId, msgSequence});
			if (updateConversation) {
				//这种方式是改变最后一条消息的状态，需要更新会话表.
				changeLastMsgStatusInConversation(userSysId, groupId, false);
			}
			Log.debug(TAG, "updateByMsgSequence, result = " + result);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}
	/**
	 * 根据群组ID和群成员ID更新群成员的昵称
	 */
	public int updateNickByMemberId(String userSysId, String groupId,
			String memberUserId, String MemberNick) {
		//调用queryByGroupId时已经关闭游标，在此无需再关闭游标
		List<GroupMessageModel> msgModelList = queryByGroupId(userSysId, groupId);
		if (msgModelList != null && msgModelList.size() > 0) {
			Map<String, Object> update = new HashMap<String, Object>();
			update.put("memberName", MemberNick);
			int i = 0;
			for (GroupMessageModel msgModel : msgModelList) {
				if (memberUserId.equals(msgModel.getMemberUserId())
						&& !MemberNick.equals(msgModel.getMemberNick())) {
					i++;
					// Each call updates only memberName, so updateByMsgId does no conversation
					// refresh here.
					updateByMsgId(userSysId,
							groupId, msgModel.getMsgId(), update);
				}
			}
			update.clear();
			return i;
		}
		return -1;
	}

	/**
	 * 将所有指定发送状态的消息的状态全部修改为指定的其他状态
	 */
	public int updateMsgStatus(String userSysId, String groupId, int fromStatus, int toStatus) {
		// Changes matching messages of this user in every group, but refreshes only the given
		// group's conversation, and only when at least one row changed.
		int result = -1;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				Uri uri = URIField.GROUPMESSAGE_URI;
				ContentValues cv = new ContentValues();
				cv.put("msgStatus", toStatus);
				result = cr.update(uri, cv, "userSysID=? AND msgStatus=?", 
						new String[] { userSysId, String.valueOf(fromStatus) });

				// The refresh passes true, clearing that conversation's unread count; with an
				// empty groupId it returns early and nothing is refreshed.
				if (result > 0) {
					//这种方式是改变最后一条消息的状态，需要更新会话表.
					changeLastMsgStatusInConversation(userSysId, groupId, true);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}	

	public Cursor queryByGroupIdWithCursor(String userSysId, String groupId) {
		// Returns null for empty ids or on error; otherwise an open cursor sorted by the msgTime
		// column that the caller must close.
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.GROUPMESSAGE_QUERY_URI;
				c = cr.query(uri, null, 
						"userSysID=? AND groupId=?",
						new String[] { userSysId, groupId }, 
						"msgTime");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 查询群组消息数量.
	 */
	public int queryCountInGroup(String userSysId, String groupId) {
		int result = 0;
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				Uri uri = URIField.GROUPMESSAGE_QUERY_URI;
				// Only the _ID column is fetched, since just the row count is used; empty ids or
				// an error give 0.
				c = cr.query(uri, new String[] { "_ID" }, 
						"userSysID=? AND groupId=?",
						new String[] { userSysId, groupId }, null);
				if (c != null) {
					result = c.getCount();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return result;
	}

	/**
	 * 根据groupId查询本群组的信息
	 * */
	public List<GroupMessageModel> queryByGroupId(String userSysId, String groupId) {
		// Returns null rather than an empty list when the group has no messages, so callers must
		// check for null.
		ArrayList<GroupMessageModel> list = null;
		Cursor c = null;
		try {
			c = queryByGroupIdWithCursor(userSysId, groupId);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<GroupMessageModel>();
					while (!c.isAfterLast()) {
						GroupMessageModel info = parseCursorToGroupMessageModel(c);
						list.add(info);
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
	 * group msgID查询某条群组消息，返回 Cursor
	 */
	public Cursor queryByMsgIdWithCursor(String userSysId, String msgId) {
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId)) {
				// The path is userSysId/msgId with no group, so the provider alone decides which
				// rows come back; queryByMsgId keeps only the first.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_MSGID_URI, userSysId + "/" + msgId);
				c = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}
	/**
	 * msgid查询某条群组消息，返回 GroupMessageModel
	 */
	public GroupMessageModel queryByMsgId(String userSysId, String msgId) {
		GroupMessageModel info = null;
		Cursor c = null;
		try {
			c = queryByMsgIdWithCursor(userSysId, msgId);
			if (c != null) {
				if (c.moveToFirst()) {
					info = parseCursorToGroupMessageModel(c);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return info;
	}

	/**
	 * 分页查询固定条消息
	 * @param perPageCount	要显示的条数.
	 */
	public Cursor queryForPageWithCursor(String userSysId, String groupId, int currentPage,
			int perPageCount) {
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				// The page is encoded in one path segment, for example page 2 of 20 rows gives
				// .../2|20; how it is split and counted is up to the provider.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_PAGE_URI, userSysId + "/" + groupId
								+ "/" + currentPage + "|" + perPageCount);
				c = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 分页查询固定条消息
	 * @param perPageCount	要显示的条数.
	 */
	public List<GroupMessageModel> queryForPage(String userSysId, String groupId, int currentPage,
			int perPageCount) {
		// Returns null both for empty ids and for a page with no rows.
		ArrayList<GroupMessageModel> list = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(groupId)) {
				return list;
			}
			c = queryForPageWithCursor(userSysId, groupId, currentPage, perPageCount);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<GroupMessageModel>();
					while (!c.isAfterLast()) {
						GroupMessageModel info = parseCursorToGroupMessageModel(c);
						list.add(info);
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
	 * 分页查询两页的消息
	 * @param startPage:	页码.
	 * @param perPageCount	要显示的条数.
	 */
	public Cursor queryForPageWithCursor(String userSysId, String groupId, int startPage, int endPage,
			int perPageCount) {
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				// Same encoding as the one-page form with three parts, for example pages 1 to 2 of
				// 20 rows give .../1|2|20.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_PAGE_TWO_URI, userSysId + "/" + groupId
								+ "/" + startPage + "|" + endPage + "|" + perPageCount);
				c = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}
	
	/**
	 * 分页查询两页的消息
	 * @param startPage:	页码.
	 * @param perPageCount	要显示的条数.
	 */
	public List<GroupMessageModel> queryForPage(String userSysId, String groupId, int startPage, int endPage,
			int perPageCount) {
		// Returns null for empty ids or when the requested pages hold no rows.
		ArrayList<GroupMessageModel> list = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(groupId)) {
				return list;
			}
			c = queryForPageWithCursor(userSysId, groupId, startPage, endPage, perPageCount);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<GroupMessageModel>();
					while (!c.isAfterLast()) {
						GroupMessageModel info = parseCursorToGroupMessageModel(c);
						list.add(info);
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
	 * 查询下一条自主下载的群组未读图像消息.
	 * @param msgId:	传该消息的msgId.
	 */
	public GroupMessageModel queryNextAutoForUnRead(String userSysId,
			String groupId, String msgId) {
		GroupMessageModel info = null;
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId) &&
					!StringUtil.isNullOrEmpty(msgId)) {
				// The provider picks the next message after msgId from the userSysId/groupId/msgId
				// path; only the first returned row is parsed.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_NEXT_AUTO_UNREAD_URI, userSysId + "/" + groupId + "/" + msgId);
				c = cr.query(uri, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						info = parseCursorToGroupMessageModel(c);
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return info;
	}
	/**
	 * 查询某个会话下一条自主下载未读且未下载的图像消息.
	 * @param msgId:	当前消息的msgId.
	 */
	public GroupMessageModel queryNextAutoForUnReadNoDown(String userSysId,
			String groupId, String msgId) {
		GroupMessageModel info = null;
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId) &&
					!StringUtil.isNullOrEmpty(msgId)) {
				// Same path layout as queryNextAutoForUnRead but on its own base URI; again only
				// the first row is used.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_NEXT_AUTO_UNREAD_NODOWN_URI, userSysId + "/" + groupId + "/" + msgId);
				c = cr.query(uri, null, null, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						info = parseCursorToGroupMessageModel(c);
					}
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(c);
		}
		return info;
	}
	/**
	 * 查询每个群组会话中未读的自主下载消息
	 */
	public List<GroupMessageModel> queryAllUnReadAutoPerGroupConversation(String userSysId) {
		ArrayList<GroupMessageModel> list = null;
		Cursor c = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)) {
				return list;
			}
			// The path holds only the user id, so results may span every group; null is returned
			// when nothing matches.
			Uri uri = Uri.withAppendedPath(
					URIField.GROUPMESSAGE_ALL_UNREAD_AUTO_CONVERSATION_URI, userSysId);
			c = cr.query(uri, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					list = new ArrayList<GroupMessageModel>();
					while (!c.isAfterLast()) {
						GroupMessageModel info = parseCursorToGroupMessageModel(c);
						list.add(info);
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
	 * 在cursor中获得该消息对应的model
	 */
	private GroupMessageModel parseCursorToGroupMessageModel(Cursor c) {
		// Columns are looked up by name on each call, so the cursor must contain every message
		// column read below.
		GroupMessageModel info = new GroupMessageModel();
		info.setGroupId(c.getString(c
				.getColumnIndex("groupId")));
		info.setMsgId(c.getString(c.getColumnIndex("msgId")));
		info.setMsgSequence(c.getString(c
				.getColumnIndex("msgSequence")));
		info.setMemberUserId(c.getString(c.getColumnIndex("memberUserId")));
		info.setMemberNick(c.getString(c
				.getColumnIndex("memberName")));
		info.setMsgTime(c.getString(c
				.getColumnIndex("msgTime")));
		info.setMsgType(c.getInt(c
				.getColumnIndex("msgType")));
		info.setMsgContent(c.getString(c
				.getColumnIndex("msgContent")));
		info.setMsgStatus(c.getInt(c
				.getColumnIndex("msgStatus")));
		info.setMsgSendOrRecv(c.getInt(c
				.getColumnIndex("msgSendOrRecv")));
		//图像角标.
		int index = c.getColumnIndex("mediaId");
		// Media is attached only when the cursor has a mediaId column with a non-empty value; once
		// it does, all the other media columns are read as if present, and cursors without mediaId
		// leave getMediaIndex null.
		if (index != -1 && !StringUtil.isNullOrEmpty(c.getString(index))) {
			MediaIndexModel media = new MediaIndexModel();
			media.setMediaType(c.getInt(c.getColumnIndex("mediaType")));
			media.setMediaSize(c.getString(c.getColumnIndex("mediaSize")));
			media.setMediaPath(c.getString(c.getColumnIndex("mediaFilePath")));
			media.setMediaSmallPath(c.getString(c.getColumnIndex("mediaSmallFilePath")));
			media.setMediaURL(c.getString(c.getColumnIndex("mediaURL")));
			media.setMediaSmallURL(c.getString(c.getColumnIndex("mediaSmallURL")));
			media.setPlayTime(c.getInt(c.getColumnIndex("playTime")));
			media.setMediaRemark(c.getString(c
					.getColumnIndex("mediaRemark")));
			media.setMediaTempSize(c
					.getInt(c.getColumnIndex("mediaTempSize")));
			media.setMediaContent(c.getString(c.getColumnIndex("mediaContent")));
			media.setTaskId(c.getString(c.getColumnIndex("taskId")));
			media.setUploadUrl(c.getString(c.getColumnIndex("uploadURL")));
			info.setMediaIndex(media);
		}

		return info;
	}

	/**
	 * 根据 groupId 查找当前最新的一条消息，并更改会话的状态
	 *
	 * @param isClearUnReadMsg：是否清除会话的未读消息数
	 */
	private void changeLastMsgStatusInConversation(String userSysId,String groupId,
			boolean isClearUnReadMsg) {
		// Takes the group's newest message: if it was received (2), status 13 or 12 maps to 5 and
		// any other status to 11; if it was sent, its own status is copied. With no messages the
		// conversation is left alone.
		if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(groupId)) {
			return;
		}
		GroupMessageModel lastMsg = queryLastMsgByGroupId(userSysId, groupId);
		if (lastMsg != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			if (lastMsg.getMsgSendOrRecv() == 2) {
				if (lastMsg.getMsgStatus() == 13
						|| lastMsg.getMsgStatus() == 12) {
					params.put("lastMsgStatus", 5);
				} else {
					//未读状态:
					params.put("lastMsgStatus", 11);
				}
						
			} else {
				params.put("lastMsgStatus", lastMsg.getMsgStatus());
			}
			// The unread count is cleared only when the flag is true; updates through
			// updateByMsgId and updateByMsgSequence pass false.
			if (isClearUnReadMsg) {
				params.put("unreadMsg", 0);
			}
			conversationAdapter.updateByConversationId(userSysId, groupId, params);
		}
	}

	/**
	 * 根据会话ID查找当前最后一条消息
	 */
	private Cursor queryLastMsgByGroupIdWithCursor(String userSysId, String groupId) {
		Cursor c = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(groupId)) {
				// The user and group ids are joined with a pipe here, not the slash used by the
				// other paths; the caller must close the returned cursor.
				Uri uri = Uri.withAppendedPath(
						URIField.GROUPMESSAGE_LAST_URI, userSysId + "|" + groupId);
				c = cr.query(uri, null, null, null, null);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return c;
	}

	/**
	 * 根据会话ID查找当前最后一条消息
	 */
	private GroupMessageModel queryLastMsgByGroupId(String userSysId, String groupId) {
		GroupMessageModel info = null;
		Cursor c = null;
		try {
			c = queryLastMsgByGroupIdWithCursor(userSysId, groupId);
			if (c != null && c.moveToFirst()) {
				info = parseCursorToGroupMessageModel(c);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			
			DatabaseHelper.closeCursor(c);
		}
		return info;
	}

	/**
	 * 根据groupId查询指定群组的所有未读消息
	 */
	public List<GroupMessageModel> queryAllUnreadMessageByGroupId(String userSysId, String groupId) {
		// Filters in memory for status 11. Returns null when the group has no messages, and an
		// empty list when it has messages but none with that status.
		List<GroupMessageModel> groupList = null;
		List<GroupMessageModel>  unreadList = queryByGroupId(userSysId, groupId);
		if (unreadList != null) {
			groupList = new ArrayList<GroupMessageModel>();
			for (GroupMessageModel messageModel : unreadList) {
				if (messageModel.getMsgStatus() == 11) {
					groupList.add(messageModel);
				}
			}
			return groupList;
			
		}
		return groupList;
	}
	
}
