package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.StatusCount;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the reply of servlet/StatusCount: one count element per status, holding its id, its
 * repost count (rt) and its comment count (comments).
 */
public class StatusCountHandler extends DefaultHandler {
	private List<StatusCount> list;
	private StatusCount count;
	private StringBuilder text = new StringBuilder();

	public List<StatusCount> getList() {
		return list;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new list per parse, so a reused handler never returns counts from an earlier reply.
		list = new ArrayList<StatusCount>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Without namespace processing some parsers leave localName empty, others qName.
		String name = StringUtil.isNullOrEmpty(qName) ? localName : qName;
		if ("count".equals(name)) {
			count = new StatusCount();
		}
		// Cleared at every start so a field keeps only its own text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// One text node can arrive in several chunks, hence append.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = StringUtil.isNullOrEmpty(qName) ? localName : qName;
		// Fields outside a count element belong to no status and are skipped.
		if (count != null) {
			String value = text.toString().trim();
			// Values are kept as trimmed text; no number is parsed here.
			if ("id".equals(name)) {
				count.setId(value);
			} else if ("rt".equals(name)) {
				count.setRt(value);
			} else if ("comments".equals(name)) {
				count.setComments(value);
			} else if ("count".equals(name)) {
				list.add(count);
				// Cleared so that fields after this count and before the next are skipped.
				count = null;
			}
		}
		text.setLength(0);
	}
}
