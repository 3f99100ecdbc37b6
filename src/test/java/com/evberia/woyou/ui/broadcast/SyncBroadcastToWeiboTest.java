package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * A new broadcast synced to weibo: with a weibo account bound, the broadcast screen offers to
 * send it to Sina too; ticked, the broadcast is published in my feed and posted on my weibo.
 */
public class SyncBroadcastToWeiboTest extends LoginSteps {

    private static final String ME = "25000001";

    private static final String TEXT = "新年快乐，大家好";

    @Test
    public void tickedBroadcastIsPostedToWeibo() {
        StandinAccounts.get().create(ME, "me-pwd");
        SinaWeibo.User sina = SinaWeibo.get().createUser("me@sina.com", "sina-pwd", "小新");
        // The binding is made on the account before login, so the app has to learn it from there.
        SinaWeibo.get().bind(ME, sina);
        TabHost tabs = (TabHost) loginToTabs(ME, "me-pwd", false).findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_BROADCAST));
        host.runUntil("the broadcast tab", () -> WoYouApp.getActivityEntry() instanceof BroadcastActivity);
        Activity feed = WoYouApp.getActivityEntry();
        // Waited for before opening the release screen, whose sync row is checked next.
        host.runUntil("the weibo binding read", () -> Config.BIND_BLOG != null);

        feed.findViewById(R.id.broadcast_content).performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);
        assertEquals(View.VISIBLE, release.findViewById(R.id.sync_layout).getVisibility());
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(TEXT);
        // Ticks the sync choice before the send.
        release.findViewById(R.id.choose).performClick();
        release.findViewById(R.id.right_button).performClick();

        host.runUntil("the broadcast in my feed", () -> release.isDestroyed()
                && Host.texts(feed.getWindow().getDecorView()).contains(TEXT));
        // Exactly one status: the broadcast is posted to weibo once.
        host.runUntil("the weibo posted", () -> sina.getStatuses().size() == 1);
        assertEquals(TEXT, sina.getStatuses().get(0).getText());
        // The sync toast can come after the publish toast, so it is waited for rather than read
        // once.
        host.runUntil("the sync reported", () -> feed.getString(R.string.synchronous_sina_success)
                .equals(ShadowToast.getTextOfLatestToast()));
    }
}
