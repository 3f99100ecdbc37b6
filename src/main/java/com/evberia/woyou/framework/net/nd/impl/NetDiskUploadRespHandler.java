/*
 * Reads the server's reply to an upload into an UploadResult, parsing only a 200 response with a
 * readable body. The XML is read with SAX: a resultCode attribute of 0 marks success. Each
 * uploadFileForURLResult element opens a record, which later contentName, downloadUrl,
 * uploadTaskID and redirectionUrl text fills. The records are copied into the result when the
 * document ends; the result starts as failed and stays so for any other status or a missing body.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IUploadRequest;
import com.evberia.woyou.framework.net.nd.IUploadResponseHandler;
import com.evberia.woyou.utils.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NetDiskUploadRespHandler implements IUploadResponseHandler {
    private final static String TAG = "NetDiskUploadRespHandler";

    @Override
    public UploadResult handleResponse(final IUploadRequest request, HttpResponse resp) {
        // The result starts as RESULT_NOK, so every early exit below reports failure.
        final UploadResult uploadResult = new UploadResult();

        int statusCode = 0;

        // A null response or a null status line leaves the code at 0, which falls into the non-200
        // branch.
        if (null != resp) {
            if (null == resp.getStatusLine()) {
                statusCode = 0;
            } else {
                statusCode = resp.getStatusLine().getStatusCode();
            }
        }

        if (statusCode != HttpStatus.SC_OK) {
            Log.warn(TAG, "uploadAndHandle status code: " + statusCode);
        } else {
            // A missing entity or a failing getContent both leave is null, which ends with only a
            // warning.
            InputStream is = null;
            try {
                is = resp.getEntity().getContent();
            } catch (Exception e) {
                Log.error(TAG, "uploadAndHandle error", e);
            }
            if (null == is) {
                Log.warn(TAG, "uploadAndHandle return stream is null");
            } else {
                try {
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    // Keep the parser from resolving external entities
                    try {
                        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        Log.warn(TAG, "uploadAndHandle cannot disable external entities");
                    }
                    MyContentHandler myContentHandler = new MyContentHandler(uploadResult);
                    xr.setContentHandler(myContentHandler);
                    xr.parse(new InputSource(is));
                } catch (Exception e) {
                    Log.error(TAG, "uploadAndHandle parse return data error", e);
                    // A parse error forces failure even if a result element had already set
                    // RESULT_OK.
                    uploadResult.setResult(UploadResult.RESULT_NOK);
                }
            }

        }

        return uploadResult;
    }

    /**
     * Holds the parsing state: the list of records being filled, the record count declared by the
     * array element, and the element whose text is arriving. Element names are matched without
     * regard to case.
     */
    private static class MyContentHandler extends DefaultHandler {
        private final static String TAG = "NetDiskUploadRespHandler.MyContentHandler";

        private UploadResult uploadResult;

        private List<UploadResult.ServerFileInfo> serverFileInfos = null;

        /**
         * Upper bound on uploadFileForURLResult elements, taken from the array length attribute.
         */
        private int declaredLength = 0;

        /**
         * Cleared at element end, so text between elements is not credited to any element.
         */
        private String currentTag;

        /**
         * Set to the current tag after each characters call, so a second call inside the same
         * element appends instead of replacing.
         */
        private String lastProcessTag;

        private MyContentHandler(UploadResult result) {
            super();
            uploadResult = result;
        }

        @Override
        public void endDocument() throws SAXException {
            // The list stays null unless an array element with a positive length was seen.
            if (null != serverFileInfos) {
                uploadResult.setServerFileInfos(
                        serverFileInfos.toArray(new UploadResult.ServerFileInfo[serverFileInfos.size()]));
            }
        }

        /**
         * Text for a record field goes to the most recently opened record; text that arrives
         * before any record aborts the parse.
         */
        private UploadResult.ServerFileInfo currentInfo() throws SAXException {
            if (null == serverFileInfos || serverFileInfos.isEmpty()) {
                throw new SAXException("unexpected element: " + currentTag);
            }
            return serverFileInfos.get(serverFileInfos.size() - 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            String strResult;
            String strLength;

            // The factory is not namespace-aware, so the name comes in qName (localName is empty).
            currentTag = qName;

            if ("result".equalsIgnoreCase(currentTag)) {
                // A missing or non-numeric resultCode leaves this default failure value.
                int iResult = UploadResult.RESULT_NOK;
                if (null != attributes) {
                    strResult = attributes.getValue("resultCode");
                } else {
                    strResult = null;
                }
                try {
                    iResult = Integer.parseInt(strResult);
                } catch (NumberFormatException e) {
                    Log.error(TAG, "unexpected result code: " + strResult);
                }
                // This only switches to OK; a later non-zero result element does not switch back.
                if (iResult == UploadResult.RESULT_OK) {
                    uploadResult.setResult(UploadResult.RESULT_OK);
                } else {
                    Log.info(TAG, "unexpected nd result code: " + iResult);
                }
            } else if ("array".equalsIgnoreCase(currentTag)) {
                int iLength = 0;
                if (null != attributes) {
                    strLength = attributes.getValue("length");
                } else {
                    strLength = null;
                }
                try {
                    iLength = Integer.parseInt(strLength);
                } catch (NumberFormatException e) {
                    Log.error(TAG, "unexpected array length: " + strLength);
                }
                // A zero, negative or unparsable length creates no list, so any following
                // uploadFileForURLResult aborts the parse. A second array element starts a new
                // list and drops the earlier records.
                if (iLength > 0) {
                    serverFileInfos = new ArrayList<UploadResult.ServerFileInfo>();
                    declaredLength = iLength;
                }
            } else if ("uploadFileForURLResult".equalsIgnoreCase(currentTag)) {
                // Example: with length 2, the third uploadFileForURLResult element throws.
                if (null == serverFileInfos || serverFileInfos.size() >= declaredLength) {
                    throw new SAXException("unexpected uploadFileForURLResult element");
                }
                serverFileInfos.add(new UploadResult.ServerFileInfo());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Clearing both makes the next element's text start a new value rather than join the
            // old one.
            currentTag = null;
            lastProcessTag = null;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            String tmp;
            // SAX may deliver one element's text in several chunks; for example, chunks ab then cd
            // within one downloadUrl element leave abcd.
            if ("contentName".equalsIgnoreCase(currentTag)) {
                UploadResult.ServerFileInfo info = currentInfo();
                if (currentTag.equalsIgnoreCase(lastProcessTag)) {
                    tmp = info.getContentName();
                    tmp += new String(ch, start, length);
                } else {
                    tmp = new String(ch, start, length);
                }
                info.setContentName(tmp);
            } else if ("downloadUrl".equalsIgnoreCase(currentTag)) {
                UploadResult.ServerFileInfo info = currentInfo();
                if (currentTag.equalsIgnoreCase(lastProcessTag)) {
                    tmp = info.getDownloadUrl();
                    tmp += new String(ch, start, length);
                } else {
                    tmp = new String(ch, start, length);
                }
                info.setDownloadUrl(tmp);
            } else if ("uploadTaskID".equalsIgnoreCase(currentTag)) {
                UploadResult.ServerFileInfo info = currentInfo();
                if (currentTag.equalsIgnoreCase(lastProcessTag)) {
                    tmp = info.getUploadTaskId();
                    tmp += new String(ch, start, length);
                } else {
                    tmp = new String(ch, start, length);
                }
                info.setUploadTaskId(tmp);
            } else if ("redirectionUrl".equalsIgnoreCase(currentTag)) {
                UploadResult.ServerFileInfo info = currentInfo();
                if (currentTag.equalsIgnoreCase(lastProcessTag)) {
                    tmp = info.getRedirectionUrl();
                    tmp += new String(ch, start, length);
                } else {
                    tmp = new String(ch, start, length);
                }
                info.setRedirectionUrl(tmp);
            }

            // Recorded for every element, including those whose text is not stored.
            lastProcessTag = currentTag;
        }
    }

    /**
     * The private constructor and setters mean only the enclosing handler creates and fills
     * results; callers can only read them.
     */
    public static class UploadResult {
        public final static int RESULT_OK = 0;
        public final static int RESULT_NOK = -1;

        private int result = RESULT_NOK;

        /**
         * Stays null unless the handler sets it at document end after an array element with a
         * positive length.
         */
        private ServerFileInfo[] serverFileInfos = null;

        private UploadResult() {
            super();
        }

        public int getResult() {
            return result;
        }

        private void setResult(int result) {
            this.result = result;
        }

        private void setServerFileInfos(ServerFileInfo[] serverFileInfos) {
            this.serverFileInfos = serverFileInfos;
        }

        public ServerFileInfo[] getServerFileInfos() {
            return serverFileInfos;
        }

        /**
         * One uploaded item as reported by the server; a field stays null when its element is
         * absent.
         */
        public static final class ServerFileInfo {
            private String contentName;

            private String downloadUrl;

            private String uploadTaskId;

            private String redirectionUrl;

            public ServerFileInfo() {
                super();
            }

            public String getContentName() {
                return contentName;
            }

            public void setContentName(String contentName) {
                this.contentName = contentName;
            }

            public String getDownloadUrl() {
                return downloadUrl;
            }

            public void setDownloadUrl(String downloadUrl) {
                this.downloadUrl = downloadUrl;
            }

            public String getUploadTaskId() {
                return uploadTaskId;
            }

            public void setUploadTaskId(String uploadTaskId) {
                this.uploadTaskId = uploadTaskId;
            }

            public String getRedirectionUrl() {
                return redirectionUrl;
            }

            public void setRedirectionUrl(String redirectionUrl) {
                this.redirectionUrl = redirectionUrl;
            }
        }
    }

}
