package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evberia.woyou.logic.model.blog.Comment;
import com.lorremex.R;

import org.junit.Test;

import standin.SinaWeibo;

/**
 * A weibo's comments: from its detail, the comment count opens the list, newest first, 20 at a
 * time; its last row loads the rest.
 */
public class BlogCommentListActivityTest extends BlogSteps {

    @Test
    public void commentsAreListedPageByPage() {
        SinaWeibo.User me = boundAccount("29000001", "me-pwd", "小韩");
        SinaWeibo.User author = followed(me, "tao@sina.com", "桃子");
        SinaWeibo.Status weibo = SinaWeibo.get().post(author, "大家来说说喜欢的书");
        // Odd comments are the author's and even ones are mine, so the newest, the 23rd, is by 桃子.
        for (int i = 1; i <= 23; i++) {
            SinaWeibo.get().comment(i % 2 == 0 ? me : author, weibo, "第" + i + "条评论");
        }
        BlogDetailMsgActivity detail = openFromTimeline("29000001", "me-pwd", "大家来说说喜欢的书");
        // The detail shows the count of all 23 comments before the list is opened.
        host.runUntil("the comment count", () -> shows(detail, "23"));

        detail.findViewById(R.id.comment).performClick();
        BlogCommentListActivity comments = host.runUntil(BlogCommentListActivity.class);
        ListView list = (ListView) comments.findViewById(R.id.comment_list);
        // 21 rows are the newest 20 comments plus the row that loads more.
        host.runUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        assertEquals("第23条评论", text(list, 0));
        assertEquals("桃子", ((Comment) list.getAdapter().getItem(0)).getUser().getScreenName());
        host.runUntil("the newest comment shown", () -> shows(comments, "第23条评论"));

        tapLast(list);
        // 24 rows are all 23 comments plus the load-more row, so the oldest, the 1st, is at
        // position 22.
        host.runUntil("the rest", () -> list.getAdapter().getCount() == 24);
        assertEquals("第1条评论", text(list, 22));
    }

    private static String text(ListView list, int position) {
        return ((Comment) list.getAdapter().getItem(position)).getText();
    }
}
