package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.FeedCommentDbAdapter;
import com.lorremex.R;

import org.junit.Test;

import standin.FeedService;
import standin.StandinAccounts;

/**
 * A broadcast's detail: opened from the feed, it shows the broadcast and fetches the comments
 * made since the feed was loaded, with their count; a friend's broadcast can't be deleted.
 */
public class BroadcastDetailActivityTest extends BroadcastSteps {

    private static final String ME = "23000061";

    private static final String FRIEND = "23000062";

    /** The friend's friend, not mine. */
    private static final String OTHER = "23000063";

    private static final String FRIENDS_TEXT = "今晚的月亮真圆";

    @Test
    public void detailShowsTheBroadcastWithItsComments() {
        friends(ME, FRIEND);
        // OTHER is a friend of FRIEND only, yet OTHER's comment still shows in my detail.
        StandinAccounts.get().create(OTHER, "pwd").addFriend(FRIEND);
        String feedId = FeedService.get().publish(FRIEND, FRIENDS_TEXT);
        BroadcastActivity feed = openFeed(ME);
        refreshUntilListed(feed, FRIENDS_TEXT);
        // The comments are made after the feed was loaded, so only the detail's own fetch can
        // bring them.
        FeedService.get().comment(OTHER, feedId, "确实很圆");
        FeedService.get().comment(FRIEND, feedId, "快出来看");

        BroadcastDetailActivity detail = openDetail(feed, FRIENDS_TEXT);
        host.runUntil("the comments", () -> shows(detail, "确实很圆") && shows(detail, "快出来看"));
        assertTrue(shows(detail, FRIENDS_TEXT));
        // OTHER's account is shown as the commenter.
        assertTrue(shows(detail, OTHER));
        host.runUntil("the comments counted",
                () -> "2".equals(((TextView) detail.findViewById(R.id.comment_count)).getText().toString()));
        // Both comments are stored locally under the broadcast's id.
        assertEquals(2, FeedCommentDbAdapter.getInstance(detail).queryByFeedId(feedId).size());
        // Delete is hidden on a broadcast that is not mine.
        assertEquals(View.GONE, detail.findViewById(R.id.delete).getVisibility());
    }
}
