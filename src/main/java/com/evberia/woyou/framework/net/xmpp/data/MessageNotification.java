package com.evberia.woyou.framework.net.xmpp.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Notifications of the message component {470DDA2C-3EAB-43db-AEFC-9169069B485C}. WoYouService
 * routes them by the type attribute of their message element: im-em to EmailServiceManager,
 * im-fndbrdcst and im-fndcmnt to BroadcastServiceManager, the rest (and those without a message
 * element) to Messenger.
 */
public class MessageNotification {

    /**
     * 4106 / 4112: a message arrived. id is the server sequence used in the reports sent back;
     * from is the sender's JID.
     */
    @Root(name = "message-ntf", strict = false)
    public static class MessageReceivedNtf {

        /**
         * Primitive int, so a message-ntf without error-code leaves 0, the same value as an
         * explicit 0. A non-numeric value makes the whole read fail.
         */
        @Element(name = "error-code", required = false)
        private int errorCode;

        /**
         * Kept as text, so the sequence is carried as received, with no numeric parsing or range.
         */
        @Element(name = "id", required = false)
        private String id;

        @Element(name = "from", required = false)
        private String from;

        /**
         * Null when the notification has no message element; such notifications go to Messenger.
         */
        @Element(name = "message", required = false)
        private MessageCommonClass.CommonMessageData message;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public MessageCommonClass.CommonMessageData getMessage() {
            return message;
        }

        public void setMessage(MessageCommonClass.CommonMessageData message) {
            this.message = message;
        }
    }

    /**
     * 4111: result of a sent message. id is the sequence the 312 return gave; from is the
     * peer's JID.
     */
    @Root(name = "message-send-ntf", strict = false)
    public static class MessageSendNtf {

        /**
         * As in MessageReceivedNtf, an absent error-code leaves 0.
         */
        @Element(name = "error-code", required = false)
        private int errorCode;

        @Element(name = "id", required = false)
        private String id;

        @Element(name = "from", required = false)
        private String from;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }

    /**
     * 4107: the peer's report on a message I sent: "received", "read" or "recvandread".
     */
    @Root(name = "message-report-ntf", strict = false)
    public static class MessageReportedNtf {

        @Element(name = "id", required = false)
        private String id;

        @Element(name = "from", required = false)
        private String from;

        /**
         * Plain string, not an enum, so values other than the three listed arrive unchanged and
         * must be compared as text.
         */
        @Element(name = "report", required = false)
        private String report;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getReport() {
            return report;
        }

        public void setReport(String report) {
            this.report = report;
        }
    }

    /**
     * 4110: mail summary, {@code <message type="im-em"><email-body>..</email-body></message>};
     * the body holds 7 comma-separated fields (EmailServiceManager).
     */
    @Root(name = "email-ntf", strict = false)
    public static class EmailNtf {

        @Element(name = "message", required = false)
        private EmailMessage message;

        public EmailMessage getMessage() {
            return message;
        }

        public void setMessage(EmailMessage message) {
            this.message = message;
        }

        /**
         * Each notification has its own message class, so email-body is mapped here and event in
         * the broadcast and comment classes. The type attribute is only stored, never checked
         * against the class.
         */
        @Root(name = "message", strict = false)
        public static class EmailMessage {

            @Attribute(name = "type", required = false)
            private String type;

            /**
             * The whole comma-separated body stays one string here; nothing in this class splits
             * it or counts its fields.
             */
            @Element(name = "email-body", required = false)
            private String emailBody;

            public String getType() {
                return type;
            }

            /**
             * Takes the enum but stores its wire string, so getType() returns a String. A null
             * argument throws NullPointerException.
             */
            public void setType(XmppConstant.MessageType type) {
                this.type = type.codeValue;
            }

            public String getEmailBody() {
                return emailBody;
            }

            public void setEmailBody(String emailBody) {
                this.emailBody = emailBody;
            }
        }
    }

    /**
     * 4108: a friend published a broadcast:
     * {@code <message type="im-fndbrdcst"><event><items><item id=""/>..</items></event></message>}.
     */
    @Root(name = "broadcast-ntf", strict = false)
    public static class BroadcastNtf {

        @Element(name = "message", required = false)
        private BroadcastMessage message;

        public BroadcastMessage getMessage() {
            return message;
        }

        public void setMessage(BroadcastMessage message) {
            this.message = message;
        }

        @Root(name = "message", strict = false)
        public static class BroadcastMessage {

            @Attribute(name = "type", required = false)
            private String type;

            @Element(name = "event", required = false)
            private BroadcastEvent event;

            public String getType() {
                return type;
            }

            /**
             * Stores type.codeValue, as EmailMessage does; null throws NullPointerException.
             */
            public void setType(XmppConstant.MessageType type) {
                this.type = type.codeValue;
            }

            public BroadcastEvent getEvent() {
                return event;
            }

            public void setEvent(BroadcastEvent event) {
                this.event = event;
            }
        }

        @Root(name = "event", strict = false)
        public static class BroadcastEvent {

            /**
             * Null when the items element is absent, so getItems() may return null rather than an
             * empty list.
             */
            @ElementList(name = "items", entry = "item", required = false)
            private ArrayList<MessageCommonClass.BroadcastItem> items;

            /**
             * Returns the held list itself; changes made by the caller change this object.
             */
            public List<MessageCommonClass.BroadcastItem> getItems() {
                return items;
            }

            /**
             * The list is copied, see CommonMessageData.setAddresses.
             */
            public void setItems(List<MessageCommonClass.BroadcastItem> items) {
                // A null argument throws NullPointerException from the ArrayList copy constructor.
                // Later changes to the caller's list do not reach this object.
                this.items = new ArrayList<MessageCommonClass.BroadcastItem>(items);
            }
        }
    }

    /**
     * 4109: someone commented on my broadcast:
     * {@code <message type="im-fndcmnt"><event><items>}
     * {@code <item><cmnt><feedID/></cmnt></item>..</items></event></message>}.
     */
    @Root(name = "comment-ntf", strict = false)
    public static class CommentNtf {

        @Element(name = "message", required = false)
        private CommentMessage message;

        public CommentMessage getMessage() {
            return message;
        }

        public void setMessage(CommentMessage message) {
            this.message = message;
        }

        @Root(name = "message", strict = false)
        public static class CommentMessage {

            @Attribute(name = "type", required = false)
            private String type;

            @Element(name = "event", required = false)
            private CommentEvent event;

            public String getType() {
                return type;
            }

            /**
             * Stores type.codeValue; null throws NullPointerException.
             */
            public void setType(XmppConstant.MessageType type) {
                this.type = type.codeValue;
            }

            public CommentEvent getEvent() {
                return event;
            }

            public void setEvent(CommentEvent event) {
                this.event = event;
            }
        }

        @Root(name = "event", strict = false)
        public static class CommentEvent {

            /**
             * Null when items is absent, as in BroadcastEvent.
             */
            @ElementList(name = "items", entry = "item", required = false)
            private ArrayList<MessageCommonClass.CommentItem> items;

            /**
             * Returns the held list, not a copy.
             */
            public List<MessageCommonClass.CommentItem> getItems() {
                return items;
            }

            /**
             * The list is copied, see CommonMessageData.setAddresses.
             */
            public void setItems(List<MessageCommonClass.CommentItem> items) {
                // Null throws NullPointerException; the caller's list is copied, not kept.
                this.items = new ArrayList<MessageCommonClass.CommentItem>(items);
            }
        }
    }
}
