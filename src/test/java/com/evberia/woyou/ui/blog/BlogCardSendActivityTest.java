package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.GridView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Sending my WoYou card to weibo from the settings: pick a card, turn to the next one, send; the
 * card's picture is posted on my weibo with the card's words.
 */
public class BlogCardSendActivityTest extends LoginSteps {

    @Test
    public void cardIsPostedAsAPicture() {
        StandinAccounts.get().create("34000001", "me-pwd");
        SinaWeibo.User me = SinaWeibo.get().createUser("card@sina.com", "sina-pwd", "小严");
        SinaWeibo.get().bind("34000001", me);
        TabHost tabHost = (TabHost) loginToTabs("34000001", "me-pwd", false).findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        // The more tab opens on PrivacyApplyActivity, and the settings are reached through its
        // right button.
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.blog_card_show_layout).performClick();
        BlogCardGridActivity grid = host.runUntil(BlogCardGridActivity.class);
        GridView cards = (GridView) grid.findViewById(R.id.grid_view);
        // Position 1 is tapped below, so the grid must show at least two cards.
        host.runUntil("the cards", () -> cards.getChildCount() > 1);
        cards.performItemClick(cards.getChildAt(1), 1, 1);
        BlogCardSendActivity send = host.runUntil(BlogCardSendActivity.class);
        // Send is tapped only once Config.BIND_BLOG is set, so the post goes out with the weibo
        // binding in place.
        host.runUntil("the weibo binding read", () -> Config.BIND_BLOG != null);

        send.findViewById(R.id.card_next).performClick();
        send.findViewById(R.id.blog_card_send).performClick();

        // A card that was sent closes both the send screen and the grid it was picked from.
        host.runUntil("the card sent", () -> send.isDestroyed() && grid.isDestroyed());
        assertEquals("名片发送成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, me.getStatuses().size());
        // The posted text is the fixed string resource, whichever card was sent.
        assertEquals(send.getString(R.string.blog_card_send_content), me.getStatuses().get(0).getText());
        assertNotNull(me.getStatuses().get(0).getPicture());
    }
}
