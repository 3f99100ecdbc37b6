package com.evberia.woyou.ui.im;

import android.widget.EditText;

import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/** One-to-one chat: a message from a friend shows in the conversation list, the chat opens, a reply goes out. */
public class ChatOneToOneActivityTest extends LoginSteps {

    @Test
    public void receivedMessageOpensTheChatAndTheReplyIsSent() {
        StandinAccounts.Account me = StandinAccounts.get().create("gil", "gil-pwd");
        StandinAccounts.get().create("hal", "hal-pwd");
        loginToTabs("gil", "gil-pwd", false);

        // The incoming message creates the conversation row that openConversationShowing looks
        // for.
        ImServer.get().deliver("hal", "gil", "你好，gil");
        openConversationShowing("你好，gil");

        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        ((EditText) chat.findViewById(R.id.chatText)).setText("你好，hal");
        chat.findViewById(R.id.send).performClick();

        // The test passes only when the stored reply has status 2; the click alone is not enough.
        host.runUntil("the reply sent", () -> sent(me.getUserId(), "你好，hal"));
    }

    /** Whether the message to hal with that text was confirmed by the server (status 2). */
    private static boolean sent(String userSysId, String text) {
        List<MessageModel> messages = MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(userSysId, "hal");
        if (messages != null) {
            for (MessageModel message : messages) {
                if (text.equals(message.getMsgContent()) && message.getMsgStatus() == 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
