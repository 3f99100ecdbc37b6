package com.evberia.woyou.ui.email;

import static org.junit.Assert.assertEquals;

import com.evberia.woyou.logic.adapter.MailContentDbAdapter;
import com.evberia.woyou.ui.login.LoginSteps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * A mail push with more fields than a mail has is dropped; the next good one is kept, and so is one
 * whose field ends in an escaped backslash.
 */
public class MalformedMailPushTest extends LoginSteps {

    @Test
    public void pushWithTheWrongFieldCountIsDropped() {
        StandinAccounts.Account me = StandinAccounts.get().create("gil", "gil-pwd");
        loginToTabs("gil", "gil-pwd", false);

        ImServer.get().pushMailBody("gil", "gil,ann@example.com,gil,坏邮件,正文,0,mail-x,多余");
        ImServer.get().pushMail("gil", "bob@example.com", "好邮件", "正文", false);
        conversationListShowing("好邮件");

        assertEquals(1, MailContentDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryUnReadedCount(me.getUserId()));
    }

    @Test
    public void fieldEndingInBackslashKeepsTheMail() {
        StandinAccounts.Account me = StandinAccounts.get().create("ida", "ida-pwd");
        loginToTabs("ida", "ida-pwd", false);

        ImServer.get().pushMail("ida", "bob@example.com", "目录 D:\\", "正文", false);
        conversationListShowing("目录 D:\\");

        assertEquals(1, MailContentDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryUnReadedCount(me.getUserId()));
    }
}
