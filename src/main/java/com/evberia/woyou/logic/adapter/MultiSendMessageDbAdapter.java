/*
 * Stores and reads a user's multi-send messages through a ContentResolver, keyed by userSysId and
 * msgId. It also keeps one conversation entry, with id "008" and type 11, pointing at the latest
 * message that has status 2. The write methods (insert, update, deleteByMsgId) change the message
 * rows first and then call updateConversationForMuliSend. Insert and delete also add or remove the
 * media index rows of type-2 messages through MediaIndexAdapter. Reads build models from cursors
 * in parseCursorToMultiSendMessageModel, and one shared instance from getInstance holds the
 * resolver and both helper adapters.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MultiSendMessageModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSendMessageDbAdapter {
	
	private static final String TAG = "MultiSendMessageDbAdapter";

	private ContentResolver cr;
	
	private ConversationDbAdapter conversationAdapter;
    
    private MediaIndexAdapter mediaIndexAdapter;
	
	/**
	 * Lazily created singleton, assigned only inside the synchronized getInstance.
	 */
	private static MultiSendMessageDbAdapter instance;
    
    /**
     * Private, so instances come only from getInstance, which attaches the helper adapters right
     * after construction.
     */
    private MultiSendMessageDbAdapter(Context context) {
    	cr = context.getContentResolver();
    }
    
	/**
	 * Synchronized so that concurrent first calls create just one instance. The Context of the
	 * first call supplies the resolver and helper adapters, and later calls ignore their argument.
	 */
	public synchronized static MultiSendMessageDbAdapter getInstance(
			Context context) {
		if (instance == null) {
			instance = new MultiSendMessageDbAdapter(context);
			instance.conversationAdapter = ConversationDbAdapter.getInstance(context);
        	instance.mediaIndexAdapter = MediaIndexAdapter.getInstance(context);
		}
		return instance;
	}
	
	/**
	 * Returns the new row id parsed from the URI the provider returns. It returns -1 when
	 * userSysId is empty, info is null, the provider returns null, or any step throws. The
	 * conversation entry and media index are written only after the message row gets an id.
	 */
	public long insert(String userSysId, MultiSendMessageModel info) {
		long result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || info == null)
				return result;
			
			// Media fields of info are not among these values; they go to the media index below.
			ContentValues values = setValues(userSysId, info);
			
			// The user id becomes the last path segment: userSysId "u1" gives
			// MULTISEND_MESSAGE_ALL_URI/u1.
			Uri uri= Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_ALL_URI, userSysId);
			Uri result_uri = cr.insert(uri, values);
			if (result_uri != null) {
				result = ContentUris.parseId(result_uri);
				if (result != -1) {
					updateConversationForMuliSend(userSysId, info);
					// type 2 carries a media attachment
					if (info.getMsgType() == 2
							&& info.getMediaIndex() != null) {
						mediaIndexAdapter.insertMediaIndex(info.getMediaIndex());
					}
				}
			}
			
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		
		return result;
	}
	
	/**
	 * Returns the deleted row count. It returns -1 on empty arguments, on the deleteAll shortcut,
	 * when the message isn't found, or on an exception.
	 */
	public synchronized int deleteByMsgId(String userSysId, String msgId) {
        int result = -1;
        try {
            if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(msgId)) {
                return result;
            }
            // The count covers only status-2 rows. With zero or one such row, every multi-send row
            // of the user goes through deleteAll, whatever msgId was passed, and -1 is returned.
            int count = queryMultisendCount(userSysId);
            if (count < 2) {
                deleteAll(userSysId);
                return result;
            }
            MultiSendMessageModel info = queryByMsgId(userSysId, msgId);
            if (info != null) {
            	// Read before the delete so it can be compared with msgId, since after the delete
            	// this message can no longer show up as the latest.
            	MultiSendMessageModel lastInfo = queryLastMsg(userSysId);
                Uri uri = Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_ALL_URI, userSysId);
                String where = "userSysId=? AND msgId=?";
                result = cr.delete(uri, where, new String[] {
                        userSysId, msgId
                });
                if (result > 0) {
                    // Media index rows are removed only if a row was actually deleted and it was
                    // of type 2.
                    if (info.getMsgType() == 2) {
                        mediaIndexAdapter.deleteByMsgId(msgId);
                    }
                }
                // the deleted message was the latest one, so refresh the conversation entry
                if (lastInfo != null
                        && StringUtil.equals(msgId, lastInfo.getMsgId())) {
                    // Queried again after the delete so the conversation points at the new latest
                    // message.
                    updateConversationForMuliSend(userSysId,
                            queryLastMsg(userSysId));
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return result;
    }

    /**
     * Clears all multi-send data of the user in this order: media rows, message rows, the
     * conversation entry, then files on a separate thread. Returns the row count from the second
     * delete, or -1 if an exception occurs.
     */
    public synchronized int deleteAll(String userSysId) {
        int result = -1;
        try {
            // Queried before any delete so the media rows still exist. The cursor is not closed
            // here but handed to the thread below.
            Cursor cursor = queryAllMediaMsg(userSysId);

            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_DELETE_MESSAGE_MEDIA_URI,
                    userSysId);
            cr.delete(uri, null, null);
            uri = Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_LAST_URI, userSysId);
            // Only this delete's count is returned; the count from the media delete above is
            // dropped.
            result = cr.delete(uri, null, null);
            conversationAdapter.deleteByConversationId(userSysId,
                    "008",
                    11);

            // The thread starts only when at least one media row exists, and it receives the
            // cursor already positioned on the first row.
            if (cursor != null && cursor.moveToFirst()) {
                DeleteMediaFileThread deleteThread = new DeleteMediaFileThread(
                        cursor);
                deleteThread.start();
            }

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return result;
    }
	
    /**
     * Writes the map's entries as columns of one message and returns the affected row count. It
     * returns -1 on empty ids, a null or empty map, or an exception.
     */
    public int update(String userSysId, String msgId, Map<String, Object> values){
    	int result = -1;
        try {
            if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(msgId)
                    || values == null
                    || values.size() <= 0) {
                return result;
            }

            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_MSGID_URI, new StringBuilder(userSysId).append("/").append(msgId).toString());
            ContentValues contentvalues = AdapterUtil
                    .getContentValuesFromMap(values);
            String where = "userSysId=? AND msgId=?";
            result = cr.update(uri, contentvalues, where, new String[] {
            		userSysId, msgId
            		});
            // String.valueOf makes Integer 2 and String "2" match alike, while a map without
            // msgStatus gives "null" and skips the refresh. The message is read back so the
            // conversation gets all its stored fields, not only the changed ones.
            if (StringUtil.equals(String.valueOf(values.get("msgStatus")), String.valueOf(2))) {
                MultiSendMessageModel msg = queryByMsgId(userSysId, msgId);
                updateConversationForMuliSend(userSysId, msg);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return result;
    }
    
	/**
	 * Returns a cursor the caller must close, or null on empty ids or an error. The path is
	 * userSysId/msgId, for example u1/m7.
	 */
	public Cursor queryByMsgIdWithCursor(String userSysId, String msgId) {
        Cursor cursor = null;

        try {
            if (StringUtil.isNullOrEmpty(userSysId) || StringUtil.isNullOrEmpty(msgId)) {
                return cursor;
            }

            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_QUERY_SELECTION_URI,
                    new StringBuilder(userSysId).append("/").append(msgId).toString());
            cursor = cr.query(uri, null, null, null, null);

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return cursor;
    }
	
    /**
     * Builds a model from the first row only and closes the cursor in every case; returns null if
     * no row matches.
     */
    public MultiSendMessageModel queryByMsgId(String userSysId, String msgId) {
        Log.debug(
                "MultiSendMessageDbAdapter", 
                "queryByMsgId, userSysId: " + userSysId + ", msgId: "
                        + msgId);
        MultiSendMessageModel info = null;
        Cursor cursor = null;

        try {
            cursor = queryByMsgIdWithCursor(userSysId, msgId);

            if (cursor != null && cursor.moveToFirst()) {
                info = parseCursorToMultiSendMessageModel(cursor);
            }

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }

        return info;
    }
    
    /**
     * Returns an unclosed cursor over all multi-send rows of the user, or null when userSysId is
     * empty or the query fails.
     */
    public Cursor queryAllWithCursor(String userSysId) {
        Cursor cursor = null;

        try {
            if (StringUtil.isNullOrEmpty(userSysId)) {
                return cursor;
            }

            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_QUERY_BY_USERSYSID_URI,
            		userSysId);
            cursor = cr.query(uri, null, null, null, null);

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return cursor;
    }
    
    /**
     * Returns null rather than an empty list when there are no rows or the query fails. Each row
     * becomes one model, in cursor order.
     */
    public List<MultiSendMessageModel> queryAll(String userSysId) {
    	List<MultiSendMessageModel> list = null;
    	Cursor cursor = null;
    	MultiSendMessageModel info;
    	try {
    		cursor = queryAllWithCursor(userSysId);
    		
    		if (cursor != null && cursor.moveToFirst()) {
    			list = new ArrayList<MultiSendMessageModel>();
    			
    			while (!cursor.isAfterLast()) {
    				info = parseCursorToMultiSendMessageModel(cursor);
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
     * Returns an unclosed cursor from the last-message URI, or null for an empty id or an error.
     */
    private Cursor queryLastMsgWithCursor(String userSysId) {
        Cursor cursor = null;

        try {
            if (StringUtil.isNullOrEmpty(userSysId)) {
                return cursor;
            }

            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_LAST_URI,
                    userSysId);
            cursor = cr.query(uri, null, null, null, null);

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return cursor;
    }
    
    /**
     * Supplies the latest message that deleteByMsgId uses to spot and replace the conversation's
     * last message; null when none is found.
     */
    private MultiSendMessageModel queryLastMsg(String userSysId) {
        MultiSendMessageModel info = null;
        Cursor cursor = null;
        try {
            cursor = queryLastMsgWithCursor(userSysId);

            if (cursor != null && cursor.moveToFirst()) {
                info = parseCursorToMultiSendMessageModel(cursor);
            }

        } catch (Exception e) {
            DatabaseHelper.printException(e);

        } finally {
            DatabaseHelper.closeCursor(cursor);
        }

        return info;
    }
    
    /**
     * Returns the number of the user's status-2 rows, or 0 for an empty id, no rows, or an error.
     */
    private int queryMultisendCount(String userSysId) {
        int result = 0;
        Cursor cursor = null;
        try {
            if (StringUtil.isNullOrEmpty(userSysId)) {
                return result;
            }

            Uri uri = URIField.MULTISEND_MESSAGE_QUERY_URI;
            String where = "userSysId=? AND msgStatus=?";
            // counts only messages with status 2 (sent successfully)
            cursor = cr.query(uri, null, where, new String[] {
                    userSysId, String.valueOf(2)
            }, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getCount();
            }

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }

        return result;
    }

    /**
     * Returns an unclosed cursor over the user's media rows, which deleteAll hands to the
     * file-deleting thread.
     */
    private Cursor queryAllMediaMsg(String userSysId) {
        Cursor cursor = null;

        try {
            if (StringUtil.isNullOrEmpty(userSysId)) {
                return cursor;
            }
            Uri uri = Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_MEDIA_URI, 
            		userSysId);
            cursor = cr.query(uri, null, null, null, null);

        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return cursor;
    }
    
	/**
	 * Reads only the current row; the caller positions the cursor and closes it.
	 */
	private MultiSendMessageModel parseCursorToMultiSendMessageModel(
			Cursor cursor) {
		MultiSendMessageModel info = new MultiSendMessageModel();

		info.setMsgId(cursor.getString(cursor
				.getColumnIndex("msgId")));
		info.setMsgSequence(cursor.getString(cursor
				.getColumnIndex("msgSequence")));
		info.setMsgStatus(cursor.getInt(cursor
				.getColumnIndex("msgStatus")));
		info.setMsgTime(cursor.getString(cursor
				.getColumnIndex("msgTime")));
		info.setMsgType(cursor.getInt(cursor
				.getColumnIndex("msgType")));
		info.setMsgContent(cursor.getString(cursor
				.getColumnIndex("msgContent")));
		
		info.setReceiversName(cursor.getString(cursor.getColumnIndex(
				"receiversName")));
		info.setRecvAddressList(cursor.getString(cursor.getColumnIndex(
						"recvAddressList")));
		info.setRecvNumber(cursor.getInt(cursor.getColumnIndex(
				"recvNumber")));
		
		// media columns are present only when the query joined the media index
		int mediaIndex = cursor.getColumnIndex("mediaId");
		// A media model is attached only when mediaId is non-empty; otherwise no media model is
		// set on info.
		if (mediaIndex != -1
				&& !StringUtil.isNullOrEmpty(cursor.getString(mediaIndex))) {
			MediaIndexModel media_model = new MediaIndexModel();
			// The mediaId column value is stored as the media model's msgId.
			media_model.setMsgId(cursor.getString(mediaIndex));
			media_model.setMediaType(cursor.getInt(cursor
					.getColumnIndex("mediaType")));
			media_model.setMediaSize(cursor.getString(cursor
					.getColumnIndex("mediaSize")));
			media_model.setMediaPath(cursor.getString(cursor
					.getColumnIndex("mediaFilePath")));
			media_model.setMediaSmallPath(cursor.getString(cursor
					.getColumnIndex("mediaSmallFilePath")));
			media_model.setMediaURL(cursor.getString(cursor
					.getColumnIndex("mediaURL")));
			media_model.setMediaSmallURL(cursor.getString(cursor
					.getColumnIndex("mediaSmallURL")));
			media_model.setPlayTime(cursor.getInt(cursor
					.getColumnIndex("playTime")));
			info.setMediaIndex(media_model);
		}

		return info;
	}
	
	/**
	 * Maps model fields to the column names used by insert. userSysId comes from the argument, not
	 * from the model.
	 */
	private ContentValues setValues(String userSysId, MultiSendMessageModel info) {
		ContentValues values = new ContentValues();
		values.put("userSysId", userSysId);
		values.put("msgId", info.getMsgId());
		values.put("msgSequence", info.getMsgSequence());
		values.put("msgStatus", info.getMsgStatus());
		values.put("msgTime", info.getMsgTime());
		values.put("msgType", info.getMsgType());
		values.put("msgContent", info.getMsgContent());
		
		values.put("recvAddressList", info.getRecvAddressList());
		values.put("receiversName", info.getReceiversName());
		values.put("recvNumber", info.getRecvNumber());
		
		return values;
	}
    
    // keeps the "008" multi-send conversation entry in sync with a successfully sent message
    private void updateConversationForMuliSend(String userSysId, MultiSendMessageModel info) {
    	// Messages with any other status leave the conversation unchanged, so only status-2
    	// messages become its last message.
    	if (info.getMsgStatus() == 2) {
    		Cursor cursor = conversationAdapter.queryByConversationIdWithCursor(
                    userSysId, "008");
            // Only existence matters, so the cursor is closed before either branch runs.
            boolean exists = cursor != null && cursor.getCount() > 0;
            DatabaseHelper.closeCursor(cursor);
            if (exists) {
                // Keys are conversation column names, and the message status goes into
                // lastMsgStatus.
                Map<String, Object> maps = new HashMap<String, Object>();
                maps.put("msgId", info.getMsgId());
                maps.put("msgSequence", info.getMsgSequence());
                maps.put("msgContent", info.getMsgContent());
                maps.put("msgType", info.getMsgType());
                maps.put("lastMsgStatus", info.getMsgStatus());
                maps.put("msgTime", info.getMsgTime());
                conversationAdapter.updateByConversationId(userSysId,
                        "008", maps);
            } else {
                ConversationModel conversation = new ConversationModel();

                conversation.setConversationId("008");
                conversation.setConversationType(11);
                conversation.setLastMsgId(info.getMsgId());
                conversation.setLastMsgSequence(info.getMsgSequence());
                conversation.setLastMsgStatus(info.getMsgStatus());
                conversation.setLastMsgType(info.getMsgType());
                String time = info.getMsgTime();
                // Only this new-entry branch fills a missing time with the current time; the
                // update branch passes a null msgTime through as is.
                if (time == null) {
                    time = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                }
                conversation.setLastTime(time);
                conversation.setLastMsgContent(info.getMsgContent());
                conversation.setUserSysId(userSysId);
                conversationAdapter.insertConversation(
                        userSysId, conversation);
            }
    	}
    }
	
}
