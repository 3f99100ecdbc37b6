package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertTrue;

import com.evberia.woyou.ui.email.EmailListActivity;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/** The e-mail helper from its fixed row in my friends (超邮): it lists the mail that arrived. */
public class EmailRowTest extends FriendSteps {

    @Test
    public void emailRowOpensTheMailList() {
        StandinAccounts.get().create("ivy", "ivy-pwd");
        MyFriendsActivity friends = openMyFriends("ivy", "ivy-pwd");
        // The mail is pushed once my friends is already open, so the list must show mail that came
        // in after login.
        ImServer.get().pushMail("ivy", "ann@example.com", "周报", "本周进展顺利", false);

        // The fixed row is found by its text, like a friend's row.
        tapRow(friendList(friends), "超邮");
        EmailListActivity mails = host.runUntil(EmailListActivity.class);
        host.runUntil("the mail listed", () -> Host.texts(mails.findViewById(R.id.email_list)).contains("周报"));
        List<String> texts = Host.texts(mails.findViewById(R.id.email_list));
        assertTrue(texts.toString(), texts.containsAll(List.of("ann@example.com", "本周进展顺利")));
    }
}
