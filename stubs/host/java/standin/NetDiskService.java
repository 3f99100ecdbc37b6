/*
 * Stands in for the netdisk (网盘) servers that keep the media of chats, broadcasts and pictures
 * (framework.net.nd): the upload at woyou.properties' ndupload, the query of unfinished uploads at
 * ndsynctaskinfo, the binary upload at the redirection URL it hands out and the downloads at the
 * download URL it hands out. Uploads need the login's Basic authorization (NetDiskConnInfo:
 * account name and AAS token) and are for that account only.
 *
 * An upload is a multipart request whose part "-1" is the uploadFileForURL XML (account, one
 * uploadContentInfo per file). A file whose bytes come in the same request (part "0", "1"... in
 * the list's order, NetDiskMultiPart.MODE_BOTH) is kept at once; any other file gets an upload
 * task whose bytes come later to its redirectionUrl (NetDiskUploadFile: headers uploadTaskID,
 * contentSize and Range bytes=start-..., of which only the start counts, the body being the
 * file's bytes from start), and can be resumed from what arrived (syncUploadTaskInfo's pgs).
 * Each file is served, once all its bytes are here, at its downloadUrl (which has a '?', the
 * downloader appends "&type=N") with Range bytes=N- answered as 206. For a picture, type 0 (small
 * thumb) and 1 (big thumb) get it scaled down to fit THUMB_SIZES (JPEG); anything else, and type 2
 * (origin), gets the file as it was uploaded.
 */
package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

final class NetDiskService {

    /** Path of the binary uploads (the redirectionUrl handed out), followed by the task id. */
    static final String CONTENT = "nd/content/";

    /** Path of the downloads (the downloadUrl handed out), with the file's id as query id. */
    static final String FILES = "nd/file";

    /** resultCode of a request that is not the authorized account's, or not well formed. */
    private static final int RESULT_REFUSED = 1;

    /** resultCode of bytes that don't continue what the task has. */
    private static final int RESULT_BAD_RANGE = 2;

    /** The longest side of a small (type 0) and a big (type 1) thumbnail. */
    private static final int[] THUMB_SIZES = { 120, 480 };

    private static final Pattern RANGE_START = Pattern.compile("bytes=(\\d+)-");

    /** A file on the netdisk: complete, or an upload task still receiving its bytes. */
    private static final class StoredFile {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String taskId = UUID.randomUUID().toString().replace("-", "");
        final String owner;
        final String name;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        StoredFile(String owner, String name, long size) {
            this.owner = owner;
            this.name = name;
            this.size = size;
        }

        boolean complete() {
            return data.size() == size;
        }
    }

    private final StandinHttpServer server;

    private final StandinAccounts accounts;

    /** The files by id. */
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();

    /** The files by upload task id. */
    private final Map<String, StoredFile> tasks = new HashMap<String, StoredFile>();

    /** Serves the netdisk's paths on the server. */
    NetDiskService(StandinHttpServer server, StandinAccounts accounts) {
        this.server = server;
        this.accounts = accounts;
        server.handle(server.setting("ndupload"), this::upload);
        server.handle(server.setting("ndsynctaskinfo"), this::syncUploadTaskInfo);
        server.handle(CONTENT, this::content);
        server.handle(FILES, this::download);
    }

    /** uploadFileForURL: keeps the files sent along, opens an upload task for the others. */
    private void upload(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        Map<String, byte[]> parts = parts(header(exchange, "Content-Type"), bytes(exchange));
        String text = parts.containsKey("-1") ? new String(parts.get("-1"), StandardCharsets.UTF_8) : "";
        Element manifest = StandinHttpServer.xml(text);
        if (manifest == null || !account.getName().equals(StandinHttpServer.xmlFields(text).get("account"))) {
            StandinHttpServer.replyXml(exchange, result(RESULT_REFUSED, ""));
            return;
        }
        List<String> names = StandinHttpServer.xmlTexts(manifest, "contentName");
        List<String> sizes = StandinHttpServer.xmlTexts(manifest, "contentSize");
        StringBuilder results = new StringBuilder();
        synchronized (this) {
            for (int i = 0; i < names.size(); i++) {
                StoredFile file = new StoredFile(account.getName(), names.get(i), Long.parseLong(sizes.get(i).trim()));
                byte[] bytes = parts.get(String.valueOf(i));
                if (bytes != null) {
                    if (bytes.length != file.size) {
                        StandinHttpServer.replyXml(exchange, result(RESULT_REFUSED, ""));
                        return;
                    }
                    file.data.write(bytes);
                }
                files.put(file.id, file);
                results.append("<uploadFileForURLResult><contentName>").append(escape(file.name)).append("</contentName>")
                        .append("<downloadUrl>").append(escape(server.url(FILES) + "?id=" + file.id)).append("</downloadUrl>");
                if (!file.complete()) {
                    tasks.put(file.taskId, file);
                    results.append("<uploadTaskID>").append(file.taskId).append("</uploadTaskID>")
                            .append("<redirectionUrl>").append(escape(server.url(CONTENT + file.taskId)))
                            .append("</redirectionUrl>");
                }
                results.append("</uploadFileForURLResult>");
            }
        }
        StandinHttpServer.replyXml(exchange, result(0, "<array length=\"" + names.size() + "\">" + results + "</array>"));
    }

    /**
     * Keeps a whole file the owner's client uploads (as in one uploadFileForURL with its bytes);
     * returns its downloadUrl.
     */
    synchronized String keep(String owner, String name, byte[] bytes) {
        StoredFile file = new StoredFile(owner, name, bytes.length);
        file.data.write(bytes, 0, bytes.length);
        files.put(file.id, file);
        return server.url(FILES) + "?id=" + file.id;
    }

    /** syncUploadTaskInfo: the account's unfinished upload tasks with the bytes they have. */
    private void syncUploadTaskInfo(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        String asked = StandinHttpServer.xmlFields(StandinHttpServer.body(exchange)).get("account");
        if (!account.getName().equals(asked)) {
            StandinHttpServer.replyXml(exchange, result(RESULT_REFUSED, ""));
            return;
        }
        StringBuilder infos = new StringBuilder();
        synchronized (this) {
            for (StoredFile file : tasks.values()) {
                if (file.owner.equals(account.getName())) {
                    infos.append("<uploadTaskInfo><taskID>").append(file.taskId).append("</taskID>")
                            .append("<uploadURL>").append(escape(server.url(CONTENT + file.taskId))).append("</uploadURL>")
                            .append("<pgs>").append(file.data.size()).append("</pgs>")
                            .append("<contentID>").append(file.id).append("</contentID></uploadTaskInfo>");
                }
            }
        }
        StandinHttpServer.replyXml(exchange, result(0, infos.toString()));
    }

    /** The bytes of an upload task from the Range start on. */
    private void content(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        String taskId = StandinHttpServer.path(exchange);
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher start = RANGE_START.matcher(range == null ? "" : range);
        byte[] bytes = bytes(exchange);
        int code;
        synchronized (this) {
            StoredFile file = tasks.get(taskId);
            if (file == null || !file.owner.equals(account.getName()) || !taskId.equals(header(exchange, "uploadTaskID"))) {
                code = RESULT_REFUSED;
            } else if (!start.lookingAt() || Long.parseLong(start.group(1)) > file.data.size()
                    || Long.parseLong(start.group(1)) + bytes.length > file.size) {
                code = RESULT_BAD_RANGE;
            } else {
                // what came after the start before is replaced by these bytes
                byte[] kept = Arrays.copyOf(file.data.toByteArray(), Integer.parseInt(start.group(1)));
                file.data.reset();
                file.data.write(kept);
                file.data.write(bytes);
                if (file.complete()) {
                    tasks.remove(taskId);
                }
                code = 0;
            }
        }
        StandinHttpServer.replyXml(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><resultCode>" + code
                + "</resultCode></result>");
    }

    /** A complete file, whole or from the Range start. */
    private void download(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher id = Pattern.compile("(?:^|&)id=([^&]*)").matcher(query == null ? "" : query);
        byte[] data;
        synchronized (this) {
            StoredFile file = id.find() ? files.get(id.group(1)) : null;
            data = (file != null && file.complete()) ? file.data.toByteArray() : null;
        }
        if (!"GET".equals(exchange.getRequestMethod()) || data == null) {
            StandinHttpServer.replyStatus(exchange, 404);
            return;
        }
        Matcher type = Pattern.compile("(?:^|&)type=([01])(?:&|$)").matcher(query);
        if (type.find()) {
            data = thumbnail(data, THUMB_SIZES[Integer.parseInt(type.group(1))]);
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher start = RANGE_START.matcher(range == null ? "" : range);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!start.lookingAt()) {
            StandinHttpServer.reply(exchange, "application/octet-stream", data);
            return;
        }
        // A closed range such as bytes=10-19 also matches, and the reply runs from byte 10 to the
        // end of the file. An HTTP server that honours the range would send only bytes 10 to 19.
        long from = Long.parseLong(start.group(1));
        if (from >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            StandinHttpServer.replyStatus(exchange, 416);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        exchange.sendResponseHeaders(206, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, (int) from, (int) (data.length - from));
        }
    }

    /** The picture scaled down to fit size (as JPEG), or the data as it is when it is no picture. */
    private static byte[] thumbnail(byte[] data, int size) throws IOException {
        BufferedImage picture = ImageIO.read(new ByteArrayInputStream(data));
        if (picture == null) {
            return data;
        }
        double scale = Math.min(1.0, (double) size / Math.max(picture.getWidth(), picture.getHeight()));
        int width = Math.max(1, (int) Math.round(picture.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(picture.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(picture, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "jpg", out);
        return out.toByteArray();
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    private static byte[] bytes(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static String result(int code, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result resultCode=\"" + code + "\">" + content + "</result>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The parts of a multipart body (multipart/form-data or multipart/related, the boundary
     * quoted or not) by their Content-Disposition name.
     */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"([^\"]*)\"");
        List<Integer> at = new ArrayList<Integer>();
        for (int i = indexOf(body, delimiter, 0); i >= 0; i = indexOf(body, delimiter, i + delimiter.length)) {
            at.add(i);
        }
        for (int k = 0; k + 1 < at.size(); k++) {
            int start = at.get(k) + delimiter.length + 2; // the line break after the delimiter
            int end = at.get(k + 1) - 2; // the line break before the next one
            int headersEnd = indexOf(body, blankLine, start);
            if (headersEnd < 0 || headersEnd > end) {
                continue;
            }
            Matcher partName = name.matcher(new String(body, start, headersEnd - start, StandardCharsets.UTF_8));
            if (partName.find()) {
                parts.put(partName.group(1), Arrays.copyOfRange(body, headersEnd + blankLine.length, end));
            }
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer: for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
