package com.evberia.woyou.logic.friend;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.FriendSteps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;

/**
 * Friends' profile details fetched from the server (v1/profiles/get/multi) are kept in my
 * contacts: a friend's profile opened from my friends.
 */
public class ContactInfoManagerTest extends FriendSteps {

    @Test
    public void friendsProfileOpenedIsStoredUnderMe() {
        StandinAccounts.Account me = StandinAccounts.get().create("38000001", "me-pwd");
        StandinAccounts.Account friend = StandinAccounts.get().create("38000002", "friend-pwd");
        friend.addFriend("38000001");
        me.addFriend("38000002");
        tapRow(friendList(openMyFriends("38000001", "me-pwd")), "38000002");
        host.runUntil(ContactDetailsActivity.class);
        host.runUntil("the profile stored", () -> friend.getProfile("LastUpdate").equals(stored(me, "38000002").getLastUpdate()));
    }

    private static ContactInfoModel stored(StandinAccounts.Account me, String friend) {
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), friend);
    }
}
