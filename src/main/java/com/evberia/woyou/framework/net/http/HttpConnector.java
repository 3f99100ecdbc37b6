package com.evberia.woyou.framework.net.http;

import com.evberia.woyou.framework.net.http.Request.ContentType;
import com.evberia.woyou.framework.net.http.Request.ProgressListener;
import com.evberia.woyou.framework.net.http.Request.RequestMethod;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.evberia.woyou.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.NameValuePair;

/**
 * Sends one Request and turns the reply into a Response. Runs on the caller's thread (HttpManager
 * calls it from its worker thread, the service calls it directly).
 */
public final class HttpConnector {

	private static final String TAG = "HttpConnector";

	/**
	 * The same limits as HttpUtil's plain HTTP path: 8 s to connect, 35 s to read.
	 */
	private static final int CONNECT_TIMEOUT = 8000;
	private static final int READ_TIMEOUT = 35000;

	/**
	 * Both the request body and the reply text use UTF-8, whatever charset the server declares.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private HttpConnector() {

	}

	/**
	 * Status mapping: 2xx Succeed, 400 BadRequest, 401 UnAuthorized, 403 Forbidden, 404 NotFound,
	 * 407 AuthError, 409 Conflict, 500 InternalError, any other status Failed. A timeout gives
	 * Timeout, any other I/O failure NetworkError, a missing or bad url ParamError.
	 * <p>
	 * data is always set: the reply body as text (also when bytes are wanted); the status code as
	 * text for Failed, and for an error status with an empty body; "" when no reply came.
	 * byteData is set when the request needs bytes.
	 */
	public static Response connect(Request request) {
		Response response = new Response();
		// Set first so data is never null, even when the request fails before any reply.
		response.setData("");
		HttpURLConnection conn = null;
		try {
			// A null or non-HTTP url throws MalformedURLException here, which ends as ParamError.
			conn = openConnection(request.getUrl());
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setDoInput(true);
			// Left null, the connection keeps its default method.
			if (request.getRequestMethod() != null) {
				conn.setRequestMethod(request.getRequestMethod().name());
			}
			if (request.getContentType() == ContentType.JSON) {
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			} else if (request.getContentType() == ContentType.XML) {
				conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			}
			// Applied after Content-Type, so an extra "Content-Type" entry replaces the one set
			// from contentType.
			if (request.getRequestProperties() != null) {
				for (NameValuePair property : request.getRequestProperties()) {
					conn.setRequestProperty(property.getName(), property.getValue());
				}
			}

			Log.info(TAG, "connect " + conn.getRequestMethod() + " " + request.getUrl());

			// GET never carries a body.
			if (request.getBody() != null && request.getRequestMethod() != RequestMethod.GET) {
				// Also reached when no method was set; writing a body then makes HttpURLConnection
				// send POST.
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				try {
					// The bytes match the charset=UTF-8 of the Content-Type set above.
					out.write(request.getBody().getBytes(UTF8));
					out.flush();
				} finally {
					out.close();
				}
			}

			// Sends the request and waits for the status; connect and read timeouts surface here
			// as SocketTimeoutException.
			int status = conn.getResponseCode();
			ResponseCode code = toResponseCode(status);
			response.setResponseCode(code);
			Log.info(TAG, "connect status " + status + " -> " + code + " " + request.getUrl());

			// Bodies of status 400 and above come from the error stream, which may be null; that
			// gives an empty body.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			byte[] bytes = in == null ? new byte[0]
					: readBody(in, conn.getContentLength(), request.getProgressListener());
			if (request.isNeedByte()) {
				response.setByteData(bytes);
			}
			// An unmapped status is reported by its number, which ErrorCodeUtil reads.
			if (code == ResponseCode.Failed || (bytes.length == 0 && code != ResponseCode.Succeed)) {
				// For example 404 with an empty body gives data "404", and 502 gives "502" even
				// when a body came.
				response.setData(String.valueOf(status));
			} else {
				response.setData(new String(bytes, UTF8));
			}
		} catch (MalformedURLException e) {
			// MalformedURLException and SocketTimeoutException are IOExceptions, so these catches
			// must stay before the general one.
			Log.error(TAG, "connect bad url: " + request.getUrl(), e);
			response.setResponseCode(ResponseCode.ParamError);
		} catch (SocketTimeoutException e) {
			Log.error(TAG, "connect timeout: " + request.getUrl(), e);
			response.setResponseCode(ResponseCode.Timeout);
		} catch (IOException e) {
			Log.error(TAG, "connect network error: " + request.getUrl(), e);
			response.setResponseCode(ResponseCode.NetworkError);
		} finally {
			if (conn != null) {
				// Runs on every path, errors included, so the connection is released once per
				// call.
				conn.disconnect();
			}
		}
		return response;
	}

	/**
	 * HTTPS passes, as HttpsURLConnection is an HttpURLConnection; a url opening any other kind of
	 * connection, such as file:, is rejected.
	 */
	private static HttpURLConnection openConnection(String url) throws IOException {
		if (url == null) {
			throw new MalformedURLException("no url");
		}
		URLConnection conn = new URL(url).openConnection();
		if (!(conn instanceof HttpURLConnection)) {
			throw new MalformedURLException("not an http url: " + url);
		}
		return (HttpURLConnection) conn;
	}

	private static ResponseCode toResponseCode(int status) {
		// Every 2xx counts as success, e.g. 204 with an empty body gives Succeed and data "".
		if (status >= 200 && status < 300) {
			return ResponseCode.Succeed;
		}
		switch (status) {
		case 400:
			return ResponseCode.BadRequest;
		case 401:
			return ResponseCode.UnAuthorized;
		case 403:
			return ResponseCode.Forbidden;
		case 404:
			return ResponseCode.NotFound;
		case 407:
			return ResponseCode.AuthError;
		case 409:
			return ResponseCode.Conflict;
		case 500:
			return ResponseCode.InternalError;
		default:
			return ResponseCode.Failed;
		}
	}

	/**
	 * Reads the whole body and closes the stream; with a known length the listener hears the
	 * share read so far, in percent.
	 */
	private static byte[] readBody(InputStream in, int contentLength, ProgressListener listener)
			throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4 * 1024];
			for (int len; (len = in.read(buffer)) != -1;) {
				os.write(buffer, 0, len);
				if (listener != null && contentLength > 0) {
					// Example: with a length of 10000 and a first read of 4096 bytes the listener
					// hears 40.96.
					listener.onProgress(os.size() * 100.0 / contentLength);
				}
			}
		} finally {
			// Closed also when a read fails.
			in.close();
		}
		return os.toByteArray();
	}
}
