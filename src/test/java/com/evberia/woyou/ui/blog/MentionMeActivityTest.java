package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.model.blog.Weibo;
import com.lorremex.R;

import org.junit.Test;

import standin.SinaWeibo;

/**
 * The weibo home's "@me" tab: the weibos that name me, newest first, whether I follow their
 * authors or not; tapping one opens it.
 */
public class MentionMeActivityTest extends BlogSteps {

    @Test
    public void weibosNamingMeAreListed() {
        SinaWeibo.User me = boundAccount("32000001", "me-pwd", "小蒋");
        SinaWeibo.User friend = followed(me, "mu@sina.com", "木木");
        SinaWeibo.User stranger = SinaWeibo.get().createUser("lu@sina.com", "sina-pwd", "路人");
        SinaWeibo.get().post(friend, "@小蒋 晚上吃什么");
        SinaWeibo.get().post(friend, "今天不加班");
        SinaWeibo.get().post(stranger, "谢谢@小蒋 的推荐");
        BlogListActivity timeline = openWeiboHome("32000001", "me-pwd");

        TabHost tabs = ((BlogTabActivity) timeline.getParent()).getTabHost();
        // Tab 1 is the "@me" tab.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        host.runUntil("the @me tab", () -> WoYouApp.getActivityEntry() instanceof MentionMeActivity);
        MentionMeActivity mentions = (MentionMeActivity) WoYouApp.getActivityEntry();
        ListView list = (ListView) mentions.findViewById(R.id.blog_list);
        host.runUntil("the weibos naming me", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals("谢谢@小蒋 的推荐", ((Weibo) list.getAdapter().getItem(0)).getText());
        assertEquals("@小蒋 晚上吃什么", ((Weibo) list.getAdapter().getItem(1)).getText());

        openWeibo(list, "@小蒋 晚上吃什么");
    }
}
