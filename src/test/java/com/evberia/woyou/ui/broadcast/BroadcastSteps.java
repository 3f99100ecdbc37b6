package com.evberia.woyou.ui.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/** What the broadcast job tests share: the broadcast tab and its list of feeds. */
public abstract class BroadcastSteps extends LoginSteps {

    /** Two new accounts, each in the other's friend list; both passwords "pwd". */
    protected static void friends(String me, String friend) {
        // create returns the account, whose friend list gets the other. Both sides are set, so
        // each sees the other's broadcasts.
        StandinAccounts.get().create(me, "pwd").addFriend(friend);
        StandinAccounts.get().create(friend, "pwd").addFriend(me);
    }

    /** Puts the account's client online; the feed pushes it gets, as "notifyId xml". */
    protected static List<String> feedPushesTo(String account) {
        // Pushes are added from the client callback while tests read the list, so a copy-on-write
        // list is used.
        List<String> pushes = new CopyOnWriteArrayList<String>();
        // Each entry is the notify id, a space and the xml.
        ImServer.get().logOn(account, (component, id, xml) -> pushes.add(id + " " + xml), ImServer.MESSAGE, 4108, 4109);
        return pushes;
    }

    /** Whether a push of that id names the broadcast. */
    protected static boolean pushed(List<String> pushes, int notifyId, String feedId) {
        // The space after the id keeps an id from matching a longer one that starts with the same
        // digits.
        return pushes.stream().anyMatch(p -> p.startsWith(notifyId + " ") && p.contains(feedId));
    }

    /** Logs in from the launcher (password "pwd") and opens the broadcast tab. */
    protected BroadcastActivity openFeed(String account) {
        TabHost tabs = (TabHost) loginToTabs(account, "pwd", false).findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_BROADCAST));
        host.runUntil("the broadcast tab", () -> WoYouApp.getActivityEntry() instanceof BroadcastActivity);
        return (BroadcastActivity) WoYouApp.getActivityEntry();
    }

    /** Taps the title's refresh and waits until the feed lists the text. */
    protected void refreshUntilListed(BroadcastActivity feed, String text) {
        // The title's right layout is the refresh.
        feed.findViewById(R.id.right_layout).performClick();
        // position is -1 until the feed lists the text.
        host.runUntil("\"" + text + "\" in the feed", () -> position(feed, text) >= 0);
    }

    protected static ListView list(BroadcastActivity feed) {
        return (ListView) feed.findViewById(R.id.friend_broadcast_list);
    }

    /** The broadcasts the feed lists, in its order. */
    protected static List<FeedModel> feeds(BroadcastActivity feed) {
        List<FeedModel> feeds = new ArrayList<FeedModel>();
        ListAdapter adapter = list(feed).getAdapter();
        // With no adapter yet, as before the first load, the feed lists nothing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows that aren't broadcasts, such as the footer, are skipped.
            if (adapter.getItem(i) instanceof FeedModel) {
                feeds.add((FeedModel) adapter.getItem(i));
            }
        }
        return feeds;
    }

    /** The row of the broadcast with this text, -1 when the feed doesn't list it. */
    protected static int position(BroadcastActivity feed, String text) {
        List<FeedModel> feeds = feeds(feed);
        for (int i = 0; i < feeds.size(); i++) {
            if (text.equals(feeds.get(i).getFeedContent())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the broadcast with this text and waits for its detail. */
    protected BroadcastDetailActivity openDetail(BroadcastActivity feed, String text) {
        ListView list = list(feed);
        // The index counts broadcasts only, and is used as the list row; the two agree while the
        // other rows come after the broadcasts.
        int row = position(feed, text);
        // The row view is built from the adapter, so the row need not be laid out.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return host.runUntil(BroadcastDetailActivity.class);
    }

    /** Taps send on the written broadcast or comment: it is refused with the message and stays. */
    protected void assertSendRefused(ReleaseBroadcastActivity release, String message) {
        release.findViewById(R.id.right_button).performClick();
        // A refusal opens no screen to wait for, so a fixed 500 ms run lets the toast show.
        host.run(500);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // Not finishing means the screen stays, keeping what was written.
        assertFalse(release.isFinishing());
    }

    protected static boolean shows(Activity screen, String text) {
        // A text matches only when it equals a whole shown text.
        return Host.texts(screen.getWindow().getDecorView()).contains(text);
    }
}
