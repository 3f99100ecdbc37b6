package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Notifications of the presence component {6FFFB8F1-7469-4246-B57C-E2B7B1049E31}, parsed by
 * PresenceServiceManager. "from" is always the other party's JID; error-code 0 is success.
 */
public class PresenceNotification {

    /**
     * Elements common to the presence notifications.
     */
    @Root(name = "presence-ntf", strict = false)
    public static class BaseNtf {

        /**
         * Primitive int, so a notification without error-code reads as 0, which is success.
         * BaseNtf, PresenceInfoNtf and PresenceNtf share the root name presence-ntf, so the class
         * passed to the parser, not the root, decides which fields are read.
         */
        @Element(name = "error-code", required = false)
        private int errorCode;

        /**
         * Null when the element is absent; callers must check before using it as a JID.
         */
        @Element(name = "from", required = false)
        private String from;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }

    /**
     * The presence element some notifications carry:
     * {@code <presence type=".."><reason/><oresence/><person/><delay stamp=""/></presence>}.
     */
    @Root(name = "presence", strict = false)
    public static class PresenceInfo {

        /**
         * "uavailable" (sic, as PresenceServiceManager compares it) marks a friend going offline.
         */
        @Attribute(name = "type", required = false)
        private String type;

        /**
         * Filled for a friend request (4099) and null in other notifications that omit it.
         */
        @Element(name = "reason", required = false)
        private String reason;

        /**
         * How the friend was added; "3" means by phone number.
         */
        @Element(name = "oresence", required = false)
        private String oresence;

        /**
         * Only the attributes present in the XML are set; the others stay null.
         */
        @Element(name = "person", required = false)
        private XmppCommonClass.Person person;

        /**
         * Null when the presence element has no delay child.
         */
        @Element(name = "delay", required = false)
        private MessageCommonClass.Delay delay;

        /**
         * Compared as text, so spelling and case must match the wire exactly.
         */
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }

        /**
         * Text, so "3" is compared as a string, not as a number.
         */
        public String getOresence() {
            return oresence;
        }

        public void setOresence(String oresence) {
            this.oresence = oresence;
        }

        public XmppCommonClass.Person getPerson() {
            return person;
        }

        public void setPerson(XmppCommonClass.Person person) {
            this.person = person;
        }

        public MessageCommonClass.Delay getDelay() {
            return delay;
        }

        public void setDelay(MessageCommonClass.Delay delay) {
            this.delay = delay;
        }
    }

    /**
     * Base of the notifications that carry a presence element.
     */
    @Root(name = "presence-ntf", strict = false)
    public static class PresenceInfoNtf extends BaseNtf {

        /**
         * Null when the notification has no presence element.
         */
        @Element(name = "presence", required = false)
        private PresenceInfo presence;

        public PresenceInfo getPresence() {
            return presence;
        }

        public void setPresence(PresenceInfo presence) {
            this.presence = presence;
        }
    }

    /**
     * 4096: a friend's presence or card changed (type, person{nick, sign, logo}).
     */
    @Root(name = "presence-ntf", strict = false)
    public static class PresenceNtf extends PresenceInfoNtf {
    }

    /**
     * 4098: result of my friend request (100 = the other side allows no adding).
     */
    @Root(name = "friend-add-ntf", strict = false)
    public static class FriendAddNtf extends BaseNtf {
    }

    /**
     * 4099: someone asks to be my friend (reason, person{nick, logo}, delay).
     */
    @Root(name = "friend-adding-ntf", strict = false)
    public static class FriendAddingNtf extends PresenceInfoNtf {
    }

    /**
     * 4100: a friend request was accepted (oresence, person{mobile}).
     */
    @Root(name = "friend-added-ntf", strict = false)
    public static class FriendAddedNtf extends PresenceInfoNtf {
    }

    /**
     * 4101: my friend request was refused.
     */
    @Root(name = "friend-add-declined-ntf", strict = false)
    public static class FriendAddDeclinedNtf extends BaseNtf {
    }

    /**
     * 4102: result of my answer to a friend request.
     */
    @Root(name = "friend-confirm-ntf", strict = false)
    public static class FriendAddingConfirmNtf extends BaseNtf {
    }

    /**
     * 4103: result of my friend removal.
     */
    @Root(name = "friend-remove-ntf", strict = false)
    public static class FriendRemoveNtf extends BaseNtf {
    }

    /**
     * 4104: a friend removed me.
     */
    @Root(name = "friend-removed-ntf", strict = false)
    public static class FriendRemovedNtf extends BaseNtf {
    }
}
