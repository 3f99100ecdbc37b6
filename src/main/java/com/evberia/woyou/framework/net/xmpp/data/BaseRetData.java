package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Synchronous return value of IEngineBridge.executeCommand:
 * {@code <result><ret>0</ret>[<id>SEQUENCE</id>]</result>}. ret 0 means the engine accepted the
 * command; the outcome itself comes later as a notification.
 */
@Root(name = "result", strict = false)
public class BaseRetData {

    /**
     * Optional element: when absent, ret stays 0.
     */
    @Element(name = "ret", required = false)
    private int ret;

    /**
     * A reply without ret also reads 0, that is, as accepted. With strict = false, elements a
     * class does not map, such as id, are ignored.
     */
    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    /**
     * Return of the register component (101 register, 102 deregister).
     */
    @Root(name = "result", strict = false)
    public static class Register extends BaseRetData {
    }

    /**
     * Return of the presence component (201-205).
     */
    @Root(name = "result", strict = false)
    public static class Presence extends BaseRetData {
    }

    /**
     * Return of 312 (send message); id is the server sequence that the later 4111 and 4107
     * notifications carry.
     */
    @Root(name = "result", strict = false)
    public static class MessageSend extends BaseRetData {

        /**
         * Null when the reply has no id; the later 4111 and 4107 notifications then cannot be
         * matched by sequence.
         */
        @Element(name = "id", required = false)
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    /**
     * Return of 313 (send report).
     */
    @Root(name = "result", strict = false)
    public static class MessageReport extends BaseRetData {
    }

    /**
     * Return of the group component's commands; for 433 (send group message) id is the
     * sequence that the later 4130/4138 notification carries.
     */
    @Root(name = "result", strict = false)
    public static class Group extends BaseRetData {

        /**
         * Null when the reply carries no id.
         */
        @Element(name = "id", required = false)
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
