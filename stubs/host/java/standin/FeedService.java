/*
 * Stands in for the feed (friends' broadcast) server: richlifeApp/devapp/ICommRec under the OSE
 * address the AAS login hands out (rifurl), POSTed as XML with the Basic authorization of the
 * account's AAS login ("account:token"), 401 without it; the root element names the request.
 * publishFeed and repostFeed add a broadcast of the account, postFeedCmnt a comment on one,
 * getFeed pages through the account's own and its friends' broadcasts (newest first, forwards
 * with their original), getFeedCmnt lists a broadcast's newest comments, getFeedInfo its counts,
 * delSndFeed deletes the account's own. Replies are the <result resultCode=".."> form the app's
 * logic.model.broadcast.Result reads. A new broadcast is pushed to the publisher's friends
 * (im-fndbrdcst, 4108; not to one whose OSE rejectFeed is 1), a comment to the broadcast's owner
 * (im-fndcmnt, 4109), by the IM stand-in's message component. Friends are the CAB friend lists
 * of StandinAccounts. Tests act as another account's client with publish and comment.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.evberia.woyou.framework.net.xmpp.data.MessageCommonClass;
import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.data.XmppConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class FeedService implements HttpHandler {

    /** The path of the feed interface under the OSE address. */
    static final String PATH = StandinHttpServer.OSE + "/richlifeApp/devapp/ICommRec";

    static final int OK = 0;

    /** No such broadcast (or not the account's own, for a delete). */
    static final int NO_SUCH_FEED = 1;

    /** A request that names no known operation or lacks what it needs. */
    static final int BAD_REQUEST = 2;

    /** A friend published a broadcast. */
    static final int NTF_BROADCAST = 4108;

    /** Someone commented on a broadcast of the account. */
    static final int NTF_COMMENT = 4109;

    /** Feed classes: text, image, audio, video. */
    static final String CLASS_TEXT = "1";

    /** Feed types: published, forwarded. */
    static final String TYPE_PUBLISH = "1";

    static final String TYPE_FORWARD = "2";

    /** The channel of the mobile client (FeedModel.CHANNEL_MOBILE_CLIENT). */
    static final String CHANNEL_MOBILE = "7";

    /** Broadcasts a getFeed page holds at most when the request names no count. */
    static final int PAGE = 25;

    private static final FeedService INSTANCE = new FeedService(StandinAccounts.get(), ImServer.get());

    /** One broadcast. */
    private static final class Post {
        final long id;
        final String type;
        final String sender;
        final String nickName;
        final long time;
        final String feedClass;
        /** The txt as the client sent it: {@code <body>escaped text</body>} and a media tag. */
        final String txt;
        final String channel;
        final Post origin;
        int forwards;
        final List<Remark> comments = new ArrayList<Remark>();

        Post(long id, long time, String type, String sender, String nickName, String feedClass, String txt,
                String channel, Post origin) {
            this.id = id;
            this.type = type;
            this.sender = sender;
            this.nickName = nickName;
            this.time = time;
            this.feedClass = feedClass;
            this.txt = txt;
            this.channel = channel;
            this.origin = origin;
        }
    }

    /** One comment on a broadcast. */
    private static final class Remark {
        final long id;
        final String commenter;
        final String nickName;
        final long time;
        /** The txt as the client sent it: {@code <body>escaped text</body>}. */
        final String desc;

        Remark(long id, String commenter, String nickName, String desc) {
            this.id = id;
            this.commenter = commenter;
            this.nickName = nickName;
            this.time = System.currentTimeMillis() / 1000;
            this.desc = desc;
        }
    }

    private final StandinAccounts accounts;

    private final ImServer im;

    /** The broadcasts not deleted, by id; ids grow with time, all of the same number of digits. */
    private final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();

    private long nextFeedId = 100000001L;

    private long nextCommentId = 500000001L;

    /** The time (seconds) of the newest broadcast: no two have the same, as clients order by time. */
    private long lastTime;

    private FeedService(StandinAccounts accounts, ImServer im) {
        this.accounts = accounts;
        this.im = im;
    }

    public static FeedService get() {
        return INSTANCE;
    }

    /**
     * Publishes a text broadcast of the account as its own client does: it is in the account's
     * and its friends' feeds, and the friends get 4108.
     *
     * @return the broadcast's id
     */
    public String publish(String account, String text) {
        Post post = publish(account, account, CLASS_TEXT, "<body>" + escape(text) + "</body>", CHANNEL_MOBILE);
        return String.valueOf(post.id);
    }

    /**
     * Comments on a broadcast as the account's client does; its owner gets 4109.
     *
     * @return the comment's id, null when there is no such broadcast
     */
    public String comment(String account, String feedId, String text) {
        Remark remark = comment(account, account, id(feedId), "<body>" + escape(text) + "</body>");
        return remark == null ? null : String.valueOf(remark.id);
    }

    /** Whether the server still holds the broadcast (none deleted it). */
    public synchronized boolean holds(String feedId) {
        return posts.containsKey(id(feedId));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        StandinAccounts.Account account = StandinHttpServer.authorized(exchange, accounts);
        if (account == null) {
            StandinHttpServer.replyStatus(exchange, 401);
            return;
        }
        Element request = StandinHttpServer.xml(StandinHttpServer.body(exchange));
        if (request == null) {
            StandinHttpServer.replyStatus(exchange, 400);
            return;
        }
        String me = account.getName();
        String reply;
        switch (request.getTagName()) {
        case "publishFeed":
            reply = publishFeed(me, request);
            break;
        case "repostFeed":
            reply = repostFeed(me, request);
            break;
        case "postFeedCmnt":
            Remark remark = comment(me, text(request, "nickName"), id(text(request, "feedID")),
                    text(request, "txt"));
            reply = remark == null ? result(NO_SUCH_FEED, "")
                    : result(OK, "<cmntResult><cmntID>" + remark.id + "</cmntID></cmntResult>");
            break;
        case "getFeed":
            reply = getFeed(me, request);
            break;
        case "getFeedCmnt":
            reply = getFeedCmnt(request);
            break;
        case "getFeedInfo":
            reply = getFeedInfo(request);
            break;
        case "delSndFeed":
            reply = delSndFeed(me, request);
            break;
        default:
            reply = result(BAD_REQUEST, "");
            break;
        }
        StandinHttpServer.replyXml(exchange, reply);
    }

    private String publishFeed(String me, Element request) {
        NodeList feeds = request.getElementsByTagName("feed");
        if (feeds.getLength() == 0) {
            return result(BAD_REQUEST, "");
        }
        Element feed = (Element) feeds.item(0);
        String channel = text(feed, "channel");
        Post post = publish(me, text(feed, "nickName"), text(feed, "feedClass"), text(feed, "txt"),
                channel == null || channel.isEmpty() ? CHANNEL_MOBILE : channel);
        return result(OK, "<feedResult><feedID>" + post.id + "</feedID></feedResult>");
    }

    /** Forwards an original (the one a forward forwarded, for a forward). */
    private String repostFeed(String me, Element request) {
        Post origin;
        synchronized (this) {
            origin = posts.get(id(text(request, "feedID")));
        }
        if (origin == null) {
            return result(NO_SUCH_FEED, "");
        }
        while (origin.origin != null) {
            origin = origin.origin;
        }
        Post post = add(TYPE_FORWARD, me, text(request, "nickName"), CLASS_TEXT, text(request, "txt"),
                CHANNEL_MOBILE, origin);
        synchronized (this) {
            origin.forwards++;
        }
        pushToFriends(post);
        return result(OK, "<feedResult><feedID>" + post.id + "</feedID></feedResult>");
    }

    private Post publish(String me, String nickName, String feedClass, String txt, String channel) {
        Post post = add(TYPE_PUBLISH, me, nickName, feedClass == null ? CLASS_TEXT : feedClass,
                txt == null ? "" : txt, channel, null);
        pushToFriends(post);
        return post;
    }

    /** Stores a new broadcast under the next id. */
    private synchronized Post add(String type, String sender, String nickName, String feedClass, String txt,
            String channel, Post origin) {
        lastTime = Math.max(lastTime + 1, System.currentTimeMillis() / 1000);
        Post post = new Post(nextFeedId++, lastTime, type, sender, nickName, feedClass, txt, channel, origin);
        posts.put(post.id, post);
        return post;
    }

    /** Adds a comment to the broadcast and tells its owner (4109); null when there is none. */
    private Remark comment(String me, String nickName, long feedId, String desc) {
        Post post;
        Remark remark;
        synchronized (this) {
            post = posts.get(feedId);
            if (post == null) {
                return null;
            }
            remark = new Remark(nextCommentId++, me, nickName, desc == null ? "<body></body>" : desc);
            post.comments.add(remark);
        }
        if (!post.sender.equals(me)) {
            MessageCommonClass.CommentItem.Cmnt cmnt = new MessageCommonClass.CommentItem.Cmnt();
            cmnt.setFeedID(String.valueOf(post.id));
            MessageCommonClass.CommentItem item = new MessageCommonClass.CommentItem();
            item.setCmnt(cmnt);
            MessageNotification.CommentNtf.CommentEvent event = new MessageNotification.CommentNtf.CommentEvent();
            event.setItems(List.of(item));
            MessageNotification.CommentNtf.CommentMessage message = new MessageNotification.CommentNtf.CommentMessage();
            message.setType(XmppConstant.MessageType.IM_FNDCMNT);
            message.setEvent(event);
            MessageNotification.CommentNtf ntf = new MessageNotification.CommentNtf();
            ntf.setMessage(message);
            im.push(post.sender, NTF_COMMENT, ntf);
        }
        return remark;
    }

    /**
     * Tells each account that has the publisher as a friend about the new broadcast (4108),
     * but one that rejects feed tips (OSE setConfig rejectFeed 1).
     */
    private void pushToFriends(Post post) {
        MessageCommonClass.BroadcastItem item = new MessageCommonClass.BroadcastItem();
        item.setId(String.valueOf(post.id));
        MessageNotification.BroadcastNtf.BroadcastEvent event = new MessageNotification.BroadcastNtf.BroadcastEvent();
        event.setItems(List.of(item));
        MessageNotification.BroadcastNtf.BroadcastMessage message = new MessageNotification.BroadcastNtf.BroadcastMessage();
        message.setType(XmppConstant.MessageType.IM_FNDBRDCST);
        message.setEvent(event);
        MessageNotification.BroadcastNtf ntf = new MessageNotification.BroadcastNtf();
        ntf.setMessage(message);
        for (StandinAccounts.Account account : accounts.all()) {
            if (!account.getName().equals(post.sender) && isFriend(account, post.sender)
                    && !"1".equals(account.getCommonSetting("rejectFeed"))) {
                im.push(account.getName(), NTF_BROADCAST, ntf);
            }
        }
    }

    /**
     * The page of the account's feed (its own and its friends' broadcasts): newer than endID
     * and older than startID (0: no bound), the newest count of them, newest first.
     */
    private String getFeed(String me, Element request) {
        long start = id(text(request, "startID"));
        long end = id(text(request, "endID"));
        long count = id(text(request, "count"));
        StandinAccounts.Account account = accounts.find(me);
        List<Post> page = new ArrayList<Post>();
        synchronized (this) {
            List<Post> all = new ArrayList<Post>(posts.values());
            for (int i = all.size() - 1; i >= 0 && page.size() < (count > 0 ? count : PAGE); i--) {
                Post post = all.get(i);
                if ((start <= 0 || post.id < start) && post.id > end
                        && (post.sender.equals(me) || isFriend(account, post.sender))) {
                    page.add(post);
                }
            }
        }
        return feedSet(page, true);
    }

    /** The newest comments of a broadcast (up to count), newest first. */
    private String getFeedCmnt(Element request) {
        long count = id(text(request, "count"));
        StringBuilder list = new StringBuilder();
        int length = 0;
        synchronized (this) {
            Post post = posts.get(id(text(request, "feedID")));
            if (post == null) {
                return result(NO_SUCH_FEED, "");
            }
            for (int i = post.comments.size() - 1; i >= 0 && (count <= 0 || length < count); i--, length++) {
                Remark remark = post.comments.get(i);
                list.append("<comment><cmntID>").append(remark.id).append("</cmntID>")
                        .append("<objID>").append(post.id).append("</objID>")
                        .append("<nickName>").append(cdata(escape(remark.nickName))).append("</nickName>")
                        .append("<cmntTime>").append(remark.time).append("</cmntTime>")
                        .append("<cmntDesc>").append(cdata(remark.desc)).append("</cmntDesc>")
                        .append("<channel>").append(CHANNEL_MOBILE).append("</channel>")
                        .append("<objUsr>").append(post.sender).append("</objUsr>")
                        .append("<cmntUsr>").append(remark.commenter).append("</cmntUsr></comment>");
            }
        }
        return result(OK, "<cmntSet><cmntLst length=\"" + length + "\">" + list + "</cmntLst><usrLst/></cmntSet>");
    }

    /** A broadcast's comment and forward counts. */
    private String getFeedInfo(Element request) {
        List<Post> found = new ArrayList<Post>();
        synchronized (this) {
            Post post = posts.get(id(text(request, "feedID")));
            if (post != null) {
                found.add(post);
            }
        }
        return feedSet(found, false);
    }

    /** Deletes the listed broadcasts ("id,0"), which must be the account's own. */
    private String delSndFeed(String me, Element request) {
        String list = text(request, "feedlist");
        int deleted = 0;
        synchronized (this) {
            for (String id : (list == null ? "" : list).split(",")) {
                Post post = posts.get(id(id));
                if (post != null && post.sender.equals(me)) {
                    posts.remove(post.id);
                    deleted++;
                }
            }
        }
        return result(deleted > 0 ? OK : NO_SUCH_FEED, "");
    }

    private boolean isFriend(StandinAccounts.Account account, String name) {
        if (account == null) {
            return false;
        }
        synchronized (account) {
            return account.friends.contains(name);
        }
    }

    /** A feedSet of the posts, in full or with their counts only. */
    private synchronized String feedSet(List<Post> page, boolean full) {
        StringBuilder xml = new StringBuilder("<feedSet><feedLst length=\"").append(page.size()).append("\">");
        for (Post post : page) {
            xml.append("<feed>");
            if (full) {
                appendFeed(xml, post);
                if (post.origin != null && posts.containsKey(post.origin.id)) {
                    xml.append("<originFeed>");
                    appendFeed(xml, post.origin);
                    xml.append("</originFeed>");
                }
            } else {
                xml.append("<feedID>").append(post.id).append("</feedID>")
                        .append("<fwdCount>").append(post.forwards).append("</fwdCount>")
                        .append("<cmntCount>").append(post.comments.size()).append("</cmntCount>");
            }
            xml.append("</feed>");
        }
        return result(OK, xml.append("</feedLst><usrLst/></feedSet>").toString());
    }

    private static void appendFeed(StringBuilder xml, Post post) {
        xml.append("<feedType>").append(post.type).append("</feedType>")
                .append("<feedID>").append(post.id).append("</feedID>")
                .append("<sndUsr>").append(post.sender).append("</sndUsr>")
                .append("<nickName>").append(cdata(escape(post.nickName))).append("</nickName>")
                .append("<time>").append(post.time).append("</time>")
                .append("<appID>1</appID>")
                .append("<feedClass>").append(post.feedClass).append("</feedClass>")
                .append("<txt>").append(cdata(post.txt)).append("</txt>")
                .append("<fwdCount>").append(post.forwards).append("</fwdCount>")
                .append("<cmntCount>").append(post.comments.size()).append("</cmntCount>")
                .append("<channel>").append(post.channel).append("</channel>")
                .append("<atTarget>0</atTarget>");
    }

    private static String result(int code, String content) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result resultCode=\"" + code + "\">" + content
                + "</result>";
    }

    /** The text of the first element under parent with this tag name, null when there is none. */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** An id or count of a request, 0 when missing or not a number. */
    private static long id(String text) {
        try {
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Text as the client escapes it (StringUtil.encodeString), "" for null. */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }
}
