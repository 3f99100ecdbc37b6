/*
 * Stands in for the WoYou HTTP servers (AAS, and the others as their handlers are added): one
 * JDK HTTP server on 127.0.0.1, at the address the app's settings file woyou.properties names
 * (key server); each server's requests are under its own path there. It shares its accounts
 * with the IM stand-in (StandinAccounts).
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandinHttpServer {

    private static final String SETTINGS_FILE = "woyou.properties";

    private static StandinHttpServer running;

    private final Properties settings;

    private final URI base;

    private final HttpServer server;

    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "standin-http");
        thread.setDaemon(true);
        return thread;
    });

    private StandinHttpServer(Properties settings) throws IOException {
        this.settings = settings;
        base = URI.create(settings.getProperty("server"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", base.getPort()), 0);
        server.setExecutor(workers);
        handle(setting("aas"), new AasService(this, StandinAccounts.get()));
        server.start();
    }

    /** Starts the server, or returns the one already running. */
    public static synchronized StandinHttpServer start() throws IOException {
        if (running == null) {
            Properties settings = new Properties();
            try (InputStream in = StandinHttpServer.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
                if (in == null) {
                    throw new IOException(SETTINGS_FILE + " not on the class path");
                }
                settings.load(in);
            }
            running = new StandinHttpServer(settings);
        }
        return running;
    }

    /** Stops the running server, if any, and frees its port. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.workers.shutdownNow();
            running = null;
        }
    }

    /** A path of the settings file (relative to the server address), "" when it has none. */
    public String setting(String key) {
        return settings.getProperty(key, "");
    }

    /** The full URL of a path relative to the server address. */
    public String url(String path) {
        return base.resolve(path).toString();
    }

    /** host:port of the server, for the addresses that are not URLs. */
    public String hostPort() {
        return base.getHost() + ":" + base.getPort();
    }

    /** Serves the requests under path (relative to the server address) with handler. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(base.resolve(path).getPath(), handler);
    }

    /** The request body as text. */
    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The text of each child element of the root of an XML body, by tag name; empty for a body
     * that is not XML.
     */
    static Map<String, String> xmlFields(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        try {
            Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    fields.put(child.getNodeName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            // not XML: no fields
        }
        return fields;
    }

    /** Sends a 200 reply. */
    static void reply(HttpExchange exchange, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** Sends a 200 XML reply. */
    static void replyXml(HttpExchange exchange, String xml) throws IOException {
        reply(exchange, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
