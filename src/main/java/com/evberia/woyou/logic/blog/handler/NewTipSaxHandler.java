package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.NewTip;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the reply of servlet/NewsTipServlet: one count element per weibo account, holding the
 * account (weiboid) and the number of statuses newer than the since_id sent (new_status).
 */
public class NewTipSaxHandler extends DefaultHandler {
	private List<NewTip> newTips;
	private NewTip newTip;
	private StringBuilder text = new StringBuilder();

	public List<NewTip> getNewTips() {
		return newTips;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new list per parse, so a reused handler never returns tips from an earlier reply.
		newTips = new ArrayList<NewTip>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Without namespace processing some parsers leave localName empty, others qName.
		String name = StringUtil.isNullOrEmpty(qName) ? localName : qName;
		if ("count".equals(name)) {
			newTip = new NewTip();
		}
		// Cleared at every start so a field keeps only its own text, not whitespace before it.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// SAX may deliver one text node in several calls, so pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = StringUtil.isNullOrEmpty(qName) ? localName : qName;
		// Fields outside a count element belong to no account and are skipped.
		if (newTip != null) {
			String value = text.toString().trim();
			if ("weiboid".equals(name)) {
				newTip.setWeiboId(value);
			} else if ("new_status".equals(name)) {
				newTip.setNewStatus(value);
			} else if ("count".equals(name)) {
				newTips.add(newTip);
				// Cleared so that fields after this count and before the next are skipped.
				newTip = null;
			}
		}
		text.setLength(0);
	}
}
