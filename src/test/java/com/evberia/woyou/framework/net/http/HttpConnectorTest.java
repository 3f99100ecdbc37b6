package com.evberia.woyou.framework.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evberia.woyou.framework.net.http.Request.ContentType;
import com.evberia.woyou.framework.net.http.Request.RequestMethod;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpConnector against a server on 127.0.0.1: what is sent, and how replies and failures map to
 * a Response.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectorTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /echo answers 200 with what it received; /status/N answers N, with a JSON Result body
		// unless the query is "empty".
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/echo")) {
				String echo = exchange.getRequestMethod() + "|"
						+ exchange.getRequestHeaders().getFirst("Content-Type") + "|"
						+ exchange.getRequestHeaders().getFirst("Authorization") + "|"
						+ new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
				reply(exchange, 200, echo);
			} else {
				// Any path other than /echo must be /status/N, or parseInt throws inside the
				// handler.
				int status = Integer.parseInt(path.substring("/status/".length()));
				reply(exchange, status, "empty".equals(exchange.getRequestURI().getQuery()) ? null
						: "{\"Result\":{\"resultCode\":" + status + ",\"resultDesc\":\"d\"}}");
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void sendsMethodBodyContentTypeAndHeaders_andKeepsTextAndBytes() {
		Request request = request(base + "/echo", RequestMethod.PUT, ContentType.XML);
		request.setBody("<root>登录</root>");
		request.setRequestProperties(Collections.<NameValuePair>singletonList(
				new BasicNameValuePair("Authorization", "Basic dTE6dDE=")));
		// With needByte set, the response carries the raw bytes as well as the text.
		request.setNeedByte(true);

		Response response = HttpConnector.connect(request);

		// The connector adds "; charset=UTF-8" to the content type, and the non-ASCII body
		// survives the round trip.
		String expected = "PUT|text/xml; charset=UTF-8|Basic dTE6dDE=|<root>登录</root>";
		assertEquals(ResponseCode.Succeed, response.getResponseCode());
		assertEquals(expected, response.getData());
		assertArrayEquals(expected.getBytes(StandardCharsets.UTF_8), response.getByteData());

		Response json = HttpConnector.connect(request(base + "/echo", RequestMethod.POST, ContentType.JSON));
		// With no body and no Authorization header, the echo shows "null" for the header and an
		// empty body.
		assertEquals("POST|application/json; charset=UTF-8|null|", json.getData());
	}

	@Test
	public void statusesMapToResponseCodes() {
		// 201 counts as success, and 503 has no code of its own, so it falls to Failed.
		Object[][] cases = { { 200, ResponseCode.Succeed }, { 201, ResponseCode.Succeed },
				{ 400, ResponseCode.BadRequest }, { 401, ResponseCode.UnAuthorized },
				{ 403, ResponseCode.Forbidden }, { 404, ResponseCode.NotFound },
				{ 407, ResponseCode.AuthError }, { 409, ResponseCode.Conflict },
				{ 500, ResponseCode.InternalError }, { 503, ResponseCode.Failed } };
		for (Object[] c : cases) {
			Response response = HttpConnector.connect(request(base + "/status/" + c[0], RequestMethod.GET, null));
			assertEquals("status " + c[0], c[1], response.getResponseCode());
			// Failed carries the status code; the others carry the body.
			assertEquals("status " + c[0], c[1] == ResponseCode.Failed ? "503"
					: "{\"Result\":{\"resultCode\":" + c[0] + ",\"resultDesc\":\"d\"}}", response.getData());
		}
		// An error status without a body is reported by its number.
		Response empty = HttpConnector.connect(request(base + "/status/404?empty", RequestMethod.GET, null));
		assertEquals(ResponseCode.NotFound, empty.getResponseCode());
		assertEquals("404", empty.getData());
	}

	@Test
	public void noReplyGivesNetworkErrorAndNoUrlParamError() {
		// With the server stopped, the connection is refused.
		server.stop(0);
		// Nulled so that stopServer does not stop it again.
		server = null;
		Response refused = HttpConnector.connect(request(base + "/echo", RequestMethod.POST, ContentType.JSON));
		assertEquals(ResponseCode.NetworkError, refused.getResponseCode());
		assertEquals("", refused.getData());

		assertEquals(ResponseCode.ParamError,
				HttpConnector.connect(request(null, RequestMethod.GET, null)).getResponseCode());
	}

	private static Request request(String url, RequestMethod method, ContentType type) {
		Request request = new Request();
		request.setUrl(url);
		request.setRequestMethod(method);
		request.setContentType(type);
		return request;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body. 0 would mean a chunked body of unknown
		// length.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// InputStream.transferTo needs Java 9 or later.
		in.transferTo(out);
		return out.toByteArray();
	}
}
