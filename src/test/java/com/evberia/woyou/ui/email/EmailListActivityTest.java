package com.evberia.woyou.ui.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/** E-mail helper (超邮): a mail the server pushes is listed, and opening the helper reads it. */
public class EmailListActivityTest extends LoginSteps {

    @Test
    public void pushedMailIsListedAndReadWhenOpened() {
        StandinAccounts.Account me = StandinAccounts.get().create("gil", "gil-pwd");
        loginToTabs("gil", "gil-pwd", false);

        ImServer.get().pushMail("gil", "ann@example.com", "周报", "本周进展顺利");
        host.runUntil("the mail in the conversation list", () -> WoYouApp.getActivityEntry() instanceof ConversationListActivity
                && Host.texts(WoYouApp.getActivityEntry().getWindow().getDecorView()).contains("周报"));
        ListView conversations = (ListView) WoYouApp.getActivityEntry().findViewById(R.id.conversation_list);
        for (int i = 0; i < conversations.getChildCount(); i++) {
            View row = conversations.getChildAt(i);
            if (Host.texts(row).contains("周报")) {
                conversations.performItemClick(row, i, 0);
            }
        }

        EmailListActivity mails = host.runUntil(EmailListActivity.class);
        List<String> texts = Host.texts(mails.findViewById(R.id.email_list));
        assertTrue(texts.toString(), texts.containsAll(List.of("ann@example.com", "周报", "本周进展顺利")));
        assertEquals(0, MailContentDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryUnReadedCount(me.getUserId()));
        assertEquals(0, ConversationDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(me.getUserId(), "-4").getUnReadmsg());
    }
}
