package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;

import standin.SinaWeibo;

/**
 * A weibo user's profile, from a weibo's detail: name and counts; "@Ta" starts a weibo that
 * names the user, and sending posts it.
 */
public class BlogPersonalProfileActivityTest extends BlogSteps {

    @Test
    public void profileShowsCountsAndAtTaPostsAWeiboNamingTheUser() {
        SinaWeibo.User me = boundAccount("31000001", "me-pwd", "小魏");
        SinaWeibo.User author = followed(me, "feng@sina.com", "阿峰");
        SinaWeibo.get().createUser("fan@sina.com", "sina-pwd", "粉丝").follow(author);
        // The author follows only me, so ship_count is 1.
        author.follow(me);
        // The author's two weibos make blog_count 2.
        SinaWeibo.get().post(author, "早上好");
        SinaWeibo.get().post(author, "晚上好");
        BlogDetailMsgActivity detail = openFromTimeline("31000001", "me-pwd", "晚上好");

        detail.findViewById(R.id.blog_detail_users_msg).performClick();
        BlogPersonalProfileActivity profile = host.runUntil(BlogPersonalProfileActivity.class);
        host.runUntil("the profile", () -> "阿峰".equals(text(profile, R.id.name)));
        assertEquals("2", text(profile, R.id.blog_count));
        assertEquals("2", text(profile, R.id.fans_count));
        assertEquals("1", text(profile, R.id.ship_count));

        profile.findViewById(R.id.at_him).performClick();
        BlogSendMsgActivity send = host.runUntil(BlogSendMsgActivity.class);
        EditText content = (EditText) send.findViewById(R.id.blog_sendmsg_etcontent);
        // The weibo starts as "@" plus the screen name and a colon, with no space before the text.
        assertEquals("@阿峰:", content.getText().toString());
        content.append("周末有空吗");
        send.findViewById(R.id.blog_sendmsg_btnSend).performClick();

        // The weibo is posted on my account, not on the author's.
        host.runUntil("the weibo posted", () -> send.isDestroyed() && me.getStatuses().size() == 1);
        assertEquals("@阿峰:周末有空吗", me.getStatuses().get(0).getText());
    }

    private static String text(BlogPersonalProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }
}
