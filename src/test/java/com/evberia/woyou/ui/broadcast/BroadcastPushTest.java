package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.evberia.woyou.logic.adapter.FeedCommentDbAdapter;
import com.lorremex.R;

import org.junit.Test;

import standin.FeedService;

/**
 * Pushes: a friend's new broadcast comes into the open feed by itself (with mine from before), and
 * the friend's comment on my broadcast comes into its open detail.
 */
public class BroadcastPushTest extends BroadcastSteps {

    private static final String ME = "23000011";

    private static final String FRIEND = "23000012";

    private static final String MY_TEXT = "今天天气很好";

    private static final String FRIENDS_TEXT = "周末去爬山吗？";

    private static final String COMMENT = "是啊，出去走走";

    @Test
    public void friendsBroadcastAndCommentArriveByPush() {
        friends(ME, FRIEND);
        String mine = FeedService.get().publish(ME, MY_TEXT);
        BroadcastActivity feed = openFeed(ME);

        // Nothing is tapped after this, so only a push can bring the friend's broadcast in.
        FeedService.get().publish(FRIEND, FRIENDS_TEXT);
        host.runUntil("the friend's broadcast in my feed", () -> shows(feed, FRIENDS_TEXT));
        // The pushed broadcast goes on top, above mine.
        assertEquals(0, position(feed, FRIENDS_TEXT));
        assertEquals(1, position(feed, MY_TEXT));

        BroadcastDetailActivity detail = openDetail(feed, MY_TEXT);
        // The comment is made while the detail is open, so it must arrive by push.
        FeedService.get().comment(FRIEND, mine, COMMENT);
        host.runUntil("the friend's comment in the detail", () -> shows(detail, COMMENT));
        // Index 0 because this is the broadcast's only comment.
        assertEquals(COMMENT, FeedCommentDbAdapter.getInstance(detail).queryByFeedId(mine).get(0).getCommentDesc());
        host.runUntil("the comment counted",
                () -> "1".equals(((TextView) detail.findViewById(R.id.comment_count)).getText().toString()));
    }
}
