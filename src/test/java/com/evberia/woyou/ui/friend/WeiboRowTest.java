package com.evberia.woyou.ui.friend;

import com.evberia.woyou.ui.blog.SelectBlogActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * The weibo home from its fixed row in my friends: 新浪微博 opens the weibo choice, whose sina row
 * asks an account with no weibo bound to bind one.
 */
public class WeiboRowTest extends FriendSteps {

    @Test
    public void weiboRowOpensTheWeiboHome() {
        // A fresh account has no weibo bound, which is why the sina row leads to the binding
        // screen.
        StandinAccounts.get().create("hal", "hal-pwd");
        MyFriendsActivity friends = openMyFriends("hal", "hal-pwd");

        tapRow(friendList(friends), "新浪微博");
        SelectBlogActivity weibo = host.runUntil(SelectBlogActivity.class);
        weibo.findViewById(R.id.sina_layout).performClick();
        host.runUntil(BindBlogActivity.class);
    }
}
