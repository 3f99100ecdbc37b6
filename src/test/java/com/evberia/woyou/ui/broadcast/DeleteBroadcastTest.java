package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.FeedService;

/**
 * Deleting my broadcast from its detail, after confirming: it is gone from my feed, my phone and
 * the server; the friend's stays.
 */
public class DeleteBroadcastTest extends BroadcastSteps {

    private static final String ME = "23000071";

    private static final String FRIEND = "23000072";

    private static final String MY_TEXT = "发错了，删掉";

    private static final String FRIENDS_TEXT = "早上好";

    @Test
    public void deletedBroadcastIsGoneEverywhere() {
        friends(ME, FRIEND);
        String mine = FeedService.get().publish(ME, MY_TEXT);
        // A friend's broadcast in the same feed shows that the delete takes away only mine.
        FeedService.get().publish(FRIEND, FRIENDS_TEXT);
        BroadcastActivity feed = openFeed(ME);
        refreshUntilListed(feed, MY_TEXT);

        BroadcastDetailActivity detail = openDetail(feed, MY_TEXT);
        detail.findViewById(R.id.delete).performClick();
        // The delete is confirmed in a dialog, and its positive button is pressed.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        host.runUntil("the detail closed", detail::isDestroyed);
        assertEquals("广播已删除", ShadowToast.getTextOfLatestToast());
        // The feed changes after the detail closes, so this is waited for rather than asserted at
        // once.
        host.runUntil("my broadcast gone from the feed", () -> position(feed, MY_TEXT) < 0);
        assertTrue(position(feed, FRIENDS_TEXT) >= 0);
        // Gone from the local store: looking up the deleted id yields null.
        assertNull(FeedDbAdapter.getInstance(feed).queryByFeedIdNoUnion(1, Config.getInstance().getUserid(), mine));
        assertFalse(FeedService.get().holds(mine));
    }
}
