package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Commands of the presence component {6FFFB8F1-7469-4246-B57C-E2B7B1049E31}. Each carries the
 * JIDs as {@code <from>} and {@code <to>} elements.
 */
public class PresenceData {

    /**
     * Fields common to the presence commands.
     */
    public abstract static class PresenceCmdData extends SimpleXmlCmdData {

        /**
         * Every presence command inherits from and to. When either is null, the element is left
         * out of the written XML.
         */
        @Element(name = "from", required = false)
        private String from;

        @Element(name = "to", required = false)
        private String to;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getTo() {
            return to;
        }

        public void setTo(String to) {
            this.to = to;
        }
    }

    /**
     * Command 201: publish my presence.
     */
    @Root(name = "publish", strict = false)
    public static class PublishCmdData extends PresenceCmdData {

        /**
         * Holds the wire string set through setShow, not the enum.
         */
        @Element(name = "show", required = false)
        private String show;

        @Element(name = "status", required = false)
        private String status;

        /**
         * Text sent as given; no numeric range is checked here.
         */
        @Element(name = "priority", required = false)
        private String priority;

        @Element(name = "device", required = false)
        private PresenceCommonClass.DeviceData device;

        /**
         * @return the wire string of the show value, e.g. "online"
         */
        public String getShow() {
            return show;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void setShow(PresenceCommonClass.Show show) {
            this.show = show.codeValue;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getPriority() {
            return priority;
        }

        public void setPriority(String priority) {
            this.priority = priority;
        }

        public PresenceCommonClass.DeviceData getDevice() {
            return device;
        }

        public void setDevice(PresenceCommonClass.DeviceData device) {
            this.device = device;
        }
    }

    /**
     * Command 202: publish that I go offline.
     */
    @Root(name = "unavailable", strict = false)
    public static class UnavailableCmdData extends PresenceCmdData {
    }

    /**
     * Command 203: ask "to" to become my friend; the engine answers me with 4098 and tells "to"
     * with 4099.
     */
    @Root(name = "friend-add", strict = false)
    public static class FriendAddCmdData extends PresenceCmdData {

        /**
         * Optional like every field here; a null reason or person is simply left out of the XML.
         */
        @Element(name = "reason", required = false)
        private String reason;

        @Element(name = "person", required = false)
        private XmppCommonClass.Person person;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        public XmppCommonClass.Person getPerson() {
            return person;
        }

        public void setPerson(XmppCommonClass.Person person) {
            this.person = person;
        }
    }

    /**
     * Command 204: accept or refuse a friend request; the engine answers me with 4102 and tells
     * the asker with 4100 (accepted) or 4101 (refused).
     */
    @Root(name = "friend-confirm", strict = false)
    public static class FriendAddingConfirmCmdData extends PresenceCmdData {

        /**
         * Answer to a friend request; codeValue is the wire string.
         */
        public static enum Type {
            /**
             * The enum constant names differ in case from the wire strings; only codeValue is
             * written.
             */
            SUBSCRIBED("subscribed"), UNSUBSCRIBED("unsubscribed");

            public String codeValue;

            Type(String type) {
                codeValue = type;
            }
        }

        /**
         * Holds "subscribed" or "unsubscribed" as text once set through setType; null until then.
         */
        @Element(name = "type", required = false)
        private String type;

        /**
         * @return "subscribed" or "unsubscribed"
         */
        public String getType() {
            return type;
        }

        /**
         * A null argument throws NullPointerException.
         */
        public void setType(Type type) {
            this.type = type.codeValue;
        }
    }

    /**
     * Command 205: remove the friend "to"; the engine answers me with 4103 and tells "to" with
     * 4104.
     */
    @Root(name = "friend-remove", strict = false)
    public static class FriendRemoveCmdData extends PresenceCmdData {
    }
}
