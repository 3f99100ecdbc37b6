package com.evberia.woyou.logic.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

/**
 * The common-setting reply, read the way UserManager reads it, gives LoginLogic the settings it
 * stores.
 */
public class StrangerResultTest {

	@Test
	public void replyGivesResultCodeAndSettings() throws Exception {
		String xml = "<result><resultCode>0</resultCode>"
				+ "<setting><name>autoConfirm</name><value>1</value></setting>"
				+ "<setting><name>rejectFeed</name><value>0</value></setting></result>";
		// The Simple XML Persister maps the elements onto StrangerResult.
		StrangerResult result = new Persister().read(StrangerResult.class, xml);
		assertEquals(0, result.getResultCode());
		assertEquals(2, result.getSettings().size());
		// The settings keep their order in the reply.
		assertEquals("autoConfirm", result.getSettings().get(0).getName());
		// Values stay strings: "1", not 1.
		assertEquals("1", result.getSettings().get(0).getValue());
	}
}
