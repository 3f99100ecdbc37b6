/*
 * Posts, updates and cancels status-bar notifications through a NotificationManager that isValid()
 * fetches lazily. show() builds a broadcast-backed notification, and showVersonUpdate fills it
 * with update text. showVoIP builds an activity-backed call notification and keeps it, with its
 * PendingIntent, in static fields. notify() can later change that notification's title and text,
 * and does nothing until showVoIP has run. notifyChat posts a bare notification that only fires
 * the given sound or vibration defaults. Posting again with an ID from ID replaces the earlier
 * notification with that ID.
 */
package com.evberia.woyou.ui.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.im.NotificationService;
import com.huawei.basic.android.im.logic.voip.CallModeManager;
import com.lorremex.R;

/**
 * 状态栏Notification管理工具
 *
 */
public class NotificationUtils {

    /**
     * IDs 1 to 4. Reusing an ID replaces the notification already shown under it.
     */
    public interface ID {

        /**
         * 默认基础ID
         */
        int BASE = 0;

        /**
         * 状态栏通知，未读消息
         */
        int NTF_ID_UNREAD_MSG = BASE + 1;

        /**
         * 微博广播消息
         */
        int NTF_ID_UNREAD_BROADCAST = BASE + 2;

        /**
         * VoIP 通知ID
         */
        int NTF_ID_VOIP = BASE + 3;

        /**
         * 版本更新ID
         */
        int NTF_ID_VERSION_UPDATE = BASE + 4;
    }

    /**
     * Filled on first use by isValid() and reused afterwards.
     */
    private static NotificationManager mNotificationManager = null;

    /**
     * VoIP notification
     */
    private static Notification mVoIPNotification;

    /**
     * Kept so that notify() reuses the same tap target.
     */
    private static PendingIntent mVoIPPendingIntent;

    /**
     * notification show
     * @param id
     * @param intentAction
     * @param defaults
     * @param tickerText
     * @param contentTitle
     * @param contentDetails
     */
    public static void show(int id, String intentAction, int defaults,
            String tickerText, String contentTitle, String contentDetails) {
        if (!isValid()) {
            return;
        }

        Intent mIntent = new Intent(intentAction);
        // Request code 101 is shared by all show() calls. For the same action, FLAG_UPDATE_CURRENT
        // updates the existing PendingIntent rather than creating another.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(
                WoYouApp.getContext(), 101, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification mNotification = new Notification(
                R.drawable.sys_notify_logo, tickerText,
                System.currentTimeMillis());
        // The notification is removed when the user taps it.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.defaults = defaults;
        mNotification.setLatestEventInfo(WoYouApp.getContext(), contentTitle,
                contentDetails, mPendingIntent);

        mNotificationManager.notify(id, mNotification);
    }

    /**
     * 显示VoIP notification 注意调用NotificationUtils.cancel(NTF_ID_VOIP)取消状态栏
     *
     * @param Intent
     *            -- intent
     * @param tickerText
     *            -- tickerText 进入状态栏的文字信息
     * @param contentTitle
     *            -- contentTitle
     * @param contentDetails
     *            -- contentDetails
     * @param isOnGoing
     *            -- true 表示为正在进行的通知 false表示不是
     */
    public static void showVoIP(Intent intent, String tickerText,
            String contentTitle, String contentDetails, boolean isOnGoing) {
        if (!isValid()) {
            return;
        }

        // Request code NTF_ID_VOIP + 99 = 102, distinct from the 101 used by show().
        mVoIPPendingIntent = PendingIntent.getActivity(WoYouApp
                .getContext(), ID.NTF_ID_VOIP + 99, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The icon stays 0 when neither incoming nor outgoing call mode is active.
        int icon = 0;

        if (CallModeManager.isCallInMode()) {
            icon = R.drawable.video_coming;
        } else if (CallModeManager.isCallOutMode()) {
            icon = R.drawable.video_going;
        }

        mVoIPNotification = new Notification(icon, tickerText,
                System.currentTimeMillis());
        mVoIPNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        mVoIPNotification.setLatestEventInfo(WoYouApp
                        .getContext(), contentTitle, contentDetails,
                mVoIPPendingIntent);

        if (isOnGoing) {
            // This assignment replaces all flags, so an ongoing notification loses auto-cancel and
            // stays until cancel(NTF_ID_VOIP).
            mVoIPNotification.flags = Notification.FLAG_ONGOING_EVENT;
        }

        if (mNotificationManager != null) {
            mNotificationManager.notify(ID.NTF_ID_VOIP, mVoIPNotification);
        }
    }

    /**
     * 通知应用有版本更新
     */
    public static void showVersonUpdate() {
        String tickerText = WoYouApp.getContext()
                .getString(R.string.notification_you_have_new_update);
        String contentTitle = WoYouApp.getContext().getString(
                R.string.notification_content_title);
        // Passes 1 as the format argument of the update text.
        String contentDetails = WoYouApp.getContext().getString(
                R.string.notification_new_update, 1);
        int defaults = Notification.DEFAULT_VIBRATE;
        // When sound is enabled it replaces vibration rather than adding to it.
        if (NotificationService.getInstance().isSoundOpen()) {
            defaults = Notification.DEFAULT_SOUND;
        }

        // 版本更新广播Action
        String intentAction = "version_notify_action";

        NotificationUtils.show(NotificationUtils.ID.NTF_ID_VERSION_UPDATE,
                intentAction, defaults, tickerText, contentTitle,
                contentDetails);
    }

    /**
     * 更新 voip 通知的状态
     * @param id
     *            -- id
     * @param contentTitle
     *            -- contentTitle
     * @param contentDetails
     *            -- contentDetails
     */
    public static void notify(int id, String contentTitle, String contentDetails) {
        if (!isValid()) {
            return;
        }

        // Before showVoIP has run there is nothing to update, so the call is ignored.
        if (mVoIPNotification == null || mVoIPPendingIntent == null) {
            return;
        }

        mVoIPNotification.setLatestEventInfo(WoYouApp
                        .getContext(), contentTitle, contentDetails,
                mVoIPPendingIntent);
        // Reposts the stored VoIP notification under the given id.
        mNotificationManager.notify(id, mVoIPNotification);
    }

    /**
     * 以指定的默认提醒方式发出通知
     * @param id
     * @param defaults
     */
    public static void notifyChat(int id, int defaults) {
        if (!isValid()) {
            return;
        }
        // Has no icon or text. It only triggers the requested defaults under the given id.
        Notification mNotification = new Notification();
        mNotification.defaults = defaults;
        mNotificationManager.notify(id, mNotification);
    }

    /**
     * cancel
     * @param id
     */
    public static void cancel(int id) {
        if (isValid()) {
            mNotificationManager.cancel(id);
        }
    }

    /**
     * valid
     * @return
     */
    private static boolean isValid() {
        // Fetched once from the application context. Returns false if the system service is
        // unavailable.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) WoYouApp
                    .getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mNotificationManager == null) {
            return false;
        }

        return true;
    }

}
