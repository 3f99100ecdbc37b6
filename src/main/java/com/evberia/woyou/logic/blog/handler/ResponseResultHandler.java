package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.ResponseResult;
import com.evberia.woyou.utils.StringUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the result code (retn) and description (desc) of a blog server reply.
 */
public class ResponseResultHandler extends DefaultHandler {
	private ResponseResult result;
	private StringBuilder text = new StringBuilder();

	/**
	 * Non-null once a parse has started, even when the reply holds neither element.
	 */
	public ResponseResult getResponseResult() {
		return result;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new result per parse; a missing retn or desc leaves that field as the model's default.
		result = new ResponseResult();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing here keeps text written before a child out of the child's value.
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
		// Without namespace processing some parsers leave localName empty, others qName.
		String name = StringUtil.isNullOrEmpty(qName) ? localName : qName;
		// Matched at any depth; if the reply repeats an element, the last one wins.
		if ("retn".equals(name)) {
			result.setRetn(text.toString().trim());
		} else if ("desc".equals(name)) {
			result.setDesc(text.toString().trim());
		}
		text.setLength(0);
	}
}
