package com.evberia.woyou.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * JIDs as the login, chat and group code build them and read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class UriUtilTest {

	@Test
	public void userJidsRoundTrip() {
		assertEquals("u1@im.chat.example/woclient", UriUtil.buildXmppJid("u1"));
		// together-send ids come with a trailing "@"
		assertEquals("u1@im.chat.example/woclient", UriUtil.buildXmppJid("u1@"));
		// The NoWo form is the same JID without the "/woclient" resource.
		assertEquals(UriUtil.buildXmppJidNoWo("u1"), UriUtil.buildXmppJid("u1").replace("/woclient", ""));
		assertEquals("u1", UriUtil.getWoYouIdFromJid(UriUtil.buildXmppJid("u1")));
	}

	@Test
	public void groupMemberJidYieldsGroupAndMember() {
		String memberJid = UriUtil.buildMyXmppGroupJid("1001", "bob");
		assertEquals("1001@group.im.chat.example/bob", memberJid);
		assertEquals("1001", UriUtil.getWoYouIdFromJid(memberJid));
		assertEquals("bob", UriUtil.getGroupMemberIdFromJid(memberJid));
		assertEquals(UriUtil.buildXmppGroupJID("1001"), memberJid.substring(0, memberJid.indexOf('/')));
	}

	@Test
	public void xmppAddressSplitsIntoIpAndPort() {
		// The scheme is dropped, and the port comes back as a string.
		assertArrayEquals(new String[] { "127.0.0.1", "5222" }, UriUtil.resolveHttpUrl("http://127.0.0.1:5222"));
	}
}
