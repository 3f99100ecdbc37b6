package com.evberia.woyou.framework.net.aas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberia.woyou.utils.DecodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AasParser filling the shared AasResult from a login.do reply, plain or encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class AasParserTest {

	@Test
	public void plainReplyFillsResult_andALaterFailureKeepsNothingOfIt() {
		// AasResult is a shared instance, so each doParse must reset whatever an earlier reply
		// left in it.
		AasResult result = AasResult.getInstance();
		new AasParser().doParse(result, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n"
				+ "  <return>0</return>\n  <userid>10001</userid>\n  <useraccount>zhang</useraccount>\n"
				+ "  <token> t&amp;1 </token>\n  <loginid>L1</loginid>\n"
				+ "  <xmppaddr>127.0.0.1:5222,127.0.0.1:5223</xmppaddr>\n"
				+ "  <cabgroupurl>http://127.0.0.1:18080/cab/</cabgroupurl>\n"
				+ "  <RIFURL>http://127.0.0.1:18080/ose</RIFURL>\n"
				+ "  <desc><![CDATA[成功]]></desc>\n  <extra><userid>x</userid></extra>\n</root>");

		assertTrue(result.isSucceed());
		// The userid nested inside extra does not overwrite the top-level one.
		assertEquals("10001", result.getUserid());
		assertEquals("zhang", result.getUserAccount());
		// The token is unescaped and trimmed: " t&amp;1 " becomes "t&1".
		assertEquals("t&1", result.getToken());
		assertEquals("L1", result.getLoginid());
		// Only the first of the comma-separated addresses is kept.
		assertEquals("127.0.0.1:5222", result.getXmppaddr());
		assertEquals("http://127.0.0.1:18080/cab/", result.getCabgroupurl());
		assertEquals("http://127.0.0.1:18080/ose", result.getRifurl());
		// CDATA content is read as plain text.
		assertEquals("成功", result.getDesc());

		// A nonzero return code marks failure and clears the token and userid from the earlier
		// reply.
		new AasParser().doParse(result, "<root><return>200059504</return></root>");

		assertFalse(result.isSucceed());
		assertEquals("200059504", result.getLoginCode());
		assertNull(result.getToken());
		assertNull(result.getUserid());

		// Text that is not XML clears the result, even the login code, and does not throw.
		new AasParser().doParse(result, "not xml");
		assertNull(result.getLoginCode());
	}

	@Test
	public void encryptedReplyIsDecodedWithThePasswordHash() {
		String plain = "<root><return>0</return><token>t1</token></root>";
		// What the server holds of the password is its sha256Encode form.
		String encrypted = DecodeUtil.encrypt(DecodeUtil.sha256Encode("密码pw"), plain);

		// The trailing newline after the encrypted text must not stop decoding.
		assertEquals(plain, new AasParser().doDecode(encrypted + "\n", "密码pw"));
	}
}
