package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;

/**
 * Publishing a text broadcast from the feed: it is in my feed as mine and the friend's client is
 * told of it (4108); an empty one is refused with "请输入微博内容".
 */
public class ReleaseBroadcastActivityTest extends BroadcastSteps {

    private static final String MY_TEXT = "今天天气很好";

    @Test
    public void publishedTextIsInMyFeedAndPushedToTheFriend() {
        String me = "23000021";
        String friend = "23000022";
        friends(me, friend);
        // Taken before publishing, so that the 4108 push for my broadcast can arrive in this list.
        List<String> friendsPushes = feedPushesTo(friend);
        BroadcastActivity feed = openFeed(me);

        ReleaseBroadcastActivity release = write(feed, MY_TEXT);
        release.findViewById(R.id.right_button).performClick();
        // Both are needed: the screen closing and the text appearing in the feed.
        host.runUntil("my broadcast in my feed", () -> release.isDestroyed() && shows(feed, MY_TEXT));
        assertEquals(feed.getString(R.string.release_broadcast_success), ShadowToast.getTextOfLatestToast());
        FeedModel mine = feeds(feed).get(position(feed, MY_TEXT));
        assertEquals(me, mine.getPublishUserId());
        // The local store holds the text under the new id, for the user held in Config.
        assertEquals(MY_TEXT, FeedDbAdapter.getInstance(feed)
                .queryByFeedIdNoUnion(1, Config.getInstance().getUserid(), mine.getFeedId()).getFeedContent());
        host.runUntil("my broadcast pushed to the friend", () -> pushed(friendsPushes, 4108, mine.getFeedId()));
    }

    @Test
    public void emptyBroadcastIsRefused() {
        // No friend is needed, since nothing is sent.
        StandinAccounts.get().create("23000023", "pwd");
        BroadcastActivity feed = openFeed("23000023");

        // Two spaces count as empty and are refused with the same message as no text.
        assertSendRefused(write(feed, "  "), "请输入微博内容");
    }

    private ReleaseBroadcastActivity write(BroadcastActivity feed, String text) {
        // Tapping the feed's input field opens the release screen instead of typing in place.
        feed.findViewById(R.id.broadcast_content).performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(text);
        return release;
    }
}
