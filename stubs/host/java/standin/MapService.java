/*
 * Stands in for the two public map services the app names, at the addresses woyou.properties
 * gives them (mapimage, placesearch): the static map image that a location message shows as its
 * thumbnail (WoYouDownloader.GOOGLE_MAP_IMG_URL) and the search for places near the device
 * (LocationOverlayActivity.SEARCHURL). The image is drawn for the request: the asked size, a grid
 * of the meridians and parallels around the asked centre at the asked zoom, and a mark on the
 * centre, as JPEG. The search looks through the places the stand-in holds (addPlace) for those
 * whose name or address holds q, nearest to sll first, rsz of them from start, and answers the
 * JSON the app parses: responseData.results[] with lat, lng, region, city and streetAddress.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

final class MapService {

    /** A place the search can find. */
    private static final class Place {
        final String name;
        final String region;
        final String city;
        final String street;
        final double lat;
        final double lng;

        Place(String name, String region, String city, String street, double lat, double lng) {
            this.name = name;
            this.region = region;
            this.city = city;
            this.street = street;
            this.lat = lat;
            this.lng = lng;
        }

        boolean matches(String q) {
            return (name + region + city + street).replaceAll("\\s", "").contains(q);
        }
    }

    private final List<Place> places = new ArrayList<Place>();

    /** Serves the map image and the place search on the server. */
    MapService(StandinHttpServer server) {
        server.handle(server.setting("mapimage"), this::image);
        server.handle(server.setting("placesearch"), this::search);
    }

    /** Adds a place the search can find. */
    synchronized void addPlace(String name, String region, String city, String street, double lat, double lng) {
        places.add(new Place(name, region, city, street, lat, lng));
    }

    /** The map around center (lat,lng) at zoom, size WxH, as JPEG. */
    private void image(HttpExchange exchange) throws IOException {
        Map<String, String> query = BlogService.form(exchange.getRequestURI().getRawQuery());
        try {
            String[] center = query.get("center").split(",");
            String[] size = query.get("size").split("x");
            double lat = Double.parseDouble(center[0]);
            double lng = Double.parseDouble(center[1]);
            int zoom = Integer.parseInt(query.get("zoom"));
            int width = Math.min(Integer.parseInt(size[0]), 640);
            int height = Math.min(Integer.parseInt(size[1]), 640);
            StandinHttpServer.reply(exchange, "image/jpeg", draw(lat, lng, zoom, width, height));
        } catch (RuntimeException e) {
            StandinHttpServer.replyStatus(exchange, 400);
        }
    }

    /**
     * A grid line each 1/2^(zoom-8) degree, placed as they fall around the centre (pixels per
     * degree 256 * 2^zoom / 360, as the web maps' tiles), and a red mark on the centre.
     */
    private static byte[] draw(double lat, double lng, int zoom, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2, 0xEF, 0xE9));
        g.fillRect(0, 0, width, height);
        double pixelsPerDegree = 256 * Math.pow(2, zoom) / 360;
        double step = 1 / Math.pow(2, zoom - 8);
        g.setColor(new Color(0xC8, 0xC8, 0xC8));
        for (double x = Math.floor((lng - width / 2 / pixelsPerDegree) / step) * step; (x - lng) * pixelsPerDegree < width / 2; x += step) {
            int px = (int) Math.round(width / 2 + (x - lng) * pixelsPerDegree);
            g.drawLine(px, 0, px, height);
        }
        for (double y = Math.floor((lat - height / 2 / pixelsPerDegree) / step) * step; (y - lat) * pixelsPerDegree < height / 2; y += step) {
            int py = (int) Math.round(height / 2 - (y - lat) * pixelsPerDegree);
            g.drawLine(0, py, width, py);
        }
        g.setColor(new Color(0xD0, 0x30, 0x30));
        g.setStroke(new BasicStroke(3));
        g.drawLine(width / 2 - 8, height / 2 - 8, width / 2 + 8, height / 2 + 8);
        g.drawLine(width / 2 - 8, height / 2 + 8, width / 2 + 8, height / 2 - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The places matching q, nearest to sll first. */
    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = BlogService.form(exchange.getRequestURI().getRawQuery());
        String q = query.get("q");
        String sll = query.get("sll");
        if (q == null || sll == null || !sll.contains(",")) {
            StandinHttpServer.replyStatus(exchange, 400);
            return;
        }
        double lat = Double.parseDouble(sll.substring(0, sll.indexOf(',')));
        double lng = Double.parseDouble(sll.substring(sll.indexOf(',') + 1));
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int count = Integer.parseInt(query.getOrDefault("rsz", "4"));
        List<Place> found = new ArrayList<Place>();
        synchronized (this) {
            for (Place place : places) {
                if (place.matches(q.replaceAll("\\s", ""))) {
                    found.add(place);
                }
            }
        }
        found.sort(Comparator.comparingDouble(p -> Math.hypot(p.lat - lat, (p.lng - lng) * Math.cos(Math.toRadians(lat)))));
        JSONArray results = new JSONArray();
        try {
            for (int i = start; i < found.size() && i < start + count; i++) {
                Place place = found.get(i);
                results.put(new JSONObject().put("lat", String.valueOf(place.lat)).put("lng", String.valueOf(place.lng))
                        .put("region", place.region).put("city", place.city).put("streetAddress", place.street));
            }
            StandinHttpServer.replyJson(exchange, new JSONObject()
                    .put("responseData", new JSONObject().put("results", results)).put("responseStatus", 200).toString());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }
}
