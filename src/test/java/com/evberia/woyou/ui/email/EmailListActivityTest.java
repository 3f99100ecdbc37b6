package com.evberia.woyou.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * E-mail helper (超邮): mails the server pushes make the helper's conversation row with their unread
 * count; opening the helper lists them, with the attachment mark on the one that has one, and reads them.
 */
public class EmailListActivityTest extends LoginSteps {

    @Test
    public void pushedMailsAreListedAndReadWhenOpened() {
        StandinAccounts.Account me = StandinAccounts.get().create("gil", "gil-pwd");
        loginToTabs("gil", "gil-pwd", false);

        ImServer.get().pushMail("gil", "ann@example.com", "周报", "本周进展顺利", false);
        // The last argument marks this mail as having an attachment.
        ImServer.get().pushMail("gil", "bob@example.com", "合同", "见附件", true);
        ListView conversations = conversationListShowing("合同");
        View helperRow = null;
        int position = 0;
        // There is no break, so the last row showing the subject wins. The position is its child
        // index.
        for (int i = 0; i < conversations.getChildCount(); i++) {
            if (Host.texts(conversations.getChildAt(i)).contains("合同")) {
                helperRow = conversations.getChildAt(i);
                position = i;
            }
        }
        // The helper row shows the unread count: 2 for the two pushed mails.
        assertTrue(Host.texts(helperRow).toString(), Host.texts(helperRow).contains("2"));
        conversations.performItemClick(helperRow, position, 0);

        EmailListActivity mails = host.runUntil(EmailListActivity.class);
        ListView list = (ListView) mails.findViewById(R.id.email_list);
        // Both mails fit on screen, so the child count equals the mail count.
        assertEquals(2, list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The row with subject "合同" is the one with the attachment. The other must show ann's
            // address and body.
            boolean attached = Host.texts(row).contains("合同");
            assertTrue(Host.texts(row).toString(), attached || Host.texts(row).containsAll(List.of("ann@example.com", "本周进展顺利")));
            assertEquals(attached ? View.VISIBLE : View.GONE, row.findViewById(R.id.email_attachment).getVisibility());
        }
        // Opening the list marks every mail read, both in the mail store and in the unread count
        // of conversation "-4".
        assertEquals(0, MailContentDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryUnReadedCount(me.getUserId()));
        assertEquals(0, ConversationDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(me.getUserId(), "-4").getUnReadmsg());
    }
}
