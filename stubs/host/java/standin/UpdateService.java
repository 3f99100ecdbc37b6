/*
 * Stands in for the version update server under update: checkVersion (UpdateManager, action 5),
 * POSTed as <root><version/><width/><height/></root>, answered in the CheckUpdateInfoModel form:
 * status 1 ("no newer version") unless a version newer than the client's was published
 * (publishVersion), then status 0 with that version's component, whose url is the base of its
 * files here; and that base's full/filelist.xml (POSTed by HttpUtil), whose <spath> names the
 * package the app sends the user's browser to (BASE/full/<spath>).
 */
package standin;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class UpdateService implements HttpHandler {

    /** checkVersion status: a newer version is there. */
    static final int UPDATE = 0;

    /** checkVersion status: no newer version. */
    static final int NO_UPDATE = 1;

    /** Name of the client component. */
    static final String COMPONENT = "WoYou";

    private final StandinHttpServer server;

    private String version;

    private String description;

    private boolean forced;

    private int versionId;

    UpdateService(StandinHttpServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandinHttpServer.path(exchange);
        Map<String, String> request = StandinHttpServer.xmlFields(StandinHttpServer.body(exchange));
        synchronized (this) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandinHttpServer.replyStatus(exchange, 404);
            } else if ("checkVersion".equals(path)) {
                StandinHttpServer.replyXml(exchange, checkVersion(request.get("version")));
            } else if (version != null && path.equals(base() + "full/filelist.xml")) {
                StandinHttpServer.replyXml(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><filelist><file>"
                        + "<spath>" + packageName() + "</spath></file></filelist>");
            } else {
                StandinHttpServer.replyStatus(exchange, 404);
            }
        }
    }

    /**
     * Publishes a client version; a client older than it is told to update, forced or not,
     * with the description as the dialog's text (null: the app's own text).
     */
    synchronized void publishVersion(String version, String description, boolean forced) {
        this.version = version;
        this.description = description;
        this.forced = forced;
        versionId++;
    }

    private String checkVersion(String clientVersion) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>");
        if (version == null || clientVersion == null || compare(version, clientVersion) <= 0) {
            return xml.append("<status>").append(NO_UPDATE).append("</status></root>").toString();
        }
        xml.append("<status>").append(UPDATE).append("</status><components><component>")
                .append("<name>").append(COMPONENT).append("</name>")
                .append("<version>").append(escape(version)).append("</version>")
                .append("<versionID>").append(versionId).append("</versionID>");
        if (description != null) {
            xml.append("<description>").append(escape(description)).append("</description>");
        }
        return xml.append("<url>").append(server.url(server.setting("update") + base())).append("</url>")
                .append("<forcedupdate>").append(forced ? 1 : 0).append("</forcedupdate>")
                .append("</component></components></root>").toString();
    }

    /** The path of the published version's files, below the update server's. */
    private String base() {
        return "client/" + version + "/";
    }

    private String packageName() {
        return COMPONENT + "_" + version + ".apk";
    }

    /** Compares dotted versions part by part, numerically ("1.10" is newer than "1.9"). */
    static int compare(String a, String b) {
        String[] as = a.trim().split("\\.");
        String[] bs = b.trim().split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            long x = i < as.length ? number(as[i]) : 0;
            long y = i < bs.length ? number(bs[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    private static long number(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
