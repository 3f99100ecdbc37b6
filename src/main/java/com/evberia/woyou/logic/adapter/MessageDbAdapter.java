/*
 * Wraps the app's message content provider: it builds provider URIs from user, conversation and
 * message ids, writes rows through a ContentResolver, and reads rows back into MessageModel
 * objects through parseCursorToMessageModel. Writes that change a conversation's newest message,
 * status or unread count also keep the conversation table in step through ConversationDbAdapter.
 * Messages of type 2 have their media index rows written or removed through MediaIndexAdapter. The
 * single instance comes from getInstance, which wires both helper adapters before returning it.
 * Methods ending in WithCursor hand back an open Cursor the caller must close; most others close
 * their cursor, catch exceptions, print them through DatabaseHelper and return -1, 0 or null.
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
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls are not confined to one thread: only the two delete methods are synchronized on the
 * instance, and insertMessage and the update methods take no lock, so concurrent writers rely on
 * the provider for ordering.
 */
public class MessageDbAdapter {

    private static final String TAG = "MessageDbAdapter";

    /**
     * Default page size of 50 rows; the paging queries below take their count as an argument, so
     * this value applies only where a caller passes it in.
     */
    public static final int PER_PAGE_COUNT = 50;

    /**
     * Resolver of the Context given to the first getInstance call; later contexts are ignored, so
     * every provider call in this class goes through this one resolver.
     */
    private ContentResolver cr;

    /**
     * Lazily created singleton, guarded by the static synchronized getInstance.
     */
    private static MessageDbAdapter instance;

    /** 写入消息的锁对象 */
    private static final byte[] writeMessageLock = new byte[0];

    /**
     * Used to create, update or delete the conversation row whenever a write here changes a
     * conversation's last message, status or unread count.
     */
    private ConversationDbAdapter conversationAdapter;

    /**
     * Receives the media index inserts and deletes for messages of type 2.
     */
    private MediaIndexAdapter mediaIndexAdapter;

    /**
     * Private so that instances come only from getInstance, which also fills in the two adapter
     * fields this constructor leaves null.
     */
    private MessageDbAdapter(Context context) {
        cr = context.getContentResolver();
    }

    /**
     * Creates the singleton on the first call and assigns both helper adapters inside the same
     * synchronized block, so no caller can receive an instance whose adapters are still null. The
     * context argument matters only on that first call.
     */
    public static synchronized MessageDbAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDbAdapter(context);
            instance.conversationAdapter = ConversationDbAdapter
                    .getInstance(context);
            instance.mediaIndexAdapter = MediaIndexAdapter.getInstance(context);
        }

        return instance;
    }

    /**
     * @param msgId
     *            空时入库，否则更新
     * @param woyouIdRemote
     *            conversation
     * @param msgStatus
     *            入库时的msgStatus
     * @param callPeriod
     *            入库时的msgContent
     * @param recvOrSend
     *            发送or接受
     */
    public String exeSqlVoipMessage(String msgId, String woyouIdRemote,
            int msgStatus, String callPeriod, int recvOrSend) {
        // Stays empty on the update path, so a caller gets a new id back only when a row was
        // inserted.
        String newMsgId = "";

        if (StringUtil.isNullOrEmpty(msgId)) {// 空时入库
            MessageModel msgModel = new MessageModel();
            // The generated id becomes the returned value, which a caller can pass back later as
            // msgId to take the update path for the same call record.
            newMsgId = MessageUtils.generateMsgId();

            msgModel.setMsgId(newMsgId);
            msgModel.setFriendUserId(woyouIdRemote);
            // The current time is formatted here with the same TIMESTAMP_DF that insertMessage
            // uses for its own fallback.
            msgModel.setMsgTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
            msgModel.setMsgType(5);
            msgModel.setMsgContent(callPeriod);
            msgModel.setMsgSendOrRecv(recvOrSend);
            msgModel.setMsgStatus(msgStatus);

            // Inserted for the configured user with conversation type 1, so insertMessage also
            // creates or refreshes the conversation row. The row id is only logged; -1 in the log
            // means no row was inserted.
            long result = insertMessage(
                    Config.getInstance().getUserid(), 1,
                    msgModel);
            Log.info(TAG, "VOIP_db_exeSqlVoipMessage result:" + result);
        } else {// 更新
            // Only status, content and direction change. Because msgStatus is one of the keys,
            // updateByMsgId also recomputes the conversation's last status; woyouIdRemote serves
            // as the conversation id.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("msgStatus", msgStatus);
            params.put("msgContent", callPeriod);
            params.put("msgSendOrRecv", recvOrSend);
            updateByMsgId(Config.getInstance().getUserid(), woyouIdRemote, msgId, params);
        }
        return newMsgId;
    }

    /**
     * 说明：插入消息包括插入聊天流水和最后一条消息的摘要, 如果会话列表里没有改会话，则插入会话信息 <br>
     * 建议在执行此方法前做插入消息Id重复校验
     * 
     * @param msg
     */
    public long insertMessage(String userSysId, int conversationType,
            MessageModel msg) {
        // Holds -1 until the provider returns a URI; afterwards it keeps the new row id even if a
        // later conversation update throws.
        long result = -1;
        try {
            if (msg != null) {
                String conversationId = msg.getFriendUserId();
                // The friend id doubles as conversation id and URI segment; without it nothing is
                // written and -1 is returned.
                if (StringUtil.isNullOrEmpty(conversationId)) {
                    return result;
                }
                // Direction 1 writes through the send URI and 2 through the receive URI; any other
                // value writes nothing and returns -1.
                int sendOrRecv = msg.getMsgSendOrRecv();
                if (sendOrRecv == 1) {
                    // The path is conversationId/msgId, e.g. conversation "c9" and message "m1"
                    // append "c9/m1" to MESSAGE_SEND_URI.
                    Uri sendUri = Uri.withAppendedPath(URIField.MESSAGE_SEND_URI, conversationId + "/" + msg.getMsgId());
                    Log.debug(TAG, "sendUri:" + sendUri);
                    ContentValues cv = new ContentValues();
                    cv.put("userSysId", userSysId);
                    cv.put("msgId", msg.getMsgId());
                    cv.put("msgSequence", msg.getMsgSequence());
                    cv.put("friendUserId", msg.getFriendUserId());
                    // The direction column is written as this branch's constant, not re-read from
                    // the model.
                    cv.put("msgSendOrRecv", 1);

                    // A missing time falls back to now, so the msgTime column is never left empty;
                    // the conversation code below applies the same fallback separately.
                    String timeStamp = msg.getMsgTime();
                    if (StringUtil.isNullOrEmpty(timeStamp)) {
                        timeStamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                    }
                    cv.put("msgTime", timeStamp);
                    cv.put("msgContent", msg.getMsgContent());
                    int msgType = msg.getMsgType();
                    // For media messages the index row is written before the message row and
                    // regardless of what the insert later returns; a null media index is skipped.
                    if (2 == msgType) {
                        MediaIndexModel mediaIndex = msg.getMediaIndex();
                        if (mediaIndex != null) {
                            mediaIndexAdapter.insertMediaIndex(mediaIndex);
                        }
                    }
                    cv.put("msgType", msgType);
                    cv.put("msgStatus", msg.getMsgStatus());
                    // The insert result is the only gate for the conversation work below: a null
                    // URI leaves result at -1 and the conversation untouched.
                    Uri resultUri = cr.insert(sendUri, cv);
                    if (resultUri != null) {
                        // parseId reads the trailing numeric path segment of the returned URI as
                        // the new row id.
                        result = ContentUris.parseId(resultUri);
                        // Conversation type 3 stores the message only; every other type creates or
                        // refreshes the conversation summary.
                        if (conversationType != 3) {
                            ConversationModel conversation = conversationAdapter.queryByConversationId(userSysId, conversationId);
                            // No conversation yet: one is inserted whose last-message fields copy
                            // this message. The send branch never sets or changes an unread count.
                            if (conversation == null) {
                                ConversationModel cm = new ConversationModel();
                                cm.setConversationId(conversationId);
                                cm.setConversationType(conversationType);
                                String timestamp = msg.getMsgTime();
                                if (StringUtil.isNullOrEmpty(timestamp)) {
                                    timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                                }
                                cm.setLastTime(timestamp);
                                cm.setLastMsgId(msg.getMsgId());
                                int msgtype = msg.getMsgType();
                                cm.setLastMsgType(msgtype);
                                cm.setLastMsgStatus(msg.getMsgStatus());
                                cm.setLastMsgContent(msg.getMsgContent());
                                conversationAdapter.insertConversation(userSysId, cm);
                            } else {
                                // Existing conversation: the same summary fields go through a
                                // column map keyed by msgId, msgType, lastMsgStatus, msgContent
                                // and msgTime; unreadMsg is not in this map.
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("msgId", msg.getMsgId());
                                params.put("msgType", msg.getMsgType());
                                params.put("lastMsgStatus", msg.getMsgStatus());
                                params.put("msgContent", msg.getMsgContent());
                                String timestamp = msg.getMsgTime();
                                if (StringUtil.isNullOrEmpty(timestamp)) {
                                    timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                                }
                                params.put("msgTime", timestamp);
                                conversationAdapter.updateByConversationId(userSysId, conversation.getConversationId(), params);
                            }
                        }
                    }
                } else if (sendOrRecv == 2) {
                    // Mirrors the send branch with the receive URI and direction 2; it differs
                    // only in how media indexes are stored and in the unread count.
                    Uri receiveUri = Uri.withAppendedPath(URIField.MESSAGE_RECEIVER_URI, conversationId + "/" + msg.getMsgId());
                    ContentValues cv = new ContentValues();
                    cv.put("userSysId", userSysId);
                    cv.put("msgId", msg.getMsgId());
                    cv.put("msgSequence", msg.getMsgSequence());
                    cv.put("friendUserId", msg.getFriendUserId());
                    cv.put("msgSendOrRecv", 2);

                    String timeStamp = msg.getMsgTime();
                    if (StringUtil.isNullOrEmpty(timeStamp)) {
                        timeStamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                    }
                    cv.put("msgTime", timeStamp);
                    cv.put("msgContent", msg.getMsgContent());
                    int msgType = msg.getMsgType();
                    if (2 == msgType) {
                        MediaIndexModel mediaIndex = msg.getMediaIndex();
                        if (mediaIndex != null) {
                            // Media type 2 goes through insertMediaIndexForAuto, every other media
                            // type through insertMediaIndex.
                            if (mediaIndex.getMediaType() == 2) {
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
                        result = ContentUris.parseId(resultUri);
                        if (conversationType != 3) {
                            ConversationModel conversation = conversationAdapter.queryByConversationId(userSysId, conversationId);
                            if (conversation == null) {
                                ConversationModel cm = new ConversationModel();
                                cm.setConversationId(conversationId);
                                cm.setConversationType(conversationType);
                                String timestamp = msg.getMsgTime();
                                if (StringUtil.isNullOrEmpty(timestamp)) {
                                    timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                                }
                                cm.setLastTime(timestamp);
                                cm.setLastMsgId(msg.getMsgId());
                                int msgtype = msg.getMsgType();
                                cm.setLastMsgType(msgtype);
                                cm.setLastMsgStatus(msg.getMsgStatus());
                                cm.setLastMsgContent(msg.getMsgContent());
                                // A new conversation starts with one unread message unless this
                                // message's status equals the MSGSTATUS_CALL_CLOSE code, in which
                                // case the model's own default is kept.
                                if (Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.codeValue != msg.getMsgStatus()) {
                                    cm.setUnReadmsg(1);
                                }
                                conversationAdapter.insertConversation(userSysId, cm);
                            } else {
                                // Read before building the update so it can be incremented, e.g. 4
                                // stored unread becomes 5; a status equal to the
                                // MSGSTATUS_CALL_CLOSE code writes 4 back unchanged.
                                int unread = conversation.getUnReadmsg();
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("msgId", msg.getMsgId());
                                params.put("msgType", msg.getMsgType());
                                params.put("lastMsgStatus", msg.getMsgStatus());
                                params.put("msgContent", msg.getMsgContent());
                                String timestamp = msg.getMsgTime();
                                if (StringUtil.isNullOrEmpty(timestamp)) {
                                    timestamp = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
                                }
                                params.put("msgTime", timestamp);
                                if (Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.codeValue != msg.getMsgStatus()) {
                                    params.put("unreadMsg", unread + 1);
                                } else {
                                    params.put("unreadMsg", unread);
                                }
                                conversationAdapter.updateByConversationId(userSysId, conversation.getConversationId(), params);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is printed and the current result returned, so a caller holding a row
            // id cannot tell whether the conversation update also succeeded.
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 删除某once下某条消息记录
     * 
     * @param userSysId
     *            userId和woyouId标识
     * @param msgId
     *            消息msgId
     * @param msgType
     *            消息类型
     * @param conversationId
     *            会话ID
     * @return
     */
    public synchronized int deleteByMsgId(String userSysId, String msgId, int msgType, String conversationId) {
        // -1 for invalid input, a missing message or an exception; otherwise the count of rows the
        // provider reports deleted.
        int result = -1;
        // Both cursors are closed in finally on every path, including the early return below.
        Cursor lastMsgCursor = null;
        Cursor newLastMsgCursor = null;
        try {
            // All three ids must be non-empty and msgType non-zero; otherwise only a warning is
            // logged and -1 returned.
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(msgId)
                    && !StringUtil.isNullOrEmpty(conversationId)
                    && msgType != 0) {

                Uri messageUri = Uri.withAppendedPath(
                        URIField.MESSAGE_HISTORY_URI, conversationId);

                // 查询待删除的消息
                MessageModel oldMsg = queryByMsgId(userSysId, msgId);
                // Returning here still runs the finally block, where both cursors are still null.
                if (oldMsg == null) {
                    return -1;
                }

                // 判断删除的是否是会话的最后一条消息
                MessageModel lastMsg = null;
                // Read before the delete: once the row is gone it could no longer be told whether
                // the deleted message was the conversation's last, which decides whether the
                // conversation row needs changing.
                lastMsgCursor = queryLastMsgByConversationIdWithCursor(
                        userSysId, conversationId);
                if (lastMsgCursor != null && lastMsgCursor.moveToFirst()) {
                    lastMsg = parseCursorToMessageModel(lastMsgCursor);
                }

                // The caller's msgType, not the stored one, decides whether the media index row is
                // removed before the message row.
                if (msgType == 2) {
                    // delete media index
                    mediaIndexAdapter.deleteByMsgId(msgId);
                }

                // delete chat history
                result = cr.delete(messageUri,
                        "userSysId=? AND msgId=?",
                        new String[] { userSysId, msgId });

                // 删除会话的最后一条消息，则需更新会话表
                if (lastMsg != null && msgId.equals(lastMsg.getMsgId())) {
                    // Queried again after the delete, so this cursor now yields the conversation's
                    // new last message, if any remains.
                    newLastMsgCursor = queryLastMsgByConversationIdWithCursor(
                            userSysId, conversationId);
                    if (newLastMsgCursor != null
                            && newLastMsgCursor.moveToFirst()) {// 表明有新的最后一条，只需更新对应会话表
                        MessageModel newLastMsg = parseCursorToMessageModel(newLastMsgCursor);
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("msgId", newLastMsg.getMsgId());
                        params.put("msgType", newLastMsg.getMsgType());
                        params.put("msgContent", newLastMsg.getMsgContent());
                        params.put("lastMsgStatus", newLastMsg.getMsgStatus());
                        conversationAdapter.updateByConversationId(userSysId, conversationId, params);
                    } else {// 表明没有最后一条消息，需要删除对应的会话记录
                        // With no message left in the conversation, the conversation row itself is
                        // deleted through ConversationDbAdapter.
                        conversationAdapter.deleteByConversationId(userSysId, conversationId, 1);
                    }
                }
                Log.debug(TAG, "deleteByMsgId, result = " + result);
            } else {
                Log.warn(TAG, "deleteByMsgId fail, msgId is null...");
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(lastMsgCursor);
            DatabaseHelper.closeCursor(newLastMsgCursor);
        }
        return result;
    }

    /**
     * @param userSysId
     *            清空聊天历史记录
     * @param conversationId
     *            会话Id
     */
    public synchronized void deleteByConversationId(String userSysId,
            String conversationId) {
        // Synchronized on the instance like deleteByMsgId, so the two deletes do not interleave;
        // empty ids make the call a no-op.
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {

                // query media index and delete media index
                Uri queryMediaUri = Uri.withAppendedPath(
                        URIField.MESSAGE_QUERY_MEDIAINDEX_URI, userSysId + "/"
                                + conversationId);
                // Media rows are queried before anything is deleted, so their details are still
                // readable for the thread started at the end.
                Cursor mediaCursor = cr.query(queryMediaUri, null, null, null,
                        null);

                Uri deleteMsgMediaUri = Uri.withAppendedPath(
                        URIField.MESSAGE_DELETE_MEDIAINDEX_URI, userSysId + "/"
                                + conversationId);
                // Media index rows are removed first, then the conversation's messages.
                cr.delete(deleteMsgMediaUri, null, null);

                // delete from chat history
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_BY_CONVERSTION_URI,
                        userSysId + "/" + conversationId);
                // Messages are deleted by user/conversation path alone; the conversation row
                // itself is not touched here.
                cr.delete(uri, null, null);

                // delete the media
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    // DeleteMediaFileThread is started with the media cursor only when that cursor
                    // has at least one row, and the cursor is passed to it without being closed
                    // here.
                    new DeleteMediaFileThread(mediaCursor).start();
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
    }

    /**
     * @param userSysId
     *            把某个会话的所有消息变更为已读状态
     * @param conversationId
     *            会话ID
     */
    public int changeAllMsgToReaded(String userSysId, String conversationId) {
        // Count of rows the provider reports updated; stays 0 for empty ids or on an exception.
        int count = 0;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                Uri uri = Uri.withAppendedPath(
                        URIField.MESSAGE_CHANGE_MSGSTATUS_URI, userSysId + "/"
                                + conversationId);
                // No values or selection are passed: which columns change is decided by the
                // provider behind MESSAGE_CHANGE_MSGSTATUS_URI for this user/conversation path.
                count = cr.update(uri, null, null, null);
                // The conversation's last status is then recomputed and its unread count set to 0
                // in the same conversation update.
                changeLastMsgStatusInConversation(userSysId, conversationId, true);
            } else {
                Log.warn(TAG, "changeAllMsgToReaded fail....");
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return count;
    }

    /**
     * 
     * @param userSysId
     *            应用启动时把所有消息状态设为失败（发送中、接收中的消息） 请确保运行在子线程
     */
    public void changeAllMsgStatusToFail(String userSysId,
            List<String> conversationIdList) {
        try {
            // A null or empty list, or an empty user id, does nothing.
            if (!StringUtil.isNullOrEmpty(userSysId) && conversationIdList != null && conversationIdList.size() > 0) {
                ContentValues cv = new ContentValues();
                // In each listed conversation, rows with status 1 or 100 become 101; e.g. a row at
                // 100 becomes 101 while one at 3 is untouched.
                cv.put("msgStatus", 101);
                for (String conversationId : conversationIdList) {
                    // The conversation id appears both in the URI path and as the friendUserId
                    // argument of the selection.
                    Uri uri = Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI, conversationId);
                    cr.update(uri, cv,
                            "userSysId=? AND (msgStatus=? OR msgStatus=?) AND friendUserId=?",
                            new String[] { userSysId, String.valueOf(1),
                                    String.valueOf(100), conversationId });
                    // Each conversation is also marked read, which resets its unread count to 0
                    // and recomputes its last status.
                    changeAllMsgToReaded(userSysId, conversationId);
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
    }

    /**
     * 应用启动时把所有消息状态设为失败（发送中、接收中的消息） 请确保运行在子线程
     */
    public void changeAllMsgStatusToFail() {
        // The only method in this class that takes writeMessageLock. It covers every user and
        // conversation at once, touches no conversation row and has no try block, so provider
        // exceptions reach the caller.
        synchronized (writeMessageLock) {
            Uri uri = URIField.MESSAGE_URI;
            ContentValues cv = new ContentValues();
            cv.put("msgStatus", 101);
            cr.update(uri, cv,
                    "msgStatus=? OR msgStatus=? ",
                            new String[] { String.valueOf(1),
                                    String.valueOf(100) });
        }
    }

    /**
     * 
     * @param conversationId
     *            会话Id
     * @param toStatus
     *            转变为status
     * @return int result
     */
    public int changeMsgStatusByConversationId(String userSysId,
            String conversationId, int toStatus) {
        // -1 for empty ids or on an exception, otherwise the number of rows updated.
        int result = -1;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(conversationId)) {
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI, conversationId);
                ContentValues cv = new ContentValues();
                cv.put("msgStatus", toStatus);
                // Only rows with msgSendOrRecv 1 and status 2 or 3 move to toStatus; the five
                // arguments bind to the five placeholders in order.
                result = cr.update(uri, cv,
                        "userSysId=? AND friendUserId=? AND msgSendOrRecv=? AND msgStatus IN (?,?)",
                                new String[] { userSysId, conversationId,
                                        String.valueOf(1),
                                        String.valueOf(2),
                                        String.valueOf(3) });
                // The conversation's last status is recomputed while its unread count is left as
                // stored.
                changeLastMsgStatusInConversation(userSysId, conversationId, false);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 根据msgId更新msg
     * 
     * @param conversationId
     *            会话Id
     * @param msgId
     *            消息ID
     * @param params
     *            更新的字段 key或id <column name,value>
     */
    public int updateByMsgId(String userSysId, String conversationId, String msgId,
            Map<String, Object> params) {
        // -1 when the input check fails or on an exception; otherwise the provider's updated row
        // count.
        int result = -1;
        try {
            // Requires non-empty msgId and conversationId and a non-empty params map; otherwise a
            // warning is logged and -1 returned.
            if (!StringUtil.isNullOrEmpty(msgId)
                    && !StringUtil.isNullOrEmpty(conversationId)
                    && !StringUtil.isNullOrEmpty(msgId) && params != null
                    && params.size() > 0) {
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI,
                        conversationId);
                ContentValues cv = new ContentValues();
                boolean hasMsgStatus = false;
                // Every value is stored as text: null becomes "" and others go through value + "",
                // e.g. Integer 3 is written as "3".
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value == null) {
                        cv.put(key, "");
                    } else {
                        // Only a non-null msgStatus entry triggers the conversation refresh below;
                        // a null one is written as "" without it.
                        if (StringUtil.equals(key, "msgStatus")) {
                            hasMsgStatus = true;
                        }
                        cv.put(key, value + "");
                    }
                }
                result = cr.update(uri, cv, "userSysId=? AND msgId=?",
                        new String[] { userSysId, msgId });
                // The conversation's last status is recomputed because the changed row may be its
                // last message; the unread count is kept.
                if (hasMsgStatus) {
                    changeLastMsgStatusInConversation(userSysId, conversationId, false);
                }
                Log.debug(TAG, "updateMsg, result = " + result);
            } else {
                Log.warn(TAG, "updateMsg fail, msgId or params is null...");
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * 通过消息序号更新消息记录
     * 
     * @param userSysId
     * @param conversationId
     * @param msgSequence
     * @param params
     */
    public int updateByMsgSequence(String userSysId, String conversationId,
            String msgSequence, Map<String, Object> params) {
        int result = -1;
        try {
            // Unlike updateByMsgId, an empty params map passes this check and reaches the provider
            // update.
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(conversationId)
                    && !StringUtil.isNullOrEmpty(msgSequence) && params != null) {
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI,
                        conversationId);
                ContentValues cv = new ContentValues();
                boolean hasMsgStatus = false;
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value == null) {
                        cv.put(key, "");
                    } else {
                        if (StringUtil.equals(key, "msgStatus")) {
                            hasMsgStatus = true;
                        }
                        cv.put(key, value + "");
                    }
                }
                // Matches on sequence plus friend id, so the same sequence in another conversation
                // is not touched.
                result = cr.update(uri, cv, "userSysId=? AND msgSequence=? AND friendUserId=?",
                        new String[] { userSysId, msgSequence, conversationId });
                if (hasMsgStatus) {
                    // Same refresh rule as updateByMsgId: only a non-null msgStatus entry
                    // recomputes the conversation's last status.
                    changeLastMsgStatusInConversation(userSysId, conversationId, false);
                }
                Log.debug(TAG, "updateByMsgSequence, result = " + result);
            } else {
                Log.warn(TAG, "updateByMsgSequence fail, msgSequence or params is null...");
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return result;
    }

    /**
     * @param userSysId
     *            userId和woyouId标识
     * @param conversationId
     *            会话id
     * @return 会话的所有消息
     */
    public List<MessageModel> queryByConversationId(String userSysId,
            String conversationId) {
        // Stays null when no rows match or the query fails, so callers check for null rather than
        // for an empty list.
        List<MessageModel> list = null;
        Cursor cursor = null;
        try {
            cursor = queryByConversationIdWithCursor(userSysId, conversationId);
            // moveToFirst returns false for an empty cursor, which leaves the list null.
            if (cursor != null && cursor.moveToFirst()) {
                list = new ArrayList<MessageModel>();
                while (!cursor.isAfterLast()) {
                    MessageModel info = parseCursorToMessageModel(cursor);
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
     * @param userSysId
     *            userId和woyouId标识
     * @param conversationId
     *            会话id
     * @return Cursor
     */
    public Cursor queryByConversationIdWithCursor(String userSysId,
            String conversationId) {
        // Only conversationId is checked, userSysId is bound as given; the caller must close the
        // returned cursor.
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(conversationId)) {
                Uri uri = URIField.MESSAGE_QUERY_URI;
                // Rows come back ordered by the msgTime column as stored, which is text formatted
                // through TIMESTAMP_DF.
                cursor = cr.query(uri, null, "userSysId=? AND friendUserId=?",
                        new String[] { userSysId, conversationId },
                        "msgTime");
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * Counts a conversation's messages by querying only the _ID column and reading the cursor's
     * row count; 0 for an empty conversation id or on an exception.
     */
    public int queryCountInConversation(String userSysId, String conversationId) {
        int result = 0;
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(conversationId)) {
                Uri uri = URIField.MESSAGE_QUERY_URI;
                cursor = cr.query(uri, new String[] { "_ID" },
                        "userSysId=? AND friendUserId=?",
                        new String[] { userSysId, conversationId }, null);
                if (cursor != null) {
                    result = cursor.getCount();
                }
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return result;
    }

    /**
     * 根据msgId查询消息实体<br>
     * 注 : 静默轮训时，由于数据已入文件，所以此处有需要查询数据非空的判断
     * 
     * @param userSysId
     *            userId和woyouId标识
     * @param msgId
     * @return
     */
    public MessageModel queryByMsgId(String userSysId, String msgId) {
        // null when either id is empty, nothing matches or the query throws.
        Cursor cursor = null;
        MessageModel info = null;
        try {
            cursor = queryByMsgIdWithCursor(userSysId, msgId);
            // Only the first row is used even if the cursor holds more.
            if (cursor != null && cursor.moveToFirst()) {
                info = parseCursorToMessageModel(cursor);

            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return info;
    }

    /**
     * Returns a blank MessageModel, never null, when nothing matches or the query fails, so
     * callers test its fields rather than the reference.
     */
    public MessageModel query(MessageType type, String selection) {
        Cursor cursor = null;
        MessageModel info = new MessageModel();
        try {
            cursor = queryWithCursor(type, selection);
            if (cursor != null && cursor.moveToFirst()) {
                info = parseCursorToMessageModel(cursor);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return info;
    }

    /**
     * 根据msgId查询消息实体<br>
     * 
     * @param userSysId
     *            userId和woyouId标识
     * @param msgId
     * @return
     */
    public Cursor queryByMsgIdWithCursor(String userSysId, String msgId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(msgId)) {
                // The id pair travels in the URI path as userSysId/msgId, e.g. "u1/m7", with no
                // selection; the caller closes the returned cursor.
                Uri uri = Uri
                        .withAppendedPath(URIField.MESSAGE_MSGID_URI,
                                userSysId + "/" + msgId);
                cursor = cr.query(uri, null, null, null, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }

        return cursor;
    }

    /**
     * 根据条件查询cursor
     * 
     * @param type
     * @param selection
     * @return
     */
    private Cursor queryWithCursor(MessageType type, String selection) {
        Cursor cursor = null;
        try {
            // The user always comes from Config rather than from a parameter, and an empty
            // configured id returns null.
            String userSysId = Config.getInstance().getUserid();
            if (!StringUtil.isNullOrEmpty(selection)
                    && !StringUtil.isNullOrEmpty(userSysId)) {
                Uri uri = URIField.MESSAGE_URI;
                String select = "userSysId=?";
                String and = " AND ";
                // With MSGID the selection becomes "userSysId=? AND msgId=?", and selection is
                // bound as the msgId.
                if (type == MessageType.MSGID) {
                    select += and + "msgId" + "=?";
                }
                cursor = cr.query(uri, null, select, new String[] { userSysId, selection }, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 根据MSG Sequence查询Msg info
     * 
     * @param userSysId
     * @param msgSequence
     * @return
     */
    public Cursor queryByMsgSequenceWithCursor(String userSysId, String msgSequence) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId) && !StringUtil.isNullOrEmpty(msgSequence)) {
                // Searched through MESSAGE_URI with the user and sequence only, so it is not
                // limited to one conversation; the caller closes the cursor.
                Uri uri = URIField.MESSAGE_URI;
                cursor = cr.query(uri, null, "userSysId=? AND msgSequence=?",
                        new String[] { userSysId, msgSequence }, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 轮取消息列表
     * 
     * @param userSysId
     * @param conversationId
     * @param currentPage
     * @param perPageCount
     * @return
     */
    public Cursor queryForPageWithCursor(String userSysId,
            String conversationId, int currentPage, int perPageCount) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                // Paging is encoded in the path, e.g. user "u", conversation "c", page 2 at 50 per
                // page gives "u/c/2|50"; no sort order is passed, so row order comes from the
                // provider.
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_PAGE_URI,
                        userSysId + "/" + conversationId + "/" + currentPage
                                + "|" + perPageCount);
                cursor = cr.query(uri, null, null, null, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 轮取消息列表
     * 
     * @param userSysId
     *            userId和woyouId标识
     * @param conversationId
     *            会话id
     * @param currentPage
     *            当前的页码
     * @param perPageCount
     *            每页的条数
     * @return 特定会话的消息列表
     */
    public List<MessageModel> queryForPage(String userSysId,
            String conversationId, int currentPage, int perPageCount) {
        // null for empty ids, an empty page or an exception; otherwise one model per row in cursor
        // order.
        List<MessageModel> list = null;
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                cursor = queryForPageWithCursor(userSysId, conversationId,
                        currentPage, perPageCount);
                if (cursor != null && cursor.moveToFirst()) {
                    list = new ArrayList<MessageModel>();
                    while (!cursor.isAfterLast()) {
                        MessageModel info = parseCursorToMessageModel(cursor);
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
     * 轮取消息列表
     * 
     * @param userSysId
     * @param conversationId
     * @param startPage
     * @param endPage
     * @param perPageCount
     * @return
     */
    public Cursor queryForPageWithCursor(String userSysId,
            String conversationId, int startPage, int endPage, int perPageCount) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                // Same path scheme with a page range, e.g. pages 1 to 3 at 50 each give
                // "u/c/1|3|50" under MESSAGE_PAGE_TWO_URI.
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_PAGE_TWO_URI,
                        userSysId + "/" + conversationId + "/" + startPage
                                + "|" + endPage + "|" + perPageCount);
                cursor = cr.query(uri, null, null, null, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 轮取消息列表
     * 
     * @param userSysId
     *            userId和woyouId标识
     * @param conversationId
     *            会话id
     * @param startPage
     *            起始页码
     * @param endPage
     *            结束页码
     * @param perPageCount
     *            每页的条数
     * @return 特定会话的消息列表
     */
    public List<MessageModel> queryForPage(String userSysId,
            String conversationId, int startPage, int endPage, int perPageCount) {
        // Same contract as the single-page queryForPage: null when nothing is found, the cursor
        // closed in finally.
        List<MessageModel> list = null;
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                cursor = queryForPageWithCursor(userSysId, conversationId,
                        startPage, endPage, perPageCount);
                if (cursor != null && cursor.moveToFirst()) {
                    list = new ArrayList<MessageModel>();
                    while (!cursor.isAfterLast()) {
                        MessageModel info = parseCursorToMessageModel(cursor);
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
     * 查询下一条未读语音
     * 
     * @param userSysId
     * @param conversationId
     * @param msgId
     * @return
     */
    public MessageModel queryNextAutoForUnRead(String userSysId,
            String conversationId, String msgId) {
        Cursor cursor = null;
        MessageModel info = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)
                    && !StringUtil.isNullOrEmpty(msgId)) {
                // The current msgId follows user and conversation in the path, e.g. "u/c/m7";
                // which row counts as next is decided by the provider, and only the first returned
                // row is used.
                Uri uri = Uri.withAppendedPath(
                        URIField.MESSAGE_NEXT_AUTO_UNREAD_URI, userSysId + "/"
                                + conversationId + "/" + msgId);
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    info = parseCursorToMessageModel(cursor);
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
     * 查询下一条未读语音信息
     * 
     * @param userSysId
     * @param conversationId
     * @param msgId
     * @return
     */
    public MessageModel queryNextAutoForUnReadNoDown(String userSysId,
            String conversationId, String msgId) {
        Cursor cursor = null;
        MessageModel info = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)
                    && !StringUtil.isNullOrEmpty(msgId)) {
                // Same path scheme as queryNextAutoForUnRead but under
                // MESSAGE_NEXT_AUTO_UNREAD_NODOWN_URI; null if nothing comes back.
                Uri uri = Uri.withAppendedPath(
                        URIField.MESSAGE_NEXT_AUTO_UNREAD_NODOWN_URI,
                        userSysId + "/" + conversationId + "/" + msgId);
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    info = parseCursorToMessageModel(cursor);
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
     * @param userSysId
     *            userId和woyouId标识
     * @return 所有会话下未读自动播放语音列表
     */
    public List<MessageModel> queryAllUnReadAutoPerConversation(String userSysId) {
        Cursor cursor = null;
        List<MessageModel> list = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)) {
                // Only the user id is in the path; each returned row becomes one model, in the
                // order the provider returns them.
                Uri uri = Uri
                        .withAppendedPath(
                                URIField.MESSAGE_ALL_UNREAD_AUTO_CONVERSATION_URI,
                                userSysId);
                cursor = cr.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    list = new ArrayList<MessageModel>();
                    MessageModel info = null;
                    while (!cursor.isAfterLast()) {
                        info = parseCursorToMessageModel(cursor);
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
     * @param userSysId
     * @param conversationId
     *            会话ID
     * @return MessageModel
     */
    private MessageModel queryLastMsgByConversationId(String userSysId,
            String conversationId) {
        // Closes its cursor and returns the first row's model or null;
        // changeLastMsgStatusInConversation relies on the null to skip the conversation update.
        Cursor cursor = null;
        MessageModel info = null;
        try {
            cursor = queryLastMsgByConversationIdWithCursor(userSysId,
                    conversationId);
            if (cursor != null && cursor.moveToFirst()) {
                info = parseCursorToMessageModel(cursor);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        } finally {
            DatabaseHelper.closeCursor(cursor);
        }
        return info;
    }

    /**
     * @param userSysId
     *            userId和woyouId标识
     * @param conversationId
     *            会话Id
     * @return Cursor
     */
    private Cursor queryLastMsgByConversationIdWithCursor(String userSysId,
            String conversationId) {
        Cursor cursor = null;
        try {
            if (!StringUtil.isNullOrEmpty(userSysId)
                    && !StringUtil.isNullOrEmpty(conversationId)) {
                // This URI joins user and conversation with "|" instead of "/", e.g. "u|c".
                Uri uri = Uri.withAppendedPath(URIField.MESSAGE_LAST_URI,
                        userSysId + "|" + conversationId);
                cursor = cr.query(uri, null, null, null, null);
            }
        } catch (Exception e) {
            DatabaseHelper.printException(e);
        }
        return cursor;
    }

    /**
     * 解析cursor 存入MessageModel
     * 
     * @param cursor
     * @return
     */
    private MessageModel parseCursorToMessageModel(Cursor cursor) {
        // Reads the row the cursor currently points at and never moves it; callers position the
        // cursor first.
        MessageModel info = new MessageModel();
        // The core message columns are read by name from each cursor passed in, whichever query
        // produced it.
        info.setMsgId(cursor.getString(cursor
                .getColumnIndex("msgId")));
        info.setMsgSequence(cursor.getString(cursor
                .getColumnIndex("msgSequence")));
        info.setFriendUserId(cursor.getString(cursor
                .getColumnIndex("friendUserId")));
        info.setMsgSendOrRecv(cursor.getInt(cursor
                .getColumnIndex("msgSendOrRecv")));
        info.setMsgTime(cursor.getString(cursor
                .getColumnIndex("msgTime")));
        info.setMsgStatus(cursor.getInt(cursor
                .getColumnIndex("msgStatus")));
        info.setMsgType(cursor.getInt(cursor
                .getColumnIndex("msgType")));
        info.setMsgContent(cursor.getString(cursor
                .getColumnIndex("msgContent")));

        // getColumnIndex returns -1 when the column is absent, so a cursor without media columns,
        // or a row with an empty mediaId, yields a model with no media index.
        int mediaIdColumn = cursor
                .getColumnIndex("mediaId");
        if (mediaIdColumn != -1
                && !StringUtil.isNullOrEmpty(cursor.getString(mediaIdColumn))) {
            MediaIndexModel media = new MediaIndexModel();
            // The media model's msgId is filled from the mediaId column, not from the message's
            // msgId column.
            media.setMsgId(cursor.getString(mediaIdColumn));
            media.setMediaType(cursor.getInt(cursor
                    .getColumnIndex("mediaType")));
            media.setMediaSize(cursor.getString(cursor
                    .getColumnIndex("mediaSize")));
            media.setMediaPath(cursor.getString(cursor
                    .getColumnIndex("mediaFilePath")));
            media.setMediaSmallPath(cursor
                    .getString(cursor
                            .getColumnIndex("mediaSmallFilePath")));
            media.setMediaURL(cursor.getString(cursor
                    .getColumnIndex("mediaURL")));
            media.setMediaSmallURL(cursor
                    .getString(cursor
                            .getColumnIndex("mediaSmallURL")));
            media.setPlayTime(cursor
                    .getInt(cursor
                            .getColumnIndex("playTime")));
            media.setMediaTempSize(cursor.getInt(cursor
                    .getColumnIndex("mediaTempSize")));
            media.setMediaRemark(cursor.getString(cursor
                    .getColumnIndex("mediaRemark")));
            media.setMediaContent(cursor.getString(cursor
                    .getColumnIndex("mediaContent")));
            media.setTaskId(cursor.getString(cursor.getColumnIndex("taskId")));
            media.setUploadUrl(
                    cursor.getString(cursor.getColumnIndex("uploadURL")));
            info.setMediaIndex(media);
        }
        return info;
    }

    /**
     * 变最后一条消息的msgStatus
     * 
     * @param conversationId
     *            会话Id
     * @param isClearUnReadMsg
     *            是否清除未读消息数为0
     */
    private void changeLastMsgStatusInConversation(String userSysId,
            String conversationId, boolean isClearUnReadMsg) {
        // Empty ids, or a conversation that has no messages, leave the conversation row untouched.
        if (!StringUtil.isNullOrEmpty(userSysId)
                && !StringUtil.isNullOrEmpty(conversationId)) {
            MessageModel lastMsg = queryLastMsgByConversationId(userSysId,
                    conversationId);
            if (lastMsg != null) {
                Map<String, Object> params = new HashMap<String, Object>();
                // For a received last message the summary status is mapped: 13 or 12 becomes 5 and
                // anything else 11, e.g. a received message at 12 yields lastMsgStatus 5.
                if (lastMsg.getMsgSendOrRecv() == 2) {
                    if (lastMsg.getMsgStatus() == 13
                            || lastMsg.getMsgStatus() == 12) {
                        params.put("lastMsgStatus", 5);
                    } else {
                        params.put("lastMsgStatus", 11);
                    }
                } else {
                    // A sent last message, or any direction other than 2, copies its own status
                    // unchanged.
                    params.put("lastMsgStatus",
                            lastMsg.getMsgStatus());
                }
                // Callers that mark messages read pass true, so the unread count drops to 0 in the
                // same conversation update.
                if (isClearUnReadMsg) {
                    params.put("unreadMsg", 0);
                }
                conversationAdapter.updateByConversationId(userSysId, conversationId, params);
            }
        }
    }

    /**
     * Chooses the column queryWithCursor matches selection against; MSGID, the only constant, adds
     * msgId=? to the filter.
     */
    public enum MessageType {
        MSGID
    }

}
