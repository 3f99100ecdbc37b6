package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SinaWeibo;

/**
 * Forwarding a weibo from its detail, with a word of mine and also as a comment: my weibo
 * forwards it, and it has my comment.
 */
public class BlogForwardActivityTest extends BlogSteps {

    @Test
    public void forwardedWeiboIsMineAndCommented() {
        SinaWeibo.User me = boundAccount("30000001", "me-pwd", "小曹");
        SinaWeibo.Status weibo = SinaWeibo.get().post(followed(me, "xue@sina.com", "雪儿"), "下雪了，出门注意");
        BlogDetailMsgActivity detail = openFromTimeline("30000001", "me-pwd", "下雪了，出门注意");

        detail.findViewById(R.id.forward).performClick();
        BlogForwardActivity forward = host.runUntil(BlogForwardActivity.class);
        ((EditText) forward.findViewById(R.id.content)).setText("大家小心");
        forward.findViewById(R.id.choose).performClick();
        forward.findViewById(R.id.right_button).performClick();

        // The forward screen closes only when the forward went through.
        host.runUntil("the weibo forwarded", forward::isDestroyed);
        assertEquals(forward.getString(R.string.blog_forward_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, me.getStatuses().size());
        assertEquals("大家小心", me.getStatuses().get(0).getText());
        // assertSame: my new weibo retweets the very weibo that was opened.
        assertSame(weibo, me.getStatuses().get(0).getRetweeted());
        // Index 0 because the weibo had no comments before the forward.
        assertEquals("大家小心", weibo.getComments().get(0).getText());
    }
}
