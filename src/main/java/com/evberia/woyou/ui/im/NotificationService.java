package com.evberia.woyou.ui.im;

import android.app.Notification;
import android.content.Context;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.List;

/**
 * 状态栏的未读消息通知。The service asks for it a few seconds after the conversations change: the
 * notification shows the number of unread messages, rings (or vibrates) when that number has
 * grown, and goes away once everything is read. A tap opens the main screen (BroadcastNotify).
 */
public class NotificationService {

    private static final String TAG = "NotificationService";

    private static NotificationService sInstance;

    /** the unread count the notification shows now; 0 when there is none */
    private int mShownUnreadCount;

    private NotificationService() {
    }

    public static synchronized NotificationService getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationService();
        }
        return sInstance;
    }

    /**
     * At login: a notification left by an earlier login goes away, and this account's unread
     * messages count as new.
     */
    public synchronized void initNotification() {
        mShownUnreadCount = 0;
        NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_MSG);
    }

    /**
     * Brings the notification in line with the unread messages.
     *
     * @return true when the notification was shown or updated
     */
    public synchronized boolean showMsgNotification() {
        String userId = Config.getInstance().getUserid();
        if (StringUtil.isNullOrEmpty(userId)) {
            return false;
        }
        int unread = getUnreadCount(userId);
        Log.debug(TAG, "unread messages: " + unread + ", shown: " + mShownUnreadCount);
        if (unread <= 0) {
            if (mShownUnreadCount > 0) {
                NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_MSG);
            }
            mShownUnreadCount = 0;
            return false;
        }
        if (unread == mShownUnreadCount) {
            return false;
        }
        // Only new messages alert; fewer unread ones just update the count. Sound, when on,
        // replaces vibration.
        int defaults = 0;
        if (unread > mShownUnreadCount) {
            defaults = isSoundOpen() ? Notification.DEFAULT_SOUND : Notification.DEFAULT_VIBRATE;
        }
        mShownUnreadCount = unread;
        Context context = WoYouApp.getContext();
        NotificationUtils.show(NotificationUtils.ID.NTF_ID_UNREAD_MSG, Constants.CONTACT_NOTIFY_ACTION, defaults,
                context.getString(R.string.notification_unread_msg_ticker),
                context.getString(R.string.notification_unread_msg_title),
                context.getString(R.string.notification_unread_msg_content, unread));
        return true;
    }

    /**
     * The sound switch of the message settings: "0", or no setting yet, means on.
     */
    public boolean isSoundOpen() {
        UserConfigModel voiceTips = UserConfigDbAdapter.getInstance(WoYouApp.getContext()).queryByKey(
                Config.getInstance().getUserid(), "VoiceTips");
        return voiceTips == null || "0".equals(voiceTips.getValue());
    }

    /**
     * The unread total of the conversation list; group tips (type 10) are pop-ups, not messages.
     */
    private int getUnreadCount(String userId) {
        int total = 0;
        List<ConversationModel> conversations = ConversationDbAdapter.getInstance(WoYouApp.getContext())
                .queryAllConversation(userId);
        if (conversations != null) {
            for (ConversationModel conversation : conversations) {
                if (conversation.getConversationType() != 10 && conversation.getUnReadmsg() > 0) {
                    total += conversation.getUnReadmsg();
                }
            }
        }
        return total;
    }
}
