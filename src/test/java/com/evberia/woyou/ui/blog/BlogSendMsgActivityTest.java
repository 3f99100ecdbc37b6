package com.evberia.woyou.ui.blog;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.ui.im.ChatOneToOneActivity;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;
import standin.SinaWeibo;
import standin.StandinAccounts;

/**
 * Sharing a chat message to weibo: long press on it, share, weibo; the weibo screen starts with
 * its text, and sending posts it on the bound Sina account.
 */
public class BlogSendMsgActivityTest extends BlogSteps {

    @Test
    public void sharedChatMessageIsPostedAsWeibo() {
        StandinAccounts.get().create("kai", "kai-pwd");
        StandinAccounts.get().create("lea", "lea-pwd");
        SinaWeibo.User sina = SinaWeibo.get().createUser("kai@sina.com", "sina-pwd", "小凯");
        // The binding makes kai's weibos go to this Sina user, whose statuses are checked at the
        // end.
        SinaWeibo.get().bind("kai", sina);
        loginToTabs("kai", "kai-pwd", false);
        // A message from lea to kai, which opens kai's conversation with it.
        ImServer.get().deliver("lea", "kai", "周末一起去爬山");
        openConversationShowing("周末一起去爬山");
        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        ListView history = (ListView) chat.findViewById(R.id.history_list);
        host.runUntil("the message in the chat", () -> history.getChildCount() > 0);

        // The last row is the newest message, the one just delivered.
        history.getChildAt(history.getChildCount() - 1).performLongClick();
        chooseItem(chat.getString(R.string.share));
        ShareContentActivity share = host.runUntil(ShareContentActivity.class);
        // The weibo target is looked up by its tag inside the share layout.
        share.findViewById(R.id.share_content_layout).findViewWithTag(ShareContentActivity.SHARE_WEIBO_VALUE).performClick();
        BlogSendMsgActivity send = host.runUntil(BlogSendMsgActivity.class);
        // The weibo screen starts with the chat text unchanged.
        assertEquals("周末一起去爬山", ((EditText) send.findViewById(R.id.blog_sendmsg_etcontent)).getText().toString());
        send.findViewById(R.id.blog_sendmsg_btnSend).performClick();

        // The wait covers both the screen closing and the status reaching Sina.
        host.runUntil("the weibo posted", () -> send.isDestroyed() && sina.getStatuses().size() == 1);
        assertEquals("周末一起去爬山", sina.getStatuses().get(0).getText());
    }
}
