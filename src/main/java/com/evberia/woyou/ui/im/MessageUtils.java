/*
 * Static helpers for the IM screens. They turn message status, media type and VoIP call codes into
 * localized labels, format message timestamps relative to the current time, and generate message
 * ids. Share, copy and delete each load the stored message through getMessage, which picks the
 * single-chat or group table from the conversation type. Conversation rows for guide tips or new
 * entries are built here and written through ConversationDbAdapter under the current user id from
 * Config.
 */
package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.format.DateUtils;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.MediaIndexAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.CommonMessageModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.ShareMessageModel;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.lorremex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class MessageUtils {

	private static final String TAG = "MessageUtils";
	
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private MessageUtils() {
		super();
	}

	/**
	 * Type 5 always yields an empty string, whatever the status. For other types the status picks
	 * a resource: 1 sending, 2 sent, 3 sent-unread, 4 sent-read, 101 send failed. Any other status
	 * also gives "". For example, type 1 with status 4 returns the message_sent_read text.
	 */
	public static String getTypeString(final Context context, final int type, final int status){
		String typeString = "";
		if (type == 5) {
			typeString = "";
		} else {
			switch (status) {
			case 1:
				typeString = context.getResources().getString(R.string.message_sending);
				break;
			case 2:
				typeString = context.getResources().getString(R.string.message_sent);
				break;
			case 3:
				typeString = context.getResources().getString(R.string.message_sent_unread);
				break;
			case 4:
				typeString = context.getResources().getString(R.string.message_sent_read);
				break;
			case 101:
				typeString = context.getResources().getString(R.string.message_send_failed);
				break;
			default:
				break;
			}
		}
		return typeString;
	}

	/**
	 * If the media index query returns a list, the first entry's media type picks the label (1
	 * picture through 5 location). Any other media type leaves the result null. If the query
	 * returns null, the message is treated as a VoIP record and loaded from MessageDbAdapter.
	 * There, msgSendOrRecv 1 selects the call/failure pair and any other value selects the
	 * incoming/missed pair. In each pair the CALL_CLOSE status picks the first label.
	 */
	public static String getMessageTypeString(final Context context, final String msgId){
		String ret = null;

		List<MediaIndexModel> mediaIndex = MediaIndexAdapter.getInstance(context).queryByMsgId(msgId);
		MediaIndexModel media = null;
		if(mediaIndex != null) {
			media = mediaIndex.get(0);
			switch (media.getMediaType()) {
			case 1:
				ret = context.getResources().getString(R.string.picture_type);
				break;
			case 2:
				ret = context.getResources().getString(R.string.audio_type);
				break;
			case 3:
				ret = context.getResources().getString(R.string.video_type);
				break;
			case 4:
				ret = context.getResources().getString(R.string.emoji_type);
				break;
			case 5:
				ret = context.getResources().getString(R.string.location_type);
				break;
			default:
				break;
			}
		} else {
			//VOIP MESSAGE
			MessageModel msg = MessageDbAdapter.getInstance(context).query(MessageDbAdapter.MessageType.MSGID, msgId);
			if (1 == msg.getMsgSendOrRecv()) {
				if (Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.codeValue == msg.getMsgStatus()) {
					ret = context.getResources().getString(R.string.voip_conversation_call);
				}else{
					ret = context.getResources().getString(R.string.voip_conversation_failure);
				}
			} else {
				if (Messages.VoipMsgStatus.MSGSTATUS_CALL_CLOSE.codeValue == msg.getMsgStatus()) {
					ret = context.getResources().getString(R.string.voip_conversation_incoming);
				} else {
					ret = context.getResources().getString(R.string.voip_conversation_missed);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Incoming calls map only refuse, is-talking and alerting-timeout, all to voip_msg_missed.
	 * Outgoing calls get a label per status: timeout and unconnect share voip_msg_unconnect, and
	 * both failure codes share voip_msg_failure. Any other mode or status combination, including a
	 * null mode, returns "".
	 */
	public static String getVoipMessageType(final Context mContext, final String woyouId, final CallModeManager.CallMode mCall, final int type) {
		if (mCall == CallModeManager.CallMode.MODE_CALL_IN) {
			if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE.codeValue) {
				// 已拒绝
				return mContext.getString(R.string.voip_msg_missed);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_ISTALKING.codeValue) {
				return mContext.getString(R.string.voip_msg_missed);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT.codeValue) {
				// 未接听
				return mContext.getString(R.string.voip_msg_missed);
			}
		} else if (mCall == CallModeManager.CallMode.MODE_CALL_OUT) {
			if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_UN3GWIFI.codeValue) {
				return mContext.getString(R.string.voip_msg_un3gwifi);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_REFUSE.codeValue) {
				// 对方忙
				return mContext.getString(R.string.voip_msg_busy);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_ISTALKING.codeValue) {
				return mContext.getString(R.string.voip_msg_busy);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT.codeValue) {
				return mContext.getString(R.string.voip_msg_unconnect);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCALL.codeValue) {
				return mContext.getString(R.string.voip_msg_uncall);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT.codeValue) {
				return mContext.getString(R.string.voip_msg_timeout);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_OFFLINE.codeValue) {
				// 已离线
				return mContext.getString(R.string.voip_msg_offline);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_UNCONNECT.codeValue) {
				// 无法接通
				return mContext.getString(R.string.voip_msg_unconnect);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT.codeValue) {
				// 未接听
				return mContext.getString(R.string.voip_msg_unanswer);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE.codeValue) {
				// 通话失败
				return mContext.getString(R.string.voip_msg_failure);
			}else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_FAILURE_RETRY.codeValue) {
				// 通话失败
				return mContext.getString(R.string.voip_msg_failure);
			} else if (type == Messages.VoipMsgStatus.MSGSTATUS_CALL_CANCEL.codeValue) {
				// 已取消
				return mContext.getString(R.string.voip_msg_cancel);
			}
		}
		return "";
	}

	/**
	 * Type 1 returns the contact record for the friend jid and type 2 the group record, both
	 * scoped to the current user id. Any other type returns null. Callers must cast the result to
	 * the matching model.
	 */
	public static Object getContactInfoByJID(final Context context, final String jid, final int type) {
		Object object = null;
		switch (type) {
		case 1:
			object = ContactInfoDbAdapter.getInstance(context).queryByFriendUserIdWithPrivate(Config.getInstance().getUserid(), jid);
			break;
		case 2:
			object = GroupInfoDbAdapter.getInstance(context).queryByGroupId(Config.getInstance().getUserid(), jid);
			break;
		default:
			break;
		}
		return object;
	}

	/**
	 * Works on the millisecond difference from now. Under a minute gives whole seconds plus a
	 * suffix: 45,000 ms gives 45. Under an hour gives whole minutes: 150,000 ms gives 2. Otherwise
	 * the code compares yyyy-MM-dd strings: today shows HH:mm, then yesterday and two days ago get
	 * labels, and anything older shows month and day. A zero or negative difference (now or a
	 * future time) skips the relative branches.
	 */
	public static String getFormatTime(final Context context,final Date lastDate) {
		long aTime = lastDate.getTime();
		Calendar c = Calendar.getInstance();
		Date nowDate = c.getTime();
		long now = nowDate.getTime();
		
		long diff = now - aTime;

		String formatTime = null;

		if (diff > 0 && diff < ONE_MINUTE) {
			formatTime = (diff / 1000) + context.getResources().getString(R.string.before_second);
		} else if (diff >= ONE_MINUTE && diff < ONE_HOUR) {
			formatTime = (diff / ONE_MINUTE) + context.getResources().getString(R.string.before_minute);
		} else {
			SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
			String time = df.format(lastDate);

			SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			String lastTimeDate = df1.format(lastDate);
			
			String nowlastTimeDate = df1.format(nowDate);
			if (nowlastTimeDate.equals(lastTimeDate)) {
				formatTime = time;
			} else {
				
				// c still holds the current time. Setting the day of month to day-1 relies on the
				// default lenient Calendar rolling back, so on the 1st it becomes the last day of
				// the previous month.
				c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)-1);
				nowlastTimeDate = df1.format(c.getTime());
				if(nowlastTimeDate.equals(lastTimeDate)){
					formatTime = context.getResources().getString(R.string.before_one_day) + " " +time ;
				}else{
					// Steps back a second day from the already-decremented calendar, so this
					// compares against two days before today.
					c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
					nowlastTimeDate = df1.format(c.getTime());
					if (nowlastTimeDate.equals(lastTimeDate)) {
						formatTime = context.getResources().getString(R.string.before_two_days) + " " + time;
					}else{
						// Reuses c for the message date. MONTH is zero-based, hence the +1: a 5
						// March date yields 3, before_month, 5, before_day.
						c.setTime(lastDate);
						formatTime = (c.get(Calendar.MONTH) + 1) + context.getResources().getString(R.string.before_month) + c.get(Calendar.DAY_OF_MONTH) + context.getResources().getString(R.string.before_day);
					}
				}
			} 
		}

		return formatTime;
	}

	/**
	 * A null string or a parse failure is logged and returns null; otherwise the parsed date goes
	 * to the Date overload.
	 */
	public static String getFormatTime(final Context context,final String time) {

		if (time == null) {
			Log.debug(TAG, "last time == null");
			return null;
		}

		Date last = null;
		try {
			// Both the input format and the format written by insertMsg and
			// generateSysConversation are TIMESTAMP_DF, so stored lastTime values round-trip here.
			last = Constants.MyDateFormat.TIMESTAMP_DF.parse(time);
		} catch (ParseException e) {
			Log.error(TAG, "parse last time error" + time);
		}

		if (last == null) {
			Log.debug(TAG, "last date == " + last);
			return null;
		}
		
		return getFormatTime(context, last);
	}
	
	public static String generateMsgId() {
		// A random UUID with its four hyphens stripped leaves 32 hex characters.
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replaceAll("-", "");
	}
	
	/**
	 * Millisecond thresholds for getFormatTime. Static finals are set at class initialization, so
	 * their use in methods declared above is fine.
	 */
	private static final long ONE_MINUTE = DateUtils.MINUTE_IN_MILLIS;

	private static final long ONE_HOUR = DateUtils.HOUR_IN_MILLIS;
    
	public static final String BUNEDL_REFUSE = "refuse";

    /** bundle key: 联系人用户ID. */
    public static final String BUNDEL_ID = "woyou_id";
    public static final String BUNDEL_TIPS = "tips";

    public static final String BUNDEL_REASON = "delete_reason";
    public static final String BUNDEL_REASON_KICKED = "kicked";
    public static final String BUNDEL_REASON_DESTROYED = "destroyed";
    public static final String REMOVE_MEMEBER_ACTION = "com.lorremex.REMOVE_MEMBER";
    public static final String FRIEND_REMOVED_ACTION = "com.lorremex.FRIEND_REMOVED";
    public static final String FRIEND_PHOTO_CLEAR_ACTION = "com.lorremex.PHOTO_CLEAR";
    
    /**
     * Conversation ids for the system tip conversations. initTips seeds the first three.
     */
    public static final String TIPS_BE_FOUND = "-1";
    public static final String TIPS_FIND_FRIEND = "-2";
    public static final String TIPS_FIND_GROUP = "-3";
    public static final String TIPS_MAIL = "-4";
    public static final String TIPS_SM = "-5";
    
    /**
     * Builds three type-8 system conversations, each with a fresh message id, zero unread and the
     * current time, and inserts them in one call under the current user id.
     */
    public static void initTips(final Context context) {
    	Log.info(TAG, "=======初始化使用向导======");
    	List<ConversationModel> conversationLst = new ArrayList<ConversationModel>();
    	conversationLst.add(generateSysConversation(TIPS_BE_FOUND, context.getString(R.string.init_tips_be_found_content)));
    	conversationLst.add(generateSysConversation(TIPS_FIND_FRIEND, context.getString(R.string.init_tips_find_friend_content)));
    	conversationLst.add(generateSysConversation(TIPS_FIND_GROUP, context.getString(R.string.init_tips_find_group_content)));
    	ConversationDbAdapter.getInstance(context).insert(Config.getInstance().getUserid(), conversationLst);
    }
	
	/**
	 * Returns false if the message is not found or has an unknown media type; in that case nothing
	 * is launched. Otherwise it wraps the message in a ShareMessageModel (from 0, the given type)
	 * and starts ShareContentActivity, returning true. A message without a media index is shared
	 * as is.
	 */
	public static boolean shareMessage(Activity ctx, int conversationType, String msgId, String userSysId) {
		Context context = ctx;
		boolean shareResult = false;
		CommonMessageModel message = getMessage(context, conversationType, msgId, userSysId);
		
		if (message == null) {
			Log.warn(TAG, "ShareMessage failed, message is null.");
		} else {
			MediaIndexModel mediaIndex = message.getMediaIndex();
			if (mediaIndex != null) {
				String mediaUrl = mediaIndex.getMediaURL();
				String mediaThumbPath = mediaIndex.getMediaSmallPath();
				
				// Media types 1, 2, 3 and 5 pass through unchanged. Type 4 becomes 6.
				int mediaTypeTransfer = 0;
				
				if (mediaIndex.getMediaType() == 2) {
					mediaTypeTransfer = 2;
				} else if (mediaIndex.getMediaType() == 3) {
					mediaTypeTransfer = 3;
				} else if (mediaIndex.getMediaType() == 1) {
					mediaTypeTransfer = 1;
				} else if (mediaIndex.getMediaType() == 4) {
					mediaTypeTransfer = 6;
					
					// Emoji is shared from its local file
					mediaUrl = mediaIndex.getMediaPath();
					mediaThumbPath = mediaIndex.getMediaPath();
					mediaIndex.setMediaURL(mediaUrl);
					mediaIndex.setMediaSmallPath(mediaThumbPath);
				} else if (mediaIndex.getMediaType() == 5) {
					mediaTypeTransfer = 5;
				} else {
					return shareResult;
				}
				mediaIndex.setMediaType(mediaTypeTransfer);
				mediaIndex.setMsgId(msgId);
			}
			message.setMediaIndex(mediaIndex);
			
			ShareMessageModel shareObj = new ShareMessageModel();
			shareObj.setmFrom(0);
			shareObj.setType(conversationType);
			shareObj.setCommonMessageModel(message);
			
			Intent intent = ShareContentActivity.getIntent(ctx, shareObj);
			
			ctx.startActivity(intent);
			shareResult = true;
		}
		return shareResult;
	}

	/**
	 * Only the text content is copied. Null or empty content returns false without touching the
	 * clipboard, and success returns true after setText.
	 */
	public static boolean copyMessage(Activity ctx, int conversationType, String msgId, String userSysId) {
		Activity activity = ctx;
		boolean copyResult = false;
		CommonMessageModel message = getMessage(activity, conversationType, msgId, userSysId);
		String msgContent;

		if (message == null) {
			Log.warn(TAG, "CopyMessage failed, message is null.");
		} else {
			msgContent = message.getMsgContent();
			if (StringUtil.isNullOrEmpty(msgContent)) {
				Log.warn(TAG, "CopyMessage failed, msgContent is null.");
				return copyResult;
			}

			// Uses the android.text ClipboardManager variant, matching the import.
			ClipboardManager cbMgr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			cbMgr.setText(msgContent);
			copyResult = true;
		}
		return copyResult;
	}
	
	/**
	 * Message rows are deleted from the table chosen by conversation type, mirroring getMessage.
	 * Any other type gets a null message and returns false.
	 */
	public static boolean deleteMessage(Activity ctx, int conversationType, String msgId, String userSysId, String msgSendOrRecv) {
		Activity activity = ctx;
		boolean deleteResult = false;
		CommonMessageModel message = getMessage(activity, conversationType, msgId, userSysId);
		String mediaIndexId;
		String mediaSmallPath;
		MediaIndexModel media;

		if (message == null) {
			Log.warn(TAG, "CopyMessage failed, message is null.");
		} else {
			int rowCount = 0;

			if (conversationType == 0 || conversationType == 5) {
				rowCount = MessageDbAdapter.getInstance(ctx).deleteByMsgId(userSysId, msgId, message.getMsgType(), msgSendOrRecv);
			} else if (conversationType == 1 || conversationType == 2) {
				rowCount = GroupMessageDbAdapter.getInstance(ctx).deleteByMsgId(userSysId, msgId, message.getMsgType(), msgSendOrRecv);
			}

			// The local full-size and small media files are deleted whenever a media index exists,
			// even if no row was removed. The result still reports false when rowCount is 0.
			media = message.getMediaIndex();
			if (media != null) {
				mediaIndexId = media.getMediaPath();
				mediaSmallPath = media.getMediaSmallPath();
				if (!StringUtil.isNullOrEmpty(mediaIndexId)) {
					FileUtil.deleteFile(mediaIndexId);
				}
				if (!StringUtil.isNullOrEmpty(mediaSmallPath)) {
					FileUtil.deleteFile(mediaSmallPath);
				}
			}
			if (rowCount > 0) {
				deleteResult = true;
			}
		}
		return deleteResult;
	}

	/**
	 * An empty msgId returns null before any query. Types 0 and 5 read the single-chat table, 1
	 * and 2 the group table, and any other type returns null.
	 */
	private static CommonMessageModel getMessage(Context context, int conversationType, String msgId, String userSysId) {
		CommonMessageModel message = null;
		if (StringUtil.isNullOrEmpty(msgId))
			return message;
		
		if (conversationType == 0 || conversationType == 5) {
			message = MessageDbAdapter.getInstance(context).queryByMsgId(userSysId, msgId);
		} else if (conversationType == 1 || conversationType == 2) {
			message = GroupMessageDbAdapter.getInstance(context).queryByMsgId(userSysId, msgId);
		}
		
		return message;
	}
	
	/**
	 * msgId is stored as the conversation id, and the last message id is freshly generated. Unread
	 * count is set to num and the time to now. Unlike generateSysConversation, userSysId is not
	 * set on the model; the user id goes only to insertConversation.
	 */
	public static void insertMsg(Context mContext, int conversationType, String msgId, String content, int num){
		ConversationModel conversationModel = new ConversationModel();
		ConversationDbAdapter cdba = ConversationDbAdapter.getInstance(mContext);
		
		conversationModel.setLastMsgId(generateMsgId());
		conversationModel.setConversationId(msgId);
		conversationModel.setConversationType(conversationType);
		conversationModel.setLastMsgType(1);
		conversationModel.setLastMsgContent(content);
		conversationModel.setLastTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
		conversationModel.setUnReadmsg(num);

		cdba.insertConversation(Config.getInstance().getUserid(), conversationModel);
	}
	
	/**
	 * Type 8 and a last message type of 1 mark these conversations. The owner user id is stamped
	 * on the model because initTips inserts them as a batch.
	 */
	private static ConversationModel generateSysConversation(String conversationId, String msgContent) {
		ConversationModel conversationModel = new ConversationModel();
		conversationModel.setLastMsgId(generateMsgId());
		conversationModel.setConversationId(conversationId);
		conversationModel.setConversationType(8);
		conversationModel.setLastMsgType(1);
		conversationModel.setLastMsgContent(msgContent);
		conversationModel.setLastTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
		conversationModel.setUnReadmsg(0);
		conversationModel.setUserSysId(Config.getInstance().getUserid());
		return conversationModel;
	}
}
