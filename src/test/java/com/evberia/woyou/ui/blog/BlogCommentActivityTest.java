package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.SinaWeibo;

/**
 * Commenting on a weibo from its detail: an empty comment is refused on the screen; a comment
 * written is sent, and the weibo has it.
 */
public class BlogCommentActivityTest extends BlogSteps {

    @Test
    public void commentIsAddedToTheWeibo() {
        SinaWeibo.User me = boundAccount("28000001", "me-pwd", "小宋");
        SinaWeibo.Status weibo = SinaWeibo.get().post(followed(me, "yu@sina.com", "鱼鱼"), "新开了一家面馆");
        BlogDetailMsgActivity detail = openFromTimeline("28000001", "me-pwd", "新开了一家面馆");

        detail.findViewById(R.id.detial_comments_layout).performClick();
        BlogCommentActivity comment = host.runUntil(BlogCommentActivity.class);
        // Tapped with the comment still empty.
        comment.findViewById(R.id.right_button).performClick();
        // A refusal opens no screen to wait for, so a fixed 200 ms run lets the toast show.
        host.run(200);
        assertEquals(comment.getString(R.string.blog_comment_contet_null), ShadowToast.getTextOfLatestToast());
        // The refused comment reaches no weibo.
        assertEquals(0, weibo.getComments().size());

        ((EditText) comment.findViewById(R.id.content)).setText("改天一起去");
        comment.findViewById(R.id.right_button).performClick();
        host.runUntil("the comment sent", comment::isDestroyed);
        assertEquals(comment.getString(R.string.blog_comment_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, weibo.getComments().size());
        assertEquals("改天一起去", weibo.getComments().get(0).getText());
        // The comment is made by the Sina user bound to the account.
        assertEquals(me, weibo.getComments().get(0).getUser());
    }
}
