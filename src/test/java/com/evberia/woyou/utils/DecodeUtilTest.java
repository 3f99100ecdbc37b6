package com.evberia.woyou.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The password digest sent to AAS and the portal, and the stored password kept by login account.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeUtilTest {

	@Test
	public void sha256IsLowerCaseHexOfUtf8() {
		// The SHA-256 of "abc" as lower-case hex, with the input taken as UTF-8.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
				DecodeUtil.sha256Encode("abc"));
	}

	@Test
	public void storedPasswordDecryptsOnlyWithItsAccount() {
		String stored = DecodeUtil.encrypt("13812345678", "密码pw1");
		assertNotEquals("密码pw1", stored);
		assertEquals("密码pw1", DecodeUtil.decrypt("13812345678", stored));
		// The account acts as the key: decrypting with another account does not give the password
		// back.
		assertNotEquals("密码pw1", DecodeUtil.decrypt("zhang3", stored));
	}
}
