/*
 * Stands in for the WoYou HTTP servers (AAS, CAB, OSE, portal, web portal, update, and the others
 * as their handlers are added): one JDK HTTP server on 127.0.0.1, at the address the app's
 * settings file woyou.properties names (key server); each server's requests are under its own
 * path there. It shares its accounts with the IM stand-in (StandinAccounts). What tests and the
 * start command read or set on the portal, web portal and update server (verify codes sent,
 * start image, published version) belongs to the running server and goes with it.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class StandinHttpServer {

    private static final String SETTINGS_FILE = "woyou.properties";

    /** Path of the CAB server, which the AAS login reply hands out (cabgroupurl, cabhttpsurl). */
    static final String CAB = "cab/";

    /** Path of the OSE server, which the AAS login reply hands out (rifurl, no trailing '/'). */
    static final String OSE = "ose";

    private static StandinHttpServer running;

    private final Properties settings;

    private final URI base;

    private final HttpServer server;

    private final PortalService portal;

    private final CabService cab;

    private final WebPortalService webPortal;

    private final UpdateService update;

    private final MapService map;

    private final NetDiskService netDisk;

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
        cab = new CabService(StandinAccounts.get());
        handle(CAB, cab);
        handle(OSE, new OseService(StandinAccounts.get()));
        handle(FeedService.PATH, FeedService.get());
        handle("blog/", new BlogService(StandinAccounts.get(), SinaWeibo.get()));
        portal = new PortalService(StandinAccounts.get());
        handle(setting("portalurl"), portal);
        webPortal = new WebPortalService(this);
        handle(setting("portal") + WebPortalService.DIR, webPortal);
        update = new UpdateService(this);
        handle(setting("update"), update);
        netDisk = new NetDiskService(this, StandinAccounts.get());
        map = new MapService(this);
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

    /**
     * The verify code the portal last sent by SMS or e-mail to this phone number (with or without
     * country code) or e-mail address, as its owner reads it; null when it sent none.
     */
    public static String lastCodeSentTo(String address) {
        return running().portal.lastCodeSentTo(address);
    }

    /**
     * Registers a new account with this phone number or e-mail address through the portal's
     * register wizard, as another phone's client does; returns its name.
     */
    public static String register(String address, String password, String nick) {
        return running().portal.register(address, password, nick);
    }

    /** Who invited this phone number by SMS (the names the portal's invitations were signed with). */
    public static List<String> invitationsSentTo(String number) {
        return running().portal.invitationsSentTo(number);
    }

    /**
     * Opens the link the portal last mailed to this e-mail address (to bind or unbind it), as its
     * owner does; false when there is none.
     */
    public static boolean openMailedLink(String address) {
        return running().portal.openMailedLink(address);
    }

    /**
     * Publishes an app in CAB's application catalogue under this (numeric) id: type 3 a hot app,
     * 2 one users may add to their apps; sso: the login token goes with its page's address.
     */
    public static void publishApp(String id, String name, int type, boolean sso) {
        StandinHttpServer server = running();
        server.cab.publishApp(id, name, type, sso, server.url("apps/" + id), server.url(CAB + "v1/apps/icon"));
    }

    /**
     * Puts a start image on the web portal, which Main downloads on its next start and shows
     * from validStart to validEnd (yyyyMMdd, both included); extension is the image's file type
     * ("png", "jpg"). Each image set replaces the one before under a new timestamp.
     */
    public static void setStartImage(byte[] image, String extension, String validStart, String validEnd) {
        running().webPortal.setStartImage(image, extension, validStart, validEnd);
    }

    /**
     * Publishes a client version on the update server: a client older than it is told to update
     * (forced or not), with the description as the text of the update dialog (null: the app's
     * own text).
     */
    public static void publishVersion(String version, String description, boolean forced) {
        running().update.publishVersion(version, description, forced);
    }

    /**
     * Adds a place that the place search finds by its name or address (lat, lng in degrees).
     */
    public static void addPlace(String name, String region, String city, String street, double lat, double lng) {
        running().map.addPlace(name, region, city, street, lat, lng);
    }

    /** Puts a whole file of the owner's on the netdisk, as its client uploads it; returns its downloadUrl. */
    static String netDiskFile(String owner, String name, byte[] bytes) {
        return running().netDisk.keep(owner, name, bytes);
    }

    private static synchronized StandinHttpServer running() {
        if (running == null) {
            throw new IllegalStateException("the stand-in HTTP server is not running");
        }
        return running;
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
        Element root = xml(body);
        if (root != null) {
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    fields.put(child.getNodeName(), child.getTextContent());
                }
            }
        }
        return fields;
    }

    /** The root element of an XML body, null for a body that is not XML. */
    static Element xml(String body) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /** The texts of the elements under root with this tag name, in document order. */
    static List<String> xmlTexts(Element root, String tag) {
        List<String> texts = new ArrayList<String>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            texts.add(nodes.item(i).getTextContent());
        }
        return texts;
    }

    /**
     * The path of the request below its server's path, with the doubled '/' of bases and paths
     * that both bring one made single: "v1/profiles/me" for /cab//v1/profiles/me.
     */
    static String path(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        path = path.replaceAll("/{2,}", "/");
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * The account whose current AAS login the request's Basic authorization names: "id:token",
     * id being the account's system id (the CAB form) or its name (the OSE form); null when the
     * request has none or the token is not that account's.
     */
    static StandinAccounts.Account authorized(HttpExchange exchange, StandinAccounts accounts) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String id = credentials.substring(0, colon);
        StandinAccounts.Account account = accounts.findByToken(credentials.substring(colon + 1));
        if (account == null || !(id.equals(account.getUserId()) || id.equals(account.getName()))) {
            return null;
        }
        return account;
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

    /** Sends a 200 JSON reply. */
    static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends an error status with no body. */
    static void replyStatus(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
