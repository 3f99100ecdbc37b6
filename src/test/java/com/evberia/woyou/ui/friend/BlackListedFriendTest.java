/*
 * Checks black-list handling through the FriendSteps screens. Each test creates server accounts,
 * logs in as me, and then reads the local store or a list on screen. The blackList helper reads
 * the comma-joined value stored under key "Blacklist" in the user config table. The friendType
 * helper reads the friend type of my stored row for a friend; the tests treat type 3 as
 * black-listed and 0 as a plain friend. The last test feeds ContactInfoManager.handleData a reply
 * directly, with no request.
 */
package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;

/**
 * A friend I black-listed (on another device) is kept as black-listed when the friend list comes
 * from the server, and my friends no longer shows them. A friend I black-list on their profile and
 * then take off the black list there (found by id) is no longer kept in my black list. A black
 * list of over a hundred strangers, fetched in batches, is shown whole. A friend-list reply that
 * fails to parse partway deletes none of my friends.
 */
public class BlackListedFriendTest extends FriendSteps {

    /**
     * Numbers used by the first test only; the other tests use numbers of their own.
     */
    private static final String ME = "37000001";

    private static final String FRIEND = "37000002";

    private static final String BLACK_LISTED = "37000003";

    @Test
    public void blackListedFriendIsNotInMyFriends() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        for (String friend : new String[] {FRIEND, BLACK_LISTED}) {
            // Each friend's password is its own number, and friendship is set on both accounts.
            StandinAccounts.get().create(friend, friend).addFriend(ME);
            me.addFriend(friend);
        }
        // The black-listing is made on my server account before login, so the app can learn it
        // only from the fetched friend list.
        me.addToBlackList(BLACK_LISTED);
        MyFriendsActivity friends = openMyFriends(ME, "me-pwd");

        host.runUntil("kept as black-listed", () -> friendType(me, BLACK_LISTED) == 3);
        host.runUntil("my friends shown", () -> rowShowing(friendList(friends), FRIEND) >= 0);
        // -1 from rowShowing means the list shows no row for that number.
        assertEquals(-1, rowShowing(friendList(friends), BLACK_LISTED));
        assertEquals(0, friendType(me, FRIEND));
    }

    @Test
    public void friendBlackListedAndRemovedOnTheirProfileIsNoLongerStored() {
        StandinAccounts.Account me = StandinAccounts.get().create("37000004", "me-pwd");
        StandinAccounts.get().create("37000005", "friend-pwd").addFriend("37000004");
        me.addFriend("37000005");
        MyFriendsActivity friends = openMyFriends("37000004", "me-pwd");
        tapRow(friendList(friends), "37000005");
        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        profile.findViewById(R.id.add_blacklist).performClick();
        // Confirms the black-list dialog that the profile's button opens.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits for the profile to close and for my stored black list to be exactly this one
        // number.
        host.runUntil("black-listed", () -> profile.isDestroyed() && "37000005".equals(blackList(me)));

        // The black-listed friend is then reached by an id search instead of from my friends.
        openFindFriend(friends).findViewById(R.id.find_by_id).performClick();
        FindFriendResultListActivity search = host.runUntil(FindFriendResultListActivity.class);
        ((EditText) search.findViewById(R.id.search_edit)).setText("37000005");
        search.findViewById(R.id.search_button).performClick();
        ListView found = (ListView) search.findViewById(R.id.listView);
        host.runUntil("the friend found", () -> found.getChildCount() == 1);
        found.performItemClick(found.getChildAt(0), 0, 0);
        ContactDetailsActivity blackListed = host.runUntil(ContactDetailsActivity.class);
        // The same button on a black-listed friend's profile is expected to take them off the
        // list.
        blackListed.findViewById(R.id.add_blacklist).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.runUntil("removed from the black list", () -> blackListed.isDestroyed());
        // "" means the helper found no stored value, or an empty one.
        assertEquals("", blackList(me));
    }

    @Test
    public void wholeLongBlackListIsShown() {
        StandinAccounts.Account me = StandinAccounts.get().create("37000006", "me-pwd");
        // i from 100 to 200 inclusive black-lists 101 strangers, numbers 37000100 to 37000200;
        // none of them is a friend.
        for (int i = 100; i <= 200; i++) {
            StandinAccounts.get().create("37000" + i, "pwd");
            me.addToBlackList("37000" + i);
        }
        TabHost tabs = (TabHost) loginToTabs("37000006", "me-pwd", false).findViewById(android.R.id.tabhost);
        // fetched as at login (whose steps this process ran already for an earlier account)
        new ContactInfoManager(tabs.getContext()).send(null, null, ContactInfoManager.GET_BLACKLIST, null);
        // The list ending in the last number shows the fetch went past the first hundred.
        host.runUntil("the black list fetched", () -> blackList(me).endsWith("37000200"));
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        // The more tab's first screen is PrivacyApplyActivity; its right button leads on to the
        // settings.
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.enter_blacklist).performClick();
        ListView list = (ListView) host.runUntil(BlackListActivity.class).findViewById(R.id.group_list);
        // The first and the last number must both be on screen, so neither end of the list was
        // dropped.
        host.runUntil("the whole black list shown", () -> rowShowing(list, "37000100") >= 0 && rowShowing(list, "37000200") >= 0);
    }

    @Test
    public void friendListReplyFailingToParseDeletesNoFriend() {
        StandinAccounts.Account me = StandinAccounts.get().create("37000007", "me-pwd");
        for (String friend : new String[] {"37000008", "37000009"}) {
            StandinAccounts.get().create(friend, friend).addFriend("37000007");
            me.addFriend(friend);
        }
        MyFriendsActivity friends = openMyFriends("37000007", "me-pwd");
        host.runUntil("my friends shown", () -> rowShowing(friendList(friends), "37000009") >= 0);
        // The first entry's FriendIDs is an array and the second entry's is a plain string, so
        // parsing fails at the second entry after the first has been read.
        String reply = "{\"LMs\":[{\"ContactListID\":\"0\",\"FriendIDs\":[\"" + StandinAccounts.get().find("37000008").getUserId()
                + "\"]},{\"ContactListID\":\"1\",\"FriendIDs\":\"" + StandinAccounts.get().find("37000009").getUserId() + "\"}]}";
        // The anonymous subclass sets mAction in an instance initializer, so handleData treats the
        // reply as a friend-list answer.
        new ContactInfoManager(friends) {{ mAction = GET_FRIEND_LIST; }}.handleData(reply);
        // 37000009 sits in the entry that fails to parse; its row must still be a plain friend.
        assertEquals(0, friendType(me, "37000009"));
    }

    /** My comma-joined black list as the app keeps it ("" when none). */
    private static String blackList(StandinAccounts.Account me) {
        UserConfigModel stored = UserConfigDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByKey(me.getUserId(), "Blacklist");
        // Both a missing row and a null value give "".
        return stored == null || stored.getValue() == null ? "" : stored.getValue();
    }

    private static int friendType(StandinAccounts.Account me, String friend) {
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), friend).getFriendType();
    }
}
