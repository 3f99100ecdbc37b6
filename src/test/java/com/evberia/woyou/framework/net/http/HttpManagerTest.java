package com.evberia.woyou.framework.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpManager's reading of the JSON result envelope {"Result":{"resultCode","resultDesc"}}, on a
 * success and on an error status, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

	private HttpServer server;
	private String base;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, so runs never collide on a fixed one; base is
		// built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// /ok answers 200, /missing 404; both with a Result block naming the request body.
		server.createContext("/", exchange -> {
			// The request body is echoed back as resultDesc, so a test can see exactly what
			// getBody() sent. JSONObject.quote turns it into a valid JSON string.
			String got = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean ok = exchange.getRequestURI().getPath().equals("/ok");
			byte[] body = ("{\"Result\":{\"resultCode\":" + (ok ? 202010007 : 202010018)
					+ ",\"resultDesc\":" + JSONObject.quote(got) + "}}").getBytes(StandardCharsets.UTF_8);
			// The length is fixed before writing, so it must equal the byte count of body, not the
			// char count of the string.
			exchange.sendResponseHeaders(ok ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void successReadsResultBlockAndHandlesData() throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("k", "v");
		Response response = sendAndWait(base + "/ok", data);

		assertEquals(ResponseCode.Succeed, response.getResponseCode());
		assertEquals(202010007, response.getResultCode());
		// A one-entry map has only one key order, so this exact string is stable. With more keys,
		// HashMap order would make it flaky.
		assertEquals("{\"k\":\"v\"}", response.getResultDesc());
		assertEquals("handled:" + response.getData(), response.getObj());
	}

	@Test
	public void errorStatusReadsResultBlockButDoesNotHandleData() throws Exception {
		Response response = sendAndWait(base + "/missing", new HashMap<String, Object>());

		assertEquals(ResponseCode.NotFound, response.getResponseCode());
		assertEquals(202010018, response.getResultCode());
		// On an error status the Result block is still read, but obj stays null because handleData
		// is not applied.
		assertNull(response.getObj());
	}

	/**
	 * Sends through the Map form of send() and runs the main looper until the listener hears the
	 * result.
	 */
	private static Response sendAndWait(final String url, Map<String, Object> data) throws Exception {
		// A one-element array lets the anonymous listener hand the response back to this method.
		final Response[] result = new Response[1];
		HttpManager manager = new HttpManager() {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public String getBody() {
				return new JSONObject(getSendData()).toString();
			}

			@Override
			public Object handleData(String body) {
				return "handled:" + body;
			}
		};
		manager.send(new HttpDataListener() {
			@Override
			public void onResult(int action, Response response) {
				// The action passed to send() must come back unchanged in onResult.
				assertEquals(7, action);
				result[0] = response;
			}
		}, null, 7, data);
		// The reply arrives on another thread. Each round waits 20 ms, then idles the main looper
		// so the posted callback can run. 500 rounds give up after about 10 s.
		for (int i = 0; i < 500 && result[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no result", result[0]);
		return result[0];
	}
}
