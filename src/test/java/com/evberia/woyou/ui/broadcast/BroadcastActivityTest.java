package com.evberia.woyou.ui.broadcast;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import standin.FeedService;
import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * Friends' broadcasts: a friend's broadcast comes into my feed by its push; mine, published from
 * the broadcast tab, is in my feed and pushed to the friend; the friend's comment on it reaches me
 * and shows in its detail.
 */
public class BroadcastActivityTest extends LoginSteps {

    /** WoYou numbers: the feed shows a friend's photo by the number. */
    private static final String ME = "23000001";

    private static final String FRIEND = "23000002";

    private static final String FRIENDS_TEXT = "周末去爬山吗？";

    private static final String MY_TEXT = "今天天气很好";

    private static final String COMMENT = "是啊，出去走走";

    @Test
    public void broadcastsReachFriendsAndCommentsReachTheOwner() {
        StandinAccounts.get().create(ME, "me-pwd").addFriend(FRIEND);
        StandinAccounts.get().create(FRIEND, "friend-pwd").addFriend(ME);
        List<String> friendsPushes = new CopyOnWriteArrayList<String>();
        ImServer.get().logOn(FRIEND, (component, id, xml) -> friendsPushes.add(id + " " + xml), ImServer.MESSAGE,
                4108, 4109);
        TabHost tabs = (TabHost) loginToTabs(ME, "me-pwd", false).findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_BROADCAST));
        host.runUntil("the broadcast tab", () -> WoYouApp.getActivityEntry() instanceof BroadcastActivity);
        Activity feed = WoYouApp.getActivityEntry();

        FeedService.get().publish(FRIEND, FRIENDS_TEXT);
        host.runUntil("the friend's broadcast in my feed", () -> shows(feed, FRIENDS_TEXT));

        feed.findViewById(R.id.broadcast_content).performClick();
        ReleaseBroadcastActivity release = host.runUntil(ReleaseBroadcastActivity.class);
        ((EditText) release.findViewById(R.id.broadcast_content)).setText(MY_TEXT);
        release.findViewById(R.id.right_button).performClick();
        host.runUntil("my broadcast in my feed", () -> release.isDestroyed() && shows(feed, MY_TEXT));
        ListView list = (ListView) feed.findViewById(R.id.friend_broadcast_list);
        int mine = 0;
        while (!MY_TEXT.equals(((FeedModel) list.getItemAtPosition(mine)).getFeedContent())) {
            mine++;
        }
        String feedId = ((FeedModel) list.getItemAtPosition(mine)).getFeedId();
        host.runUntil("my broadcast pushed to the friend",
                () -> friendsPushes.stream().anyMatch(p -> p.startsWith("4108 ") && p.contains("id=\"" + feedId + "\"")));

        list.performItemClick(list.getChildAt(mine), mine, 0);
        BroadcastDetailActivity detail = host.runUntil(BroadcastDetailActivity.class);
        FeedService.get().comment(FRIEND, feedId, COMMENT);
        host.runUntil("the friend's comment in the detail", () -> shows(detail, COMMENT));
    }

    private static boolean shows(Activity screen, String text) {
        return Host.texts(screen.getWindow().getDecorView()).contains(text);
    }
}
