package com.evberia.woyou.ui.im;

import static com.evberia.woyou.ui.im.ChatOneToManyActivityTest.friends;
import static com.evberia.woyou.ui.im.ChatOneToManyActivityTest.pick;
import static org.junit.Assert.assertEquals;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/** Chat bar from the conversation list with one friend picked: the chat with that friend opens. */
public class ConversationListOneFriendTest extends LoginSteps {

    // WoYou accounts are numbers (the member picker reads them as such)
    private static final String GIL = "20120001";
    private static final String HAL = "20120002";

    @Test
    public void oneFriendPickedOpensTheChatWithHim() {
        StandinAccounts.Account me = StandinAccounts.get().create(GIL, "gil-pwd");
        StandinAccounts.get().create(HAL, "hal-pwd");
        me.addFriend(HAL);
        loginToTabs(GIL, "gil-pwd", false);
        // Wait for the one friend to be stored and the conversation list to be in front before
        // using its title button.
        host.runUntil("the friend stored", () -> friends(me.getUserId()) == 1
                && WoYouApp.getActivityEntry() instanceof ConversationListActivity);

        WoYouApp.getActivityEntry().findViewById(R.id.right_layout).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        pick(choose, HAL);
        choose.findViewById(R.id.bottom_button).performClick();

        // A single friend picked gives a one-to-one chat, not a chat bar, addressed to that
        // friend's account.
        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        assertEquals(HAL, chat.getIntent().getStringExtra(BaseChatActivity.EXTRA_ACCOUNT_TO));
    }
}
