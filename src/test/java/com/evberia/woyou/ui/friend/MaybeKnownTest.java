package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.TextView;

import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * People you may know, from the find-friend page: the server suggests the accounts with friends in
 * common with me and those whose phone contacts hold me, each with its reason, and not my friends
 * or strangers with no link to me; a suggestion opens as a stranger's profile.
 */
public class MaybeKnownTest extends FriendSteps {

    private static final String ME = "33000001";

    private static final String FRIEND = "33000002";

    private static final String FRIENDS_FRIEND = "33000003";

    private static final String KNOWS_MY_ID = "33000004";

    private static final String STRANGER = "33000005";

    @Test
    public void suggestionsShowTheirReasons() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.Account friend = StandinAccounts.get().create(FRIEND, FRIEND);
        StandinAccounts.Account friendsFriend = StandinAccounts.get().create(FRIENDS_FRIEND, FRIENDS_FRIEND);
        me.addFriend(FRIEND);
        // FRIEND is my friend and FRIENDS_FRIEND's, which gives me and FRIENDS_FRIEND one friend
        // in common.
        friend.addFriend(ME);
        friend.addFriend(FRIENDS_FRIEND);
        friendsFriend.addFriend(FRIEND);
        // KNOWS_MY_ID holds my id in its uploaded contacts without being my friend.
        StandinAccounts.get().create(KNOWS_MY_ID, KNOWS_MY_ID).uploadContact(ME);
        StandinAccounts.get().create(STRANGER, STRANGER);

        openFindFriend(openMyFriends(ME, "me-pwd")).findViewById(R.id.find_maybe_known).performClick();
        FindFriendResultListActivity suggested = host.runUntil(FindFriendResultListActivity.class);
        AdapterView<?> list = (AdapterView<?>) suggested.findViewById(R.id.listView);
        // Exactly two suggestions: neither my friend nor the stranger is listed.
        host.runUntil("the suggestions", () -> list.getAdapter().getCount() == 2);
        assertEquals("你们有1个共同好友", reason(list, FRIENDS_FRIEND));
        assertEquals("你在对方的通讯录中", reason(list, KNOWS_MY_ID));
        assertEquals(-1, rowShowing(list, FRIEND));
        assertEquals(-1, rowShowing(list, STRANGER));

        tapRow(list, FRIENDS_FRIEND);
        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        host.runUntil("the suggested profile", () -> shows(profile, FRIENDS_FRIEND));
        // The add button shown means the suggestion opens as a stranger's profile.
        assertTrue(profile.findViewById(R.id.add_button_group).isShown());
    }

    /** The reason shown on the suggestion of this account. */
    private static String reason(AdapterView<?> list, String account) {
        int row = rowShowing(list, account);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.signature)).getText().toString();
    }
}
