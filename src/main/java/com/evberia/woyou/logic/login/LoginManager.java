/*
 * Builds XML requests for an authentication server for four actions (logout, login, token refresh
 * and action 771), sends them, and turns each response into a result object. Three parallel
 * switches in getUrl, getBody and handleData route each action code. An action not listed there
 * gets a null URL, a null body and a null result. The asynchronous send hands these hooks to an
 * inner HttpManager subclass. The synchronous send builds a POST Request itself, so a change to
 * any hook affects both paths.
 */
package com.evberia.woyou.logic.login;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.aas.AasParser;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.framework.net.http.HttpConnector;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.lang.NetUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class LoginManager{

	private final String TAG = "LoginManager";
	
	/**
	 * Maps each HttpManager hook onto the outer method of the same name, passing the action and
	 * send data read from the base class.
	 */
	private class LoginHttpManager extends HttpManager{
		@Override
		public String getUrl() {
			return LoginManager.this.getUrl(getAction());
		}

		@Override
		public String getBody() {
			return LoginManager.this.getBody(getAction(), getSendData());
		}

		@Override
		public Object handleData(String data) {
			return LoginManager.this.handleData(data, getAction(), getSendData());
		}

		@Override
		public Request.ContentType getContentType() {
			return LoginManager.this.getContentType();
		}

		@Override
		public List<NameValuePair> getRequestProperties() {
			return LoginManager.this.getRequestProperties();
		}

		@Override
		public boolean isNeedByte() {
			// Passes the base class default through unchanged unless the action is 771, which
			// always asks for bytes.
			return LoginManager.this.isNeedByte(getAction(), super.isNeedByte());
		}
		
	}
	
	/**
	 * A new manager per call means no request state carries over between calls; results arrive
	 * only through the listeners.
	 */
	public void send(HttpDataListener dataListener, Request.ProgressListener progressListener, int action, HashMap<String, Object> sendData){
		LoginHttpManager httpMgr = new LoginHttpManager();
		httpMgr.send(dataListener, progressListener, action, sendData);
	}
	
	/**
	 * This is the blocking variant. The response object is set only when the code is Succeed, so
	 * callers must check the code before reading it.
	 */
	public Response send(int action, HashMap<String, Object> sendData){
		Request request = new Request();
		request.setUrl(getUrl(action));
		request.setBody(getBody(action, sendData));
		request.setRequestMethod(Request.RequestMethod.POST);
		request.setContentType(getContentType());
		request.setRequestProperties(getRequestProperties());
		// The default here is false, so on this path only action 771 requests bytes.
		request.setNeedByte(isNeedByte(action, false));
		Response response = HttpConnector.connect(request);
		if(response.getResponseCode() == Response.ResponseCode.Succeed){
			response.setObj(handleData(response.getData(), action, sendData));
		}
		return response;
	}
	
	/**
	 * Each endpoint name is appended straight onto the configured prefix, so the prefix must
	 * already end with its path separator.
	 */
	public String getUrl(int action){
		String url = null;
		switch(action){
			case Constants.LOGOUT:
				url = Config.getInstance().getAas_url()+"logout.do";
				break;
			case Constants.LOGIN:
				url = Config.getInstance().getAas_url()+"login.do";
				break;
			case Constants.TOKEN_REFRESH:
				url = Config.getInstance().getAas_url()+"authTokenRefresh.do";
				break;
			case 771:
				url = Config.getInstance().getAas_url()+"verfycode.do";
				break;
		}
		return url;
	}
	
	public String getBody(int action, Map<String, Object> sendData){
		String body = null;
		switch(action){
			case Constants.LOGOUT:
				body = getAasLogoutRequestParam(sendData);
				break;
			case Constants.LOGIN:
				body = getAasLoginRequestParam(sendData);
				break;
			case Constants.TOKEN_REFRESH:
				body = getAuthTokenRefreshRequestParam(sendData);
				break;
			case 771:
				body = getAasverifyCodeImageRequestParam(sendData);
				break;
		}
		return body;
	}
	
	public Object handleData(String data, int action, Map<String, Object> sendData){
		Object obj = null;
		switch(action){
			case Constants.LOGOUT:
				// The offset 8 is the length of "<return>", so the result is the text between the
				// opening and closing tags.
				obj = data.substring(data.indexOf("<return>")+ 8, data.indexOf("</return>"));
				break;
			case Constants.LOGIN:
				Log.info(TAG, "-->" + data);
				// The AasResult singleton is reused, so each login overwrites the result that any
				// other holder of the instance sees.
				AasResult result = AasResult.getInstance();
				obj = result;
				AasParser aasParser = new AasParser();
				// A reply without "return" is decoded with the plain password from sendData and
				// then parsed. Otherwise the reply is parsed as it is. Both branches store the
				// text that was parsed through setResult.
				if(!data.contains("return"))
				{
					String strAasResult = aasParser.doDecode(data, (String) sendData.get("password"));
					result.setResult(strAasResult);
					Log.info(TAG, "strAasResult" + strAasResult);
					aasParser.doParse(result, strAasResult);
				}
				else
				{
					result.setResult(data);
					aasParser.doParse(result, data);
				}
				break;
			case Constants.TOKEN_REFRESH:
				// The offset 7 is the length of "<token>". A reply with neither tag leaves the
				// result null.
				if(data.contains("<token>"))
					obj = data.substring(data.indexOf("<token>")+ 7, data.indexOf("</token>"));
				else if(data.contains("return"))
					obj = data.substring(data.indexOf("<return>")+ 8, data.indexOf("</return>"));
				break;
			case 771:
				// Without "<root>" in the reply, the result stays null.
				if(data.contains("<root>")){
					obj = data.substring(data.indexOf("<return>")+ 8, data.indexOf("</return>"));
				}
				break;
		}
		return obj;
	}

	public Request.ContentType getContentType(){
		return Request.ContentType.XML;
	}

	public List<NameValuePair> getRequestProperties(){
		return null;
	}

	public boolean isNeedByte(int action, boolean isNeedByte){
		return action == 771 
				? true
				: isNeedByte;
	}


	/**
	 * The password is never sent directly. secinfo is the SHA-256 of account, then SHA-256 of the
	 * password, then a salt that is regenerated on every call, so every login body differs.
	 */
	private String getAasLoginRequestParam(Map<String, Object> sendData) {
		String account;// 用户账号
		String password;// 用户密码
		String verifycode;// 验证码
		String salt;// 随机串
		account = (String) sendData.get("username");
		password = (String) sendData.get("password");
		verifycode = (String) sendData.get("verifycode");
		salt = StringUtil.createRandomString(3, 7);
		// 组织xml输入(非加密)
		StringBuffer sbIn = new StringBuffer();
		sbIn.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sbIn.append("<root>");
		sbIn.append("<user>").append(escapeXml(account)).append("</user>");
		sbIn.append("<random>").append(salt).append("</random>");
		sbIn.append("<secinfo>")
				.append(DecodeUtil.sha256Encode(account + DecodeUtil.sha256Encode(password) + salt))
				.append("</secinfo>");
		sbIn.append("<version>").append(StringUtil.getAppVersionName())
				.append("</version>");
		sbIn.append("<clienttype>")
				.append("2")
				.append("</clienttype>");
		sbIn.append("<pintype>").append("0")
				.append("</pintype>");
		sbIn.append("<usertype>").append(this.getAasUserType(account))
				.append("</usertype>");
		sbIn.append("<requestip>").append(NetUtils.getLocalIpAddress()).append("</requestip>");
		sbIn.append("<devtype>").append("22001").append("</devtype>");
		// A null verifycode leaves the element out. The replace splits any "]]>" across two CDATA
		// sections so it cannot end the section early: "a]]>b" becomes "a]]]]><![CDATA[>b", which
		// reads back as "a]]>b".
		if(verifycode != null)
		{
			sbIn.append("<vcStr><![CDATA[");
			sbIn.append(verifycode.replace("]]>", "]]]]><![CDATA[>"));
			sbIn.append("]]></vcStr>");
		}
		sbIn.append("</root>");
		Log.info(TAG, "login request built");
		return sbIn.toString();
	}
	
	/**
	 * If a key is missing, escapeXml returns null and StringBuffer.append writes the text "null"
	 * into that element.
	 */
	private String getAasLogoutRequestParam(Map<String, Object> sendData) {

		StringBuffer root = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		root.append("<root>") ;
		root.append("<msisdn>").append(escapeXml((String) sendData.get("username"))).append("</msisdn>");
		root.append("<userid>").append(escapeXml((String) sendData.get("userid"))).append("</userid>");
		root.append("<token>").append(escapeXml((String) sendData.get("token"))).append("</token>");
		root.append("<loginid>").append(escapeXml((String) sendData.get("loginid"))).append("</loginid>");
		root.append("</root>");
		
		return root.toString();
	}
	
	private String getAasverifyCodeImageRequestParam(Map<String, Object> sendData) {
		StringBuffer root = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		root.append("<root>");
		root.append("<account>").append(escapeXml((String) sendData.get("username"))).append("</account>");
		root.append("</root>");
		return root.toString();
	}

	/**
	 * The token and userid come from the caller's map unchanged, apart from escaping.
	 */
	private String getAuthTokenRefreshRequestParam(Map<String, Object> sendData) {

		StringBuffer root = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		root.append("<root>") ;
		root.append("<token>").append(escapeXml((String) sendData.get("token"))).append("</token>");
		root.append("<userid>").append(escapeXml((String) sendData.get("userid"))).append("</userid>");
		root.append("</root>");
		
		return root.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities so user input cannot change the
	 * element structure. For example, "a<b&c" becomes "a&lt;b&amp;c". A null input returns null
	 * rather than an empty string.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The email check runs first, so a value accepted by both checks gets "11"; a mobile match
	 * gets "10" and anything else gets "0".
	 */
	private String getAasUserType(String strInPin) {
		String strOutUserType = "0";
		if (StringUtil.isEmail(strInPin)) {
			strOutUserType = "11";
		} else if (StringUtil.isMobile(strInPin)) {
			strOutUserType = "10";
		}
		return strOutUserType;
	}
}
