/*
 * Reads and writes one user's conversation rows through the app's ContentResolver, matching rows
 * by sessionId or by the last message's msgId, always together with userSysId. Inserts, batch
 * inserts, updates, unread-counter changes and deletes build ContentValues or
 * ContentProviderOperation lists and send them to URIs from URIField. Queries return either raw
 * Cursors, which the caller must close, or ConversationModel objects built by
 * parseCursorToConversationModel. One shared instance holds the resolver and the message,
 * group-message and media-index adapters, which are used to cascade deletes and to store media.
 * Most methods catch exceptions, log them through DatabaseHelper and return -1 or null instead of
 * throwing.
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

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationDbAdapter {

	private static final String TAG = "ConversationDbAdapter";

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static ConversationDbAdapter instance;
	/**
	 * Taken from the Context given on the first getInstance call; contexts passed on later calls
	 * are ignored.
	 */
	private ContentResolver cr;
	/**
	 * These three adapters are assigned by getInstance right after construction, not by the
	 * constructor, so they stay null if the constructor is called any other way.
	 */
	private MessageDbAdapter messageAdapter;
	private GroupMessageDbAdapter groupMessageAdapter;
	private MediaIndexAdapter mediaAdapter;

	private ConversationDbAdapter(Context context) {
		cr = context.getContentResolver();
	}

	/**
	 * Synchronized so two threads that both see a null instance cannot each build one; after the
	 * first call the context argument is unused.
	 */
	public synchronized static ConversationDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new ConversationDbAdapter(context);
			instance.messageAdapter = MessageDbAdapter.getInstance(context);
			instance.groupMessageAdapter = GroupMessageDbAdapter.getInstance(context);
			instance.mediaAdapter = MediaIndexAdapter.getInstance(context);
		}
		return instance;
	}

	/**
	 * 插入会话  
	 */
	public long insertConversation(String userSysId, ConversationModel info,boolean isOut) {
		// Returns the new row id, or -1 when an id is missing, the insert returns null or an
		// exception is caught; for type 6 with an existing row it returns the row count from
		// updateByConversationId instead.
		Long start_time = System.currentTimeMillis();
		Log.debug(TAG, "insertConversation -----------> 插入会话 ");
		long result = -1;

		try {
			// A blank userSysId or a null model writes nothing and leaves the result at -1.
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null) {

				Uri uri = URIField.CONVERSATION_URI;

				ContentValues cv = new ContentValues();
				cv.put("userSysId", userSysId);
				cv.put("sessionId", info.getConversationId());
				cv.put("unreadMsg", info.getUnReadmsg());
				cv.put("idType", info.getConversationType());
				// Type 6 is the only type that is merged into an existing row instead of adding
				// another one.
				if(info.getConversationType()==6){
					//先从会话列表中获取该会话是否存在记录
					ConversationModel fmConversation=queryByConversationId(userSysId, info.getConversationId());
					int fmResult=-1;
					if(fmConversation!=null){
						HashMap<String, Object>params=new HashMap<String, Object>();
						params.put("msgId", info.getLastMsgId());
						params.put("msgContent", info.getLastMsgContent());
						// Only incoming messages raise the count: a stored count of 2 becomes 3
						// when isOut is false and stays 2 when it is true, because unreadMsg is
						// then left out of params.
						if(!isOut){//如果不是我发的
							params.put("unreadMsg", (fmConversation.getUnReadmsg()+1));
						}
						params.put("msgTime", info.getLastTime());	
						// The update writes only msgId, msgContent, msgTime and possibly
						// unreadMsg; idType, groupId and status keep their stored values.
						fmResult=updateByConversationId(userSysId, fmConversation.getConversationId(), params);
						result=fmResult;
						// Returning inside the try skips the timing log at the end of the method.
						return result;//如果会话列表中有记录则直接更新
					}else{//会话列表中没有记录则直接往下插入
						// msgId and msgContent are written again below with the same values;
						// status 5 survives only when the model's status is 0, because a non-zero
						// status replaces it.
						cv.put("msgId", info.getLastMsgId());
						cv.put("msgContent", info.getLastMsgContent());
						cv.put("lastMsgStatus", 5);
						if(!isOut){//如果是收到的消息  未读数据加1
							// Replaces the model's own unread count put earlier; for outgoing
							// messages that model count is kept.
							cv.put("unreadMsg", 1);
						}
					}
				}
				cv.put("groupId", info.getGroupId());
				String timeStamp = info.getLastTime();
				// A null or empty last time becomes the current time formatted with TIMESTAMP_DF,
				// so the row always gets a msgTime, which queryAllConversationWithCursor sorts on.
				if (StringUtil.isNullOrEmpty(timeStamp)) {
					timeStamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
				}
				cv.put("msgTime", timeStamp);
				cv.put("msgId", info.getLastMsgId());
				cv.put("msgSequence", info.getLastMsgSequence());
				// A zero type or status counts as unset and the column is not written.
				if (info.getLastMsgType() != 0) {
					cv.put("msgType", info.getLastMsgType());
				}
				cv.put("msgContent", info.getLastMsgContent());
				if (info.getLastMsgStatus() != 0) {
					cv.put("lastMsgStatus", info.getLastMsgStatus());
				}
				// For type 3 the receiver list is flattened to one string, and the media index is
				// stored first through mediaAdapter; its result is not checked, so it remains even
				// if the conversation insert then fails.
				if (info.getConversationType() == 3) {
					cv.put("receiversName", StringUtil.parseListToString(info.getReceiversName(), null));
					MediaIndexModel media = info.getMedia();
					if (media != null) {
						mediaAdapter.insertMediaIndex(media);

					}
				}

				Uri resultUri = cr.insert(uri, cv);
				if (resultUri != null) {
					// parseId reads the trailing numeric segment of the URI the provider returned.
					result = ContentUris.parseId(resultUri);
					Log.debug(TAG, "insertConversation, result = " + result);
				}
			} else {
				Log.warn(TAG, "insertConversation fail, info is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "insertConversation -----------> 插入会话:end_time-start_time: " + (end_time - start_time));

		return result;
	}

	/**
	 * Same flow as the isOut overload, except that for type 6 the unread count is always raised or
	 * set to 1, and msgTime is written exactly as given, even when null or empty.
	 */
	public long insertConversation(String userSysId, ConversationModel info) {
		Log.debug(TAG, "insertConversation -----------> 插入会话 ");
		Long start_time = System.currentTimeMillis();
		long result = -1;

		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && info != null) {

				Uri uri = URIField.CONVERSATION_URI;

				ContentValues cv = new ContentValues();
				cv.put("userSysId", userSysId);
				cv.put("sessionId", info.getConversationId());
				cv.put("unreadMsg", info.getUnReadmsg());
				cv.put("idType", info.getConversationType());
				if(info.getConversationType()==6){
					//先从会话列表中获取该会话是否存在记录
					ConversationModel fmConversation=queryByConversationId(userSysId, info.getConversationId());
					int fmResult=-1;
					if(fmConversation!=null){
						HashMap<String, Object>params=new HashMap<String, Object>();
						params.put("msgId", info.getLastMsgId());
						params.put("msgContent", info.getLastMsgContent());
						// Unlike the isOut overload, this raises the count for every message, e.g.
						// 2 becomes 3.
						params.put("unreadMsg", (fmConversation.getUnReadmsg()+1));
						params.put("msgTime", info.getLastTime());	
						fmResult=updateByConversationId(userSysId, fmConversation.getConversationId(), params);
						result=fmResult;
						return result;//如果会话列表中有记录则直接更新
					}else{//会话列表中没有记录则直接往下插入
						cv.put("msgId", info.getLastMsgId());
						cv.put("msgContent", info.getLastMsgContent());
						cv.put("lastMsgStatus", 5);
						cv.put("unreadMsg", 1);
					}
				}
				cv.put("groupId", info.getGroupId());
				String timeStamp = info.getLastTime();
				// No current-time fallback here, so a null or empty last time is stored as it is.
				cv.put("msgTime", timeStamp);
				cv.put("msgId", info.getLastMsgId());
				cv.put("msgSequence", info.getLastMsgSequence());
				if (info.getLastMsgType() != 0) {
					cv.put("msgType", info.getLastMsgType());
				}
				cv.put("msgContent", info.getLastMsgContent());
				if (info.getLastMsgStatus() != 0) {
					cv.put("lastMsgStatus", info.getLastMsgStatus());	
				}

				if (info.getConversationType() == 3) {
					cv.put("receiversName", StringUtil.parseListToString(info.getReceiversName(), null));
					MediaIndexModel media = info.getMedia();
					if (media != null) {
						mediaAdapter.insertMediaIndex(media);
					}
				} 

				Uri resultUri = cr.insert(uri, cv);
				if (resultUri != null) {
					result = ContentUris.parseId(resultUri);
					Log.debug(TAG, "insertConversation, result = " + result);
				}
			} else {
				Log.warn(TAG, "insertConversation fail, info is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "insertConversation -----------> 插入会话:end_time - start_time: " + (end_time - start_time));
		return result;
	}

	/**
	 * Adds one insert per model in a single applyBatch and returns the number of results, which on
	 * success equals the list size; an empty list, a blank user or either caught exception gives
	 * -1.
	 */
	public long insert(String userSysId, List<ConversationModel> infoLst) {

		long result = -1;
		if (!StringUtil.isNullOrEmpty(userSysId) && infoLst != null && infoLst.size() > 0) {
			Log.info(TAG, "insert:批处理会话");

			ArrayList<ContentProviderOperation> cpoLst= new ArrayList<ContentProviderOperation>();
			ContentProviderOperation operation;

			Uri uri = URIField.CONVERSATION_URI;
			// Unlike insertConversation, there is no type 6 merge or media insert here, and zero
			// type or status values are written as they are.
			for (ConversationModel model : infoLst) {

				ContentProviderOperation.Builder mBuilder = ContentProviderOperation.newInsert(uri);
				mBuilder.withValue("sessionId", model.getConversationId());
				mBuilder.withValue("groupId", model.getGroupId());
				mBuilder.withValue("msgContent", model.getLastMsgContent());
				mBuilder.withValue("msgId", model.getLastMsgId());
				mBuilder.withValue("msgSequence", model.getLastMsgSequence());
				mBuilder.withValue("msgTime", model.getLastTime());
				mBuilder.withValue("userSysId", userSysId);

				mBuilder.withValue("idType", model.getConversationType());
				mBuilder.withValue("lastMsgStatus", model.getLastMsgStatus());
				mBuilder.withValue("msgType", model.getLastMsgType());
				mBuilder.withValue("unreadMsg", model.getUnReadmsg());
				// Receiver names are flattened for every model, whatever its type.
				mBuilder.withValue("receiversName", StringUtil.parseListToString(model.getReceiversName(), null));

				operation = mBuilder.build();

				cpoLst.add(operation);
			}

			ContentProviderResult[] cpResult;
			try {
				// applyBatch sends the whole list to the provider registered under this authority,
				// so every operation's URI must belong to that provider.
				cpResult = cr.applyBatch("com.evberia.woyou.database", cpoLst);
				result = null != cpResult ? cpResult.length : -1;
			} catch (RemoteException e) {
				Log.error(TAG, "insert:批处理会话_error:" + e.getMessage());
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				Log.error(TAG, "insert:批处理会话_error:" + e.getMessage());
				e.printStackTrace();
			}
		}
		Log.info(TAG, "insert:批处理会话_result:" + result);
		return result ;
	}



	/**
	 * Builds the same columns as the batch insert, but takes userSysId from the model itself;
	 * returns null for a null model.
	 */
	private ContentValues setValues(ConversationModel model){
		ContentValues values = null;
		if(model != null){
			values = new ContentValues();
			values.put("sessionId", model.getConversationId());
			values.put("groupId", model.getGroupId());
			values.put("msgContent", model.getLastMsgContent());
			values.put("msgId", model.getLastMsgId());
			values.put("msgSequence", model.getLastMsgSequence());
			values.put("msgTime", model.getLastTime());
			values.put("userSysId", model.getUserSysId());

			values.put("idType", model.getConversationType());
			values.put("lastMsgStatus", model.getLastMsgStatus());
			values.put("msgType", model.getLastMsgType());
			values.put("unreadMsg", model.getUnReadmsg());
			values.put("receiversName", StringUtil.parseListToString(model.getReceiversName(), null));
		}
		return values;
	}

	/**
	 * 根据sessionId删除对应会话和相关信息  
	 */
	public int deleteByConversationId(String userSysId, String conversationId, int conversationType) {
		// Returns the number of conversation rows deleted, or -1 when an id is blank, the type is
		// 0 or an exception is caught.
		int result = -1;

		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(conversationId) && conversationType != 0) {

				Uri uri = URIField.CONVERSATION_URI;

				result = cr.delete(uri, "sessionId=? AND userSysId=?",
						new String[]{ conversationId, userSysId });
				// Message cleanup runs only when a conversation row was really removed: types 1
				// and 5 clear private messages, type 2 clears group messages using the
				// conversation id as the group id, and any other type removes only the
				// conversation row.
				if (result > 0) {
					if (conversationType == 1 
							|| conversationType == 5) {

						messageAdapter.deleteByConversationId(userSysId, conversationId);

					} else if (conversationType == 2) {
						groupMessageAdapter.deleteByGroupId(userSysId, conversationId);

					}
				}
				Log.debug(TAG, "deleteByConversationId, result = " + result);
			} else {
				Log.warn(TAG, "deleteByConversationId fail, conversationId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}

		return result;
	}

	/**
	 * 根据消息id删除记录  
	 */
	public int deleteByMsgId(String userSysId, String msgId) {
		// Removes every conversation row of this user whose last message id equals msgId; the
		// messages themselves are left alone.
		int result = -1;

		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId)) {

				Uri uri = URIField.CONVERSATION_URI;

				result = cr.delete(uri, "msgId=? AND userSysId=?", new String[]{ msgId, userSysId });
				Log.debug(TAG, "deleteByMsgId, result = " + result);
			} else {
				Log.warn(TAG, "deleteByMsgId fail, conversationId is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据sessionId更新会话表  
	 */
	public int updateByConversationId(String userSysId, String conversationId, Map<String, Object> params) {
		Long start_time = System.currentTimeMillis();
		// Map keys are used as column names by AdapterUtil; a null or empty map returns -1 without
		// touching the database, otherwise the updated row count is returned.
		int result = -1;

		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(conversationId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.CONVERSATION_URI;

				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);
				result = cr.update(uri, cv, "sessionId=? AND userSysId=?", new String[] { conversationId, userSysId });
				Log.debug(TAG, "updateByConversation, result = " + result);
			} else {
				Log.warn(TAG, "updateByConversation fail, params is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "updateByConversationId -----------> 更新会话:end_time - start_time: "
				+ (end_time - start_time));
		return result;
	}

	/**
	 * 更新未读消息数量  
	 */
	public int updateUnReadMsg(String userSysId, String conversationId, boolean isAdd) {
		Long start_time = System.currentTimeMillis();

		// The count is read and then written back by two separate provider calls; e.g. 4 with
		// isAdd false is stored as 3, and 0 with isAdd false is stored as -1, since no bound is
		// applied.
		int result = -1;
		try {
			ConversationModel cm = queryByConversationId(userSysId, conversationId);
			// Also reached when either id is blank, because the query then returns null.
			if (cm == null) {
				return -1;
			}

			int unReadCount = cm.getUnReadmsg();
			if (isAdd) {
				unReadCount++;
			} else {
				unReadCount--;
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("unreadMsg", unReadCount);
			result = updateByConversationId(userSysId, conversationId, params);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "updateUnReadMsg -----------> 更新会话:end_time - start_time: " + (end_time - start_time));

		return result;
	}

	public int updateUnReadMsgByMsgId(String userSysId, String msgId, boolean isAdd) {
		Long start_time = System.currentTimeMillis();
		// Same read-then-write as updateUnReadMsg, but the row is found and updated by last
		// message id, so every matching row of this user gets the count computed from the first
		// one.
		int result = -1;
		try {
			ConversationModel cm = queryByMsgId(userSysId, msgId);
			if (cm == null) {
				return -1;
			}

			int unReadCount = cm.getUnReadmsg();
			if (isAdd) {
				unReadCount++;
			} else {
				unReadCount--;
			}

			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("unreadMsg", unReadCount);
			result = updateByMsgId(userSysId, msgId, params);

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "updateUnReadMsgByMsgId -----------> 更新会话:end_time - start_time: "
				+ (end_time - start_time));
		return result;
	}

	/**
	 * 根据消息ID更新会话信息  
	 */
	public int updateByMsgId(String userSysId, String msgId, Map<String, Object> params) {
		Long start_time = System.currentTimeMillis();
		// Same rules as updateByConversationId, matching on msgId instead of sessionId.
		int result = -1;

		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId) && params != null
					&& params.size() > 0) {
				Uri uri = URIField.CONVERSATION_URI;

				ContentValues cv = AdapterUtil.getContentValuesFromMap(params);

				result = cr.update(uri, cv, "msgId=? AND userSysId=?", new String[] { msgId, userSysId });
				Log.debug(TAG, "updateByMsgId, result = " + result);
			} else {
				Log.warn(TAG, "updateByMsgId fail, params is null...");
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		Long end_time = System.currentTimeMillis();
		Log.debug(TAG, "updateByMsgId -----------> 更新会话:start_time-end_time: " + (start_time - end_time));
		return result;

	}

	/**
	 * 根据会话ID查询出对应会话信息 
	 */
	public ConversationModel queryByConversationId(String userSysId, String conversationId) {
		// Returns only the first matching row; null when an id is blank, nothing matches or an
		// exception is caught.
		ConversationModel info = null;

		Cursor cursor = null;
		try {
			cursor = queryByConversationIdWithCursor(userSysId, conversationId);

			if (cursor == null) {
				return info;
			} else {
				if (cursor.moveToFirst()) {
					info = parseCursorToConversationModel(cursor);
				}
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			// The cursor is closed here in every case, so the returned model holds copied values,
			// not a live cursor.
			DatabaseHelper.closeCursor(cursor);
		}

		return info;
	}

	/**
	 * 根据conversationId查询对应会话  
	 */
	public Cursor queryByConversationIdWithCursor(String userSysId, String conversationId) {
		// Reads go to CONVERSATION_QUERY_URI while writes use CONVERSATION_URI; the caller owns
		// the returned cursor and must close it, and gets null for blank ids.
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(conversationId)) {
				Uri uri = URIField.CONVERSATION_QUERY_URI;
				cursor = cr.query(uri, null, "sessionId=? AND userSysId=?", new String[] { conversationId,
						userSysId }, null);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 根据消息id查询对应会话信息(cursor)  
	 */
	public Cursor queryByMsgIdWithCursor(String userSysId, String msgId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId)) {
				// The ids travel as path segments, userSysId then msgId, instead of as selection
				// arguments, so the provider reads them from the URI path.
				Uri uri = Uri.withAppendedPath(URIField.CONVERSATION_MSGID_URI, userSysId + "/" + msgId);
				cursor = cr.query(uri, null, null, null, null);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}

		return cursor;
	}

	/**
	 * Same shape as queryByMsgIdWithCursor against the together-send URI; the caller closes the
	 * cursor, and blank ids give null.
	 */
	public Cursor queryTogetherSendByMsgIdWithCursor(String userSysId, String msgId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgId)) {
				Uri uri =  Uri.withAppendedPath(URIField.CONVERSATION_TOGETHER_SEND_URI, userSysId + "/" + msgId);
				cursor = cr.query(uri, null, null, null, null);
			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}

		return cursor;
	}

	/**
	 * 根据消息id查询对应会话信息  
	 */
	public ConversationModel queryByMsgId(String userSysId, String msgId) {
		// Same as queryByConversationId, but the row is found through the msgId path URI.
		ConversationModel info = null;

		Cursor cursor = null;
		try {
			cursor = queryByMsgIdWithCursor(userSysId, msgId);

			if (cursor == null) {
				return info;
			} else {
				if (cursor.moveToFirst()) {

					info = parseCursorToConversationModel(cursor);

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
	 * 查询所有会话  
	 */
	public List<ConversationModel> queryAllConversation(String userSysId) {
		// Returns null, not an empty list, when the user is blank or no rows exist; list order
		// follows the cursor.
		List<ConversationModel> list = null;

		Cursor cursor = null;
		try {
			cursor = queryAllConversationWithCursor(userSysId);
			if (cursor == null) {
				return list;
			} else {
				if (cursor.moveToFirst()) {
					list = new ArrayList<ConversationModel>();
					// parseCursorToConversationModel reads the current row without moving the
					// cursor, so this loop alone advances it.
					while (!cursor.isAfterLast()) {

						ConversationModel info = parseCursorToConversationModel(cursor);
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
	 * 查询所有会话信息(cursor)  
	 */
	public Cursor queryAllConversationWithCursor(String userSysId) {
		Cursor cursor = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {

				Uri uri = URIField.CONVERSATION_QUERY_URI;
				// Rows with idType 3 are left out of the list and can only be reached by id or
				// msgId queries; newest msgTime comes first.
				cursor = cr.query(uri, null, "userSysId=? AND idType!=?", new String[] { userSysId,
						String.valueOf(3) }, "msgTime DESC");

			}

		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cursor;
	}

	/**
	 * 清除该用户的会话、消息、群消息和草稿数据，并标记相关媒体索引  
	 */
	public void clearAllData(String userSysId) {

		// All seven operations go in one applyBatch, and the media cleanup thread starts only if
		// that call returns without an exception.
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// This delete and the three updates carry userSysId in the URI path and no values
				// or selection, so what they change is decided by the provider for each URI.
				ContentProviderOperation operation = ContentProviderOperation.newDelete(Uri.withAppendedPath(
						URIField.CONVERSATION_GROUP_DELETE_BY_USERSYSID, userSysId)).build();
				operations.add(operation);

				operation = ContentProviderOperation.newUpdate(
						Uri.withAppendedPath(URIField.CONVERSATION_GROUP_UPDATE_BY_USERSYSID, userSysId)).withValue(null, null)
						.withSelection(null, null).build();
				operations.add(operation);

				operation = ContentProviderOperation.newUpdate(
						Uri.withAppendedPath(URIField.MEDIAINDEX_MARK_MSG_URI, userSysId)).withValue(null, null).withSelection(
								null, null).build();
				operations.add(operation);

				operation = ContentProviderOperation.newUpdate(
						Uri.withAppendedPath(URIField.MEDIAINDEX_MARK_GROUP_MSG_URI, userSysId)).withValue(null, null)
						.withSelection(null, null).build();
				operations.add(operation);

				// The message, group-message and draft tables are cleared by a plain userSysId
				// selection.
				operation = ContentProviderOperation.newDelete(URIField.MESSAGE_URI).withSelection("userSysId=?",
						new String[] { userSysId }).build();
				operations.add(operation);

				operation = ContentProviderOperation.newDelete(URIField.GROUPMESSAGE_URI).withSelection("userSysID=?",
						new String[] { userSysId }).build();
				operations.add(operation);

				operation = ContentProviderOperation.newDelete(URIField.DRAFTCONTENT_URI).withSelection("userSysID=?",
						new String[] { userSysId }).build();
				operations.add(operation);

				cr.applyBatch("com.evberia.woyou.database", operations);

				// The thread receives the shared media adapter and runs after the batch, so this
				// method returns without waiting for it.
				new DeleteMediaAndFileThread(mediaAdapter).start();
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}

	}
	public void changLastMsgStatusToFailInConversation() {
		// Rewrites status 1 or 100 to 101 in every conversation row, with no userSysId filter, so
		// all users' rows change.
		try {
			Uri uri = URIField.CONVERSATION_URI;
			ContentValues cv = new ContentValues();
			cv.put("lastMsgStatus", 101);
			cr.update(uri, cv,"lastMsgStatus=? OR lastMsgStatus=? "
					, new String[] { String.valueOf(1), String.valueOf(100) });
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
	}

	/**
	 * 通知会话  
	 */
	public void notifyConversation() {

		// Sends an insert with null values to the conversation URI and ignores the returned URI;
		// any exception is only logged.
		try {
			Uri uri = URIField.CONVERSATION_URI;
			cr.insert(uri, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
	}

	/**
	 * Builds a model from the cursor's current row; the cursor must already be on a valid row.
	 */
	private ConversationModel parseCursorToConversationModel(Cursor cursor) {
		ConversationModel info = new ConversationModel();

		info.setConversationId(cursor.getString(cursor.getColumnIndex("sessionId")));
		info.setConversationType(cursor.getInt(cursor.getColumnIndex("idType")));
		info.setGroupId(cursor.getString(cursor.getColumnIndex("groupId")));
		info.setLastMsgId(cursor.getString(cursor.getColumnIndex("msgId")));
		info.setLastMsgSequence(cursor.getString(cursor.getColumnIndex("msgSequence")));
		info.setLastMsgType(cursor.getInt(cursor.getColumnIndex("msgType")));
		info.setLastMsgContent(cursor.getString(cursor.getColumnIndex("msgContent")));
		info.setLastTime(cursor.getString(cursor.getColumnIndex("msgTime")));
		info.setUnReadmsg(cursor.getInt(cursor.getColumnIndex("unreadMsg")));
		info.setLastMsgStatus(cursor.getInt(cursor.getColumnIndex("lastMsgStatus")));

		// The list is parsed back with the same null second argument used by parseListToString on
		// writes, so both calls must stay paired.
		info.setReceiversName(StringUtil.parseStringToList(cursor.getString(cursor
				.getColumnIndex("receiversName")), null));

		int mediaIdIndex = cursor.getColumnIndex("mediaId");
		// Media fields are filled only when the cursor has a mediaId column and its value is not
		// empty; the mediaId value itself is not copied into the model.
		if (mediaIdIndex != -1 && !StringUtil.isNullOrEmpty(cursor.getString(mediaIdIndex))) {
			MediaIndexModel media = new MediaIndexModel();
			media.setMediaType(cursor.getInt(cursor.getColumnIndex("mediaType")));
			media.setMediaSize(cursor.getString(cursor.getColumnIndex("mediaSize")));
			media.setMediaPath(cursor.getString(cursor.getColumnIndex("mediaFilePath")));
			media.setMediaSmallPath(cursor.getString(cursor.getColumnIndex("mediaSmallFilePath")));
			media.setMediaURL(cursor.getString(cursor.getColumnIndex("mediaURL")));
			media.setMediaSmallURL(cursor.getString(cursor.getColumnIndex("mediaSmallURL")));
			media.setPlayTime(cursor.getInt(cursor.getColumnIndex("playTime")));
			media.setMediaRemark(cursor.getString(cursor.getColumnIndex("mediaRemark")));
			media.setMediaTempSize(cursor.getInt(cursor.getColumnIndex("mediaTempSize")));
			media.setMediaContent(cursor.getString(cursor.getColumnIndex("mediaContent")));

			info.setMedia(media);
		}
		return info;
	}
}
