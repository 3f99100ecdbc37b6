package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.widget.AdapterView;

import com.evberia.woyou.framework.database.URIField;
import com.lorremex.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceContacts;
import standin.Host;
import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * A friend recommendation pushed by the server: a phone contact of mine, once uploaded, registers a
 * WoYou account with its number, and the friend helper lists it with the contact's name.
 */
public class RecommendedFriendTest extends FriendSteps {

    @Test
    public void newAccountOfAnUploadedContactIsRecommended() {
        StandinAccounts.get().create("37000001", "me-pwd");
        MyFriendsActivity friends = openMyFriends("37000001", "me-pwd");
        DeviceContacts.add("Bobby", Arrays.asList("13912340000"), Collections.<String>emptyList());
        // The contact has to be uploaded before Bob registers, so that the server already holds
        // the number it matches the new account against.
        host.runUntil("the contact uploaded", RecommendedFriendTest::uploaded);
        StandinHttpServer.register("13912340000", "bob-pwd", "Bob");

        tapRow(friendList(friends), "找朋友小助手");
        AdapterView<?> list = (AdapterView<?>) host.runUntil(FindFriendHelperActivity.class)
                .findViewById(R.id.find_friend_helper_list);
        host.runUntil("the recommendation listed", () -> rowShowing(list, "Bobby") >= 0);
        // Items 2 and 3 of the row's texts are the account's name and the contact's name, in that
        // order.
        assertEquals(Arrays.asList("Bob", "Bobby"), Host.texts(list.getAdapter().getView(rowShowing(list, "Bobby"), null, list))
                .subList(2, 4));
    }

    /** Whether the app holds a contact that CAB gave an id on upload. */
    private static boolean uploaded() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(URIField.PHONECONTACTINDEX_URI, null, "contactGUID<>''", null, null)) {
            // A null cursor counts as not yet uploaded, so the wait keeps polling.
            return cursor != null && cursor.getCount() > 0;
        }
    }
}
