package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.utils.Config;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.FeedService;
import standin.Host;
import standin.StandinAccounts;

/**
 * The feed: a refresh lists the newest 25 of my friends' broadcasts, newest first, none of a
 * stranger's; "更多广播" at its end brings the older ones, and goes when there are no more.
 */
public class BroadcastActivityTest extends BroadcastSteps {

    private static final String ME = "23000001";

    private static final String FRIEND = "23000002";

    private static final String STRANGER = "23000003";

    @Test
    public void refreshListsTheNewestAndMoreTheOlder() {
        friends(ME, FRIEND);
        StandinAccounts.get().create(STRANGER, "pwd");
        // 30 broadcasts, so the first refresh lists the 30th down to the 6th.
        for (int i = 1; i <= 30; i++) {
            FeedService.get().publish(FRIEND, "第" + i + "条广播");
        }
        // The stranger's broadcast must not show, and the equal lists at 637 and 646 prove it.
        FeedService.get().publish(STRANGER, "陌生人的广播");
        BroadcastActivity feed = openFeed(ME);

        refreshUntilListed(feed, "第30条广播");
        assertEquals(texts(30, 6), texts(feed));
        assertTrue(shows(feed, "第30条广播"));
        ListView list = list(feed);
        // The single footer is the "更多广播" row.
        assertEquals(1, list.getFooterViewsCount());
        // The list's count includes the footer, so position count - 1 is the footer's view.
        android.view.View more = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertTrue(Host.texts(more).contains("更多广播"));

        more.performClick();
        // 30 are the first 25 plus the 5 older ones.
        host.runUntil("the older broadcasts", () -> feeds(feed).size() == 30);
        assertEquals(texts(30, 1), texts(feed));
        // The footer goes once there are no older broadcasts.
        assertEquals(0, list.getFooterViewsCount());
        // All 30 are also kept in the local feed table.
        assertEquals(30, FeedDbAdapter.getInstance(feed).queryAll(1, Config.getInstance().getUserid()).size());
    }

    /**
     * Texts from newest down to oldest, both included; texts(30, 6) has 25 entries.
     */
    private static List<String> texts(int newest, int oldest) {
        List<String> texts = new ArrayList<String>();
        for (int i = newest; i >= oldest; i--) {
            texts.add("第" + i + "条广播");
        }
        return texts;
    }

    private static List<String> texts(BroadcastActivity feed) {
        List<String> texts = new ArrayList<String>();
        for (FeedModel model : feeds(feed)) {
            texts.add(model.getFeedContent());
        }
        return texts;
    }
}
