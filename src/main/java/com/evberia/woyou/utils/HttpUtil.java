/*
 * Sends HTTP or HTTPS requests with HttpURLConnection and returns the response body as a string.
 * sendRequest chooses by URL prefix between sendHttpRequest and the HTTPS path. That path builds a
 * TLS SSLContext and takes the default hostname verifier before it delegates to the six-argument
 * overload. These paths send an optional JSON body with an Authorization header, return the body
 * on any 2xx status, return null on other statuses, and log and rethrow exceptions. The
 * three-argument sendHttpRequest instead sends text/xml and swallows errors. readStream turns a
 * stream into bytes, and getHttpConnection opens each connection.
 */
package com.evberia.woyou.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class HttpUtil {
	private final static String	TAG			= "HttpUtil";

	/**
	 * A URL that starts with neither prefix returns null and sends no request.
	 */
	public static String sendRequest(final String httpMethod, final String authorization, final String actionUrl,
			final String reqParams) throws Exception {
		Log.info(TAG, "sendRequest() Url:{" + actionUrl.toString() + "}; Params:{" + reqParams + "}");

		if (StringUtil.startsWith(actionUrl, "https:")) {
			return sendHttpsRequest(httpMethod, authorization, actionUrl, reqParams);
		} else if (StringUtil.startsWith(actionUrl, "http:")) {
			return sendHttpRequest(httpMethod, authorization, actionUrl, reqParams);
		} else {
			return null;
		}
	}
	
	public static String sendHttpRequest(final String httpMethod, final String authorization, final String actionUrl,
			final String reqParams) throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			HttpURLConnection connect = ((HttpURLConnection) getHttpConnection(actionUrl));
			Log.info(TAG, "sendHttpRequest() Request Url:{" + connect.getURL().toString() + "}; Params:{"
					+ StringUtil.getString(reqParams) + "}");

			connect.setRequestMethod(httpMethod);
			// enable output only when the connection's effective method is not GET
			try {
				// The effective method is read back from the private "method" field of the
				// connection's superclass; any failure here is only printed and leaves output
				// disabled.
				Field mField = connect.getClass().getSuperclass().getDeclaredField("method");
				if (mField != null) {
					mField.setAccessible(true);
					String mValue = "" + mField.get(connect);

					if (!"GET".equalsIgnoreCase(mValue)) {
						connect.setDoOutput(true);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			connect.setDoInput(true);
			connect.setRequestProperty("Authorization", authorization);
			connect.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Connect waits 8 s and read waits 35 s here, compared with 40 s and 60 s on the HTTPS
			// path.
			connect.setConnectTimeout(8000);

			connect.setReadTimeout(35000);

			// The body is written only when reqParams is non-null, encoded as UTF-8 to match the
			// Content-Type. Closing the writer also closes out, which finally closes again.
			if (reqParams != null) {
				out = connect.getOutputStream();
				OutputStreamWriter wr = new OutputStreamWriter(out, Charset.forName("UTF-8"));
				wr.write(reqParams);
				wr.flush();
				wr.close();
			}

			// Getting the status code sends the request. A 2xx body is decoded with the platform
			// default charset; any other status falls through to return null.
			int responseCode = connect.getResponseCode();
			if ((200 <= responseCode) && (responseCode <= 299)) {
				in = connect.getInputStream();
				String s = new String(readStream(in));
				Log.info(TAG, "sendHttpRequest()  Response {" + s + "}");
				return s;
			} else {
				Log.info(TAG, "sendHttpRequest() Unexperted response code: " + responseCode);
			}
		} catch (Exception e) {
			Log.error(TAG, "sendHttpRequest()  Request Error", e);
			throw e;
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);

		}

		return null;
	}


	public static String sendHttpsRequest(final String httpMethod, final String authorization, final String targetUrl,
			final String reqParams) throws Exception {
		// Passing null managers to init gives the default key and trust managers.
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());

		HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		Log.info(TAG, "4sendHttpsRequest() Request httpMethod:{" + httpMethod.toString() + "};   Url:{"
				+ targetUrl.toString() + "}; Params:{" + reqParams
				+ "};   sslContext:{" + sslContext.toString() + "};   hostnameVerifier:{" + hostnameVerifier.toString()
				+ "}");

		return sendHttpsRequest(httpMethod, authorization, targetUrl, reqParams, sslContext, hostnameVerifier);
	}

	public static String sendHttpsRequest(final String httpMethod, final String authorization, final String targetUrl,
			final String reqParams, final SSLContext sslContext, final HostnameVerifier hostnameVerifier)
			throws Exception {
		InputStream in = null;
		OutputStream out = null;
		try {
			// The URL must be https, because the connection is cast to HttpsURLConnection.
			HttpsURLConnection conn = (HttpsURLConnection) getHttpConnection(targetUrl);
			Log.info(TAG, "5sendHttpsRequest Request Url:{" + conn.getURL().toString() + "}; Params:{"
					+ StringUtil.getString(reqParams) + "}");
			conn.setSSLSocketFactory(sslContext.getSocketFactory());
			conn.setHostnameVerifier(hostnameVerifier);
			conn.setConnectTimeout(40000);
			conn.setReadTimeout(60000);
			conn.setDoInput(true);
			// Output is enabled only for methods other than GET, since enabling it on GET can
			// change the effective method.
			if (!"GET".equalsIgnoreCase(httpMethod)) {
				conn.setDoOutput(true);
			}
			conn.setRequestMethod(httpMethod);
			conn.setRequestProperty("Authorization", authorization);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			if (reqParams != null) {
				out = conn.getOutputStream();
				OutputStreamWriter wr = new OutputStreamWriter(out, Charset.forName("UTF-8"));
				wr.write(reqParams);
				wr.flush();
				wr.close();
			}

			// Same status handling as sendHttpRequest: 2xx returns the body, anything else returns
			// null.
			int responseCode = conn.getResponseCode();
			if ((200 <= responseCode) && (responseCode <= 299)) {
				in = conn.getInputStream();
				String s = new String(readStream(in));
				Log.info(TAG, "5sendHttpsRequest Response {" + s + "}");
				return s;
			} else {
				Log.info(TAG, "5sendHttpsRequest  Unexperted response code: " + responseCode);
			}
		} catch (Exception e) {
			Log.error(TAG, "5sendHttpsRequest Request Error", e);
			throw e;
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);
		}
		return null;
	}

	/**
	 * Output is always enabled and the output stream is opened even with a null body. The body
	 * uses platform-default bytes, no connect timeout is set, and any error is logged with null
	 * returned, just like a non-2xx status.
	 */
	public static String sendHttpRequest(final String urlPath, final String requestType, String request) {

		OutputStream out = null;

		InputStream in = null;

		String result = null;

		try {
			HttpURLConnection conn = (HttpURLConnection) getHttpConnection(urlPath);
			conn.setRequestMethod(requestType);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setReadTimeout(10000);
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("Connection", "keep-alive");

			out = conn.getOutputStream();
			if (request != null) {
				out.write(request.getBytes());
				out.flush();
			}
			int responseCode = conn.getResponseCode();
			if ((200 <= responseCode) && (responseCode <= 299)) {
				in = conn.getInputStream();
				byte[] temp = readStream(in);
				result = new String(temp);
			}
		} catch (Exception e) {
			Log.error(TAG, "Request Error", e);
		} finally {
			FileUtil.closeStream(in);
			FileUtil.closeStream(out);
		}
		return result;
	}

	/**
	 * Reads 2 KB chunks until end of stream and keeps the whole body in memory; it closes the
	 * input stream itself.
	 */
	public static byte[] readStream(InputStream is) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[2 * 1024];
		for (int len = -1; (len = is.read(buffer)) != -1;) {
			os.write(buffer, 0, len);
		}

		is.close();
		return os.toByteArray();
	}

	/**
	 * openConnection creates the connection object without connecting; its type follows the URL
	 * scheme.
	 */
	public static URLConnection getHttpConnection(String targetUrl) throws IOException {
		URL url = new URL(targetUrl);
		return url.openConnection();
	}

	/**
	 * Builds a new client on each call.
	 */
	public static HttpClient getHttpClient() {
		HttpClient client = new DefaultHttpClient();

		return client;
	}
}
