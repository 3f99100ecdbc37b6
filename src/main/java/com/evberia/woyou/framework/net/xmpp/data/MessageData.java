package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Commands of the message component {470DDA2C-3EAB-43db-AEFC-9169069B485C}.
 */
public class MessageData {

    /**
     * Command 312: send a message. The return (BaseRetData.MessageSend) gives its sequence; the
     * engine then sends 4111 with the result, and 4107 with the peer's reports when report is
     * "all".
     */
    @Root(name = "msg-send", strict = false)
    public static class MessageSendCmdData extends SimpleXmlCmdData {

        /**
         * Both to and from are child elements of msg-send, not attributes. A null value is left
         * out when writing.
         */
        @Element(name = "to", required = false)
        private String to;

        @Element(name = "from", required = false)
        private String from;

        /**
         * Reports wanted from the receiver ("all"); none when absent.
         */
        @Element(name = "report", required = false)
        private String report;

        /**
         * The nested class's root name, message, matches this element name, so the element is
         * written as message.
         */
        @Element(name = "message", required = false)
        private MessageCommonClass.CommonMessageData message;

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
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

        public MessageCommonClass.CommonMessageData getMessage() {
            return message;
        }

        public void setMessage(MessageCommonClass.CommonMessageData message) {
            this.message = message;
        }
    }

    /**
     * Command 313: report a received message (by its sequence) to its sender:
     * "received", "read" or "recvandread". The sender gets it as 4107.
     */
    @Root(name = "msg-report", strict = false)
    public static class MessageReportCmdData extends SimpleXmlCmdData {

        /**
         * This is the sequence of the message being reported, as a string. Without it, the report
         * cannot be matched to the original send.
         */
        @Element(name = "id", required = false)
        private String id;

        @Element(name = "to", required = false)
        private String to;

        /**
         * Expected values are "received", "read" or "recvandread". Other strings are sent
         * unchecked.
         */
        @Element(name = "report", required = false)
        private String report;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public String getReport() {
            return report;
        }

        public void setReport(String report) {
            this.report = report;
        }
    }
}
