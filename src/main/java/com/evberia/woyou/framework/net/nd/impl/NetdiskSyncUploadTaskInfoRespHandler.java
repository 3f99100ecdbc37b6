/*
 * Turns the XML body of an HTTP response into a SyncResult holding a result code and a map of
 * upload task entries keyed by task ID. handleResponse checks for status 200, opens the body
 * stream and runs a SAX parse with MyContentHandler, which writes into the same SyncResult it was
 * given. The handler collects task data only after a result element whose resultCode attribute is
 * 0. That element sets the result to RESULT_OK and creates the map, and endDocument stores the map
 * on the result. Otherwise the result stays RESULT_NOK, or becomes RESULT_PARSE_ERROR if parsing
 * throws.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IUploadRequest;
import com.evberia.woyou.framework.net.nd.IUploadResponseHandler;
import com.evberia.woyou.utils.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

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

public class NetdiskSyncUploadTaskInfoRespHandler implements IUploadResponseHandler{
	private static final String TAG = "NetdiskSyncUploadTaskInfoRespHandler";
	@Override
	public SyncResult handleResponse(IUploadRequest request, HttpResponse resp) {
		// Starts as RESULT_NOK with no task map, and is returned unchanged on each early exit
		// below.
		SyncResult uploadResult = new SyncResult();
		// A null response or null status line yields 0, which fails the 200 check like any other
		// non-OK code.
		int statusCode = resp != null ? (resp.getStatusLine() == null ? 0 : resp.getStatusLine().getStatusCode()) : 0;
		if (statusCode != HttpStatus.SC_OK) {
			Log.warn(TAG, "uploadAndHandle status code: " + statusCode);
		} else {
			InputStream inputStream = null;
			try {
				// A failure here is only logged; inputStream stays null and the null branch below
				// handles it.
				inputStream = resp.getEntity().getContent();
			} catch (Exception e) {
				Log.error(TAG, "uploadAndHandle error", e);
			}

			if (inputStream == null) {
				Log.warn(TAG, "uploadAndHandle return stream is null");
			} else {
				try {
					SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
					XMLReader xmlReader = saxParser.getXMLReader();
					// never resolve external entities from the response
					xmlReader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							// Each external entity is replaced by empty text, so a DOCTYPE
							// reference in the body adds nothing to the parsed content.
							return new InputSource(new StringReader(""));
						}
					});
					xmlReader.setContentHandler(new MyContentHandler(uploadResult));
					xmlReader.parse(new InputSource(inputStream));
				} catch (Exception e) {
					Log.error(TAG, "uploadAndHandle parse return data error", e);
					// This replaces RESULT_OK even when the successful result element was read
					// before the failure.
					uploadResult.setResult(SyncResult.RESULT_PARSE_ERROR);
				}
			}
		}
		return uploadResult;
	}

	/**
	 * SAX callbacks that fill the SyncResult passed in, tracking across calls the open element and
	 * the element whose text was stored last.
	 */
	private static class MyContentHandler extends DefaultHandler {
		private static final String TAG = NetdiskSyncUploadTaskInfoRespHandler.TAG+".MyContentHandler";

		/**
		 * Entry currently being filled; a new one is created at each uploadTaskInfo start while
		 * succeed is true.
		 */
		private SyncResult.UploadTaskInfo uploadTaskInfo = null;
		private HashMap<String, SyncResult.UploadTaskInfo> uploadTaskInfos = null;
		private SyncResult syncResult;
		private String currentTag;
		/**
		 * Set only by a result element with resultCode 0; until then every characters call returns
		 * at once.
		 */
		private boolean succeed;
		/**
		 * Tag that was open at the previous stored characters call, used to tell a continued text
		 * chunk of the same element from a new value.
		 */
		private String lastProcessTag;
		
		private MyContentHandler(SyncResult result) {
			syncResult = result;
		}

		@Override
		public void endDocument() throws SAXException {
			// Hands over the map, which is null unless a successful result element was seen.
			syncResult.setUploadTaskInfos(uploadTaskInfos);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The factory is not namespace-aware, so the name comes in qName (localName is empty).
			currentTag = qName;

			if ("result".equalsIgnoreCase(currentTag)) {
				// A missing attribute gives null, which parseInt rejects, so iResult stays -1.
				String strResult = attributes != null ? attributes.getValue("resultCode") : null;
				int iResult = -1;
				try {
					iResult = Integer.parseInt(strResult);
				} catch (NumberFormatException e) {
					Log.error(TAG, "unexpected result code: "+strResult);
				}
				// Example: resultCode="0" enables collection, while resultCode="5" only logs and
				// leaves RESULT_NOK.
				if (iResult == 0) {
					succeed = true;
					// A second successful result element would replace the map and drop the
					// entries gathered so far.
					uploadTaskInfos = new HashMap<String, SyncResult.UploadTaskInfo>();
					syncResult.setResult(SyncResult.RESULT_OK);
				} else {
					Log.info(TAG, "unexpected nd result code: " + iResult);
				}
			} else if ("uploadTaskInfo".equalsIgnoreCase(currentTag)) {
				if (succeed) {
					uploadTaskInfo = new SyncResult.UploadTaskInfo();
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// Clearing the tag keeps whitespace between elements from being stored as a field
			// value.
			currentTag = null;
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			if(!succeed){
				return;
			}
			
			// Tag names match case-insensitively, so TASKID and taskId both land here.
			if ("taskID".equalsIgnoreCase(currentTag)) {
				String taskId;
				// SAX may deliver one text node in several chunks; a repeat of the same tag
				// appends to the value stored so far. Text after the element closes is ignored,
				// because currentTag is reset in endElement.
				if(currentTag.equalsIgnoreCase(lastProcessTag)){
					taskId = uploadTaskInfo.getTaskId();
					taskId = taskId + new String(ch,start,length);
				} else {
					taskId =  new String(ch,start,length);
				}
				uploadTaskInfo.setTaskId(taskId);
				// The entry is keyed by the task ID text built so far, and the map holds the same
				// object, so later uploadURL, pgs and contentID text also shows up through it.
				uploadTaskInfos.put(taskId, uploadTaskInfo);
			} else if ("uploadURL".equalsIgnoreCase(currentTag)) {
				String uploadUrl;
				if(currentTag.equalsIgnoreCase(lastProcessTag)){
					uploadUrl = uploadTaskInfo.getUploadUrl();
					uploadUrl = uploadUrl + new String(ch,start,length);
				} else {
					uploadUrl = new String(ch,start,length);
				}
				uploadTaskInfo.setUploadUrl(uploadUrl);
			} else if ("pgs".equalsIgnoreCase(currentTag)) {
				String pgs;
				if(currentTag.equalsIgnoreCase(lastProcessTag)){
					pgs = uploadTaskInfo.getPgs();
					pgs = pgs + new String(ch,start,length);
				} else {
					pgs =  new String(ch,start,length);
				}
				uploadTaskInfo.setPgs(pgs);
			} else if ("contentID".equalsIgnoreCase(currentTag)) {
				String contentId;
				if(currentTag.equalsIgnoreCase(lastProcessTag)){
					contentId = uploadTaskInfo.getContentId();
					contentId = contentId + new String(ch,start,length);
				} else {
					contentId =  new String(ch,start,length);
				}
				uploadTaskInfo.setContentId(contentId);
			}
			// Recorded on every call while succeed is true, including null between elements, so a
			// value delivered as "ab" then "cd" is stored as "abcd".
			lastProcessTag = currentTag;
		}
	}

	/**
	 * Outcome of one response: RESULT_OK, RESULT_NOK or RESULT_PARSE_ERROR, plus the task map when
	 * a successful result element was parsed.
	 */
	public static class SyncResult {
		public static final int RESULT_OK = 0;
		public static final int RESULT_NOK = -1;
		public static final int RESULT_PARSE_ERROR = -2;

		private int result = RESULT_NOK;
		private HashMap<String, UploadTaskInfo> uploadTaskInfos;

		public void setResult(int result) {
			this.result = result;
		}

		public int getResult() {
			return result;
		}

		public HashMap<String, UploadTaskInfo> getUploadTaskInfos() {
			return uploadTaskInfos;
		}

		public void setUploadTaskInfos(HashMap<String, UploadTaskInfo> uploadTaskInfos) {
			this.uploadTaskInfos = uploadTaskInfos;
		}

		/**
		 * Holder for one task's fields; each stays null if its element never appears.
		 */
		public static class UploadTaskInfo {
			private String taskId;
			private String uploadUrl;
			private String pgs;
			private String contentId;

			public String getTaskId() {
				return taskId;
			}

			public void setTaskId(String taskId) {
				this.taskId = taskId;
			}

			public String getUploadUrl() {
				return uploadUrl;
			}

			public void setUploadUrl(String uploadUrl) {
				this.uploadUrl = uploadUrl;
			}

			public String getPgs() {
				return pgs;
			}

			public void setPgs(String pgs) {
				this.pgs = pgs;
			}

			public String getContentId() {
				return contentId;
			}

			public void setContentId(String contentId) {
				this.contentId = contentId;
			}
		}
	}
}
