package com.evberia.woyou.logic.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.database.WOYOUProvider;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MessageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Storing a chat message keeps the conversation list row in step (Messenger's receive and send
 * paths).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDbAdapterTest {

	private static MessageModel message(String msgId, String friend, int sendOrRecv, String text) {
		MessageModel m = new MessageModel(msgId, 1, text, null);
		m.setFriendUserId(friend);
		m.setMsgSendOrRecv(sendOrRecv);
		// The status follows the direction: 10 for sendOrRecv 2, otherwise 1.
		m.setMsgStatus(sendOrRecv == 2 ? 10 : 1);
		return m;
	}

	@Test
	public void storingMessagesUpdatesTheConversationAndItsUnreadCount() {
		Robolectric.setupContentProvider(WOYOUProvider.class, URIField.AUTHORITY);
		Application app = RuntimeEnvironment.getApplication();
		MessageDbAdapter messages = MessageDbAdapter.getInstance(app);
		String me = "sys-msg";

		// The 1 passed here is the conversation type read back below.
		messages.insertMessage(me, 1, message("r-1", "u-a", 2, "在吗"));
		messages.insertMessage(me, 1, message("r-2", "u-a", 2, "晚上吃饭"));
		messages.insertMessage(me, 1, message("s-1", "u-a", 1, "好的"));

		ConversationModel conversation = ConversationDbAdapter.getInstance(app).queryByConversationId(me, "u-a");
		assertEquals(1, conversation.getConversationType());
		// Only the two messages with sendOrRecv 2 count as unread: 2 of 3.
		assertEquals(2, conversation.getUnReadmsg());
		// The last message stored, whatever its direction, becomes the conversation's last
		// message.
		assertEquals("s-1", conversation.getLastMsgId());
		assertEquals("好的", conversation.getLastMsgContent());
	}
}
