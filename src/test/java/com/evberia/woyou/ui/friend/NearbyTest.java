package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;

/**
 * People nearby, from the find-friend page: my position goes to the server, which answers the
 * others who reported one, nearest first with their distance (a friend marked so); clearing my
 * position removes it from the server and closes the list.
 */
public class NearbyTest extends FriendSteps {

    private static final String ME = "34000001";

    private static final String NEAR = "34000002";

    private static final String FAR = "34000003";

    private static final String NOWHERE = "34000004";

    @Test
    public void nearbyPeopleNearestFirstThenMyPositionCleared() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        // Friend of ME in both directions, so its row carries the friend mark checked below.
        StandinAccounts.Account near = StandinAccounts.get().create(NEAR, NEAR);
        me.addFriend(NEAR);
        near.addFriend(ME);
        // 0.001 degrees of latitude north of the device, about 111 m (1 degree of latitude is
        // about 111.2 km), so it shows as 111米以内.
        near.reportPosition(39.9100, 116.4000);
        // 0.041 degrees north of the device, about 4.56 km, so it shows as 4.6公里以内.
        StandinAccounts.get().create(FAR, FAR).reportPosition(39.9500, 116.4000);
        // This account never reports a position, so it must not be listed. That, together with ME
        // being left out, is why the count is exactly 2.
        StandinAccounts.get().create(NOWHERE, NOWHERE);
        host.placeDevice(39.9090, 116.4000);

        openFindFriend(openMyFriends(ME, "me-pwd")).findViewById(R.id.find_by_location).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        FindFriendResultListActivity nearby = host.runUntil(FindFriendResultListActivity.class);
        AdapterView<?> list = (AdapterView<?>) nearby.findViewById(R.id.listView);
        host.runUntil("the people nearby", () -> list.getAdapter().getCount() == 2);
        assertEquals(0, rowShowing(list, NEAR));
        assertEquals(1, rowShowing(list, FAR));
        assertEquals("111米以内", text(list, 0, R.id.signature));
        assertEquals("4.6公里以内", text(list, 1, R.id.signature));
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.friend_status).getVisibility() == View.VISIBLE);
        // Finding people reported the device's position as mine.
        assertArrayEquals(new double[] {39.9090, 116.4000}, me.getPosition(), 1e-6);

        // Clearing my position closes the list, so the check below waits for the activity to be
        // destroyed.
        nearby.findViewById(R.id.right_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.runUntil("the list closed", () -> nearby.isDestroyed());
        assertEquals("已清除您的位置", ShadowToast.getTextOfLatestToast());
        assertNull(me.getPosition());
    }

    /**
     * Builds a fresh row view, with no convert view, and reads one of its text views.
     */
    private static String text(AdapterView<?> list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }
}
