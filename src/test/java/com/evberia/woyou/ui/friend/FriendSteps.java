package com.evberia.woyou.ui.friend;

import android.app.Activity;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import standin.Host;

/**
 * What the friend job tests share: logging in and opening my friends on the main screen's friends
 * tab, and tapping a row of a list by the text it shows.
 */
public abstract class FriendSteps extends LoginSteps {

    /** Logs in and opens the friends tab, which shows my friends first. */
    protected MyFriendsActivity openMyFriends(String account, String password) {
        MainTabActivity tabs = loginToTabs(account, password, false);
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(Constants.TAB_FRIEND)
                .performClick();
        host.runUntil("the friends tab", () -> WoYouApp.getActivityEntry() instanceof FriendTabActivity);
        TabHost friendTabs = (TabHost) WoYouApp.getActivityEntry().findViewById(android.R.id.tabhost);
        // The entry activity is the tab host, so my friends is taken as the context of a view in
        // the current tab.
        return (MyFriendsActivity) friendTabs.getCurrentView().findViewById(R.id.flipper).getContext();
    }

    /** Opens the friends tab's page for finding friends. */
    protected FindFriendActivity openFindFriend(MyFriendsActivity friends) {
        ((TabHost) friends.getParent().findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(FriendTabActivity.FRIEND_TAB_FIND_FRIEND_INDEX).performClick();
        // Waits until the tab switch makes the find-friend page the current entry.
        host.runUntil("the find-friend page", () -> WoYouApp.getActivityEntry() instanceof FindFriendActivity);
        return (FindFriendActivity) WoYouApp.getActivityEntry();
    }

    /** My friends' A-Z list. */
    protected static AdapterView<?> friendList(MyFriendsActivity friends) {
        return (AdapterView<?>) friends.findViewById(R.id.listview);
    }

    /** The position of the list's row that shows the text, -1 when none does. */
    protected static int rowShowing(AdapterView<?> list, String text) {
        Adapter adapter = list.getAdapter();
        // A list with no adapter yet counts as having no matching row.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is built fresh from the adapter, so rows off screen are matched too; the
            // first match wins.
            if (Host.texts(adapter.getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the list's row that shows the text and taps it. */
    protected void tapRow(AdapterView<?> list, String text) {
        // Waits because lists fill only after loading.
        host.runUntil("a row showing " + text, () -> rowShowing(list, text) >= 0);
        int position = rowShowing(list, text);
        // The position is passed as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        host.run(200);
    }

    /** Whether the screen shows the text. */
    protected static boolean shows(Activity screen, String text) {
        return Host.texts(screen.getWindow().getDecorView()).contains(text);
    }
}
