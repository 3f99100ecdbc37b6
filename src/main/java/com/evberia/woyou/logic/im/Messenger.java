/*
 * Keeps the local chat database in step with an XMPP messaging engine, for both received and sent
 * traffic. Engine notifications arrive through notifyCallback, are routed by command id, parsed
 * from XML and written as message, group, report or friend-request rows. Outgoing work is queued
 * by id through sendMessage onto MessengerQueue, a Handler on a private HandlerThread. The queue
 * reloads each record, starts an UploadAsyncTask when media still has to reach the net disk, and
 * otherwise sends the record with a synchronous executeCommand. An upload re-queues the same id
 * when it finishes, so a message can pass through the queue several times before it is sent.
 * Upload progress and pending delivery reports are kept in shared maps, and setUserInfo must be
 * called before any queued send or upload uses the user id, account and token.
 */
package com.evberia.woyou.logic.im;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.constant.Constants.MyDateFormat;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.nd.MultiPartUploader;
import com.evberia.woyou.framework.net.nd.impl.NetDiskConnInfo;
import com.evberia.woyou.framework.net.nd.impl.NetDiskMultiPart;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadConnInfo;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadFile;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler.UploadResult;
import com.evberia.woyou.framework.net.nd.impl.NetDiskUploadRespHandler.UploadResult.ServerFileInfo;
import com.evberia.woyou.framework.net.nd.impl.NetdiskSyncUploadTaskInfo;
import com.evberia.woyou.framework.net.nd.impl.NetdiskSyncUploadTaskInfoRespHandler;
import com.evberia.woyou.framework.net.nd.impl.NetdiskSyncUploadTaskInfoRespHandler.SyncResult;
import com.evberia.woyou.framework.net.nd.impl.NetdiskUploadFileRespHandler;
import com.evberia.woyou.framework.net.nd.impl.UploadRequestWrapper;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.bridge.impl.EngineBridge;
import com.evberia.woyou.framework.net.xmpp.data.BaseParams;
import com.evberia.woyou.framework.net.xmpp.data.BaseRetData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass.CommonMessageData;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass.Location;
import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass.Request;
import com.evberia.woyou.framework.net.xmpp.data.MessageData;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageReceivedNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageReportedNtf;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification.MessageSendNtf;
import com.evberia.woyou.framework.net.xmpp.data.XmppCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant.MessageType;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.framework.service.WoYouService;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.MediaIndexAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.adapter.MultiSendMessageDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.CommonMessageModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.MultiSendMessageModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.LockFactory;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MimeTypeMap;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.lang.EnumUtils;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton built by getInstance; the private constructor calls doInitialze, which starts the
 * queue thread, subscribes to engine notifications and marks unfinished messages as failed.
 * Received data goes through the notification handlers; sends go through sendMessage and
 * MessengerQueue.
 */
public final class Messenger implements BaseParams.MessageParams, DatabaseHelper.MessageColumns,
        Constants.MessageResult, BaseParams.GroupParams {
    /**
     * handleMessageSendById compares a video's mediaSmallURL against this value. For example, a
     * video with mediaURL set, mediaTempSize -1 and small URL "FAILED" is not sent directly; its
     * thumbnail is uploaded again instead.
     */
    public static final String VIDEO_THUMB_UPLOAD_FAILED_FLAG = "FAILED";

    /**
     * Uploads one attachment file, or one video thumbnail, on the AsyncTask background thread.
     * doUpload fills every field before execute. On success it stores the resulting URLs in the
     * media index and re-queues the message id through sendMessage; every failure path calls
     * uploadFailed instead.
     */
    private static class UploadAsyncTask extends
            AsyncTask<Void, Void, Void> {
        /**
         * Attachment kinds. Only NORMAL uploads can resume an existing upload task, report
         * progress and record taskId/uploadURL; VIDEO_THUMB uploads only record mediaSmallURL.
         */
        public static final int ATTACHMENT_TYPE_NORMAL = 0;
        public static final int ATTACHMENT_TYPE_VIDEO_THUMB = 1;

        /**
         * The reference type chooses which table uploadFailed marks as failed: the one-to-one
         * message table, the group message table, or the conversation table.
         */
        private static final int REF_TYPE_1V1 = 0;
        private static final int REF_TYPE_GROUP = 1;
        private static final int REF_TYPE_TOGETHER = 2;

        private Context mContext;
        private String mFilePath;
        /**
         * Net-disk upload task id. doUpload copies it from the media index so an interrupted
         * upload can be resumed; a fresh metadata upload replaces it.
         */
        private String mTaskId;
        private String mToken;
        private String mAccount;
        private String mUserId;
        private String mMsgId;
        /**
         * Number of bytes the server already holds, used as the start of the byte range. doUpload
         * copies it from the media index, a successful resume query overwrites it, and a fresh
         * upload resets it to 0.
         */
        private int mTmpSize;
        /**
         * Queue message type (for example MessengerQueue.TYPE_GROUP), passed back to sendMessage
         * so the re-queued id is looked up in the right table.
         */
        private int mQueueMsgType;
        private int mAttachmentType;
        /**
         * Friend user id for one-to-one messages or group id for group messages; it is left unset
         * for conversation uploads, which uploadFailed looks up by message id only.
         */
        private String mFriendId;
        private int mMediaRefType;

        @Override
        protected Void doInBackground(Void... args) {
            // A missing path, a missing file or an unknown MIME type each end the task through
            // uploadFailed, with no network call.
            if (StringUtil.isNullOrEmpty(mFilePath)) {
                Log.warn(TAG,
                        "can't upload attachment, filePath lost. With msgId: "
                                + mMsgId + ", attachmentType: "
                                + mAttachmentType);
                uploadFailed();
            } else {
                Log.debug(TAG, "uploading attachment: " + mFilePath);
                File file = new File(mFilePath);
                if (!file.exists()) {
                    Log.warn(TAG, "upload attachment error, " + mFilePath
                            + " don't exist.");
                    uploadFailed();
                } else {
                    // The length is reused below as the content size and as the end of the byte
                    // range.
                    int fileLength = (int) file.length();
                    MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                    // The MIME type is found from the file extension only; both the multipart
                    // metadata and the binary part need it.
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(file.getPath()));
                    if (StringUtil.isNullOrEmpty(mimeType)) {
                        Log.warn(TAG, "upload attachment error, "
                                + mFilePath + " can't get mimetype.");
                        uploadFailed();
                    } else {
                        // Stays true unless a resumable task is found below, in which case the
                        // metadata step is skipped and the stored upload URL is reused.
                        boolean doUploadMetaData = true;
                        String redirectionUrl = null;

                        UploadRequestWrapper wrapper = new UploadRequestWrapper();
                        // Resume is tried only for normal attachments that already have a task id;
                        // thumbnails always start a new upload.
                        if (!StringUtil.isNullOrEmpty(mTaskId)
                                && mAttachmentType != ATTACHMENT_TYPE_VIDEO_THUMB) {
                        	Log.debug(TAG, "Querying upload task info for msgId: "
                        			+ mMsgId);
                            NetDiskConnInfo connInfo = new NetDiskConnInfo();
                            connInfo.setTargetUrl(Config.getInstance()
                                    .getNdSyncUploadTaskInfoUrl());
                            connInfo.setUserAccount(mAccount);
                            connInfo.setToken(mToken);

                            wrapper.setConnectionInfo(connInfo);

                            NetdiskSyncUploadTaskInfo entity = new NetdiskSyncUploadTaskInfo();
                            entity.setAccount(mInstance.getUserAccount());
                            wrapper.setEntity(entity);

                            // Result 0 looks up this task's progress, -1 fails the upload, and any
                            // other code falls through to a fresh metadata upload with
                            // doUploadMetaData still true.
                            SyncResult result = (SyncResult) MultiPartUploader.upload(
                                    wrapper, new NetdiskSyncUploadTaskInfoRespHandler());
                            if (result.getResult() == 0) {
                                HashMap<String, SyncResult.UploadTaskInfo> taskInfos =
                                        result.getUploadTaskInfos();
                                if (taskInfos != null) {
                                    SyncResult.UploadTaskInfo taskInfo =
                                            taskInfos.get(mTaskId);
                                    if (taskInfo != null) {
                                        try {
                                            // pgs is taken as the count of bytes already uploaded.
                                            // If it cannot be parsed, doUploadMetaData stays true
                                            // and the upload restarts from byte 0.
                                            mTmpSize = Integer.parseInt(
                                                    taskInfo.getPgs());
                                            redirectionUrl =
                                                    taskInfo.getUploadUrl();
                                            Log.debug(
                                                    TAG,
                                                    "Pgs query from nd: "
                                                            + mTmpSize);
                                            doUploadMetaData = false;
                                        } catch (NumberFormatException nfe) {
                                            Log.error(TAG,
                                                    "Unexperted uploaded pgs: "
                                                            + taskInfo.getPgs());
                                        }
                                    }
                                    // The task-info map is only needed for this one lookup and is
                                    // emptied afterwards.
                                    taskInfos.clear();
                                }
                            } else if (result.getResult() == -1) {
                                uploadFailed();
                                return null;
                            }
                        }

                        String downloadUrl = null;
                        if (doUploadMetaData) {
                            // A fresh task always starts at byte 0, whatever mediaTempSize held
                            // before.
                            mTmpSize = 0;

                            NetDiskMultiPart multipart = new NetDiskMultiPart();
                            multipart.setAccount(mAccount);
                            multipart.setMode(1);
                            multipart.setOperation(2);
                            multipart.addFile(file, mimeType);

                            NetDiskConnInfo connectionInfo = new NetDiskConnInfo();
                            connectionInfo.setUserAccount(mAccount);
                            connectionInfo.setToken(mToken);
                            connectionInfo.setTargetUrl(Config.getInstance().getNdUploadUrl());

                            wrapper.setEntity(multipart);
                            wrapper.setConnectionInfo(connectionInfo);

                            // First step: send the file's metadata, which creates a server-side
                            // task and returns where to send the bytes and where the file will be
                            // downloaded from.
                            UploadResult result = (UploadResult) MultiPartUploader
                                    .upload(wrapper, new NetDiskUploadRespHandler());
                            if ((result == null)
                                    || (result.getResult() != 0)) {
                                Log.warn(TAG,
                                        "pcUploadFile first step failed.");
                                uploadFailed();
                                return null;
                            }

                            ServerFileInfo[] serverFileInfos = result
                                    .getServerFileInfos();
                            // Exactly one server entry is expected because exactly one file was
                            // added to the multipart; any other count is treated as a failure.
                            if ((serverFileInfos == null)
                                    || (serverFileInfos.length != 1)) {
                                Log.warn(TAG,
                                        "upload attachment error, serverFileInfo invalid.");
                                uploadFailed();
                                return null;
                            }

                            ServerFileInfo serverFileInfo = serverFileInfos[0];
                            // These three values from the server replace any stale task id, upload
                            // URL and download URL before the binary step.
                            mTaskId = serverFileInfo.getUploadTaskId();
                            redirectionUrl = serverFileInfo.getRedirectionUrl();
                            downloadUrl = serverFileInfo.getDownloadUrl();

                            HashMap<String, Object> params = new HashMap<String, Object>();
                            // For thumbnails the map stays empty, so the main attachment's
                            // mediaURL, taskId and uploadURL, which share this msgId, are not
                            // overwritten.
                            if (mAttachmentType != ATTACHMENT_TYPE_VIDEO_THUMB) {
                                params.put("mediaURL", downloadUrl);
                                params.put("taskId", mTaskId);
                                params.put("uploadURL", redirectionUrl);
                            }
                            // Persisting taskId and uploadURL before sending the bytes lets a
                            // later run resume the task if this one is interrupted.
                            mInstance.mMediaIndexAdapter.update(mMsgId, params);
                        }

                        NetDiskUploadFile binary = new NetDiskUploadFile();
                        binary.setMimeType(mimeType);
                        // The file is read from offset mTmpSize, so a resumed upload skips the
                        // bytes the server already holds.
                        binary.setFile(file, mTmpSize);
                        binary.setName(file.getName());
                        // Only normal attachments get an id and the observer, so mUploadProgresses
                        // is only updated, keyed by msgId, for the main file.
                        if (mAttachmentType != ATTACHMENT_TYPE_VIDEO_THUMB) {
                            binary.setId(mMsgId);
                            binary.setUploadObserver(mInstance.mUploadObserver);
                        }

                        NetDiskUploadConnInfo binaryConnInfo= new NetDiskUploadConnInfo();
                        binaryConnInfo.setUploadTaskId(mTaskId);
                        binaryConnInfo.setContentSize(fileLength);
                        binaryConnInfo.setUserAccount(mAccount);
                        binaryConnInfo.setToken(mToken);
                        Log.debug(TAG, String.valueOf(redirectionUrl));
                        binaryConnInfo.setTargetUrl(redirectionUrl);
                        // The byte range continues after what the server already has; e.g. a
                        // 1000-byte file resumed at 400 gets range start 400 and range end 1000.
                        binaryConnInfo.setRangeStart(mTmpSize);
                        binaryConnInfo.setRangeEnd(fileLength);

                        wrapper.setEntity(binary);
                        wrapper.setConnectionInfo(binaryConnInfo);
                        // Second step: send the bytes to the upload URL; the handler returns an
                        // Integer result code.
                        Integer resultCode = (Integer) MultiPartUploader.upload(
                                wrapper, new NetdiskUploadFileRespHandler());
                        // Code 0 is success; any other code goes to uploadFailed.
                        if (resultCode == 0) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            // A thumbnail records its download URL as mediaSmallURL. downloadUrl
                            // is always set here for thumbnails, because they never take the
                            // resume path that skips the metadata step.
                            if (mAttachmentType == ATTACHMENT_TYPE_VIDEO_THUMB) {
                                params.put("mediaSmallURL", downloadUrl);
                            } else {
                                // A mediaTempSize of -1 marks the main file as fully uploaded.
                                // handleMessageSendById reads that value as 99% progress and as
                                // "no upload needed".
                                params.put("mediaTempSize", -1);
                            }
                            mInstance.mMediaIndexAdapter.update(mMsgId, params);

                            // Re-queues the same id with type 101 so the queue reloads the updated
                            // record. For a video, pass one uploads the file, pass two sees temp
                            // size -1 with no thumbnail URL and uploads the thumbnail, and pass
                            // three sends the message.
                            Message message = new Message();
                            message.setType(101);
                            message.setMessageId(mMsgId);
                            message.setMessageType(mQueueMsgType);
                            Messenger.getInstance(mContext).sendMessage(
                                    message);
                        } else {
                            Log.warn(TAG,
                                    "pcUploadFile second step failed.");
                            uploadFailed();
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Marks the message as failed with status 101 in the table selected by mMediaRefType and
         * drops its progress entry, so getUploadProgress falls back to 0.
         */
        private void uploadFailed() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("msgStatus", 101);
            if (mMediaRefType == REF_TYPE_1V1) {
                mInstance.mMsgAdapter.updateByMsgId(mUserId, mFriendId,
                        mMsgId, params);
            } else if (mMediaRefType == REF_TYPE_GROUP) {
                mInstance.mGroupMsgAdapter.updateByMsgId(mUserId,
                        mFriendId, mMsgId, params);
            } else if (mMediaRefType == REF_TYPE_TOGETHER) {
                // The conversation table keeps its status in lastMsgStatus, so the same value is
                // moved to that key before the update.
                params.put("lastMsgStatus", params.remove("msgStatus"));
                mInstance.mConversationAdapter.updateByMsgId(mUserId, mMsgId, params);
            }
            mInstance.mUploadProgresses.remove(mMsgId);
        }
    }

    /**
     * Receives progress callbacks for normal attachment uploads and stores a percentage per
     * message id for getUploadProgress.
     */
    private class UploadObserver implements MultiPartUploader.UploadObserver {

        @Override
        public void onProgressUpdate(String id, int type, int progress,
                int total) {
            // Adding 1 to total avoids division by zero and keeps the value below 100. For
            // example, progress 500 of total 1000 gives 50000 / 1001 = 49.
            mUploadProgresses.put(id, (progress * 100 / (total + 1)));
        }

    }

    private static final String TAG = "Messenger";
    
    private final boolean SEND_VIDEO_MESSAGE_UNTIL_THUMB_UPLOAD_SUCCEED = true;
	/*
	 * 手机号码正则表达式
	 */
	private String mobileReg = "(\\+86|86|0086)?((13[0-9]|15[0-35-9]|14[57]|18[0-9])\\d{8})";

    /**
     * Delay before a queued read report is sent, in milliseconds.
     */
    private final int READ_REPORT_DELAY_MILLIS = 500;
    /**
     * A delivery report waits 3 seconds; if the message is read within that time, a single
     * "recvandread" report is sent in place of both.
     */
    private final int DELIVERY_REPORT_DELAY_MILLIS = 3000;
    /**
     * Singleton instance, created lazily in getInstance and also used by UploadAsyncTask to reach
     * the adapters and the observer.
     */
    private static Messenger mInstance;
    /**
     * Guards one-to-one sends and their status updates. xmppSendMessage holds it from the engine
     * call until msgSequence is stored, and the send-status handler waits on it.
     */
    private final Object mMsgLock = LockFactory.getLock();
    /**
     * Same role as mMsgLock, for group sends and group send-status updates.
     */
    private final Object mGroupMsgLock = LockFactory.getLock();
    private final Context mContext;
    private IEngineBridge mXmppEngine;
    private XmlParser mXmlParser;
    private MessageDbAdapter mMsgAdapter;
    private ConversationDbAdapter mConversationAdapter;
    private GroupMessageDbAdapter mGroupMsgAdapter;
    private MultiSendMessageDbAdapter mMultiSendMessageDbAdapter;
    /**
     * Maps an incoming message's sequence to {sender account, "received"}.
     * handleXmppReceiveMessage adds an entry; it is removed either by the delayed delivery-report
     * queue message or by a read report that cancels it and sends "recvandread" instead.
     */
    private Map<String, String[]> mPendingDeliveryRptRequests = new WeakHashMap<String, String[]>();
    private MediaIndexAdapter mMediaIndexAdapter;
    private MultiPartUploader.UploadObserver mUploadObserver;
    /**
     * Message id to upload percentage. UploadObserver writes it from the upload thread and
     * handleMessageSendById writes it from the queue thread; uploadFailed removes entries.
     */
    private Map<String, Integer> mUploadProgresses = new HashMap<String, Integer>();
    /**
     * Thread whose Looper runs MessengerQueue, so queued sends, uploads being started and reports
     * are handled one at a time off the caller's thread.
     */
    private HandlerThread mMsgThread;
    private MessengerQueue mMsgQueue;
    /**
     * User id, account and token, set by setUserInfo and read each time a message is sent or an
     * upload is built.
     */
    private String mUserId;
    private String mUserAccount;
    private String mToken;
    /**
     * Chooses between a phone lookup and an email lookup in getContactDeatil;
     * handleXmppReceiveFriendsNtfSend sets it just before each lookup.
     */
    public boolean isPhoneSearch;
    /**
     * Assigned on first use in handleXmppReceiveFriendsNtfSend, not in doInitialze.
     */
    private FriendManagerDbAdapter mFriendManagerDbAdapter;



    /**
     * Construction also runs doInitialze, so the queue thread and engine subscriptions exist as
     * soon as the instance does.
     */
    private Messenger(Context ctx) {
        mContext = ctx;
        doInitialze();
    }

    /**
     * Double-checked creation under the class lock. Only the first caller's Context is kept; later
     * Context arguments are ignored.
     */
    public static Messenger getInstance(Context ctx) {
        if (mInstance == null) {
            synchronized (Messenger.class) {
                if (mInstance == null) {
                    Messenger msg = new Messenger(ctx);
                    mInstance = msg;
                }
            }
        }

        return mInstance;
    }

    /*—————————————————————— 无忧联信模块回调接口 ——————————————————————*/
    public void notifyCallback(String comId, int cmdId, String ntfStr) {
        // Only notifications from the two engine components used in this class are handled: the
        // first carries one-to-one traffic and the second carries group traffic. An empty payload
        // is logged and dropped.
        if ((comId != null)
                && ("{470DDA2C-3EAB-43db-AEFC-9169069B485C}".equals(comId)
                        || "{32B8580E-E3D7-4a7a-8919-342A67928489}"
                                .equals(comId))) {
            if (StringUtil.isNullOrEmpty(ntfStr)) {
                Log.warn(TAG,
                        "ntfStr is empty, notifyCallback return.");
            } else {
            	//【logic】无忧联信消息引擎回调 接收消息/发送消息/发送消息应答/消息状态推送/消息回报/群组消息...
            	String type = RegexUtils.match(ntfStr, "type=\"(.+?)\"", 1);
                // The type attribute is read from the raw XML with a regex before any full parse;
                // it is only used to route command 4106 between friend recommendations and chat
                // messages.
                MessageType msgType = EnumUtils.get(MessageType.values(), type);
                // The command ids handled here match the ones subscribed in subNotifies. 4106 and
                // 4112 both reach handleXmppReceiveMessage, and 4130 and 4138 both go to the group
                // send-status handler.
                switch (cmdId) {
                    case 4106:// 接收到消息
                        //信息中属性type为IM_RECOMMEND类型，则直接插入好友申请库，在好友申请列表界面显示
                    	if (msgType == MessageType.IM_RECOMMEND) {//此处添加好友用
                    		handleXmppReceiveFriendsNtfSend(ntfStr);
						}else{//此处处理聊天信息
							handleXmppReceiveMessage(ntfStr);
						}
                    		
                        break;
                    case 4111:// 发送消息状态-更新本地数据库
                        handleXmppMessageNtfSend(ntfStr);

                        break;
                    case 4107:// 消息回报
                        handleXmppMessageReport(ntfStr);

                        break;
                    case 4112:// 接收到im消息
                        handleXmppReceiveMessage(ntfStr);

                        break;
                    case 4130:// 发送群消息状态-更新本地数据库
                        handleXmppGroupMessageNtfSend(ntfStr);

                        break;
                    case 4131:// 接收到群消息
                        handleXmppReceiveGroupMessage(ntfStr);

                        break;
                    case 4138:// 发送群消息状态-更新本地数据库
                        handleXmppGroupMessageNtfSend(ntfStr);

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*—————————————————for UI——————————————————*/
    //发送一个消息到消息发送队列中
    public boolean sendMessage(Message message) {
        // Dispatches on the request type. 101 queues a send by id, 102 sends plain text at once on
        // the caller's thread, 104 queues a report for all of a friend's received messages, and
        // 103 queues a report for one sequence. A true result means "accepted", not "delivered",
        // except for 102; unknown types also return true.
        int type = message.getType();
        // The queue id packs id and type as "msgId|type", for example "m1|102", which
        // handleMessageSendById splits again. The 100 ms delay runs the send on the queue thread.
        if (type == 101) {
            //消息类型（单聊普通消息和陌生人消息、群聊消息、聚聊消息、群发消息）
            int messageType = message.getMessageType();
            //消息id
            String messageId = message.getMessageId();
            //messageQueueId = messageId + "|" + Type
            mMsgQueue.sendMessageDelayed(mMsgQueue
                    .obtainMessage(MessengerQueue.MESSAGE_SEND_BY_ID,
                            mMsgQueue.getMessengerQueueId(messageId,
                                    messageType)), 100);
        } else if (type == 102) {
            //构造一个MessageModel，直接发送
            MessageModel msgModel = new MessageModel();
            // Type 102 builds a MessageModel that is never saved, with only the recipient and
            // text, so no row status or sequence is updated; the result is true only when the
            // engine returns ret 0.
            msgModel.setFriendUserId(message.getTo());
            msgModel.setMsgContent(message.getTxtBody());
            XmppCmdDataProducer.XmppMessageCmdDataProducer producer = XmppCmdDataProducer
                    .getXmppMessageCmdDataProducer(mContext);
            producer.setMsgModel(msgModel);
            BaseRetData.MessageSend retObj = xmppSendMessageByStr(producer
                    .makeCmdData());
            if ((retObj != null) && (retObj.getRet() == 0)) {
                return true;
            } else {
                return false;
            }
        } else if (type == 104) {
            int reportType = message.getReportType();
            // Report types 102 and 103 are the only ones accepted; MessengerQueue turns them into
            // "read" and "recvandread".
            if (reportType == 102 || reportType == 103) {
                String to = message.getTo();
                mMsgQueue.sendMessageDelayed(mMsgQueue
                        .obtainMessage(MessengerQueue.MESSAGE_REPORT_ALL,
                                new Object[] {to, reportType}),
                                READ_REPORT_DELAY_MILLIS);
            } else {
                return false;
            }
        } else if (type == 103) {
            String to = message.getTo();
            int reportType = message.getReportType();
            String sequence = message.getMessageSequence();
            // A per-message report needs the sequence the sender assigned; without it nothing is
            // queued and false is returned.
            if (sequence == null) {
            	return false;
            } else {
                if (reportType == 102 || reportType == 103) {
                    String strReportType = "read";
                    // If a delivery report for this sequence is still waiting, it is cancelled and
                    // one combined "recvandread" report is sent; for example, a message opened 1
                    // second after it arrived gets only that single report.
                    boolean canceled = cancelPendingReportRequest(sequence);
                    if (canceled) {
                        strReportType = "recvandread";
                    }
                    mMsgQueue.sendMessageDelayed(mMsgQueue
                            .obtainMessage(MessengerQueue.MESSAGE_REPORT_BY_SEQUENCE,
                                    new String[]{sequence, to, strReportType}),
                                    READ_REPORT_DELAY_MILLIS);
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    /*
	* 处理好友推荐消息，存入好友申请库
	*/
    private void handleXmppReceiveFriendsNtfSend(String ntfStr){
        // Stores a friend recommendation from a received notification as a friend-manager row,
        // creating or updating one entry per recommended user id. A parse failure, missing message
        // or non-zero error code stores nothing.
        MessageReceivedNtf msgNtf = null;
		SimpleDateFormat mDateFormatter = MyDateFormat.TIMESTAMP_DF;
        try {
            msgNtf = mXmlParser.parseXmlString(MessageReceivedNtf.class,
                    ntfStr);
        } catch (Exception e) {
            Log.error(TAG, "Parse message receive data error");
        }
        
        if ((msgNtf != null) && (msgNtf.getMessage() != null)
                && (msgNtf.getErrorCode() == 0)) {
        	// The adapter is fetched here rather than in doInitialze, which does not set it.
        	mFriendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mContext);
    		String userSysID=Config.getInstance().getUserid();
			// Every row written here uses the push-friend subservice, which is also the key of the
			// duplicate check below.
			int subservice = FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue;
    		//获取好友的id
    		String frienduserID = msgNtf.getMessage().getFrom().split("@")[0];
    		//获取好友的头像
    		String logo = msgNtf.getMessage().getPerson().getLogo();
    		//获取好友的手机号
    		String phone = msgNtf.getMessage().getPerson().getMobile();
    		//获取好友的邮箱
    		String email = msgNtf.getMessage().getPerson().getEmail();
    		//获取好友的昵称
    		String nike = msgNtf.getMessage().getPerson().getNick();
    		//申请原因
			String reasoncode = msgNtf.getMessage().getReasoncode();
			// The reason is stored as a comma-joined string
			// "code,reasonText,contactName,contactValue", with a single space for any missing
			// part. For example, with code "2", a resolved name and a phone number it becomes
			// "2,<text>,<name>,<number>".
			StringBuffer reasonBuffer = new StringBuffer();
			//recommandReason
			int type = 0;
			// A notification with neither a phone number nor an email is ignored.
			if (!StringUtil.isNullOrEmpty(phone) || !StringUtil.isNullOrEmpty(email)) {
				if (!StringUtil.isNullOrEmpty(reasoncode)) {
					//申请原因code
					reasonBuffer.append(reasoncode);
					// Code "4" selects reason type 7, any other code is used as the type number,
					// and an absent code keeps type 0.
					if (reasoncode.equals("4")) {
						type = 7;
					} else {
						type = Integer.parseInt(reasoncode);
					}
				} else {
					reasonBuffer.append(" ");
				}
				//申请原因content
				String lastMsgContent = BaseContactUtil.getRecommandReason(mContext, type, 0);
				reasonBuffer.append(",");
				if (!StringUtil.isNullOrEmpty(lastMsgContent)) {
					reasonBuffer.append(lastMsgContent);
				} else {
					reasonBuffer.append(" ");
				}
				String contactNameString;
				//申请人名字电话
				reasonBuffer.append(",");
				// A phone number takes precedence over an email when both are present.
				if (!StringUtil.isNullOrEmpty(phone)) {
					// Must be set before getContactDeatil, which reads it to choose the phone or
					// email query.
					isPhoneSearch = true;
					//获取手机号
					String myPhoneNumber = isMobileNO(phone);
					//根据手机号获取人的名字
					contactNameString = getContactDeatil(myPhoneNumber);
					if (!StringUtil.isNullOrEmpty(contactNameString)) {
						reasonBuffer.append(contactNameString);
					} else {
						reasonBuffer.append(" ");
					}
					reasonBuffer.append(",");
					// The stored number is the one with the country prefix removed by isMobileNO,
					// not the raw value received.
					reasonBuffer.append(myPhoneNumber);
				} else if (!StringUtil.isNullOrEmpty(email)) {
					isPhoneSearch = false;
					//根据邮箱获取人的名字
					contactNameString = getContactDeatil(email);
					if (!StringUtil.isNullOrEmpty(contactNameString)) {
						reasonBuffer.append(contactNameString);
					} else {
						reasonBuffer.append(" ");
					}
					reasonBuffer.append(",");
					reasonBuffer.append(email);
				} else {
					reasonBuffer.append(" ");
					reasonBuffer.append(",");
					reasonBuffer.append(" ");
				}
				//查看是否有这条数据
				FriendManagerModel receiveFriends = mFriendManagerDbAdapter
						.queryBySubServiceAndFriendUserId(userSysID, subservice,
								frienduserID);
				// An existing row for the same user, subservice and friend is updated in place, so
				// repeated recommendations do not create duplicates; both branches set status 3.
				if (receiveFriends != null) {
					//直接更新数据库
					receiveFriends.setFriendUserId(frienduserID);
					receiveFriends.setFaceUrl(logo);
					receiveFriends.setReason(reasonBuffer.toString());
					receiveFriends.setNickName(nike);
					receiveFriends.setStatus(3);
					receiveFriends.setOperateTime(mDateFormatter.format(new Date(
							System.currentTimeMillis())));
					//update
					mFriendManagerDbAdapter
							.updateByFriendUserId(userSysID, frienduserID, receiveFriends, lastMsgContent);
				} else {
					//直接插入数据库
					FriendManagerModel newFriends = new FriendManagerModel();
					newFriends.setFaceUrl(logo);
					newFriends.setFriendUserId(frienduserID);
					newFriends.setReason(reasonBuffer.toString());
					newFriends.setNickName(nike);
					newFriends.setSubService(subservice);
					newFriends.setOperateTime(mDateFormatter.format(new Date(System.currentTimeMillis())));
					newFriends.setStatus(3);
					//插入数据库
					mFriendManagerDbAdapter.insert(userSysID, newFriends, lastMsgContent,false);

				}
			} 
        }
    	
    }
    
	/*
	 * 若为手机号码，返回去掉国家码的号码，否则原样返回
	 */
	public String isMobileNO(String mobiles) {
		// Strips an optional "+86", "86" or "0086" prefix from a mobile number that fits the
		// pattern; group 2 is the 11-digit number. For example "8613900000000" gives
		// "13900000000", while text that does not match is returned unchanged.
		Pattern p = Pattern.compile(mobileReg);
		Matcher m = p.matcher(mobiles);
		if (m.matches()) {
			return m.group(2);
		} else {
			return mobiles;
		}
	}
	
	/*
	 * 根据手机号码或邮箱查找本地联系人姓名
	 */
	public String getContactDeatil(String contactDetailString) {
		// Returns "" when nothing matches, null when the provider returns no cursor, and the
		// display name of the last matching row when several match. Errors are logged and leave
		// the name found so far.
		String name = "";
		Cursor cursor = null;
		String[] projection = { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE };
		try {
			// Phone numbers are matched as substrings. If none match, the number is retried with
			// spaces inserted, for example "13900000000" becomes "139 0000 0000" (a space after
			// the third and after the seventh digit).
			if (isPhoneSearch) {
				cursor = mContext.getContentResolver().query(
						Phone.CONTENT_URI, projection,
						Phone.NUMBER + " LIKE ?",
						new String[] { "%" + contactDetailString + "%" }, null);
				if (cursor == null  || cursor.getCount() <=0 ) {
					StringBuffer sb = new StringBuffer(contactDetailString);
					sb.insert(3," ");
					sb.insert(8," ");
					cursor = mContext.getContentResolver().query(
							Phone.CONTENT_URI, projection,
							Phone.NUMBER + " LIKE ?",
							new String[] { "%" + sb.toString() + "%" }, null);
					sb.setLength(0);
				}
			} else {
				// Email addresses must match exactly.
				cursor = mContext.getContentResolver().query(Email.CONTENT_URI, 
						projection,Email.DATA1 + " = ?",
						new String[] { contactDetailString }, null);
			}
			if (cursor == null) {
				return null;
			}
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// 取得联系人名字
				int nameFieldColumnIndex = cursor
						.getColumnIndex(Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
				Log.verbose("Messenger","姓名"+name+":电话"+contactDetailString);
			}
		} catch (Exception e) {
			Log.error("Messenger", e.getMessage());
		}finally {
			// The cursor is closed on every exit path, including the early null return and
			// exceptions.
			if(cursor != null){
				cursor.close();
			}
		}
		
		
		
		return name;
	}
	 
    //处理接收的单聊、陌生人和聚聊信息
	private void handleXmppReceiveMessage(String ntfStr) {
		// Handles a received one-to-one, stranger or system message: it schedules a delivery
		// report if one is requested, adds stranger hint rows for a first contact, stores the
		// message, then sets the whole conversation to status 4. Nothing is stored when parsing
		// fails.
		MessageReceivedNtf msgNtf = null;
		try {
			msgNtf = mXmlParser.parseXmlString(MessageReceivedNtf.class,
					ntfStr);
		} catch (Exception e) {
			Log.error(TAG, "Parse message receive data error");
		}

		if ((msgNtf != null) && (msgNtf.getMessage() != null)) {
			Request request = msgNtf.getMessage().getRequest();
			String account = UriUtil.getWoYouIdFromJid(msgNtf.getFrom());
			// 系统消息发送: 统一转为10010
			if (UriUtil.getSysMsgSender()
					.equalsIgnoreCase(account)
					|| MessageType.IM_SYS.codeValue.equalsIgnoreCase(msgNtf
							.getMessage().getType())) {
				// Messages from the system sender, or of system type, are all filed under the
				// account "10010", and the from field is rewritten so the stored friend id
				// matches.
				account = "10010";
				msgNtf.setFrom(UriUtil.buildXmppJidNoWo(account));
			}

			String reportType = null;
			// 发送消息回报，如果该消息不是系统消息
			if ((request != null) && !("10010").equals(account)) {
				// Reports are only sent for non-system messages that carry a request element; a
				// request with no type defaults to "delivery".
				reportType = request.getType();
				if (reportType == null) {
					// 默认为delivery
					reportType = "delivery";
				}
				//当前这条消息的回报type为delivery或all
				if (StringUtil.equalsIgnoreCase(reportType, "delivery")
						|| StringUtil.equalsIgnoreCase(reportType, "all")) {
					// The delivery report is queued 3 seconds ahead, and the pending map lets a
					// read report within that window replace it with a combined "recvandread".
					String msgSequence = msgNtf.getId();
					String[] deliveryReportParams = new String[] { account, "received" };

					mMsgQueue.sendMessageDelayed(mMsgQueue
							.obtainMessage(
									MessengerQueue.MESSAGE_DELIVERY_REPORT_BY_SEQUENCE,
									msgSequence),
							DELIVERY_REPORT_DELAY_MILLIS);

					mPendingDeliveryRptRequests.put(msgSequence,
							deliveryReportParams);
				}
			} else {
				MediaIndexModel media = resolveMediaInfo(msgNtf.getMessage());
				if (media != null) {
					Log.info("Messenger",
							"media.getMediaPath()1==>" + media.getMediaPath());
				}
				Log.info(TAG, "No need send report.");
			}

			// 消息带有个人信息时，检查是否为首次会话
			XmppCommonClass.Person person = msgNtf.getMessage().getPerson();
			if (person != null) {
				// 会话中尚无消息
				List<MessageModel> msgList = mMsgAdapter
						.queryByConversationId(getUserId(), account);
				// Hint rows are only added when the conversation has no messages yet. The
				// autoConfirm setting "1" adds one hint per part of stranger_to_friend, "0" adds a
				// single stranger_talk hint, and any other value or a missing setting adds none.
				if (msgList == null || 0 == msgList.size()) {
					UserConfigModel queryByKey = UserConfigDbAdapter
							.getInstance(mContext).queryByKey(getUserId(),
									"autoConfirm");
					if (queryByKey != null
							&& "1".equals(queryByKey.getValue())) {
						String messageContext = WoYouApp.getContext()
								.getResources()
								.getString(R.string.stranger_to_friend);
						// 此字段以中文逗号分隔多个文本
						String[] split = messageContext.split("，");
						for (int i = 0; i < split.length; i++) {
							// 生成自动添加好友的提示消息
							generateStrangerFirstMsg(split[i], account);

						}
					} else if (queryByKey != null
							&& "0".equals(queryByKey.getValue())) {
						String messageContext = WoYouApp.getContext()
								.getResources()
								.getString(R.string.stranger_talk);
						// 放一条陌生人消息，等待主人回复
						generateStrangerFirstMsg(messageContext, account);
					}
				}
			}
			// 插入当前消息
			insertReceiveMessage(msgNtf, reportType, ntfStr);

			// 将所有的消息状态改为阅读状态。
			mMsgAdapter.changeMsgStatusByConversationId(getUserId(),
					account, 4);
		}
	}

    //处理单聊消息发送结果通知，更新消息状态
    private void handleXmppMessageNtfSend(String ntfStr) {
        // Sets the status of a one-to-one message that was sent: 2 when the engine reports error
        // 0, otherwise 101. The row is found by sender and sequence; the lock makes this wait
        // until xmppSendMessage has stored that sequence.
        synchronized (mMsgLock) {
            MessageSendNtf msgNtf = null;
            try {
                msgNtf = mXmlParser.parseXmlString(MessageSendNtf.class, ntfStr);
            } catch (Exception e) {
                Log.error(TAG, "Parse send message status data error");
                return;
            }

            if (msgNtf == null) {
                Log.error(TAG, "handleXmppMessageNtfSend failed, msgNtf is null");
            } else {
                String msgSequence = msgNtf.getId();
                // Without a sequence the row cannot be found, so the notification is only logged.
                if (StringUtil.isNullOrEmpty(msgSequence)) {
                    Log.warn(TAG, "Receive msg send notify but msgsequence is null");
                } else {
                    int errCode = msgNtf.getErrorCode();
                    int iMsgStatus;
                    if (errCode == 0) {
                        iMsgStatus = 2;
                    } else {
                        iMsgStatus = 101;
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("msgStatus", iMsgStatus);
                    mMsgAdapter.updateByMsgSequence(getUserId(),
                            UriUtil.getWoYouIdFromJid(msgNtf.getFrom()), msgSequence, params);
                }
            }
        }
    }
    
    //接收发送的群聊信息的回报消息，同样对消息的状态进行改变
    private void handleXmppGroupMessageNtfSend(String ntfStr) {
        // Group version of handleXmppMessageNtfSend: status 2 or 101, found by group and sequence,
        // under the group lock that xmppSendGroupMessage holds while it stores the sequence.
        synchronized (mGroupMsgLock) {
            GroupNotification.MessageSendNtfData msgNtf = null;
            try {
                msgNtf = mXmlParser.parseXmlString(
                        GroupNotification.MessageSendNtfData.class, ntfStr);
            } catch (Exception e) {
                Log.error(TAG,
                        "Parse send group message status data error");
                return;
            }

            if (msgNtf == null) {
                Log.error(TAG,
                        "handleXmppGroupMessageNtfSend failed, msgNtf is null");
            } else {
                String msgSequence = msgNtf.getId();
                if (StringUtil.isNullOrEmpty(msgSequence)) {
                    Log.warn(TAG,
                            "Receive group msg send notify but msgsequence is null");
                } else {
                    int errCode = msgNtf.getErrorCode();
                    int iMsgStatus;
                    if (errCode == 0) {
                        iMsgStatus = 2;
                    } else {
                        iMsgStatus = 101;
                    }

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("msgStatus", iMsgStatus);
                    mGroupMsgAdapter.updateByMsgSequence(getUserId(),
                            UriUtil.getWoYouIdFromJid(msgNtf.getFrom()), msgSequence, params);
                }
            }
        }
    }

    //接收到的群聊信息，进行相应的插入
    private void handleXmppReceiveGroupMessage(String ntfStr) {
        // Stores a received group message when parsing succeeds and the error code is 0; private
        // group messages are logged and dropped.
        GroupNotification.MessageReceivedNtfData msgNtf = null;
        try {
            msgNtf = mXmlParser.parseXmlString(
                    GroupNotification.MessageReceivedNtfData.class, ntfStr);
        } catch (Exception e) {
            Log.error(TAG, "Parse message receive data error");
        }

        if ((msgNtf != null) && (msgNtf.getMessage() != null) && (msgNtf.getErrorCode() == 0)) {
            if (MessageType.IM_GP_PRIVATE.codeValue.equals(
                    msgNtf.getMessage().getType())) {
                Log.warn(TAG, "Private group message is unable to handle so far.");
            } else {
                insertReceiveGroupMessage(msgNtf, ntfStr);
            }
        }
    }

    
    /**
     * Counts local group-info rows for this group, with 0 when the adapter returns no cursor; the
     * cursor is closed before returning.
     */
    private int getGroupCount(Context context, String userSysId, String groupId) {
        Cursor cursor = GroupInfoDbAdapter.getInstance(context)
                .queryByGroupIdNoUnionWithCursor(userSysId, groupId);
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    //处理单聊消息的回报信息，更新相应的status
    private void handleXmppMessageReport(String ntfStr) {
        // Applies a report from the other side to a sent message: "received" gives status 3,
        // "read" or "recvandread" gives 4, and any other value is logged without an update.
        MessageReportedNtf rptNtf = null;
        try {
            rptNtf = mXmlParser.parseXmlString(
                    MessageReportedNtf.class, ntfStr);
        } catch (Exception e) {
            Log.error(TAG, "Parse message report data error");
        }

        if (rptNtf != null) {
            String msgSequence = rptNtf.getId();
            if (StringUtil.isNullOrEmpty(msgSequence)) {
                Log.warn(TAG, "Receive report but msgsequence is null");
            } else {
                int iStatus = -1;
                String status = rptNtf.getReport();
                if (StringUtil.equalsIgnoreCase(status, "received")) {
                    Cursor cursor = mMsgAdapter
                            .queryByMsgSequenceWithCursor(getUserId(), msgSequence);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            iStatus = cursor.getInt(cursor
                                    .getColumnIndex("msgStatus"));
                        }
                        cursor.close();
                    }
                    // A delivery report that arrives after the message is already marked read
                    // (status 4) is ignored, so the status never drops from 4 back to 3.
                    if (iStatus == 4) {
                        Log.warn(TAG, "Message " + msgSequence + " may be readed!");
                        return;
                    } else {
                        iStatus = 3;
                    }
                } else if (StringUtil.equalsIgnoreCase(status, "read")
                        || StringUtil.equalsIgnoreCase(status, "recvandread")) {
                    iStatus = 4;
                }

                if (iStatus == -1) {
                    Log.warn(TAG,
                            "Invalid report status: " + status);
                } else {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("msgStatus", iStatus);
                    mMsgAdapter.updateByMsgSequence(getUserId(),
                            UriUtil.getWoYouIdFromJid(rptNtf.getFrom()), msgSequence,
                            params);
                }
            }
        }
    }

    //发送单聊和陌生人信息，陌生人消息会在下一层进行区别处理
    private boolean xmppSendMessage(MessageModel msgModel) {
        // Sends one stored one-to-one or stranger message. On success it stores the sequence
        // returned by the engine, which later send-status notifications and reports use to find
        // the row; on failure it sets status 101.
        boolean succeed;
        synchronized (mMsgLock) {
            XmppCmdDataProducer.XmppMessageCmdDataProducer producer = XmppCmdDataProducer
                    .getXmppMessageCmdDataProducer(mContext);
            //陌生人消息设置
            if(104 ==msgModel.getMsgType()){
                // The queue marks stranger sends with 104 so this method can tell them apart; the
                // type is set back to 101 and a different producer setter is used.
                msgModel.setMsgType(101);
                producer.setStrangerModle(msgModel);
            }else{
                producer.setMsgModel(msgModel);
            }
            BaseRetData.MessageSend retObj = xmppSendMessageByStr(producer
                    .makeCmdData());
            if ((retObj != null) && (retObj.getRet() == 0)) {
                succeed = true;
            } else {
                succeed = false;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            if (succeed) {
                params.put("msgSequence", retObj.getId());
            } else {
                params.put("msgStatus", 101);
            }

            mMsgAdapter.updateByMsgId(getUserId(), String.valueOf(msgModel.getFriendUserId()), String.valueOf(msgModel.getMsgId()), params);
        }

        return succeed;
    }
    
    //发送群发信息
    private void xmppSendToSmMessage(MultiSendMessageModel multiSendMessageModel) {
    	// Sends a multi-recipient message and records status 2 on success or 3 on failure. succeed
    	// starts true, so the engine result alone decides it.
    	Log.debug(TAG,"xmppSendToSmMessage");
    	BaseRetData.MessageSend retObj = null;
    	boolean succeed = true;
        XmppCmdDataProducer.XmppMessageCmdDataProducer producer = XmppCmdDataProducer
                .getXmppMessageCmdDataProducer(mContext);
    	producer.setMultiSendMessageModel(multiSendMessageModel);
    	 retObj = xmppSendMessageByStr(producer
                 .makeCmdData());
    	if ((retObj != null) && (retObj.getRet() == 0 )&& succeed) {
            succeed = true;
        } else {
            succeed = false;
        }
    	Log.debug(TAG,"xmppSendToSmMessage"+" succeed is :" + succeed);
        int sendStatus = 2;
        if (!succeed) {
            sendStatus = 3;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("msgStatus", sendStatus);
        mMultiSendMessageDbAdapter.update(getUserId(), multiSendMessageModel.getMsgId(), params);
    }

    //发送会话消息
    private void xmppSendTogetherMessage(ConversationModel conversationModel) {
        // Sends a conversation message to its mixed recipient list: ids ending in "@" go out
        // together as one IM send, and the rest are normalised to "+86" numbers and sent as a
        // second send. For example "a@,8613900000000,13900000000" gives IM list "a@" and number
        // list "+8613900000000,+8613900000000".
        XmppCmdDataProducer.XmppMessageCmdDataProducer producer = XmppCmdDataProducer
                .getXmppMessageCmdDataProducer(mContext);
        producer.setConversationModel(conversationModel);
        String conversationId = conversationModel.getConversationId();
        String[] cns = conversationId.split(",");
        StringBuffer imid = new StringBuffer();
        StringBuffer smid = new StringBuffer();
        for (String cn : cns) {
            //断定为imid
            if (cn.endsWith("@")) {
                imid.append(cn).append(",");
            } else {
                // Both prefixes lead to the same stored form: "86..." gets a leading "+", and a
                // bare number gets "+86" added.
                if (cn.startsWith("86")) {
                    cn = "+" + cn;
                }
                //添加+86的smid
                if (!cn.startsWith("+86")) {
                    smid.append("+86").append(cn).append(",");
                } else {
                    //当手机号
                    smid.append(cn).append(",");
                }
            }
        }
        BaseRetData.MessageSend retObj = null;
        boolean succeed = true;
        //imid不为空
        if (imid.length() > 0) {
            imid.deleteCharAt(imid.length() - 1);
            conversationModel.setConversationId(imid.toString());
            producer.setConversationModel(conversationModel);
            retObj = xmppSendMessageByStr(producer
                    .makeCmdData());
            if ((retObj != null) && (retObj.getRet() == 0) && succeed) {
                succeed = true;
            } else {
                succeed = false;
            }
        }
        if (smid.length() > 0) {
            smid.deleteCharAt(smid.length() - 1);
            conversationModel.setConversationId(smid.toString());
            producer.setConversationModel(conversationModel);
            retObj = xmppSendMessageByStr(producer
                    .makeCmdData());
            if (retObj != null && retObj.getRet() == 0 && succeed) {
                succeed = true;
            } else {
                succeed = false;
            }
        }

        // The original mixed id is restored because the model is used below for the status update
        // and the delayed deletion.
        conversationModel.setConversationId(conversationId);

        Map<String, Object> params = new HashMap<String, Object>();
        int sendStatus = 2;
        //当前消息发送失败
        if (!succeed) {
            sendStatus = 101;
        }
        params.put("lastMsgStatus", sendStatus);
        mConversationAdapter.updateByMsgId(getUserId(),
                conversationModel.getLastMsgId(), params);
        // After a successful send to IM recipients, one outgoing message row is written per
        // recipient in category 3, with "@" removed from each id, e.g. "a@,b@" gives rows for "a"
        // and "b"; the sequence comes from the most recent send result.
        if (succeed && imid.length() > 0) {
            MessageModel msgModel = new MessageModel();
            msgModel.setMsgId(conversationModel.getLastMsgId());
            msgModel.setMsgSendOrRecv(1);
            msgModel.setMsgTime(conversationModel.getLastTime());
            msgModel.setMsgStatus(sendStatus);
            msgModel.setMsgContent(conversationModel.getLastMsgContent());
            msgModel.setMsgType(conversationModel.getLastMsgType());
            msgModel.setMsgSequence(retObj.getId());
            String[] imId = imid.toString().replaceAll("@", "").split(",");
            for (String id : imId) {
                msgModel.setFriendUserId(id);
                mMsgAdapter.insertMessage(getUserId(), 3, msgModel);
            }
        }

        if (succeed) {
            final String converId = conversationModel.getConversationId();
            // A successful conversation row is deleted 10 seconds later by a Timer; each call
            // starts its own Timer.
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    mConversationAdapter.deleteByConversationId(getUserId(), converId, 3);
                }
            };
            //10秒钟
            timer.schedule(timerTask, 10 * 1000);
        }
    }

    //发送群聊信息
    private boolean xmppSendGroupMessage(GroupMessageModel msgModel) {
        // Group counterpart of xmppSendMessage: under mGroupMsgLock it sends, then stores the
        // returned sequence or sets status 101 by group and message id.
        boolean succeed;

        synchronized (mGroupMsgLock) {
            XmppCmdDataProducer.XmppMessageCmdDataProducer producer = XmppCmdDataProducer
                    .getXmppMessageCmdDataProducer(mContext);
            producer.setGroupMsgModel(msgModel);
            BaseRetData.Group retObj = xmppSendGroupMessageByStr(producer
                    .makeCmdData());

            if ((retObj != null) && (retObj.getRet() == 0)) {
                succeed = true;
            } else {
                succeed = false;
            }

            Map<String, Object> params = new HashMap<String, Object>();
            if (succeed) {
                params.put("msgSequence", retObj.getId());
            } else {
                params.put("msgStatus", 101);
            }
            mGroupMsgAdapter.updateByMsgId(getUserId(), msgModel.getGroupId(),
                    msgModel.getMsgId(), params);
        }

        return succeed;
    }

    //向后台发送消息并解析返回结果，解析失败时返回null
    private BaseRetData.MessageSend xmppSendMessageByStr(String str) {
        // Runs command 312 on the one-to-one component and parses the reply. It returns null when
        // parsing fails, which every caller treats as a failed send.
        synchronized (mMsgLock) {
            Log.info(TAG, "Send message data << " + str);
            String retData = executeCommand("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                    312, str);
            Log.info(TAG, "Send message ret data >> "
                    + getFormattedMessage(retData));

            BaseRetData.MessageSend retObj = null;
            try {
                retObj = mXmlParser.parseXmlString(
                        BaseRetData.MessageSend.class, retData);
            } catch (Exception e) {
                Log.error(TAG, "Parse send message ret data error");
            }

            return retObj;
        }
    }
    
    //向后台发送群聊消息并解析返回结果，解析失败时返回null
    private BaseRetData.Group xmppSendGroupMessageByStr(String str) {
        // Runs command 433 on the group component; it returns null when the reply cannot be
        // parsed.
        synchronized (mGroupMsgLock) {
            Log.info(TAG, "Send group message data << " + str);
            String retData = executeCommand("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                    433, str);
            Log.info(TAG, "Send group message ret data >> "
                    + getFormattedMessage(retData));

            BaseRetData.Group retObj = null;
            try {
                retObj = mXmlParser.parseXmlString(BaseRetData.Group.class,
                        retData);
            } catch (Exception e) {
                Log.error(TAG, "Parse send message ret data error");
            }

            return retObj;
        }
    }

    /**
     * Sends a report for a sequence to a plain account by first building its XMPP JID.
     */
    public void xmppSendReport(String msgFastId, String accountTo, String status) {
        xmppSendReportByJID(msgFastId, UriUtil.buildXmppJid(accountTo), status);
    }

    //取消等待发送的回报请求
    private boolean cancelPendingReportRequest(String msgSequence) {
        // True only when an entry for this sequence was still pending and has now been removed;
        // null gives false.
        return (msgSequence != null)
                && (mPendingDeliveryRptRequests.remove(msgSequence) != null);
    }

    /**
     * Marks all of a friend's received messages with status 12 as 13, then sends one report per
     * row that has a sequence. A row whose delivery report is still pending gets "recvandread" in
     * place of the requested status.
     */
    public void xmppSendReportAll(String accountTo, String status) {
        String userId = String.valueOf(getUserId());

        ContentResolver cr = mContext.getContentResolver();
        StringBuilder sb = new StringBuilder();
        sb.append("userSysId");
        sb.append("=? AND ");
        sb.append("friendUserId");
        sb.append("=? AND ");
        sb.append("msgSendOrRecv");
        sb.append("=? AND ");
        sb.append("msgStatus");
        sb.append("=?");
        String selection = sb.toString();
        String[] selectionArgs = new String[] {
                userId,
                accountTo,
                String.valueOf(2),
                String.valueOf(12) };

        Cursor cursor = cr.query(URIField.MESSAGE_URI, null, selection,
                selectionArgs, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                try {
                    ContentValues cv = new ContentValues(1);
                    cv.put("msgStatus", 13);

                    cr.update(URIField.MESSAGE_URI, cv, selection, selectionArgs);
                } catch (Exception e) {
                    // If the status update fails, the cursor is closed and no reports are sent.
                    Log.error(TAG,
                            "xmppSendReportAll error", e);
                    cursor.close();
                    return;
                }
            }

            while (cursor.moveToNext()) {
                String msgSequence = cursor.getString(cursor
                        .getColumnIndex("msgSequence"));
                if (!StringUtil.isNullOrEmpty(msgSequence)) {
                    if (!cancelPendingReportRequest(msgSequence)) {
                        xmppSendReport(msgSequence, accountTo, status);
                    } else {
                    	xmppSendReport(msgSequence, accountTo, "recvandread");
                    }
                }
            }

            cursor.close();
        }
    }

    /**
     * Sends a single report synchronously with command 313. A non-zero result is only logged;
     * there is no retry.
     */
    private void xmppSendReportByJID(String msgFastId, String jid,
            String status) {
        MessageData.MessageReportCmdData msgParam = new MessageData.MessageReportCmdData();
        msgParam.setId(msgFastId);
        msgParam.setTo(jid);
        msgParam.setReport(status);

        String str = msgParam.makeCmdData();

        Log.info(TAG, "Send report data << " + str);
        String retData = executeCommand("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                313, str);
        Log.info(TAG, "Send report ret data >> "
                + getFormattedMessage(retData));

        int iRet = StringUtil.getCmdExecuteResult(
                BaseRetData.MessageReport.class, retData);
        if (iRet != 0) {
            Log.error(TAG,
                    "Send report failed, the error code is: " + iRet);
        }
    }

    /**
     * Builds a media-index entry from a parsed message, checking audio (type 2), video (3) and
     * image (1) in that order. A later match replaces an earlier one, so an image wins over audio
     * or video; an emoji (4) is used only when none of these is present. Returns null when nothing
     * applies.
     */
    private MediaIndexModel resolveMediaInfo(
            MessageCommonClass.CommonMessageData message) {
        MediaIndexModel media = null;
        if (message != null) {
            MessageCommonClass.Audio audio = message.getAudio();
            if ((audio != null)
                    && !StringUtil.isNullOrEmpty(audio.getSrc())) {
                media = new MediaIndexModel();
                media.setMediaType(2);
                media.setMediaURL(audio.getSrc());
                String strPlayTime = audio.getPlaytime();
                int playTime = 0;
                if (strPlayTime != null) {
                    try {
                        // A playtime that cannot be parsed is logged and stored as 0.
                        playTime = Integer.parseInt(strPlayTime);
                    } catch (NumberFormatException nfe) {
                        Log.error(TAG, "Invalid playtime: " + strPlayTime);
                    }
                }
                media.setPlayTime(playTime);
                media.setMediaSize(audio.getSize());
            }

            MessageCommonClass.Video video = message.getVideo();
            if ((video != null)
                    && !StringUtil.isNullOrEmpty(video.getSrc())) {
                media = new MediaIndexModel();
                media.setMediaType(3);
                media.setMediaURL(video.getSrc());
                String strPlayTime = video.getPlaytime();
                int playTime = 0;
                if (strPlayTime != null) {
                    try {
                        playTime = Integer.parseInt(strPlayTime);
                    } catch (NumberFormatException nfe) {
                        Log.error(TAG, "Invalid playtime: " + strPlayTime);
                    }
                }
                media.setPlayTime(playTime);
                media.setMediaSize(video.getSize());
                media.setMediaSmallURL(video.getThumbnail());
            }

            MessageCommonClass.Image image = message.getImage();
            if ((image != null)
                    && !StringUtil.isNullOrEmpty(image.getSrc())) {
                media = new MediaIndexModel();

                media.setMediaType(1);
                media.setMediaURL(image.getSrc());
                media.setMediaSize(image.getSize());
            }

            MessageCommonClass.Emoji emoji = message.getEmoji();
            if ((emoji != null) && (media == null)) {
                media = new MediaIndexModel();

                // emoji saves ttid to mediaPath
                // so that we can identify different emoji
                media.setMediaPath(emoji.getTtid());
                media.setMediaType(4);
                media.setMediaRemark(emoji.getAlt());
                media.setMediaSize("5");
            }
        }

        return media;
    }

    //在无忧联信会话中插入接收到的信息
    private MessageModel insertReceiveMessage(MessageReceivedNtf message, String reportType, String notifyStr) {

        // Builds and stores the local row for a received one-to-one message with a new local id,
        // receive direction 2 and the sender's sequence. Status is 10 when the sender asked for a
        // read or all report, and 11 otherwise, including when there is no request.
        CommonMessageData msg = message.getMessage();
        MessageModel msgModel = new MessageModel();
        msgModel.setMsgId(MessageUtils.generateMsgId());
        msgModel.setFriendUserId(UriUtil.getWoYouIdFromJid(message
                .getFrom()));
        msgModel.setMsgSendOrRecv(2);
        msgModel.setMsgSequence(message.getId());
        //最新消息状态。
        if (StringUtil.equalsIgnoreCase(reportType, "read")
                || StringUtil.equalsIgnoreCase(reportType, "all")) {
            msgModel.setMsgStatus(10);
        } else {
            msgModel.setMsgStatus(11);
        }
        Date delayTime = null;
        MessageCommonClass.Delay delay = msg.getDelay();
        // A delay stamp is parsed as UTC and then formatted with the app's timestamp format; when
        // it is missing or cannot be parsed, the current time is used.
        if ((delay != null) && !StringUtil.isNullOrEmpty(delay.getStamp())) {
            try {
                MyDateFormat.DELAY_DF.setTimeZone(TimeZone
                        .getTimeZone("UTC"));
                delayTime = MyDateFormat.DELAY_DF.parse(delay
                        .getStamp());
            } catch (Exception e) {
                Log.error(TAG, "parse delay time error");
            }
        }

        if (delayTime != null) {
            msgModel.setMsgTime(MyDateFormat.TIMESTAMP_DF
                    .format(delayTime));
        } else {
            msgModel.setMsgTime(MyDateFormat.TIMESTAMP_DF
                    .format(new Date()));
        }
        String msgType = msg.getType();
        //未知类型：直接存进数据库
        if (!isValidMsgType(msgType)) {
            // Unknown message type.
            msgModel.setMsgType(99);
            // Unknown types, and group types arriving on this path, are stored as type 99 with no
            // media resolution.
            insertReceiveMessageToDb(msgModel);
        } else {
            // For a location-share message with location data, handleLocationInfo sets type 2 and
            // the media; otherwise the message is checked for attached media, giving type 2 with
            // media or type 1 as plain text.
            MediaIndexModel media = null;
          //位置类型
          if (!MessageType.IM_LOCSHARE.codeValue.equalsIgnoreCase(msgType)
          || !handleLocationInfo(msgModel, msgType,msg.getLocation())) {
          // 媒体类型
          media = resolveMediaInfo(msg);
	          if (media != null) {
	          	media.setMsgId(msgModel.getMsgId());
	                msgModel.setMediaIndex(media);
	                msgModel.setMsgType(2);
	                Log.info("Messenger", "media.getMediaURL()++>"
	                + media.getMediaURL());
	                
	            } else {
	            	//消息类型
	                msgModel.setMsgType(1);
	            }
          }
            String msgContent = msg.getBody();
            if (msgContent != null) {
                msgContent = msgContent.trim();
                msgModel.setMsgContent(msgContent);
            }
            // The message is stored before the audio broadcast, so the receiver can look up the
            // row by msgId; 0 marks a one-to-one source and the friend id is passed along.
            insertReceiveMessageToDb(msgModel);
            if (media != null
                    && media.getMediaType() == 2) {
                NewAudioMsgBroadcastReceiver.sendBroadcast(mContext,
                        msgModel.getMsgId(), media.getMediaURL(),
                        0,
                        msgModel.getFriendUserId());
            }
        }

        return msgModel;
    }

    /**
     * Valid for one-to-one storage: a known MessageType whose name does not contain "IM_GP_".
     */
    private boolean isValidMsgType(String msgType) {
        MessageType type = EnumUtils.get(MessageType.values(), msgType);
        return (type != null) && !type.name().contains("IM_GP_");
    }

    /**
     * The reverse test: a known MessageType whose name contains "IM_GP_".
     */
    private boolean isValidGroupMsgType(String msgType) {
        MessageType type = EnumUtils.get(MessageType.values(), msgType);
        return (type != null) && type.name().contains("IM_GP_");
    }

    private void insertReceiveMessageToDb(MessageModel msgModel) {
        // Rows from the system account "10010" go into category 5; all other senders go into
        // category 1.
        if ("10010".equals(msgModel.getFriendUserId())) {
            mMsgAdapter.insertMessage(getUserId(),
                    5, msgModel);
        } 
        else {
        		mMsgAdapter.insertMessage(getUserId(),
                        1, msgModel);
        }
    }

    //在无忧联信群组会话中插入接收到的信息
    private GroupMessageModel insertReceiveGroupMessage(GroupNotification.MessageReceivedNtfData message, 
            String notifyStr) {
        // Stores a received group message. If the group is not yet known locally, its config is
        // requested asynchronously, and the message is stored either way. The member nick falls
        // back to the member id, and status is always 11.
        CommonMessageData msg = message.getMessage();
        
        String groupId = UriUtil.getWoYouIdFromJid(message.getFrom());
        if (getGroupCount(mContext, mUserId, groupId) == 0) {
            // Try to get group info.
            GroupListener listener = new GetGroupConfigListener(mContext, mUserId);
            GroupManager.getInstance().getConfigInfo(groupId, listener);
        }

        GroupMessageModel msgModel = new GroupMessageModel();
        msgModel.setMsgId(MessageUtils.generateMsgId());
        msgModel.setGroupId(groupId);
        msgModel.setMemberUserId(UriUtil.getGroupMemberIdFromJid(
                message.getFrom()));
        msgModel.setMsgSendOrRecv(2);
        msgModel.setMsgSequence(message.getId());
        msgModel.setMsgStatus(11);
        String showName = message.getMessage().getFgnick();
        if (StringUtil.isNullOrEmpty(showName)) {
            showName = msgModel.getMemberUserId();
        }
        msgModel.setMemberNick(showName);

        Date delayTime = null;
        MessageCommonClass.Delay delay = message.getMessage().getDelay();
        if ((delay != null) && !StringUtil.isNullOrEmpty(delay.getStamp())) {
            try {
                MyDateFormat.DELAY_DF.setTimeZone(TimeZone
                        .getTimeZone("UTC"));
                delayTime = MyDateFormat.DELAY_DF.parse(delay
                        .getStamp());
            } catch (Exception e) {
                Log.error(TAG, "parse delay time error");
            }
        }

        if (delayTime != null) {
            msgModel.setMsgTime(MyDateFormat.TIMESTAMP_DF
                    .format(delayTime));
        } else {
            msgModel.setMsgTime(MyDateFormat.TIMESTAMP_DF
                    .format(new Date()));
        }

        String msgType = msg.getType();
        // Non-group message types are stored as type 99.
        if (!isValidGroupMsgType(msgType)) {
            // Unknown message type.
            msgModel.setMsgType(99);
            mGroupMsgAdapter.insertGroupMsg(getUserId(), 2,
                    msgModel);
        } else {
            String msgContent = msg.getBody();
            MediaIndexModel media = null;
          //位置类型
          if (!MessageType.IM_GP_LOCSHARE.codeValue.equalsIgnoreCase(msgType)
          || !handleLocationInfo(msgModel, msgType,msg.getLocation())) {
          // Headline messages become type 6. The body is saved as the group bulletin when the
          // group row exists, and a "new_notice_come" broadcast with GROUP_ID is sent whenever
          // there is a body.
          if (MessageType.IM_GP_HEADLINE.codeValue.equalsIgnoreCase(msgType)) {
        	  msgModel.setMsgType(6);
              // A headline with no sender nick is shown under the group_post_admin string.
              if (StringUtil.isNullOrEmpty(message.getMessage().getFgnick())) {
            	  msgModel.setMemberNick(mContext.getResources().getString(
              				R.string.group_post_admin));
				}
              String userid = WoYouService.getInstance()
  					.getAasResult().getUserid();
  			  ContactInfoModel myInformation = ContactInfoDbAdapter.getInstance(mContext).queryByFriendSysIdNoUnion(userid, userid);
  			  if (myInformation!=null) {
  				  // When the sender nick equals the user's own display name, the row is marked as
  				  // sent (direction 1).
  				  if(msgModel.getMemberNick().equals(myInformation.getDisplayName())){
  					  msgModel.setMsgSendOrRecv(1);
  				  }
  			  }
              GroupInfoModel groupInfo = GroupInfoDbAdapter.getInstance(mContext)
          				.queryByGroupId(Config.getInstance().getUserid(), groupId);
          		Map<String, Object> params = new HashMap<String, Object>();
              if(msgContent != null){
            	  msgContent = msgContent.trim();
            	  params.put("groupBulletin", msgContent);
            	  //此处发送广播更新提示条
            	  Intent intent = new Intent();
            	  intent.putExtra("GROUP_ID", groupId);
            	  intent.setAction("new_notice_come");
            	  WoYouApp.getContext().sendBroadcast(intent);
              }
              if (groupInfo != null) {
					//保存groupBulletin
					GroupInfoDbAdapter.getInstance(mContext).updateByGroupId(Config.getInstance().getUserid(), groupId, params);
				}
          } else {
              // 媒体类型
              media = resolveMediaInfo(msg);
              if (media != null) {
                  media.setMsgId(msgModel.getMsgId());
                  msgModel.setMediaIndex(media);
                  msgModel.setMsgType(2);
              } else {
            	  msgModel.setMsgType(1);
              }
          }
        }
            if (msgContent != null) {
                msgContent = msgContent.trim();
                msgModel.setMsgContent(msgContent);
            }
            
            // Headline, media and text group messages are all stored in category 2.
            mGroupMsgAdapter.insertGroupMsg(getUserId(), 2,
                    msgModel);
            
            // Only audio triggers the broadcast; 1 marks a group source and the group id is passed
            // as the conversation.
            if (media != null
                    && media.getMediaType() == 2) {
                NewAudioMsgBroadcastReceiver.sendBroadcast(mContext,
                        msgModel.getMsgId(), media.getMediaURL(),
                        1,
                        msgModel.getGroupId());
            }
        }

        return msgModel;
    }

    /** 解析位置信息 */
    private boolean handleLocationInfo(CommonMessageModel model , String msgType, Location location) {
        // Returns true and fills the model only for a location-share type with location data:
        // message type 2 and media type 5 with content "longitude,latitude", for example
        // "116.3,39.9", and the description as remark. Otherwise it returns false so the caller
        // falls back to media or text handling.
        boolean result = false;
        if((MessageType.IM_LOCSHARE.codeValue.equalsIgnoreCase(msgType) ||  
                MessageType.IM_GP_LOCSHARE.codeValue.equalsIgnoreCase(msgType))      
                && location != null) {
            // type为media mediaType为5
            model.setMsgType(2);
            String longitude = location.getLongitude();//经度
            String latitude = location.getLatitude();//纬度
            String content = longitude + ","
                    + latitude;
            MediaIndexModel media = new MediaIndexModel();
            media.setMsgId(model.getMsgId());
            media.setMediaType(5);
            media.setMediaContent(content);
            String desc = location.getDesc();
            media.setMediaRemark(desc);
            model.setMediaIndex(media);
            result = true;
        }
        return result;
    }

    private MessageModel getMessageInfo(String messageId, int messageType) {
        // Each lookup returns null for any other queue type; handleMessageSendById treats null as
        // a deleted message.
        return (((messageType == MessengerQueue.TYPE_1V1) || (messageType == MessengerQueue.TYPE_STRANGER))
                ? mMsgAdapter.queryByMsgId(String.valueOf(getUserId()), messageId)
                : null);
    }
    
    private ConversationModel getConversationInfo(String messageId,
            int messageType) {
        return ((messageType == MessengerQueue.TYPE_TOGETHER) ? mConversationAdapter
                .queryByMsgId(String.valueOf(getUserId()), messageId) : null);
    }
    
    private MultiSendMessageModel getSendMessageModel(String messageId, int messageType) {
    	return ((messageType == MessengerQueue.TYPE_SM) ? mMultiSendMessageDbAdapter
                .queryByMsgId(getUserId(), messageId):null);
    }

    private GroupMessageModel getGroupMessageInfo(String messageId,
            int messageType) {
        return ((messageType == MessengerQueue.TYPE_GROUP) ? mGroupMsgAdapter
                .queryByMsgId(String.valueOf(getUserId()), messageId) : null);
    }

    /**
     * Starts an upload for a one-to-one or stranger message, copying the credentials as they are
     * now. A thumbnail upload leaves mTaskId and mTmpSize at null and 0, so it never resumes; a
     * normal upload copies both from the media index so it can.
     */
    private void doUpload(MessageModel model, int queueMsgType,
            int attachmentType) {
    	//上传文件或视频缩略图
        UploadAsyncTask task = new UploadAsyncTask();
        task.mContext = mContext;
        task.mToken = getToken();
        task.mAccount = getUserAccount();
        task.mUserId = getUserId();
        task.mQueueMsgType = queueMsgType;
        task.mMsgId = model.getMsgId();
        task.mAttachmentType = attachmentType;//视频缩略图上传，附件类型1，否则为0
        if (attachmentType == UploadAsyncTask.ATTACHMENT_TYPE_VIDEO_THUMB) {
            task.mFilePath = model.getMediaIndex().getMediaSmallPath();
        } else {
            MediaIndexModel media = model.getMediaIndex();
            task.mFilePath = media.getMediaPath();
            task.mTmpSize = media.getMediaTempSize();
            task.mTaskId = media.getTaskId();
        }

        task.mFriendId = model.getFriendUserId();
        task.mMediaRefType = UploadAsyncTask.REF_TYPE_1V1;
        task.execute();
    }
    
    /**
     * Same as the one-to-one overload, but mFriendId holds the group id and failures are written
     * to the group table.
     */
    private void doUpload(GroupMessageModel model, int queueMsgType,
            int attachmentType) {
    	
    	//上传文件或视频缩略图
        UploadAsyncTask task = new UploadAsyncTask();
        task.mContext = mContext;
        task.mToken = getToken();
        task.mAccount = getUserAccount();
        task.mUserId = getUserId();
        task.mQueueMsgType = queueMsgType;
        task.mMsgId = model.getMsgId();
        task.mAttachmentType = attachmentType;//视频缩略图上传，附件类型1，否则为0
        if (attachmentType == UploadAsyncTask.ATTACHMENT_TYPE_VIDEO_THUMB) {
            task.mFilePath = model.getMediaIndex().getMediaSmallPath();
        } else {
            MediaIndexModel media = model.getMediaIndex();
            task.mFilePath = media.getMediaPath();
            task.mTmpSize = media.getMediaTempSize();
            task.mTaskId = media.getTaskId();
        }

        task.mFriendId = model.getGroupId();
        task.mMediaRefType = UploadAsyncTask.REF_TYPE_GROUP;
        task.execute();
    }

    /**
     * Conversation overload: media comes from getMedia, the id is the last message id, and
     * mFriendId is not set.
     */
    private void doUpload(ConversationModel model, int queueMsgType,
            int attachmentType) {
    	//上传文件或视频缩略图
        UploadAsyncTask task = new UploadAsyncTask();
        task.mContext = mContext;
        task.mToken = getToken();
        task.mAccount = getUserAccount();
        task.mUserId = getUserId();
        task.mQueueMsgType = queueMsgType;
        task.mMsgId = model.getLastMsgId();
        task.mAttachmentType = attachmentType;//视频缩略图上传，附件类型1，否则为0
        task.mMediaRefType = UploadAsyncTask.REF_TYPE_TOGETHER;
        if (attachmentType == UploadAsyncTask.ATTACHMENT_TYPE_VIDEO_THUMB) {
            task.mFilePath = model.getMedia().getMediaSmallPath();
        } else {
            MediaIndexModel media = model.getMedia();
            task.mFilePath = media.getMediaPath();
            task.mTmpSize = media.getMediaTempSize();
            task.mTaskId = media.getTaskId();
        }
        task.execute();
    }

    private String getFormattedMessage(String originMessage) {
        // Null becomes "" and carriage returns and line feeds are removed, so each engine reply is
        // logged on one line.
        return ((originMessage == null) ? ""
                : originMessage.replaceAll("(\r|\n)", ""));
    }

    //初始化数据库适配器、消息队列并订阅引擎通知
    public void doInitialze() {
        // Adapters and the queue are created before subNotifies, because notification handlers use
        // mMsgQueue and the adapters as soon as they run.
        mXmppEngine = EngineBridge.getInstance();
        mXmlParser = new XmlParser();
        mMsgAdapter = MessageDbAdapter.getInstance(mContext);
        mConversationAdapter = ConversationDbAdapter.getInstance(mContext);
        mGroupMsgAdapter = GroupMessageDbAdapter.getInstance(mContext);
        mMediaIndexAdapter = MediaIndexAdapter.getInstance(mContext);
        mMultiSendMessageDbAdapter = MultiSendMessageDbAdapter.getInstance(mContext);
        // 打开自定义消息队列
        mMsgThread = new HandlerThread(TAG);
        mMsgThread.start();

        mMsgQueue = new MessengerQueue(mMsgThread.getLooper());

        mUploadObserver = new UploadObserver();

        subNotifies();

        //当用户上次最后发的一条消息进行到一定的状态，自动进行更新，防止因链接服务器失败而卡住
        mConversationAdapter.changLastMsgStatusToFailInConversation();

        // 改变消息状态为失败.
        mMsgAdapter.changeAllMsgStatusToFail();

        // 改变群消息状态为失败.
        mGroupMsgAdapter.changeAllMsgStatusToFail();

    }

    //反初始化，取消通知订阅并退出消息线程
    public void doFinalize() {
        // Unsubscribes first, then quits the Looper; Looper.quit drops queued messages, including
        // delayed sends and reports.
        unsubNotifies();

        if (mMsgThread != null) {
            mMsgThread.quit();
        }
    }

    private String executeCommand(String comId, int cmdId, String reqData) {
        // A synchronous engine call; the reply string is parsed by the caller.
        return (mXmppEngine.executeCommand(comId, cmdId, reqData));
    }

    /**
     * Subscribes every command id that notifyCallback handles. &= does not short-circuit, so every
     * subscription is tried, and the result is true only if all returned 0.
     */
    private boolean subNotifies() {
        boolean result = true;
        //订阅消息引擎通知
        result &= (mXmppEngine.subNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4106) == 0);
        result &= (mXmppEngine.subNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4107) == 0);
        result &= (mXmppEngine.subNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4111) == 0);
        result &= (mXmppEngine.subNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4112) == 0);

        result &= (mXmppEngine.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4131) == 0);
        result &= (mXmppEngine.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4130) == 0);
        result &= (mXmppEngine.subNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4138) == 0);

        return result;
    }

    /**
     * Removes the same seven subscriptions; all are attempted and true means every one returned 0.
     */
    private boolean unsubNotifies() {
        boolean result = true;
        result &= (mXmppEngine.unSubNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4106) == 0);
        result &= (mXmppEngine.unSubNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4107) == 0);
        result &= (mXmppEngine.unSubNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4111) == 0);
        result &= (mXmppEngine.unSubNotify("{470DDA2C-3EAB-43db-AEFC-9169069B485C}",
                4112) == 0);

        result &= (mXmppEngine.unSubNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4131) == 0);
        result &= (mXmppEngine.unSubNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4130) == 0);
        result &= (mXmppEngine.unSubNotify("{32B8580E-E3D7-4a7a-8919-342A67928489}",
                4138) == 0);

        return result;
    }

    /**
     * Must be called before queued sends or uploads. The values are read when each message is sent
     * or each upload is built, so a change affects only later work.
     */
    public void setUserInfo(String userId, String userAccount, String token) {
        this.mUserId = userId;
        this.mUserAccount = userAccount;
        this.mToken = token;
    }

    private String getUserId() {
        return ((mUserId == null) ? null : mUserId);
    }

    private String getUserAccount() {
        return ((mUserAccount == null) ? null : mUserAccount);
    }

    private String getToken() {
        return ((mToken == null) ? null : mToken);
    }

    /**
     * Runs on mMsgThread. The TYPE values identify the table a queued id belongs to and travel
     * inside the queue id; the MESSAGE values are the Handler what codes.
     */
    private class MessengerQueue extends Handler {
        private static final int TYPE_1V1 = 101;
        private static final int TYPE_GROUP = 102;
        private static final int TYPE_TOGETHER = 103;
        private static final int TYPE_STRANGER = 104;
        private static final int TYPE_SM = 105;
        public static final int MESSAGE_SEND_BY_ID = 201;
        public static final int MESSAGE_REPORT_BY_SEQUENCE = 202;
        public static final int MESSAGE_REPORT_ALL = 203;
        public static final int MESSAGE_DELIVERY_REPORT_BY_SEQUENCE = 204;

        private MessengerQueue(Looper looper) {
            super(looper);
        }

        /**
         * For example id "m1" with TYPE_TOGETHER gives "m1|103".
         */
        public String getMessengerQueueId(String messageId, int messageType) {
            StringBuilder sbData = new StringBuilder();
            sbData.append(messageId);
            sbData.append("|");
            sbData.append(messageType);

            return sbData.toString();
        }

        /**
         * Casts the loaded record to the model that matches its queue type. Stranger messages are
         * marked 104 so xmppSendMessage chooses the stranger producer.
         */
        private void xmppSendMessageByMessenger(Object message, int messageType) {
            if (messageType == TYPE_1V1||messageType == TYPE_STRANGER) {
                MessageModel msgModel = (MessageModel) message;
                if(messageType == TYPE_STRANGER ){
                    msgModel.setMsgType(104);
                }
                xmppSendMessage(msgModel);
            } else if (messageType == TYPE_GROUP) {
                GroupMessageModel msgModel = (GroupMessageModel) message;
                xmppSendGroupMessage(msgModel);
            } else if (messageType == TYPE_TOGETHER) {
                ConversationModel model = (ConversationModel) message;
                xmppSendTogetherMessage(model);

            } else if ( messageType == TYPE_SM) {
            	MultiSendMessageModel model = (MultiSendMessageModel) message;
            	xmppSendToSmMessage(model);
            }
        }

        private boolean is1V1(int messageType) {
            return (messageType == TYPE_1V1);
        }

        private boolean isGroup(int messageType) {
            return (messageType == TYPE_GROUP);
        }

        private boolean isTogether(int messageType) {
            return (messageType == TYPE_TOGETHER);
        }
        
        private boolean isStranger(int messageType){
            return (messageType ==TYPE_STRANGER);
        }
        
        private boolean isSm(int messageType) {
        	return (TYPE_SM == messageType);
        }

        //首先获得当前这条信息的type，进行相应的处理
        private void handleMessageSendById(android.os.Message msg) {
            // Reloads the record for a queued id and decides what to do: skip it if missing or
            // already past sending, send directly if it has no file to upload, or start the next
            // upload step. Upload tasks re-queue the same id, so this runs again after each step.
            String[] messageQueueIdPart = ((String) msg.obj).split("\\|");
            String mid = messageQueueIdPart[0];
            int mt = Integer.parseInt(messageQueueIdPart[1]);
            if (is1V1(mt) || isGroup(mt) || isTogether(mt) || isSm(mt) || isStranger(mt)) {
                Object message = null;
                if (is1V1(mt) || isStranger(mt)) { // 如果是单聊或陌生人 msgInfo
                    // 为MessageModel
                    Log.debug(TAG, "Sending message: " + mid);
                    message = getMessageInfo(mid, mt);
                } else if (isGroup(mt)) {
                    Log.debug(TAG, "Sending group message: " + mid);
                    message = getGroupMessageInfo(mid, mt);
                } else if (isTogether(mt)) {
                    Log.debug(TAG, "Sending together message: " + mid);
                    message = getConversationInfo(mid, mt);
                } else if (isSm(mt)) {
                	  Log.debug(TAG, "sending sm message : " + mid);
                	message =getSendMessageModel(mid,mt);
                }
                if (message == null) {
                    if (is1V1(mt) ) {
                        Log.warn(TAG, "Message " + mid
                                + " may be deleted!");
                    }else if (isStranger(mt)){
                        Log.warn(TAG, "Stranger message " + mid
                                + " may be deleted!");
                        
                    } else if (isGroup(mt)) {
                        Log.warn(TAG, "Group message " + mid
                                + " may be deleted!");
                    } else if (isTogether(mt)) {
                        Log.warn(TAG, "Together message " + mid
                                + " may be deleted!");
                    }else if (isSm(mt)) {
                    	 Log.warn(TAG, "Sm message " + mid
                                 + " may be deleted!");
                    }
                } else {
                    int msgStatus = 0;
                    int msgType = 0;
                    if (is1V1(mt) || isGroup(mt)||isStranger(mt)) {
                        msgStatus = ((CommonMessageModel) message)
                                .getMsgStatus();
                        msgType = ((CommonMessageModel) message)
                                .getMsgType();
                    }else if (isTogether(mt)) {
                        msgStatus = ((ConversationModel) message)
                                .getLastMsgStatus();
                        msgType = ((ConversationModel) message)
                                .getLastMsgType();
                    }else if (isSm(mt)) {
                    	msgStatus = ((MultiSendMessageModel) message).getMsgStatus();
                    	msgType = ((MultiSendMessageModel) message).getMsgType();
                    }
                    // Only status 1 or 101 is sent, so a failed message can be queued again, while
                    // any other status is logged as already sent.
                    if (((msgStatus != 1) && (msgStatus != 101))) {
                        if (is1V1(mt)) {
                            Log.warn(TAG,
                                    "Message " + mid
                                            + " may be sended!");
                        } else if (isGroup(mt)) {
                            Log.warn(TAG, "Group message "
                                    + mid + " may be sended!");
                        } else if (isTogether(mt)) {
                            Log.warn(TAG, "Together message "
                                    + mid + " may be sended!");
                        } else if (isSm(mt)) {
                        	Log.warn(TAG, "MultiSend message "
                                    + mid + " may be sended!");
                        }
                    } else {
                        // Type 2 means the message has a media-index row, loaded separately by
                        // message id.
                        if (msgType == 2) { // 如果消息类型为媒体
                            List<MediaIndexModel> mediaList = mMediaIndexAdapter
                                    .queryByMsgId(mid);
                            if ((mediaList != null) && (mediaList.size() > 0)) {
                                MediaIndexModel media = mediaList.get(0);
                                // Emoji (4) and location (5) media carry no file, so they are sent
                                // at once.
                                if ((media.getMediaType() == 4)
                                        || (media.getMediaType() == 5)){
                                	//如果为表情或位置，直接发送
                                    if (is1V1(mt) || isGroup(mt) || isStranger(mt)) {// 如果是单聊，群聊
                                        ((CommonMessageModel) message)
                                                .setMediaIndex(media);
                                    } else if (isTogether(mt)) {
                                        ((ConversationModel) message)
                                                .setMedia(media);
                                    }

                                    xmppSendMessageByMessenger(message, mt);
                                } else {
                                	//不为表情或位置，可能需要上传
                                    if (is1V1(mt) || isStranger(mt)
                                            || isGroup(mt) || isTogether(mt)) {
                                        // Seeds the progress before any upload. A positive temp
                                        // size gives size*100/(length+1), e.g. 400 bytes of a
                                        // 1000-byte file gives 40000/1001 = 39; -1 (file done)
                                        // gives 99; otherwise 0. A file that is gone or an error
                                        // leaves 0.
                                        int tmpSize = media
                                                .getMediaTempSize();
                                        int percent = 0;
                                        if (tmpSize > 0) {
                                            try {
                                                File file = new File(
                                                        media.getMediaPath());
                                                if (file.exists()) {
                                                    percent = (tmpSize * 100)
                                                            / ((int) (file
                                                                    .length() + 1));
                                                }
                                            } catch (Exception excp) {
                                                // 计算进度失败时进度按0处理
                                            }
                                        } else if (tmpSize == -1) {
                                            percent = 99;
                                        }

                                        mUploadProgresses.put(mid, percent);
                                    }
                                    //如果不需要上传或者视频缩略图已经上传，直接发送
                                    if (!StringUtil.isNullOrEmpty(media
                                            .getMediaURL())
                                            && ((media.getMediaTempSize() == -1)
                                            && ((media.getMediaType() != 3)
                                            || (!StringUtil
                                            .isNullOrEmpty(media
                                                    .getMediaSmallURL())
                                            && !VIDEO_THUMB_UPLOAD_FAILED_FLAG
                                            .equals(media
                                                    .getMediaSmallURL()))))
                                            ) {
                                        
                                        // Reached only when mediaURL is set, temp size is -1, and
                                        // the media is either not a video or a video with a
                                        // thumbnail URL that is not the failed flag.
                                        if (is1V1(mt) || isGroup(mt) || isStranger(mt)) {// 如果是单聊、群聊
                                            ((CommonMessageModel) message)
                                                    .setMediaIndex(media);
                                        } else if (isTogether(mt)) {
                                            ((ConversationModel) message)
                                                    .setMedia(media);
                                        }

                                        xmppSendMessageByMessenger(message, mt);
                                    } else {
                                        // If the main file is already uploaded (URL set and temp
                                        // size -1), the only step left is the video thumbnail;
                                        // otherwise the main file is uploaded.
                                        int attachmentType = UploadAsyncTask.ATTACHMENT_TYPE_NORMAL;
                                        if (!StringUtil.isNullOrEmpty(media
                                                .getMediaURL())
                                                && (media.getMediaTempSize() == -1)) {
                                            attachmentType = UploadAsyncTask.ATTACHMENT_TYPE_VIDEO_THUMB;
                                        }
                                        // Stranger messages share the one-to-one overload and
                                        // table.
                                        if (is1V1(mt) || isStranger(mt)) {// 如果是单聊
                                            ((MessageModel) message)
                                                    .setMediaIndex(media);
                                            doUpload(((MessageModel) message),
                                                    mt, attachmentType);
                                        } else if (isGroup(mt)) {
                                            ((GroupMessageModel) message)
                                                    .setMediaIndex(media);
                                            doUpload(
                                                    ((GroupMessageModel) message),
                                                    mt, attachmentType);
                                        } else if (isTogether(mt)) {
                                            ((ConversationModel) message)
                                                    .setMedia(media);
                                            doUpload(
                                                    (ConversationModel) message,
                                                    mt, attachmentType);
                                        }
                                    }
                                }
                                
                            } else {
                                // 消息类型为媒体,但是mediaindex不存在时直接发送
                            	xmppSendMessageByMessenger(message, mt);
                            }

                        } else {
                            // Messages that are not media are sent directly.
                            xmppSendMessageByMessenger(message, mt);
                        }
                    }
                }
            }
        }

        //处理当前队列中的消息
        @Override
        public void handleMessage(android.os.Message msg) {
            // Runs queued work on the messenger thread, one message at a time.
            int what = msg.what;
            switch (what) {
                case MESSAGE_SEND_BY_ID:
                    handleMessageSendById(msg);

                    break;

                case MESSAGE_REPORT_BY_SEQUENCE:
                    // Payload {sequence, recipient account, report string} built in sendMessage.
                    String[] params = (String[]) msg.obj;
                    xmppSendReport(params[0], params[1], params[2]);
                    break;

                case MESSAGE_REPORT_ALL:
                    Object[] rptParam = (Object[]) msg.obj;
                    // Report type 102 gives "read" and 103 gives "recvandread"; any other value
                    // gives "received".
                    String strReportType = "received";
                    int reportType = (Integer) rptParam[1];
                    if (reportType == 102) {
                    	strReportType = "read";
                    } else if (reportType == 103) {
                    	strReportType = "recvandread";
                    }
                    xmppSendReportAll((String) rptParam[0], strReportType);
                    break;

                case MESSAGE_DELIVERY_REPORT_BY_SEQUENCE:
                    // Removing the pending entry means a read report that already cancelled this
                    // sequence leaves nothing here, so no second report is sent.
                    String msgSequence = (String) msg.obj;
                    String[] deliveryReportParams = mPendingDeliveryRptRequests
                            .remove(msgSequence);
                    if (deliveryReportParams != null) {
                        if (deliveryReportParams.length >= 1) {
                            xmppSendReport(msgSequence,
                                    deliveryReportParams[0],
                                    deliveryReportParams[1]);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns 0 for an id with no recorded progress, including after a failed upload.
     */
    public int getUploadProgress(String id) {
        Integer i = mUploadProgresses.get(id);
        return ((i != null) ? i : 0);
    }
    
   /**
    * 判断是否是好友
    * @param context --上下文
    * @param uerid  --好友的用户id
    */
    public boolean isFriend(Context context,String uerid) {
    	// True only when a contact row exists for this user id and its friendType is 0; the owner
    	// id comes from Config, not from setUserInfo.
    	boolean isFriend = false;
    	ContactInfoModel cim = ContactInfoDbAdapter.getInstance(context).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(), uerid);
    	if (cim != null) {
    		if (cim.getFriendType() == 0) {
    			isFriend = true;
    		}
    	}
    	return isFriend;
    }
    
    /**
     * Receives the asynchronous group-config reply requested by insertReceiveGroupMessage and
     * stores the group as a member affiliation if it is still absent.
     */
    private class GetGroupConfigListener implements GroupListener {

        private Context mContext;
        private String mUserSysId;

        public GetGroupConfigListener(Context context, String userSysId) {
            mContext = context;
            mUserSysId = userSysId;
        }

        @Override
        public void onResponse(Action action, int statusCode, Object obj) {
            if ((action == Action.GetConfigInfo)
                    && (statusCode == 0) && (obj != null)) {
                GroupInfoModel gim = (GroupInfoModel) obj;
                String groupId = gim.getGroupId();
                // Checks again, because several messages for the same unknown group can each
                // trigger a request and only the first reply should insert the row.
                if (getGroupCount(mContext, mUserSysId, groupId) <= 0) {
                    FaceManager.updateFace(mContext, groupId, gim.getFaceUrl());
                    gim.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName);
                    GroupInfoDbAdapter.getInstance(mContext)
                            .insertGroupInfo(mUserSysId, gim);
                }
            } else {
            	Log.error(TAG, "有错误直接返回");
            }
        }
    }
    
    
    
    //为陌生人会话生成一条提示消息
    private void generateStrangerFirstMsg(String context, String friendUserId) {
        // Inserts a local hint row for a stranger conversation: type 3, direction 1, category 1,
        // the current time and a new id, with no status set.
        MessageModel msgModel = new MessageModel();
        msgModel.setMsgContent(context);
        msgModel.setMsgTime(MyDateFormat.TIMESTAMP_DF
                .format(new Date()));
        msgModel.setMsgType(3);
        msgModel.setFriendUserId(friendUserId);
        msgModel.setMsgId(MessageUtils.generateMsgId());
        msgModel.setMsgSendOrRecv(1);
        mMsgAdapter.insertMessage(Config.getInstance().getUserid(), 1, msgModel);
    }

}
