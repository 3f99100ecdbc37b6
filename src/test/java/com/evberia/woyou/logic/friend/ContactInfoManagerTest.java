/*
 * Checks that friends' profile details from the server end up in the local contact table, stored
 * under the logged-in user. The first test opens a friend's profile from my friends and waits
 * until the stored LastUpdate equals the friend's own. The second creates 101 friends, waits until
 * the friend list is stored, then sends the multi-details request directly and waits until the
 * last friend's row has a LastUpdate. Both tests read the table through stored, keyed by my user
 * id and the friend's number.
 */
package com.evberia.woyou.logic.friend;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.FriendSteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;

/**
 * Friends' profile details fetched from the server (v1/profiles/get/multi) are kept in my
 * contacts: a friend's profile opened from my friends, and the details of over a hundred friends,
 * fetched in batches.
 */
public class ContactInfoManagerTest extends FriendSteps {

    @Test
    public void friendsProfileOpenedIsStoredUnderMe() {
        StandinAccounts.Account me = StandinAccounts.get().create("38000001", "me-pwd");
        StandinAccounts.Account friend = StandinAccounts.get().create("38000002", "friend-pwd");
        // Friendship is set on both accounts, each listing the other.
        friend.addFriend("38000001");
        me.addFriend("38000002");
        tapRow(friendList(openMyFriends("38000001", "me-pwd")), "38000002");
        host.runUntil(ContactDetailsActivity.class);
        // Polls until the friend's own LastUpdate equals the one stored for that friend under my
        // user id.
        host.runUntil("the profile stored", () -> friend.getProfile("LastUpdate").equals(stored(me, "38000002").getLastUpdate()));
    }

    @Test
    public void detailsOfOverAHundredFriendsAreAllStored() {
        StandinAccounts.Account me = StandinAccounts.get().create("38100000", "me-pwd");
        List<String> friends = new ArrayList<String>();
        // i runs from 101 to 201 inclusive, giving 101 friends numbered 38100101 to 38100201, one
        // more than a hundred.
        for (int i = 101; i <= 201; i++) {
            StandinAccounts.get().create("38100" + i, "friend-pwd").addFriend("38100000");
            me.addFriend("38100" + i);
            friends.add("38100" + i);
        }
        openMyFriends("38100000", "me-pwd");
        // Waits for the last friend's row to exist, so the details request below has a row to fill
        // in.
        host.runUntil("my friends stored", () -> stored(me, "38100201") != null);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("list", friends);
        data.put("contactType", 2);
        new ContactInfoManager(RuntimeEnvironment.getApplication()).send(null, null, ContactInfoManager.GET_MULTI_FRIENDS_DETAILS, data);
        // 38100201 is the 101st friend, so a LastUpdate on its row shows the request reached past
        // the first hundred.
        host.runUntil("the last friend's details stored", () -> stored(me, "38100201").getLastUpdate() != null);
    }

    /**
     * Returns my stored row for this friend, or whatever the query gives when there is none, which
     * the wait at 224 tests against null.
     */
    private static ContactInfoModel stored(StandinAccounts.Account me, String friend) {
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(me.getUserId(), friend);
    }
}
