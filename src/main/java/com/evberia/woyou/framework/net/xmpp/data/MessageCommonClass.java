package com.evberia.woyou.framework.net.xmpp.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * XML parts of the message component {470DDA2C-3EAB-43db-AEFC-9169069B485C}, used both in the
 * commands sent and in the notifications received.
 */
public class MessageCommonClass {

    /**
     * The message element, the same both ways:
     * 
     * <pre>
     * &lt;message type="chat" from="" source="" subscribe=""&gt;
     *   &lt;body/&gt;&lt;fgnick/&gt;&lt;image/&gt;&lt;audio/&gt;&lt;video/&gt;
     *   &lt;emoji/&gt;&lt;location/&gt;&lt;person/&gt;
     *   &lt;addresses&gt;&lt;address type="to" jid=""/&gt;..&lt;/addresses&gt;
     *   &lt;request type=""/&gt;&lt;delay stamp=""/&gt;&lt;reasoncode/&gt;
     * &lt;/message&gt;
     * </pre>
     * 
     * type is an attribute: WoYouService and Messenger route notifications by the first
     * type="..." of the xml, so it must stay on the message element's start tag.
     */
    @Root(name = "message", strict = false)
    public static class CommonMessageData {

        /**
         * The wire string is stored rather than the enum, so getType returns whatever arrived,
         * including codes that XmppConstant.MessageType does not list. Because every type is
         * strict = false, unknown attributes and elements are skipped on read rather than failing
         * the parse.
         */
        @Attribute(name = "type", required = false)
        private String type;

        /**
         * Sender's bare JID.
         */
        @Attribute(name = "from", required = false)
        private String from;

        /**
         * Where a stranger was found ("nearby").
         */
        @Attribute(name = "source", required = false)
        private String source;

        @Attribute(name = "subscribe", required = false)
        private String subscribe;

        /**
         * Like every optional field here, a null body is left out when writing, and a missing body
         * element reads back as null.
         */
        @Element(name = "body", required = false)
        private String body;

        /**
         * Sender's nick in a group message.
         */
        @Element(name = "fgnick", required = false)
        private String fgnick;

        @Element(name = "image", required = false)
        private Image image;

        @Element(name = "audio", required = false)
        private Audio audio;

        @Element(name = "video", required = false)
        private Video video;

        @Element(name = "emoji", required = false)
        private Emoji emoji;

        @Element(name = "location", required = false)
        private Location location;

        @Element(name = "person", required = false)
        private XmppCommonClass.Person person;

        /**
         * With no inline flag, the entries are wrapped in one addresses element. If that element
         * is absent, the field stays null rather than empty.
         */
        @ElementList(name = "addresses", entry = "address", required = false)
        private ArrayList<Address> addresses;

        @Element(name = "request", required = false)
        private Request request;

        @Element(name = "delay", required = false)
        private Delay delay;

        /**
         * Why a friend is recommended (im-recommend), a number.
         */
        @Element(name = "reasoncode", required = false)
        private String reasoncode;

        /**
         * @return the wire string of the type, one of XmppConstant.MessageType's codeValue
         */
        public String getType() {
            // This returns null when the message carried no type attribute.
            return type;
        }

        public void setType(XmppConstant.MessageType type) {
            // A null type throws NullPointerException here. There is no way to clear the attribute
            // once it is set.
            this.type = type.codeValue;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public String getSubscribe() {
            return subscribe;
        }

        public void setSubscribe(String subscribe) {
            this.subscribe = subscribe;
        }

        public String getBody() {
            return body;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public String getFgnick() {
            return fgnick;
        }

        public void setFgnick(String fgnick) {
            this.fgnick = fgnick;
        }

        public Image getImage() {
            return image;
        }

        public void setImage(Image image) {
            this.image = image;
        }

        public Audio getAudio() {
            return audio;
        }

        public void setAudio(Audio audio) {
            this.audio = audio;
        }

        public Video getVideo() {
            return video;
        }

        public void setVideo(Video video) {
            this.video = video;
        }

        public Emoji getEmoji() {
            return emoji;
        }

        public void setEmoji(Emoji emoji) {
            this.emoji = emoji;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public XmppCommonClass.Person getPerson() {
            return person;
        }

        public void setPerson(XmppCommonClass.Person person) {
            this.person = person;
        }

        public List<Address> getAddresses() {
            // This returns the field itself, so changes to the returned list change what is
            // written. It is null when no addresses element was present or none was set.
            return addresses;
        }

        /**
         * The list is copied into the field's own list class, so simple-xml writes no class
         * attribute for it.
         */
        public void setAddresses(List<Address> addresses) {
            // A null list throws NullPointerException. The copy means later changes to the
            // caller's list do not reach the message.
            this.addresses = new ArrayList<Address>(addresses);
        }

        public Request getRequest() {
            return request;
        }

        public void setRequest(Request request) {
            this.request = request;
        }

        public Delay getDelay() {
            return delay;
        }

        public void setDelay(Delay delay) {
            this.delay = delay;
        }

        public String getReasoncode() {
            return reasoncode;
        }

        public void setReasoncode(String reasoncode) {
            this.reasoncode = reasoncode;
        }
    }

    /**
     * {@code <audio src="URL" playtime="secs" size="bytes"/>}
     */
    @Root(name = "audio", strict = false)
    public static class Audio {

        @Attribute(name = "src", required = false)
        private String src;

        /**
         * Playtime and size are kept as strings, so a non-numeric value does not fail the parse.
         * Callers that need numbers must convert them and handle the failure.
         */
        @Attribute(name = "playtime", required = false)
        private String playtime;

        @Attribute(name = "size", required = false)
        private String size;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getPlaytime() {
            return playtime;
        }

        public void setPlaytime(String playtime) {
            this.playtime = playtime;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }
    }

    /**
     * {@code <video src="URL" playtime="secs" size="bytes" thumbnail="URL"/>}
     */
    @Root(name = "video", strict = false)
    public static class Video {

        @Attribute(name = "src", required = false)
        private String src;

        @Attribute(name = "playtime", required = false)
        private String playtime;

        @Attribute(name = "size", required = false)
        private String size;

        @Attribute(name = "thumbnail", required = false)
        private String thumbnail;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getPlaytime() {
            return playtime;
        }

        public void setPlaytime(String playtime) {
            this.playtime = playtime;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }
    }

    /**
     * {@code <image src="URL" size="bytes"/>}
     */
    @Root(name = "image", strict = false)
    public static class Image {

        @Attribute(name = "src", required = false)
        private String src;

        @Attribute(name = "size", required = false)
        private String size;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }
    }

    /**
     * {@code <emoji ttid="exp_xx" alt="remark"/>}
     */
    @Root(name = "emoji", strict = false)
    public static class Emoji {

        /**
         * The ttid value is passed through as given and is not checked against any emoji set.
         */
        @Attribute(name = "ttid", required = false)
        private String ttid;

        @Attribute(name = "alt", required = false)
        private String alt;

        public String getTtid() {
            return ttid;
        }

        public void setTtid(String ttid) {
            this.ttid = ttid;
        }

        public String getAlt() {
            return alt;
        }

        public void setAlt(String alt) {
            this.alt = alt;
        }
    }

    /**
     * {@code <location longitude="" latitude="" desc="address"/>}
     */
    @Root(name = "location", strict = false)
    public static class Location {

        /**
         * Coordinates stay as strings for the same reason. Any parsing and range checking is left
         * to the caller.
         */
        @Attribute(name = "longitude", required = false)
        private String longitude;

        @Attribute(name = "latitude", required = false)
        private String latitude;

        @Attribute(name = "desc", required = false)
        private String desc;

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }

    /**
     * One recipient of a together-send: {@code <address type="to" jid=""/>}.
     */
    @Root(name = "address", strict = false)
    public static class Address {

        @Attribute(name = "type", required = false)
        private String type;

        /**
         * Together with type "to", this names one recipient of a together-send.
         */
        @Attribute(name = "jid", required = false)
        private String jid;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }
    }

    /**
     * Report the sender asks for: {@code <request type="delivery|read|all"/>}; no type means
     * delivery.
     */
    @Root(name = "request", strict = false)
    public static class Request {

        @Attribute(name = "type", required = false)
        private String type;

        public String getType() {
            // Null means no type was given, which the protocol treats as delivery. Callers must
            // map null to delivery themselves.
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Time an offline message was sent: {@code <delay stamp="yyyy-MM-dd'T'HH:mm:ss"/>}, UTC.
     */
    @Root(name = "delay", strict = false)
    public static class Delay {

        @Attribute(name = "stamp", required = false)
        private String stamp;

        public String getStamp() {
            // The format carries no zone. A parser left on the device zone shifts the time by that
            // zone's offset, for example by 8 hours at UTC+8, so the zone must be set to UTC
            // explicitly.
            return stamp;
        }

        public void setStamp(String stamp) {
            this.stamp = stamp;
        }
    }

    /**
     * One item of a friend-broadcast push (im-fndbrdcst): {@code <item id="FEEDID"/>}.
     */
    @Root(name = "item", strict = false)
    public static class BroadcastItem {

        /**
         * Id of the new feed.
         */
        @Attribute(name = "id", required = false)
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * One item of a comment push (im-fndcmnt):
     * {@code <item><cmnt><feedID>FEEDID</feedID></cmnt></item>}.
     */
    @Root(name = "item", strict = false)
    public static class CommentItem {

        /**
         * This class and BroadcastItem both read an item element. The class the caller picks
         * decides which layout is read. With strict = false and no required fields, the wrong pick
         * gives null fields instead of an error.
         */
        @Element(name = "cmnt", required = false)
        private Cmnt cmnt;

        public Cmnt getCmnt() {
            return cmnt;
        }

        public void setCmnt(Cmnt cmnt) {
            this.cmnt = cmnt;
        }

        /**
         * The comment: the feed it was made on.
         */
        @Root(name = "cmnt", strict = false)
        public static class Cmnt {

            /**
             * The element name is case-sensitive. An element named feedid would be skipped and
             * leave this null.
             */
            @Element(name = "feedID", required = false)
            private String feedID;

            public String getFeedID() {
                return feedID;
            }

            public void setFeedID(String feedID) {
                this.feedID = feedID;
            }
        }
    }
}
