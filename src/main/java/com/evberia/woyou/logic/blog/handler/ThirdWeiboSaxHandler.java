/*
 * Reads a list of third-party weibo accounts from XML and keeps only those whose bindinged flag is
 * true. Each status element starts a ThirdWeibo, characters fills its fields by tag name from
 * buffered text, and the status end adds it to the list if it is bound. startDocument creates the
 * list, so getThridWeiboList returns null before parsing and the result afterwards.
 */
package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.ThirdWeibo;
import com.evberia.woyou.utils.Log;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdWeiboSaxHandler extends DefaultHandler {
	private List<ThirdWeibo> account;
	private ThirdWeibo weibo = null;
	private String tag;
	private StringBuilder text = new StringBuilder();

	public List<ThirdWeibo> getThridWeiboList() {
		return account;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tag != null) {
			text.append(ch, start, length);
			String textArea = text.toString();
			// Every field needs an open status element; outside one, weibo is null. Text is
			// buffered per element, so a split value is stored whole once its last chunk arrives.
			if ("weiboid".equals(tag)) {
				Log.info(ThirdWeiboSaxHandler.class.getCanonicalName(),
						"weiboid:" + textArea);
				weibo.setWeiboid(textArea);
			} else if ("weiboname".equals(tag)) {
				weibo.setWeiboname(textArea);
			} else if ("weiboicon".equals(tag)) {
				weibo.setWeiboicon(textArea);
			} else if ("weibobindurl".equals(tag)) {
				weibo.setWeibobindurl(textArea);
			} else if ("weiboregisterurl".equals(tag)) {
				weibo.setWeiboregisterurl(textArea);
			} else if ("weibobindStringerface".equals(tag)) {
				weibo.setWeibobindStringerface(textArea);
			} else if ("mbaccount".equals(tag)) {
				weibo.setMbaccount(textArea);
			} else if ("bindinged".equals(tag)) {
				// Boolean.valueOf ignores case, so true, TRUE or True all mark the account as
				// bound; any other text gives false.
				weibo.setBindinged(Boolean.valueOf(textArea));
			} else if ("weibouserid".equals(tag)) {
				weibo.setWeiboUserId(textArea);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("status".equals(localName)) {
			if (weibo.isBindinged())
				account.add(weibo);
			weibo = null;

		}
		// After any end tag, text is ignored until the next start tag, which skips whitespace
		// between elements.
		tag = null;
	}

	@Override
	public void startDocument() throws SAXException {
		account = new ArrayList<ThirdWeibo>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("status".equals(localName)) {
			weibo = new ThirdWeibo();
		}
		tag = localName;
		// Clearing text at every start tag keeps a nested element's text from being joined to its
		// parent's.
		text.setLength(0);
	}
}
