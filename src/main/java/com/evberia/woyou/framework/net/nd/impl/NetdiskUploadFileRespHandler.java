/*
 * Reads the result code from an HTTP upload response whose XML body carries it as the text of a
 * resultCode element. handleResponse returns -1 for a non-200 status or a missing body. Otherwise
 * it SAX-parses the body with MyContentHandler and returns the last code that handler parsed,
 * which is -1 when none was found.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IUploadRequest;
import com.evberia.woyou.framework.net.nd.IUploadResponseHandler;
import com.evberia.woyou.utils.Log;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NetdiskUploadFileRespHandler implements IUploadResponseHandler {
	private static final String TAG = "NetdiskUploadFileRespHandler";
	@Override
	public Integer handleResponse(IUploadRequest request,HttpResponse resp) {
		// A null response or null status line yields 0, so it takes the non-200 path and returns
		// -1.
		int statusCode = resp != null ? (resp.getStatusLine() == null ? 0 : resp.getStatusLine().getStatusCode()) : 0;
		int result;
		if (statusCode != HttpStatus.SC_OK) {
			Log.warn(TAG, "upload file status code: " + statusCode);
			result = -1;
		} else {
			InputStream inputStream = null;
			try {
				inputStream = resp.getEntity().getContent();
			} catch (Exception e) {
				Log.error(TAG, "upload file error", e);
			}

			if (inputStream == null) {
				Log.warn(TAG, "upload file return stream is null");
				result = -1;
			} else {
				// Created outside the try so that a code read before a parse failure is still
				// returned below.
				MyContentHandler handler = new MyContentHandler();
				try {
					SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					// never resolve external entities from the response
					xmlReader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					xmlReader.setContentHandler(handler);
					xmlReader.parse(new InputSource(inputStream));
				} catch (Exception e) {
					Log.error(TAG, "upload file parse return data error", e);
				}
				result = handler.getResultCode();
			}
		}
		return result;
	}

	private static class MyContentHandler extends DefaultHandler {
		private static final String TAG = NetdiskUploadFileRespHandler.TAG+".MyContentHandler";

		private String mCurrentTag;
		/**
		 * Stays -1 unless some text inside resultCode parses as an integer.
		 */
		private int mResultCode = -1;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The factory is not namespace-aware, so the name comes in qName (localName is empty).
			mCurrentTag = qName;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// mCurrentTag is never cleared, so text after the resultCode element, such as a
			// newline, also arrives here; parseInt throws before assignment, so an earlier 0 is
			// kept.
			if ("resultCode".equalsIgnoreCase(mCurrentTag)) {
				String resultCode = new String(ch, start, length);
				try {
					mResultCode = Integer.parseInt(resultCode);
					if (mResultCode != 0) {
						Log.info(TAG,"unexpected nd result code: " + mResultCode);
					}
				} catch (Exception e) {
					// The failed parse leaves mResultCode at its previous value.
					Log.error(TAG,"Unexperted result code:" + resultCode);
				}
			}
		}

		public int getResultCode() {
			return mResultCode;
		}
	}

}
