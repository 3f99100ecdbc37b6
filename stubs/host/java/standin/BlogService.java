/*
 * Stands in for the WoYou blog server ("mbplat", the AAS login reply's mbplaturl), which binds a
 * WoYou account to a Sina weibo user (SinaWeibo) and speaks to Sina for it. The servlets the app
 * calls: the OAuth page that BindBlogActivity's WebView loads (getOauth2urlServlet, a Sina sign-in
 * form whose submission, oauth2Authorize, binds the account), SearchThirdWeiboServlet (the bound
 * state), BindMBlogAccount (unbinding), ReleaseServlet (a text weibo), ReleasePicServlet (a weibo
 * with a picture, multipart), GetDoubleFansWithWoID (the bound user's mutual followers, with the
 * WoYou accounts bound to them) and ReleaseServiceMBServlet (an invitation sent to one of them,
 * multipart). Requests name the WoYou account by uimaccount and uimtoken (its AAS login), 401
 * without a valid one; XML replies are wrapped in <mb> with the result code in <retn> ("0203"
 * when the account is bound to no weibo user) and <desc>.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class BlogService implements HttpHandler {

    static final String OK = "0";
    /** The account is bound to no weibo user (the app opens BindBlogActivity). */
    static final String NOT_BOUND = "0203";
    /** The same text as the user's last weibo. */
    static final String SAME_WEIBO = "1125";
    /** Text longer than a weibo. */
    static final String TEXT_TOO_LONG = "1113";
    /** Neither text nor picture. */
    static final String CONTENT_EMPTY = "1112";
    /** A picture of 5 MB or more. */
    static final String PICTURE_TOO_BIG = "1108";
    /** No picture in the upload. */
    static final String PICTURE_ERROR = "1109";
    /** A picture that is no JPEG, PNG or GIF. */
    static final String IMAGE_TYPE = "1145";
    /** A request the server can't carry out (unknown receiver, unknown bind state). */
    static final String FAILED = "1";

    /** The weibo the blog server binds to. */
    static final String SINA_WEIBO = "SINA_WEIBO";

    /** Length of a weibo, in units of the client's StringUtil.getStringLeng (a Chinese character is 2). */
    static final int WEIBO_LENGTH = 280;

    static final long MAX_PICTURE = 5L * 1024 * 1024;

    private final StandinAccounts accounts;

    private final SinaWeibo weibo;

    /** The OAuth pages handed out, by their state, to the account that asked. */
    private final Map<String, String> states = new HashMap<String, String>();

    BlogService(StandinAccounts accounts, SinaWeibo weibo) {
        this.accounts = accounts;
        this.weibo = weibo;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = StandinHttpServer.path(exchange);
        if ("servlet/getOauth2urlServlet".equals(path)) {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            replyHtml(exchange, authorizePage(login(query), null));
            return;
        }
        if ("servlet/oauth2Authorize".equals(path)) {
            replyHtml(exchange, authorize(form(StandinHttpServer.body(exchange))));
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parts = multipart(contentType, exchange.getRequestBody().readAllBytes());
        } else {
            parts = new HashMap<String, Part>();
            for (Map.Entry<String, String> field : StandinHttpServer.xmlFields(StandinHttpServer.body(exchange)).entrySet()) {
                parts.put(field.getKey(), new Part(null, field.getValue().getBytes(StandardCharsets.UTF_8)));
            }
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (Map.Entry<String, Part> part : parts.entrySet()) {
            fields.put(part.getKey(), part.getValue().text());
        }
        StandinAccounts.Account account = login(fields);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        SinaWeibo.User user = weibo.boundUser(account.getName());
        String reply;
        switch (path) {
        case "servlet/SearchThirdWeiboServlet":
            reply = thirdWeibo(user);
            break;
        case "servlet/BindMBlogAccount":
            reply = "2".equals(fields.get("mbindstat")) ? unbind(account) : result(FAILED, "unknown bind state");
            break;
        case "servlet/ReleaseServlet":
            reply = user == null ? result(NOT_BOUND, "not bound") : post(user, fields.get("status"), null);
            break;
        case "servlet/ReleasePicServlet":
            reply = user == null ? result(NOT_BOUND, "not bound") : postPicture(user, fields.get("status"), parts);
            break;
        case "servlet/GetDoubleFansWithWoID":
            reply = user == null ? result(NOT_BOUND, "not bound") : doubleFans(user, fields);
            break;
        case "servlet/ReleaseServiceMBServlet":
            reply = user == null ? result(NOT_BOUND, "not bound") : invite(user, fields.get("screenname"));
            break;
        default:
            StandinHttpServer.replyStatus(exchange, 404);
            return;
        }
        StandinHttpServer.replyXml(exchange, reply);
    }

    /** The account whose AAS login the uimaccount and uimtoken fields name, null for none. */
    private StandinAccounts.Account login(Map<String, String> fields) {
        StandinAccounts.Account account = accounts.findByToken(fields.get("uimtoken"));
        return account != null && account.getName().equals(fields.get("uimaccount")) ? account : null;
    }

    /** Sina's sign-in form for the account, or a page saying the WoYou login is not valid. */
    private String authorizePage(StandinAccounts.Account account, String error) {
        if (account == null) {
            return page("<p>沃友登录已失效，请重新登录。</p>");
        }
        String state = accounts.newSecret();
        synchronized (states) {
            states.put(state, account.getName());
        }
        return page("<p>沃友 请求访问你的新浪微博帐号</p>"
                + (error == null ? "" : "<p>" + error + "</p>")
                + "<form method=\"post\" action=\"oauth2Authorize\">"
                + "<input type=\"hidden\" name=\"state\" value=\"" + state + "\">"
                + "<p>帐号 <input type=\"text\" name=\"userId\"></p>"
                + "<p>密码 <input type=\"password\" name=\"passwd\"></p>"
                + "<input type=\"submit\" value=\"授权\"></form>");
    }

    /** The submitted sign-in form: binds the account of its state to the Sina user signed in. */
    private String authorize(Map<String, String> form) {
        String name;
        synchronized (states) {
            name = states.remove(form.get("state"));
        }
        StandinAccounts.Account account = accounts.find(name);
        if (account == null) {
            return page("<p>授权请求已失效，请返回重试。</p>");
        }
        SinaWeibo.User user = weibo.signIn(form.get("userId"), form.get("passwd"));
        if (user == null) {
            return authorizePage(account, "帐号或密码错误");
        }
        weibo.bind(account.getName(), user);
        return page("<p>授权成功，已绑定新浪微博 " + escape(user.getScreenName()) + "，请返回沃友。</p>");
    }

    /** The weibos the server binds to, with the account's binding: one, Sina's. */
    private String thirdWeibo(SinaWeibo.User user) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok")
                + "<statuses><status>"
                + field("weiboid", SINA_WEIBO)
                + field("weiboname", "新浪微博")
                + field("mbaccount", user == null ? "" : user.getScreenName())
                + field("bindinged", String.valueOf(user != null))
                + field("weibouserid", user == null ? "" : user.getId())
                + "</status></statuses></mb>";
    }

    private String unbind(StandinAccounts.Account account) {
        return weibo.unbind(account.getName()) ? result(OK, "ok") : result(NOT_BOUND, "not bound");
    }

    /** Posts a weibo; the text arrives XML-escaped as the client's StringUtil.encodeString leaves it. */
    private String post(SinaWeibo.User user, String status, byte[] picture) {
        String text = status == null ? "" : status.trim();
        if (text.isEmpty() && picture == null) {
            return result(CONTENT_EMPTY, "content is empty");
        }
        if (length(text) > WEIBO_LENGTH) {
            return result(TEXT_TOO_LONG, "text too long");
        }
        synchronized (weibo) {
            SinaWeibo.Status last = weibo.lastStatus(user);
            if (last != null && last.getText().equals(text) && picture == null) {
                return result(SAME_WEIBO, "repeated weibo text");
            }
            weibo.post(user, text, picture);
        }
        return result(OK, "ok");
    }

    private String postPicture(SinaWeibo.User user, String status, Map<String, Part> parts) {
        Part picture = null;
        for (Part part : parts.values()) {
            if (part.fileName != null) {
                picture = part;
            }
        }
        if (picture == null || picture.data.length == 0) {
            return result(PICTURE_ERROR, "no picture");
        }
        if (picture.data.length >= MAX_PICTURE) {
            return result(PICTURE_TOO_BIG, "picture too big");
        }
        if (!isImage(picture.data)) {
            return result(IMAGE_TYPE, "not a JPEG, PNG or GIF picture");
        }
        return post(user, unescape(status), picture.data);
    }

    /** One page of the user's mutual followers: cursor "-1" (or "0") is the first, next_cursor "0" after the last. */
    private String doubleFans(SinaWeibo.User user, Map<String, String> request) {
        if (!user.getId().equals(request.get("id"))) {
            return result(FAILED, "not the bound user");
        }
        int start = Math.max(0, Integer.parseInt(request.get("cursor")));
        int count = Integer.parseInt(request.get("count"));
        StringBuilder users = new StringBuilder();
        int next;
        synchronized (weibo) {
            List<SinaWeibo.User> mutual = weibo.mutualFollowers(user);
            int end = Math.min(mutual.size(), start + count);
            for (SinaWeibo.User fan : mutual.subList(Math.min(start, end), end)) {
                String woid = weibo.boundAccount(fan);
                StandinAccounts.Account account = accounts.find(woid);
                String woname = "";
                if (account != null) {
                    synchronized (account) {
                        woname = (String) CabService.profileOf(account).get("DisplayName");
                    }
                }
                users.append("<user>").append(field("id", fan.getId())).append(field("screen_name", fan.getScreenName()))
                        .append(field("description", "")).append(field("profile_image_url", ""))
                        .append(field("woid", woid == null ? "" : woid)).append(field("woname", woname)).append("</user>");
            }
            next = end < mutual.size() ? end : 0;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok") + "<users>" + users
                + field("next_cursor", String.valueOf(next)) + "</users></mb>";
    }

    /** Sends the invitation to WoYou to the mutual follower with that screen name. */
    private String invite(SinaWeibo.User user, String screenName) {
        synchronized (weibo) {
            for (SinaWeibo.User fan : weibo.mutualFollowers(user)) {
                if (fan.getScreenName().equals(screenName)) {
                    weibo.invite(user, fan);
                    return result(OK, "ok");
                }
            }
        }
        return result(FAILED, "no mutual follower " + screenName);
    }

    /** Length as the client counts it: 2 for a character beyond ASCII, 1 for the others. */
    private static int length(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += text.charAt(i) > 0x7f ? 2 : 1;
        }
        return length;
    }

    /** Whether the bytes start as a JPEG, PNG or GIF file does. */
    private static boolean isImage(byte[] data) {
        return data.length > 4 && ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                || (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                || data[0] == 'G' && data[1] == 'I' && data[2] == 'F');
    }

    /** One part of a multipart form: its file name (null for a plain field) and content. */
    private static final class Part {
        final String fileName;
        final byte[] data;

        Part(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<String, Part>();
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(data, delimiter, headersEnd + 4);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = parameter(headers, "name");
            byte[] content = new byte[end - headersEnd - 4];
            System.arraycopy(data, headersEnd + 4, content, 0, content.length);
            if (name != null) {
                parts.put(name, new Part(parameter(headers, "filename"), content));
            }
            at = end;
        }
        return parts;
    }

    /** A parameter of the part's Content-Disposition header, null when it has none. */
    private static String parameter(String headers, String name) {
        String key = "; " + name + "=\"";
        int start = headers.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The fields of a query string or an urlencoded form. */
    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }

    private static void replyHtml(HttpExchange exchange, String html) throws IOException {
        StandinHttpServer.reply(exchange, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>新浪微博授权</title></head><body>" + body
                + "</body></html>";
    }

    private static String result(String retn, String desc) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", retn) + field("desc", desc) + "</mb>";
    }

    private static String field(String tag, String value) {
        return "<" + tag + ">" + escape(value) + "</" + tag + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The inverse of the client's StringUtil.encodeString, for text sent outside XML. */
    private static String unescape(String value) {
        return value == null ? null : value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }
}
