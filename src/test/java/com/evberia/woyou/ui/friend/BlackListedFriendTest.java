package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;

/**
 * A friend I black-listed (on another device) is kept as black-listed when the friend list comes
 * from the server, and my friends no longer shows them.
 */
public class BlackListedFriendTest extends FriendSteps {

    private static final String ME = "37000001";

    private static final String FRIEND = "37000002";

    private static final String BLACK_LISTED = "37000003";

    @Test
    public void blackListedFriendIsNotInMyFriends() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        for (String friend : new String[] {FRIEND, BLACK_LISTED}) {
            StandinAccounts.get().create(friend, friend).addFriend(ME);
            me.addFriend(friend);
        }
        me.addToBlackList(BLACK_LISTED);
        MyFriendsActivity friends = openMyFriends(ME, "me-pwd");

        host.runUntil("kept as black-listed", () -> friendType(me, BLACK_LISTED) == 3);
        host.runUntil("my friends shown", () -> rowShowing(friendList(friends), FRIEND) >= 0);
        assertEquals(-1, rowShowing(friendList(friends), BLACK_LISTED));
        assertEquals(0, friendType(me, FRIEND));
    }

    private static int friendType(StandinAccounts.Account me, String friend) {
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), friend).getFriendType();
    }
}
