/*
 * Walks from login through the friends tab and its find-friend page to the weibo invite screen.
 * Three Sina users are set up: me, one bound to another WoYou account, and one bound to none, each
 * following me and followed back. The list must show both users. The WoYou user's row shows the
 * status mark and hides its invite button. Inviting the other user through the confirmation dialog
 * must not show the success toast at once, only later. The Sina side must then record me as the
 * unbound user's only inviter and no inviter for the bound user.
 */
package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Inviting weibo friends: from the friends tab's find-friend page, invite by weibo lists my
 * mutual followers on Sina, the one who uses WoYou apart; inviting one who doesn't sends him the
 * invitation.
 */
public class InviteBlogFriendsActivityTest extends LoginSteps {

    /**
     * My WoYou account number.
     */
    private static final String ME = "24000001";

    /**
     * The second WoYou account, which woyouFan is bound to.
     */
    private static final String OTHER = "24000002";

    @Test
    public void invitedMutualFollowerGetsTheInvitation() {
        StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(OTHER, "other-pwd");
        SinaWeibo sina = SinaWeibo.get();
        SinaWeibo.User me = sina.createUser("me@sina.com", "sina-pwd", "小明");
        SinaWeibo.User woyouFan = sina.createUser("li@sina.com", "sina-pwd", "小李");
        SinaWeibo.User fan = sina.createUser("wang@sina.com", "sina-pwd", "老王");
        // Each of the two follows me and is followed back, so both are mutual followers.
        for (SinaWeibo.User other : new SinaWeibo.User[] { woyouFan, fan }) {
            me.follow(other);
            other.follow(me);
        }
        sina.bind(ME, me);
        // fan is bound to no WoYou account, so only fan can be invited.
        sina.bind(OTHER, woyouFan);
        TabHost mainTabs = (TabHost) loginToTabs(ME, "me-pwd", false).findViewById(android.R.id.tabhost);
        // The main tab bar's child at the friends index is clicked, as the user taps the tab.
        mainTabs.getTabWidget().getChildTabViewAt(Constants.TAB_FRIEND).performClick();
        host.runUntil("the friends tab", () -> WoYouApp.getActivityEntry() instanceof FriendTabActivity);
        TabHost friendTabs = (TabHost) WoYouApp.getActivityEntry().findViewById(android.R.id.tabhost);
        friendTabs.getTabWidget().getChildTabViewAt(FriendTabActivity.FRIEND_TAB_FIND_FRIEND_INDEX).performClick();
        host.runUntil("the find-friend page", () -> WoYouApp.getActivityEntry() instanceof FindFriendActivity);

        WoYouApp.getActivityEntry().findViewById(R.id.invite_by_blogfriends).performClick();
        InviteBlogFriendsActivity invite = host.runUntil(InviteBlogFriendsActivity.class);
        ListView list = (ListView) invite.findViewById(R.id.blog_invite_list);
        host.runUntil("both mutual followers listed", () -> shows(invite, "小李") && shows(invite, "老王"));
        View woyouRow = row(list, "小李");
        assertEquals(View.VISIBLE, woyouRow.findViewById(R.id.woyou_status).getVisibility());
        assertEquals(View.GONE, woyouRow.findViewById(R.id.invite_button).getVisibility());

        row(list, "老王").findViewById(R.id.invite_button).performClick();
        // Lets the confirmation dialog appear before the latest dialog is taken.
        host.run(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_button_confirm).performClick();
        // The click returns at once: the request is not sent on the UI thread, the answer comes after.
        assertNotEquals(invite.getString(R.string.invite_blog_friend_success), ShadowToast.getTextOfLatestToast());

        host.runUntil("the invitation sent", () -> invite.getString(R.string.invite_blog_friend_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one inviter, me, for the user who was invited.
        assertEquals(List.of(me), fan.getInvitedBy());
        // The WoYou user got no invitation, as their row had no invite button.
        assertEquals(List.of(), woyouFan.getInvitedBy());
    }

    /** The list's row showing this name. */
    private static View row(ListView list, String name) {
        // Only rows currently laid out are searched, so the wanted row must be on screen; the loop
        // throws when none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.name);
            if (shown != null && name.equals(shown.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static boolean shows(Activity screen, String text) {
        // True when the text is among those Host.texts collects from the screen's decor view.
        return Host.texts(screen.getWindow().getDecorView()).contains(text);
    }
}
