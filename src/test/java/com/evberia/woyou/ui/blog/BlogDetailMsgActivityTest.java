package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.ui.im.ChooseUserActivity;
import com.evberia.woyou.ui.im.TogetherSendChatActivity;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ImServer;
import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * A weibo's detail: opened from the timeline it shows the weibo with its counts; a long press on
 * its text copies it; share sends it to a friend picked for the together-send.
 */
public class BlogDetailMsgActivityTest extends BlogSteps {

    private static final String ME = "27000001";

    private static final String FRIEND = "27000002";

    private static final String TEXT = "今天去看海，风很大";

    @Test
    public void weiboIsCopiedAndSharedWithAFriend() {
        SinaWeibo.User me = boundAccount(ME, "me-pwd", "小秦");
        StandinAccounts.get().find(ME).addFriend(FRIEND);
        StandinAccounts.get().create(FRIEND, "friend-pwd");
        // Pushes are added from the client callback while the check at the end reads the list, so
        // a copy-on-write list is used.
        List<String> toFriend = new CopyOnWriteArrayList<String>();
        // FRIEND's client is online, and the xml of every message pushed to it is kept so the
        // share can be checked where it arrives.
        ImServer.get().logOn(FRIEND, (componentId, notifyId, xml) -> toFriend.add(xml), ImServer.MESSAGE, 4106);
        SinaWeibo.Status weibo = SinaWeibo.get().post(followed(me, "hai@sina.com", "海子"), TEXT);
        // One comment by me and no forwards, so the detail shows 1 and 0.
        SinaWeibo.get().comment(me, weibo, "真好");

        BlogDetailMsgActivity detail = openFromTimeline(ME, "me-pwd", TEXT);
        assertEquals("海子", text(detail, R.id.person_name_id));
        assertEquals("1", text(detail, R.id.detail_comments));
        assertEquals("0", text(detail, R.id.detail_forward));

        detail.findViewById(R.id.detail_content_textview).performLongClick();
        // The title must match the dialog item exactly.
        chooseItem("复制文字");
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // getText returns a CharSequence, so it is compared in string form.
        assertEquals(TEXT, String.valueOf(clipboard.getText()));
        assertEquals(detail.getString(R.string.text_has_setted_to_clipboard), ShadowToast.getTextOfLatestToast());

        detail.findViewById(R.id.share_weibo_layout).performClick();
        ShareContentActivity share = host.runUntil(ShareContentActivity.class);
        // The share targets are found by their tag value, not by an id.
        share.getWindow().getDecorView().findViewWithTag(ShareContentActivity.SHARE_FRIEND_VALUE).performClick();
        ChooseUserActivity choose = host.runUntil(ChooseUserActivity.class);
        ListView friends = (ListView) choose.findViewById(R.id.listview);
        // The row is tapped only once the friend list has loaded FRIEND.
        host.runUntil("the friend listed", () -> Host.texts(friends).contains(FRIEND));
        tapRow(friends, FRIEND);
        choose.findViewById(R.id.bottom_button).performClick();
        TogetherSendChatActivity together = host.runUntil(TogetherSendChatActivity.class);
        together.findViewById(R.id.send).performClick();

        // Passes when any message pushed to FRIEND carries the weibo's text.
        host.runUntil("the weibo at the friend", () -> toFriend.stream().anyMatch(xml -> xml.contains(TEXT)));
    }

    private static String text(BlogDetailMsgActivity detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }
}
