package com.evberia.woyou.framework.net.http;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * One HTTP request as HttpConnector sends it: url, method, body, content type and extra headers.
 */
public class Request {

	/**
	 * 请求方式
	 */
	public enum RequestMethod {
		/**
		 * GET never sends a body; POST and PUT send it when one is set.
		 */
		GET, POST, PUT
	}

	/**
	 * 请求内容类型; null means no Content-Type header is sent.
	 */
	public enum ContentType {
		/**
		 * Both headers declare charset=UTF-8, matching how the body is encoded.
		 */
		JSON, XML
	}

	/**
	 * Progress进度监听
	 */
	public interface ProgressListener {
		/**
		 * true when a request starts, false when its result is about to be delivered.
		 */
		public void onProgress(boolean show);

		/**
		 * Share of the reply body read so far, 0 to 100; only sent when the server gives its
		 * length.
		 */
		public void onProgress(double percent);
	}

	/**
	 * Null or malformed gives ParamError.
	 */
	private String url;

	/**
	 * Sent as UTF-8; ignored for GET.
	 */
	private String body;

	/**
	 * Null leaves HttpURLConnection's default, which becomes POST when a body is sent.
	 */
	private RequestMethod requestMethod;

	private ContentType contentType;

	/**
	 * Applied after contentType, so an entry named Content-Type overrides it.
	 */
	private List<NameValuePair> requestProperties;

	/**
	 * HttpConnector calls only the percent form, on the thread running connect.
	 */
	private ProgressListener progressListener;

	/**
	 * When false, Response.byteData stays null.
	 */
	private boolean needByte;

	public Request() {

	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(RequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * Extra headers, sent in list order; may be null.
	 */
	public List<NameValuePair> getRequestProperties() {
		return requestProperties;
	}

	public void setRequestProperties(List<NameValuePair> requestProperties) {
		this.requestProperties = requestProperties;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * 判断返回的数据是不是流: when true the reply is also kept as bytes.
	 */
	public boolean isNeedByte() {
		return needByte;
	}

	public void setNeedByte(boolean needByte) {
		this.needByte = needByte;
	}
}
