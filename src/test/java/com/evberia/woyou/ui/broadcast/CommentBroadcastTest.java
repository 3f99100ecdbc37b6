package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.logic.adapter.FeedCommentDbAdapter;
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.FeedService;

/**
 * Commenting on a friend's broadcast from the feed: the comment is in the broadcast's detail as
 * mine and the friend is told of it (4109); an empty comment is refused with "评论内容不能为空".
 */
public class CommentBroadcastTest extends BroadcastSteps {

    /**
     * The friend's broadcast is found in the feed and in its detail by this text.
     */
    private static final String FRIENDS_TEXT = "新开了一家面馆";

    private static final String COMMENT = "味道怎么样？";

    @Test
    public void commentIsInTheDetailAndPushedToTheFriend() {
        String me = "23000051";
        String friend = "23000052";
        String feedId = friendsBroadcast(me, friend);
        // Taken before commenting, so that the 4109 push looked for later can arrive in this list.
        List<String> friendsPushes = feedPushesTo(friend);
        BroadcastActivity feed = openFeed(me);

        ReleaseBroadcastActivity release = comment(feed, COMMENT);
        release.findViewById(R.id.right_button).performClick();
        // The toast and the stored comment are read only after the screen has closed.
        host.runUntil("the comment sent", release::isDestroyed);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        // This broadcast has no other comment, so the first stored one for its id is mine.
        FeedCommentModel stored = FeedCommentDbAdapter.getInstance(feed).queryByFeedId(feedId).get(0);
        assertEquals(COMMENT, stored.getCommentDesc());
        assertEquals(me, stored.getCommentUserId());
        host.runUntil("the comment pushed to the friend", () -> pushed(friendsPushes, 4109, feedId));

        BroadcastDetailActivity detail = openDetail(feed, FRIENDS_TEXT);
        // My comment is shown under "我", not under my id.
        host.runUntil("my comment in the detail", () -> shows(detail, COMMENT) && shows(detail, "我"));
    }

    @Test
    public void emptyCommentIsRefused() {
        friendsBroadcast("23000053", "23000054");
        BroadcastActivity feed = openFeed("23000053");

        assertSendRefused(comment(feed, ""), "评论内容不能为空");
    }

    /** Two friends, the second with a broadcast; its id. */
    private static String friendsBroadcast(String me, String friend) {
        friends(me, friend);
        // The returned id is what the stored comment and the push are matched on.
        return FeedService.get().publish(friend, FRIENDS_TEXT);
    }

    /** Refreshes the feed, taps the friend's broadcast's comment button and writes the text. */
    private ReleaseBroadcastActivity comment(BroadcastActivity feed, String text) {
        refreshUntilListed(feed, FRIENDS_TEXT);
        ListView list = list(feed);
        // A row is built from the adapter rather than taken from the list's visible children.
        list.getAdapter().getView(position(feed, FRIENDS_TEXT), null, list).findViewById(R.id.comment_broadcast)
                .performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(text);
        return release;
    }
}
