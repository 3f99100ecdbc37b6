package com.evberia.woyou.ui.blog;

import android.app.AlertDialog;
import android.widget.ListView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.friend.FriendSteps;
import com.lorremex.R;

import org.robolectric.shadows.ShadowDialog;

import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * What the weibo job tests share: an account bound to a Sina user, the weibo home opened from its
 * row in my friends, and the rows of the weibo lists.
 */
public abstract class BlogSteps extends FriendSteps {

    /** A WoYou account bound to a new Sina user with this screen name. */
    protected static SinaWeibo.User boundAccount(String account, String password, String screenName) {
        StandinAccounts.get().create(account, password);
        SinaWeibo.User user = SinaWeibo.get().createUser(account + "@sina.com", "sina-pwd", screenName);
        SinaWeibo.get().bind(account, user);
        return user;
    }

    /** A new Sina user that the weibo user follows. */
    protected static SinaWeibo.User followed(SinaWeibo.User me, String login, String screenName) {
        SinaWeibo.User user = SinaWeibo.get().createUser(login, "sina-pwd", screenName);
        // Following makes this user's weibos show on me's timeline.
        me.follow(user);
        return user;
    }

    /** Logs in, taps 新浪微博 in my friends, and waits for the weibo home with its timeline shown. */
    protected BlogListActivity openWeiboHome(String account, String password) {
        // 新浪微博 is matched as the text of a row in my friends.
        tapRow(friendList(openMyFriends(account, password)), "新浪微博");
        host.runUntil(BlogTabActivity.class);
        // The timeline is a tab inside BlogTabActivity, so it is found as the current entry
        // activity.
        host.runUntil("the timeline", () -> WoYouApp.getActivityEntry() instanceof BlogListActivity);
        return (BlogListActivity) WoYouApp.getActivityEntry();
    }

    /** Taps the list's last row, the one that loads more. */
    protected void tapLast(ListView list) {
        // The last row is the one that loads more; with 21 rows it is position 20.
        int last = list.getAdapter().getCount() - 1;
        // The row view is built from the adapter with a null convertView, so the row need not be
        // among the list's laid-out children.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        // The run lets the load begin, and callers then wait for the new count.
        host.run(200);
    }

    /** Logs in, opens the weibo home and, from its timeline, the weibo with this text. */
    protected BlogDetailMsgActivity openFromTimeline(String account, String password, String text) {
        return openWeibo((ListView) openWeiboHome(account, password).findViewById(R.id.blog_list), text);
    }

    /** Opens the weibo with this text from the list it shows in, and waits for its detail. */
    protected BlogDetailMsgActivity openWeibo(ListView list, String text) {
        tapRow(list, text);
        BlogDetailMsgActivity detail = host.runUntil(BlogDetailMsgActivity.class);
        // The detail fills in after it opens, so the wait is for the weibo's text to show.
        host.runUntil("the weibo's detail", () -> shows(detail, text));
        return detail;
    }

    /** Taps the item with this title in the list dialog shown. */
    protected void chooseItem(String title) {
        // Lets the dialog show before it is read.
        host.run(200);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared in their string form.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
                host.run(200);
                return;
            }
        }
        // Fails the test when the dialog has no item with this title.
        throw new AssertionError("no item " + title);
    }
}
