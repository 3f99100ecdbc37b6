package com.evberia.woyou.ui.setting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.TabHost;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.im.ChatOneToOneActivity;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The 1:1 chat sound: a friend's message in an open chat rings; with the 1:1 sound switched off
 * in the sound settings, it only vibrates.
 */
public class VoiceSettingsActivityTest extends SettingsSteps {

    private static final String ME = "21000121";

    private static final String FRIEND = "21000122";

    @Test
    public void oneToOneSoundOffOnlyVibrates() {
        StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(FRIEND, "friend-pwd");
        MainTabActivity tabs = loginToTabs(ME, "me-pwd", false);
        // The first message is delivered before the chat opens, so its row is the one tapped. The
        // next one arrives while the chat is open.
        ChatOneToOneActivity chat = openChat(tabs, "你好", true);
        ImServer.get().deliver(FRIEND, ME, "在吗？");
        // Notification 1 is where the chat's tip is posted. With the sound on, its defaults are
        // DEFAULT_SOUND alone.
        host.runUntil("a ring", () -> rang(Notification.DEFAULT_SOUND));
        // Finished, so that the second openChat goes through the conversation list again.
        chat.finish();

        openMoreTab(host.runUntil(MainTabActivity.class)).findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.setting_voice_ctv).performClick();
        VoiceSettingsActivity sounds = host.runUntil(VoiceSettingsActivity.class);
        // One click turns the 1:1 sound off; the first message shows it started on.
        sounds.findViewById(R.id.set_chat).performClick();
        sounds.findViewById(R.id.left_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.left_button).performClick();

        // No new delivery here: the row still shows 在吗？ from before.
        openChat(host.runUntil(MainTabActivity.class), "在吗？", false);
        ImServer.get().deliver(FRIEND, ME, "睡了吗？");
        // The defaults must equal DEFAULT_VIBRATE exactly, so sound together with vibration would
        // not pass.
        host.runUntil("a vibration", () -> rang(Notification.DEFAULT_VIBRATE));
    }

    /**
     * Opens the chat with the friend from his row in the conversation list, the one that shows his
     * last message (delivered first when deliver), and waits until the unread messages'
     * notification is gone.
     */
    private ChatOneToOneActivity openChat(MainTabActivity tabs, String last, boolean deliver) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(Constants.TAB_TALK));
        if (deliver) {
            ImServer.get().deliver(FRIEND, ME, last);
        }
        openConversationShowing(last);
        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        // The wait ends when notification 1 is gone or has no ticker. This keeps the unread
        // notification from being taken for the next tip.
        host.runUntil("no unread messages' notification", () -> notifications().getNotification(1) == null
                || notifications().getNotification(1).tickerText == null);
        return chat;
    }

    /** Whether the chat's tip (a notification with no text) was given with these defaults. */
    private static boolean rang(int defaults) {
        Notification tip = notifications().getNotification(1);
        // A ticker marks the unread-messages notification, so only a notification without one
        // counts as the tip.
        return tip != null && tip.tickerText == null && tip.defaults == defaults;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
