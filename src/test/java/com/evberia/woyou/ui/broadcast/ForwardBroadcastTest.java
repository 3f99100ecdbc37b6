package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.model.FeedModel;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.FeedService;

/**
 * Forwarding a friend's broadcast from the feed: my forward, with my words, is on top of my feed
 * with the friend's broadcast under it, and the friend is told of it.
 */
public class ForwardBroadcastTest extends BroadcastSteps {

    private static final String ME = "23000041";

    private static final String FRIEND = "23000042";

    private static final String FRIENDS_TEXT = "新开了一家面馆";

    private static final String MY_WORDS = "一起去尝尝";

    @Test
    public void forwardIsInMyFeedWithTheOriginal() {
        friends(ME, FRIEND);
        String original = FeedService.get().publish(FRIEND, FRIENDS_TEXT);
        // Taken before the forward, so that the 4108 push for it can arrive in this list.
        List<String> friendsPushes = feedPushesTo(FRIEND);
        BroadcastActivity feed = openFeed(ME);
        refreshUntilListed(feed, FRIENDS_TEXT);

        ListView list = list(feed);
        list.getAdapter().getView(position(feed, FRIENDS_TEXT), null, list).findViewById(R.id.forward_broadcast)
                .performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);
        // The same release screen serves for a forward and shows "转发广播" when opened from a forward
        // button.
        assertTrue(shows(release, "转发广播"));
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(MY_WORDS);
        release.findViewById(R.id.right_button).performClick();

        // Position 0: the forward is the newest, so it must head my feed.
        host.runUntil("my forward in my feed", () -> release.isDestroyed() && position(feed, MY_WORDS) == 0);
        assertEquals("转发成功", ShadowToast.getTextOfLatestToast());
        FeedModel forward = feeds(feed).get(0);
        assertEquals(FeedModel.FEED_TYPE_FORWARD, forward.getFeedType());
        // The forward points to the friend's broadcast by its id.
        assertEquals(original, forward.getOriginFeedId());
        View row = list.getAdapter().getView(0, null, list);
        // endsWith, since the quoted original may have text before the friend's words.
        assertTrue(((TextView) row.findViewById(R.id.forward_content)).getText().toString().endsWith(FRIENDS_TEXT));
        // The push is matched on the forward's own id, not the original's.
        host.runUntil("my forward pushed to the friend", () -> pushed(friendsPushes, 4108, forward.getFeedId()));
    }
}
