/*
 * Stands in for the web portal's start-interface files under {portal}webportal/images/dynamic/:
 * ueStartInterfaceAndroid.xml, which Main fetches on every start (StartInterfaceManeger, action
 * 397), and the start image it names. The stand-in has no start image until a test or the start
 * command sets one (setStartImage); until then it has no such file either and answers 404, which
 * Main takes as "nothing new": HttpManager parses no reply for a 404, BasicActivity shows nothing
 * for it, and Main keeps its stored image settings. With an image the file names its validity
 * (yyyyMMdd), its URL here and a timestamp that changes with each image set, so that Main
 * downloads it once.
 */
package standin;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class WebPortalService implements HttpHandler {

    /** Path of the start-interface files below the portal root. */
    static final String DIR = "webportal/images/dynamic/";

    /** The description file of the Android start interface. */
    static final String START_INTERFACE = "ueStartInterfaceAndroid.xml";

    private final StandinHttpServer server;

    private byte[] image;

    private String imageName;

    private String validStart;

    private String validEnd;

    private String timestamp;

    private long lastTimestamp;

    WebPortalService(StandinHttpServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String file = StandinHttpServer.path(exchange);
        synchronized (this) {
            if (!"GET".equals(exchange.getRequestMethod()) || image == null) {
                StandinHttpServer.replyStatus(exchange, 404);
            } else if (START_INTERFACE.equals(file)) {
                StandinHttpServer.replyXml(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>"
                        + "<deviceType>android</deviceType>"
                        + "<validStart>" + validStart + "</validStart>"
                        + "<validEnd>" + validEnd + "</validEnd>"
                        + "<resUrl>" + server.url(server.setting("portal") + DIR + imageName) + "</resUrl>"
                        + "<timestamp>" + timestamp + "</timestamp>"
                        + "</root>");
            } else if (imageName.equals(file)) {
                String extension = imageName.substring(imageName.lastIndexOf('.') + 1);
                StandinHttpServer.reply(exchange, "image/" + ("jpg".equals(extension) ? "jpeg" : extension), image);
            } else {
                StandinHttpServer.replyStatus(exchange, 404);
            }
        }
    }

    /**
     * Puts a start image on the portal, shown from validStart to validEnd (yyyyMMdd, both
     * included); extension is its file type ("png", "jpg").
     */
    synchronized void setStartImage(byte[] image, String extension, String validStart, String validEnd) {
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
        this.timestamp = String.valueOf(lastTimestamp);
        this.image = image.clone();
        this.imageName = timestamp + "." + extension;
        this.validStart = validStart;
        this.validEnd = validEnd;
    }
}
