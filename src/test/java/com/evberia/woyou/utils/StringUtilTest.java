package com.evberia.woyou.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account forms login rests on: what goes to AAS, and the check that accepts the service's
 * "logged in" message for the typed passport.
 */
@RunWith(RobolectricTestRunner.class)
public class StringUtilTest {

	@Test
	public void passportEndsWithPortalFormOfItsAasForm_forAccountMobileAndEmail() {
		String[] passports = { "zhang3", "13812345678", "+8613812345678", "8613812345678",
				"zhang3@example.com" };
		// For every form, the AAS form converted back to the portal form is a suffix of the typed
		// passport. For example, "+8613812345678" goes to "13812345678".
		for (String passport : passports) {
			String aas = StringUtil.fixAasPhoneNumber(passport);
			assertTrue(passport + " -> " + aas,
					passport.endsWith(StringUtil.fixPortalPhoneNumber(aas)));
		}
	}

	@Test
	public void mobileGoesToAasWithCountryCodeAndStaysAMobile_othersUnchanged() {
		// A bare mobile gains +86 for AAS. Accounts and emails go through unchanged.
		assertEquals("+8613812345678", StringUtil.fixAasPhoneNumber("13812345678"));
		assertTrue(StringUtil.isMobile(StringUtil.fixAasPhoneNumber("13812345678")));
		assertEquals("13812345678", StringUtil.fixPortalPhoneNumber("+8613812345678"));
		assertEquals("zhang3", StringUtil.fixAasPhoneNumber("zhang3"));
		assertEquals("zhang3@example.com", StringUtil.fixAasPhoneNumber("zhang3@example.com"));
	}
}
