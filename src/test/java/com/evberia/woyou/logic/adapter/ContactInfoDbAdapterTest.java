package com.evberia.woyou.logic.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.database.WOYOUProvider;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.MessageModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts as the friend list sync, the profile screens and the conversation list store and read
 * them. Each test uses its own userSysId, since the adapters and the database helper are
 * process-wide singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoDbAdapterTest {

	private Application app;
	private ContactInfoDbAdapter adapter;

	@Before
	public void setUp() {
		// Registers WOYOUProvider under URIField.AUTHORITY, so content URIs with that authority
		// resolve in this test.
		Robolectric.setupContentProvider(WOYOUProvider.class, URIField.AUTHORITY);
		app = RuntimeEnvironment.getApplication();
		adapter = ContactInfoDbAdapter.getInstance(app);
	}

	private static ContactInfoModel contact(String sysId, String userId, String nick, int friendType) {
		ContactInfoModel c = new ContactInfoModel();
		c.setFriendSysId(sysId);
		c.setFriendUserId(userId);
		c.setNickName(nick);
		c.setFriendType(friendType);
		return c;
	}

	/** The own profile (UserManager) is the row whose friendSysId is the user's sysId. */
	@Test
	public void ownProfileIsFoundBySysIdWithItsFace() {
		String me = "sys-me";
		// friendSysId equals the user's own sysId, which makes this row the own profile.
		ContactInfoModel profile = contact(me, "13800000001", "小明", 0);
		profile.setFaceUrl("http://127.0.0.1/face/me.png");
		profile.setCompany("沃友");
		// A positive result means the row was inserted.
		assertTrue(adapter.insertContactInfo(me, profile) > 0);
		adapter.insertContactInfo(me, contact("sys-f1", "13800000002", "小红", 0));

		ContactInfoModel mine = adapter.queryMyProfile(me);
		assertNotNull(mine);
		assertEquals("小明", mine.getNickName());
		assertEquals("沃友", mine.getCompany());
		assertNotNull(mine.getFaceUrl());
		assertEquals("13800000002", adapter.queryByFriendSysIdWithPrivate(me, "sys-f1").getFriendUserId());
		assertEquals("小红", adapter.queryByFriendUserIdWithPrivate(me, "13800000002").getNickName());
		// An unknown sysId gives null, not an empty model.
		assertNull(adapter.queryMyProfile("sys-nobody"));
	}

	/**
	 * The friend list sync inserts then updates by friendSysId: the profile details stay, a memo
	 * name becomes the display name, friends are listed by its pinyin and the user is left out.
	 */
	@Test
	public void friendListSyncKeepsDetailsAndSortsByDisplayName() {
		String me = "sys-sync";
		ContactInfoModel zhang = contact("sys-z", "u-z", "张三", 0);
		// The list includes the user's own row, which queryAllWithAZ and queryCount leave out: 3
		// inserted, 2 listed.
		adapter.insert(me, Arrays.asList(contact(me, "u-me", "我", 0), zhang, contact("sys-l", "u-l", "李四", 0)));
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("company", "沃友");
		// The company is set only here; the whole-model update below must keep it, though zhang
		// has no company.
		adapter.updateByFriendSysId(me, "sys-z", details);

		zhang.setMemoName("阿毛");
		zhang.setMemoPhones(Arrays.asList("13900000001", "13900000002"));
		// update returns the number of rows changed.
		assertEquals(1, adapter.update(me, Arrays.asList(zhang)));

		List<ContactInfoModel> friends = adapter.queryAllWithAZ(me);
		assertEquals(2, friends.size());
		assertEquals(2, adapter.queryCount(me));
		// The memo name decides the order: 张三 would come after 李四, but 阿毛 comes first.
		ContactInfoModel first = friends.get(0);
		assertEquals("阿毛", first.getDisplayName());
		assertEquals("沃友", first.getCompany());
		assertEquals(Arrays.asList("13900000001", "13900000002"), first.getMemoPhones());
		assertEquals("李四", friends.get(1).getDisplayName());

		Map<String, Object> memo = new HashMap<String, Object>();
		// A null memo name clears it, and the display name falls back to the nick name.
		memo.put("memoName", null);
		adapter.updateByFriendSysId(me, "sys-z", memo);
		assertEquals("张三", adapter.queryByFriendSysIdNoUnion(me, "sys-z").getDisplayName());
	}

	/**
	 * Deleting a stranger's conversation from the list (ConversationListActivity) deletes the
	 * stranger, the conversation and its messages; a friend is not a "no friend".
	 */
	@Test
	public void deletingAStrangerRemovesItsConversation() {
		String me = "sys-del";
		// The two contacts differ only in friendType, which contactNoFriend tells apart.
		adapter.insertContactInfo(me, contact("sys-s", "u-s", "路人", 2));
		adapter.insertContactInfo(me, contact("sys-f", "u-f", "好友", 0));
		MessageModel msg = new MessageModel("m-1", 1, "你好", null);
		msg.setFriendUserId("u-s");
		msg.setMsgSendOrRecv(2);
		msg.setMsgStatus(10);
		// Storing the message creates the conversation row for u-s, checked next.
		MessageDbAdapter.getInstance(app).insertMessage(me, 5, msg);
		ConversationDbAdapter conversations = ConversationDbAdapter.getInstance(app);
		assertNotNull(conversations.queryByConversationId(me, "u-s"));

		assertFalse(ContactInfoDbAdapter.contactNoFriend(app, me, "u-f"));
		assertTrue(ContactInfoDbAdapter.contactNoFriend(app, me, "u-s"));
		// One contact row is deleted; the conversation and the message go with it, as the checks
		// below show.
		assertEquals(1, adapter.deleteByFriendUserId(me, "u-s"));

		assertNull(adapter.queryByFriendUserIdNoUnion(me, "u-s"));
		assertNull(conversations.queryByConversationId(me, "u-s"));
		assertNull(MessageDbAdapter.getInstance(app).queryByMsgId(me, "m-1"));
	}
}
