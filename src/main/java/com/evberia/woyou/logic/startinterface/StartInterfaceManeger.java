/*
 * Fetches the start interface XML from the portal with a plain GET that has no body, no extra
 * request properties and no content type, then hands the response text to XmlParser to fill a
 * StartInterfaceData.Result.
 */
package com.evberia.woyou.logic.startinterface;

import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.xml.parser.XmlParser;

import java.util.List;

import org.apache.http.NameValuePair;

public class StartInterfaceManeger extends HttpManager {
   
    public static final int CHECK_START_INTERFACE_ACTION = 397;
    public static final String SHARED_TIMESTAMP_ID = "timestamp";
    public static final String SHARED_VALID_START_ID = "valid_start";
    public static final String SHARED_VALID_END_ID = "valid_end";
    public static final String SHARED_EXTENSION_NAME_ID = "extension_name";
    @Override
    public String getUrl() {
    	// The fixed path is appended straight after the portal value with no separator added, so
    	// that value decides the host and the leading part of the path.
    	String url =  Config.getInstance().getPortal() + "webportal/images/dynamic/ueStartInterfaceAndroid.xml";
        return url;
    }

    @Override
    public String getBody() {
        return null;
    }
    
    @Override
    public List<NameValuePair> getRequestProperties() {
        return null;
    }

    @Override
    public Request.RequestMethod getRequestMethod() {
        return Request.RequestMethod.GET;
    }

    @Override
    public Object handleData(String data) {
        XmlParser parser = new XmlParser(data);
        // The class argument tells the parser which annotated type to build from the response
        // text.
        return parser.pullerT(StartInterfaceData.Result.class);
    }

    @Override
    public Request.ContentType getContentType() {
        return null;
    }

 
}
