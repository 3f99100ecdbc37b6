package com.evberia.woyou.ui;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.broadcast.BroadcastActivity;
import com.evberia.woyou.ui.friend.FriendTabActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;

import org.junit.Test;

import standin.StandinAccounts;

/** Each tab of the main screen opens its screen. */
public class MainTabActivityTest extends LoginSteps {

    @Test
    public void eachTabOpensItsScreen() {
        StandinAccounts.get().create("dan", "dan-pwd");
        TabHost tabHost = (TabHost) loginToTabs("dan", "dan-pwd", false).findViewById(android.R.id.tabhost);

        assertTabShows(tabHost, Constants.TAB_TALK, ConversationListActivity.class);
        assertTabShows(tabHost, Constants.TAB_BROADCAST, BroadcastActivity.class);
        assertTabShows(tabHost, Constants.TAB_FRIEND, FriendTabActivity.class);
        assertTabShows(tabHost, Constants.TAB_MORE, PrivacyApplyActivity.class);
    }

    private void assertTabShows(TabHost tabHost, int tab, Class<? extends Activity> screen) {
        // Each tab is tagged with its constant as a string.
        tabHost.setCurrentTabByTag(String.valueOf(tab));
        // Gives the tab's screen time to start before the check.
        host.run(200);
        // The screen's class name is the failure message.
        assertTrue(screen.getSimpleName(), screen.isInstance(WoYouApp.getActivityEntry()));
    }
}
