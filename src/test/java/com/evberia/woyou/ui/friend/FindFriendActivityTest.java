package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.login.FeaturesActivity;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * Adding a friend: found by WoYou id on the friends tab, asked with a reason, accepted by the
 * other account; then each has the other in its friend list.
 */
public class FindFriendActivityTest extends LoginSteps {

    private static final String ME = "21000001";

    private static final String OTHER = "21000002";

    @Test
    public void friendFoundByIdAndAcceptedIsInBothFriendLists() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(OTHER, "other-pwd");
        MainTabActivity tabs = loginToTabs(ME, "me-pwd", false);
        Activity friends = openFriendsTab(tabs);
        TabHost friendTabs = (TabHost) friends.findViewById(android.R.id.tabhost);

        // The find-friend page is a tab inside the friends tab, picked by its index.
        friendTabs.getTabWidget().getChildTabViewAt(FriendTabActivity.FRIEND_TAB_FIND_FRIEND_INDEX).performClick();
        // Tab pages are reached through WoYouApp's current entry, not by their own start.
        host.runUntil("the find-friend page", () -> WoYouApp.getActivityEntry() instanceof FindFriendActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.find_by_id).performClick();
        FindFriendResultListActivity search = host.runUntil(FindFriendResultListActivity.class);
        ((EditText) search.findViewById(R.id.search_edit)).setText(OTHER);
        search.findViewById(R.id.search_button).performClick();
        ListView found = (ListView) search.findViewById(R.id.listView);
        // Exactly one row: searching by a full id finds only that account.
        host.runUntil("the account found", () -> found.getChildCount() == 1);
        // The single laid-out child is tapped at position 0.
        found.performItemClick(found.getChildAt(0), 0, 0);

        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        host.runUntil("the profile", () -> OTHER.equals(text(profile, R.id.friend_name)));
        profile.findViewById(R.id.add_button_group).performClick();
        FriendHelperInputReasonActivity reason = host.runUntil(FriendHelperInputReasonActivity.class);
        ((EditText) reason.findViewById(R.id.send_content)).setText("我是一号");
        reason.findViewById(R.id.right_button).performClick();
        // Sending closes the profile and goes back to the search results.
        host.runUntil("the request sent", () -> profile.isDestroyed() && host.front() == search);

        // The other account accepts on the server; my stored request then reads status 1.
        ImServer.get().acceptFriend(OTHER, ME);
        host.runUntil("the request accepted", () -> request(me.getUserId()).getStatus() == 1);
        search.findViewById(R.id.left_button).performClick();
        host.runUntil("back on the friends tab", () -> WoYouApp.getActivityEntry() == friends);
        friendTabs.getTabWidget().getChildTabViewAt(FriendTabActivity.FRIEND_TAB_FRIEND_INDEX).performClick();
        // The new friend may sit below the fixed rows, so this shows() scrolls to the end before
        // reading.
        host.runUntil("the new friend in my friends", () -> shows(friends, OTHER));
        ContactInfoModel friend = ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), OTHER);
        // After acceptance the stored friend type must be 0.
        assertEquals(0, friend.getFriendType());

        // Logging out and in as the other account checks the friendship from the other side on
        // this same device.
        logOut(tabs);
        submit(host.runUntil(LoginActivity.class), OTHER, "other-pwd", false);
        // Going back from the features page leads on to the main tabs.
        host.runUntil(FeaturesActivity.class).onBackPressed();
        Activity othersFriends = openFriendsTab(host.runUntil(MainTabActivity.class));
        host.runUntil("me in the other's friends", () -> shows(othersFriends, ME));
    }

    /** Opens the main screen's friends tab (it shows my friends first). */
    private Activity openFriendsTab(MainTabActivity tabs) {
        TabHost mainTabs = (TabHost) tabs.findViewById(android.R.id.tabhost);
        mainTabs.getTabWidget().getChildTabViewAt(Constants.TAB_FRIEND).performClick();
        host.runUntil("the friends tab", () -> WoYouApp.getActivityEntry() instanceof FriendTabActivity);
        return WoYouApp.getActivityEntry();
    }

    /** Logs out from the settings, which the more tab opens. */
    private void logOut(MainTabActivity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        // The more tab shows the privacy page, whose right button leads to the settings.
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.logout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** My add-friend request to the other account, as the find-friend helper keeps it. */
    private static FriendManagerModel request(String userSysId) {
        // The request is looked up by my user id, the add-friend kind and OTHER's id.
        return FriendManagerDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryBySubServiceAndFriendUserId(
                userSysId, FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue, OTHER);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Whether the screen shows the account's name, my friends scrolled to the end (below the fixed rows). */
    private static boolean shows(Activity screen, String name) {
        // Each tab is its own activity, so the list is looked for in the current tab's view; it is
        // null when that tab has none.
        ListView friends = (ListView) ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentView()
                .findViewById(R.id.listview);
        if (friends != null) {
            // Only laid-out rows are read from the decor view, so the list jumps to its last row
            // first.
            friends.setSelection(friends.getCount() - 1);
        }
        return Host.texts(screen.getWindow().getDecorView()).contains(name);
    }
}
