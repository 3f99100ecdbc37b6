package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.model.blog.Weibo;
import com.lorremex.R;

import org.junit.Test;

import standin.SinaWeibo;

/**
 * The weibo timeline: the weibos of those I follow, newest first, 20 at a time; its last row
 * loads the older ones; the refresh button tells how many are new and shows them.
 */
public class BlogListActivityTest extends BlogSteps {

    @Test
    public void timelineLoadsMoreAndTellsOfNewWeibos() {
        SinaWeibo.User me = boundAccount("26000001", "me-pwd", "小周");
        SinaWeibo.User friend = followed(me, "lin@sina.com", "林林");
        // 25 weibos, so the first page of 20 runs from the 25th down to the 6th.
        for (int i = 1; i <= 25; i++) {
            SinaWeibo.get().post(friend, "第" + i + "条微博");
        }
        BlogListActivity timeline = openWeiboHome("26000001", "me-pwd");
        ListView list = (ListView) timeline.findViewById(R.id.blog_list);
        // 21 rows are 20 weibos plus the row that loads more.
        host.runUntil("the first page", () -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
        assertEquals("第25条微博", text(list, 0));
        assertEquals("第6条微博", text(list, 19));

        tapLast(list);
        // 26 rows are all 25 weibos plus the load-more row, with the oldest at position 24.
        host.runUntil("the older weibos", () -> list.getAdapter().getCount() == 26);
        assertEquals("第1条微博", text(list, 24));

        SinaWeibo.get().post(friend, "刚发的第一条");
        SinaWeibo.get().post(friend, "刚发的第二条");
        // The refresh button belongs to the parent tab activity, not to the timeline.
        timeline.getParent().findViewById(R.id.blog_refresh_button).performClick();
        TextView tip = (TextView) timeline.findViewById(R.id.blog_tip_txt);
        host.runUntil("the new weibos", () -> "刚发的第二条".equals(text(list, 0)));
        // The tip is formatted with the count of new weibos as the string "2".
        assertEquals(timeline.getString(R.string.blog_tip_count, "2"), tip.getText().toString());
        assertEquals("刚发的第一条", text(list, 1));
    }

    private static String text(ListView list, int position) {
        return ((Weibo) list.getAdapter().getItem(position)).getText();
    }
}
