package com.evberia.woyou.ui.friend;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lorremex.R;

import org.junit.Test;

import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Inviting weibo friends, a list longer than a page: scrolled to its end while the network is down,
 * it loads the next page once the network is back.
 */
public class InviteBlogFriendsPagingTest extends FriendSteps {

    @Test
    public void nextPageLoadsAfterTheNetworkIsBack() {
        StandinAccounts.get().create("24000001", "me-pwd");
        SinaWeibo sina = SinaWeibo.get();
        SinaWeibo.User me = sina.createUser("me@sina.com", "sina-pwd", "小明");
        for (int i = 1; i <= 51; i++) {
            SinaWeibo.User fan = sina.createUser("fan" + i + "@sina.com", "sina-pwd", "粉丝" + i);
            me.follow(fan);
            fan.follow(me);
        }
        sina.bind("24000001", me);
        openFindFriend(openMyFriends("24000001", "me-pwd")).findViewById(R.id.invite_by_blogfriends).performClick();
        InviteBlogFriendsActivity invite = host.runUntil(InviteBlogFriendsActivity.class);
        ListView list = (ListView) invite.findViewById(R.id.blog_invite_list);
        host.runUntil("the first page listed", () -> list.getCount() > 0);

        host.network(false);
        scrollToEnd(list);
        host.network(true);
        scrollToEnd(list);

        // the first page: 50 followers and the group title; the second adds the 51st
        host.runUntil("the second page listed", () -> list.getCount() == 52);
    }

    /** Swipes the list up as the user's finger does, slowly (no fling), until its end is shown. */
    private void scrollToEnd(ListView list) {
        do {
            long t = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            float y = list.getHeight() - 1;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * y / 10, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 0, 0));
            host.run(500);
        } while (list.getLastVisiblePosition() < list.getCount() - 1);
    }
}
