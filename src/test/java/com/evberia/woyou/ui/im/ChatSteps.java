package com.evberia.woyou.ui.im;

import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.MediaIndexAdapter;
import com.evberia.woyou.logic.adapter.MessageDbAdapter;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/** What the chat media jobs share: the conversation opened from the list, the friend's own client, the chat's rows. */
public abstract class ChatSteps extends LoginSteps {

    /** My account, logged in on the phone by logInWithFriend. */
    protected StandinAccounts.Account me;

    /** The friend's account. */
    protected StandinAccounts.Account friendAccount;

    /** The friend's own client. */
    protected FriendClient friend;

    /** Creates my account and a friend's (password: the name and "-pwd"), logs me in and the friend's client on. */
    protected void logInWithFriend(String myName, String friendName) {
        me = StandinAccounts.get().create(myName, myName + "-pwd");
        friendAccount = StandinAccounts.get().create(friendName, friendName + "-pwd");
        loginToTabs(myName, myName + "-pwd", false);
        // The friend's client is logged on after my login and before any chat step whose traffic
        // it must record.
        friend = logOnFriend(friendName);
    }

    /** The friend says the text, and I open our chat from the conversation list. */
    protected ChatOneToOneActivity chatOpenedBy(String text) {
        // The friend's message creates the conversation row that openConversation finds by its
        // text.
        ImServer.get().deliver(friendAccount.getName(), me.getName(), text);
        return openConversation(text);
    }

    /** Opens the conversation whose row in the list shows the text. */
    protected ChatOneToOneActivity openConversation(String text) {
        openConversationShowing(text);
        return host.runUntil(ChatOneToOneActivity.class);
    }

    /** The friend's own client, logged on with logOnFriend: what it has received, in order. */
    protected static final class FriendClient {
        /** The messages (4106). */
        final List<MessageCommonClass.CommonMessageData> messages = Collections.synchronizedList(new ArrayList<>());
        /** The reports on its messages (4107). */
        final List<MessageNotification.MessageReportedNtf> reports = Collections.synchronizedList(new ArrayList<>());
    }

    /** Logs the friend on with a client of its own. */
    protected static FriendClient logOnFriend(String friend) {
        FriendClient client = new FriendClient();
        ImServer.get().logOn(friend, (component, id, xml) -> {
            try {
                // Only 4106 and 4107 are subscribed below, so anything that is not 4106 is parsed
                // as a report. A parse failure is rethrown instead of dropped.
                if (id == 4106) {
                    client.messages.add(new XmlParser().parseXmlString(MessageNotification.MessageReceivedNtf.class, xml)
                            .getMessage());
                } else {
                    client.reports.add(new XmlParser().parseXmlString(MessageNotification.MessageReportedNtf.class, xml));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, ImServer.MESSAGE, 4106, 4107);
        return client;
    }

    /** The row of the chat history that holds the message. */
    protected static BaseChatActivity.Holder holder(ChatOneToOneActivity chat, String msgId) {
        ListView history = (ListView) chat.findViewById(R.id.history_list);
        // Only rows currently laid out are searched. The result is null while the message's row is
        // off screen or not yet bound, so callers poll.
        for (int i = 0; i < history.getChildCount(); i++) {
            Object tag = history.getChildAt(i).getTag();
            if (tag instanceof BaseChatActivity.Holder && msgId.equals(((BaseChatActivity.Holder) tag).msgId)) {
                return (BaseChatActivity.Holder) tag;
            }
        }
        return null;
    }

    /** The messages of my conversation with the friend with media of the type (1 picture ... 5 location). */
    protected static List<MessageModel> mediaMessages(String mySysId, String friend, int mediaType) {
        List<MessageModel> found = new ArrayList<MessageModel>();
        List<MessageModel> messages = MessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByConversationId(mySysId, friend);
        // A null query is treated as an empty conversation.
        for (MessageModel message : messages == null ? new ArrayList<MessageModel>() : messages) {
            // Type 2 marks a media message; only those have a media row for media() to read.
            if (message.getMsgType() == 2 && media(message.getMsgId()).getMediaType() == mediaType) {
                found.add(message);
            }
        }
        return found;
    }

    protected static MediaIndexModel media(String msgId) {
        // The first media row of the message; this throws when the message has none.
        return MediaIndexAdapter.getInstance(RuntimeEnvironment.getApplication()).queryByMsgId(msgId).get(0);
    }
}
