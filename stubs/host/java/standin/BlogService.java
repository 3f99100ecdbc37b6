/*
 * Stands in for the WoYou blog server ("mbplat", the AAS login reply's mbplaturl), which binds a
 * WoYou account to a Sina weibo user (SinaWeibo) and speaks to Sina for it. The servlets the app
 * calls: the OAuth page that BindBlogActivity's WebView loads (getOauth2urlServlet, a Sina sign-in
 * form whose submission, oauth2Authorize, binds the account), SearchThirdWeiboServlet (the bound
 * state), BindMBlogAccount (unbinding), ReleaseServlet (a text weibo), ReleasePicServlet (a weibo
 * with a picture, multipart), GetDoubleFansWithWoID (the bound user's mutual followers, with the
 * WoYou accounts bound to them) and ReleaseServiceMBServlet (an invitation sent to one of them,
 * multipart), and the Sina calls made for the bound user: FriendsTimeLineServlet (its timeline),
 * MentionsServlet (weibos naming it), NewsTipServlet (how many weibos are newer than the one it
 * names), StatusCount (repost and comment counts), GetStatusByID, CommentsOfOneStatus,
 * UsersShowByIDServlet and SearchUserByKey (a user's profile), RepostStatus (forward) and
 * CreateComment. Requests name the WoYou account by uimaccount and uimtoken (its AAS login), 401
 * without a valid one; XML replies are wrapped in <mb> with the result code in <retn> ("0203"
 * when the account is bound to no weibo user) and <desc>.
 */
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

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
    /** No weibo or user with the id asked for. */
    static final String NOT_FOUND = "20101";

    /** The weibo the blog server binds to. */
    static final String SINA_WEIBO = "SINA_WEIBO";

    /** Length of a weibo, in units of the client's StringUtil.getStringLeng (a Chinese character is 2). */
    static final int WEIBO_LENGTH = 280;

    static final long MAX_PICTURE = 5L * 1024 * 1024;

    /** The client name weibos posted through the blog server carry. */
    static final String SOURCE = "沃友";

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
        Element xml = null;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parts = multipart(contentType, exchange.getRequestBody().readAllBytes());
        } else {
            parts = new HashMap<String, Part>();
            String body = StandinHttpServer.body(exchange);
            xml = StandinHttpServer.xml(body);
            for (Map.Entry<String, String> field : StandinHttpServer.xmlFields(body).entrySet()) {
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
        if ("servlet/SearchThirdWeiboServlet".equals(path)) {
            reply = thirdWeibo(user);
        } else if ("servlet/BindMBlogAccount".equals(path)) {
            reply = "2".equals(fields.get("mbindstat")) ? unbind(account) : result(FAILED, "unknown bind state");
        } else if (user == null) {
            reply = result(NOT_BOUND, "not bound");
        } else {
            reply = forBoundUser(path, user, fields, xml, parts);
        }
        if (reply == null) {
            StandinHttpServer.replyStatus(exchange, 404);
            return;
        }
        StandinHttpServer.replyXml(exchange, reply);
    }

    /** The reply to a call made for the account's weibo user, null for a path the server lacks. */
    private String forBoundUser(String path, SinaWeibo.User user, Map<String, String> fields, Element xml,
            Map<String, Part> parts) {
        switch (path) {
        case "servlet/ReleaseServlet":
            return post(user, fields.get("status"), null);
        case "servlet/ReleasePicServlet":
            return postPicture(user, fields.get("status"), parts);
        case "servlet/GetDoubleFansWithWoID":
            return doubleFans(user, fields);
        case "servlet/ReleaseServiceMBServlet":
            return invite(user, fields.get("screenname"));
        case "servlet/FriendsTimeLineServlet":
            return statuses(user, weibo.timeline(user), param(xml, "max_id"), fields.get("count"));
        case "servlet/MentionsServlet":
            return statuses(user, weibo.mentions(user), param(xml, "max_id"), fields.get("count"));
        case "servlet/NewsTipServlet":
            return newTip(user, param(xml, "since_id"));
        case "servlet/StatusCount":
            return statusCount(xml);
        case "servlet/GetStatusByID":
            return statusById(user, fields.get("id"));
        case "servlet/CommentsOfOneStatus":
            return comments(user, fields);
        case "servlet/UsersShowByIDServlet":
            SinaWeibo.User shown = weibo.userById(fields.get("id"));
            return showUser(user, shown != null ? shown : weibo.userByScreenName(fields.get("screen_name")));
        case "servlet/SearchUserByKey":
            return showUser(user, weibo.userByScreenName(URLDecoder.decode(fields.get("q"), StandardCharsets.UTF_8)));
        case "servlet/RepostStatus":
            return repost(user, fields);
        case "servlet/CreateComment":
            return comment(user, fields.get("id"), fields.get("comment"));
        default:
            return null;
        }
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
            weibo.post(user, text, picture, null, SOURCE);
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

    /** The text of the first element with this tag in the request, null when it has none. */
    private static String param(Element xml, String tag) {
        List<String> texts = xml == null ? List.of() : StandinHttpServer.xmlTexts(xml, tag);
        return texts.isEmpty() ? null : texts.get(0);
    }

    /**
     * One page of weibos, newest first: those with an id below max_id (all when it is empty), at
     * most count of them, with a cursor naming the first and last id of the page.
     */
    private String statuses(SinaWeibo.User viewer, List<SinaWeibo.Status> statuses, String maxId, String count) {
        long below = number(maxId, Long.MAX_VALUE);
        int size = (int) number(count, 20);
        StringBuilder page = new StringBuilder();
        String first = null;
        String last = null;
        int n = 0;
        for (SinaWeibo.Status status : statuses) {
            if (n < size && Long.parseLong(status.getId()) < below) {
                page.append(status("status", viewer, status));
                first = first == null ? status.getId() : first;
                last = status.getId();
                n++;
            }
        }
        String cursor = last == null ? "" : "<cursor>" + field("weiboid", SINA_WEIBO) + field("firstid", first)
                + field("lastid", last) + "</cursor>";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok")
                + "<statuses>" + page + "</statuses><cursors>" + cursor + "</cursors></mb>";
    }

    /** How many weibos of the user's timeline are newer than since_id (all of them without one). */
    private String newTip(SinaWeibo.User user, String sinceId) {
        long since = number(sinceId, 0);
        int count = 0;
        for (SinaWeibo.Status status : weibo.timeline(user)) {
            if (Long.parseLong(status.getId()) > since) {
                count++;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok") + "<counts><count>"
                + field("weiboid", SINA_WEIBO) + field("new_status", String.valueOf(count)) + "</count></counts></mb>";
    }

    /** The repost and comment counts of the weibos each query's ids name (unknown ids left out). */
    private String statusCount(Element xml) {
        StringBuilder counts = new StringBuilder();
        for (String ids : StandinHttpServer.xmlTexts(xml, "ids")) {
            for (String id : ids.split(",")) {
                SinaWeibo.Status status = weibo.status(id.trim());
                if (status != null) {
                    counts.append("<count>").append(field("id", status.getId()))
                            .append(field("comments", String.valueOf(status.getComments().size())))
                            .append(field("rt", String.valueOf(weibo.reposts(status)))).append("</count>");
                }
            }
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok") + "<counts>" + counts
                + "</counts></mb>";
    }

    private String statusById(SinaWeibo.User viewer, String id) {
        SinaWeibo.Status status = weibo.status(id);
        if (status == null) {
            return result(NOT_FOUND, "no weibo " + id);
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok")
                + status("status", viewer, status) + "</mb>";
    }

    /** One page (1-based) of a weibo's comments, newest first. */
    private String comments(SinaWeibo.User viewer, Map<String, String> request) {
        SinaWeibo.Status status = weibo.status(request.get("id"));
        if (status == null) {
            return result(NOT_FOUND, "no weibo " + request.get("id"));
        }
        List<SinaWeibo.Comment> comments = status.getComments();
        Collections.reverse(comments);
        int size = (int) number(request.get("count"), 20);
        int start = (int) Math.min(comments.size(), (number(request.get("page"), 1) - 1) * size);
        StringBuilder page = new StringBuilder();
        for (SinaWeibo.Comment comment : comments.subList(Math.max(0, start), Math.min(comments.size(), start + size))) {
            page.append(comment(viewer, comment));
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok") + "<comments>" + page
                + "</comments></mb>";
    }

    private String showUser(SinaWeibo.User viewer, SinaWeibo.User shown) {
        if (shown == null) {
            return result(NOT_FOUND, "no such user");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok") + user(viewer, shown)
                + "</mb>";
    }

    /** Forwards a weibo (the original one when it forwards another), and comments on it when asked. */
    private String repost(SinaWeibo.User user, Map<String, String> request) {
        SinaWeibo.Status status = weibo.status(request.get("id"));
        if (status == null) {
            return result(NOT_FOUND, "no weibo " + request.get("id"));
        }
        String text = request.get("text") == null ? "" : request.get("text").trim();
        if (length(text) > WEIBO_LENGTH) {
            return result(TEXT_TOO_LONG, "text too long");
        }
        SinaWeibo.Status original = status.getRetweeted() != null ? status.getRetweeted() : status;
        weibo.post(user, text.isEmpty() ? "转发微博" : text, null, original, SOURCE);
        if ("1".equals(request.get("is_comment")) && !text.isEmpty()) {
            weibo.comment(user, status, text);
        }
        return result(OK, "ok");
    }

    private String comment(SinaWeibo.User user, String id, String text) {
        SinaWeibo.Status status = weibo.status(id);
        if (status == null) {
            return result(NOT_FOUND, "no weibo " + id);
        }
        String comment = text == null ? "" : text.trim();
        if (comment.isEmpty()) {
            return result(CONTENT_EMPTY, "content is empty");
        }
        if (length(comment) > WEIBO_LENGTH) {
            return result(TEXT_TOO_LONG, "text too long");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mb>" + field("retn", OK) + field("desc", "ok")
                + comment(user, weibo.comment(user, status, comment)) + "</mb>";
    }

    /** A weibo as Sina's API writes it, under the tag given. */
    private String status(String tag, SinaWeibo.User viewer, SinaWeibo.Status status) {
        return "<" + tag + ">" + field("weiboid", SINA_WEIBO) + field("created_at", date(status.getCreatedAt()))
                + field("id", status.getId()) + field("text", status.getText())
                + "<source><a href=\"http://weibo.com/\">" + escape(status.getSource()) + "</a></source>"
                + field("favorited", "false") + field("truncated", "false") + user(viewer, status.getUser())
                + (status.getRetweeted() == null ? "" : status("retweeted_status", viewer, status.getRetweeted()))
                + "</" + tag + ">";
    }

    private String comment(SinaWeibo.User viewer, SinaWeibo.Comment comment) {
        return "<comment>" + field("id", comment.getId()) + field("created_at", date(comment.getCreatedAt()))
                + field("text", comment.getText()) + "<source><a href=\"http://weibo.com/\">" + SOURCE + "</a></source>"
                + user(viewer, comment.getUser()) + status("status", viewer, comment.getStatus()) + "</comment>";
    }

    /** A user's profile with its counts, and whether the viewer follows it. */
    private String user(SinaWeibo.User viewer, SinaWeibo.User user) {
        return "<user>" + field("weiboid", SINA_WEIBO) + field("id", user.getId())
                + field("screen_name", user.getScreenName()) + field("name", user.getScreenName())
                + field("followers_count", String.valueOf(weibo.followers(user)))
                + field("friends_count", String.valueOf(weibo.following(user)))
                + field("statuses_count", String.valueOf(user.getStatuses().size()))
                + field("favourites_count", "0") + field("following", String.valueOf(viewer.follows(user)))
                + field("verified", "false") + "</user>";
    }

    /** A time as Sina's API writes it: "Wed Jun 01 12:00:00 +0800 2011". */
    private static String date(Date date) {
        return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(date);
    }

    /** A number sent as text; the default for none, "null" or anything else not a number. */
    private static long number(String text, long otherwise) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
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
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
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
