package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Commands of the register component {1554897C-C433-40b5-ACC8-1F54E8BF2CB6}; the engine answers
 * them with the notifications 4096 (register) and 4097 (deregister), see RegisterNotification.
 */
public class RegisterData {

    /**
     * Command 101: log on to the XMPP server.
     */
    @Root(name = "reg", strict = false)
    public static class RegisterCmdData extends SimpleXmlCmdData {

        /**
         * Kind of client that registers; codeValue is the wire string.
         */
        public static enum ClientType {
            MOBILE("mobile");

            public String codeValue;

            ClientType(String clientType) {
                codeValue = clientType;
            }
        }

        @Element(name = "client-type", required = false)
        private String clientType;

        @Element(name = "jid", required = false)
        private String jid;

        /**
         * Kept as text and written as given; nothing here checks that it is a number.
         */
        @Element(name = "max-heartbeat-count", required = false)
        private String maxHeartbeatCount;

        @Element(name = "server-ip", required = false)
        private String serverIp;

        /**
         * Text, like server-ip; no port range is checked here.
         */
        @Element(name = "server-port", required = false)
        private String serverPort;

        /**
         * Written as is into the command XML. makeCmdData's failure log names only the class,
         * never this value.
         */
        @Element(name = "auth-token", required = false)
        private String authToken;

        /**
         * Primitive boolean, so use-tls is always written, as "false" until set.
         */
        @Element(name = "use-tls", required = false)
        private boolean useTls;

        /**
         * Like use-tls, always written and false by default.
         */
        @Element(name = "use-zlib", required = false)
        private boolean useZlib;

        /**
         * @return the wire string of the client type, e.g. "mobile"
         */
        public String getClientType() {
            return clientType;
        }

        /**
         * Stores clientType.codeValue; a null argument throws NullPointerException.
         */
        public void setClientType(ClientType clientType) {
            this.clientType = clientType.codeValue;
        }

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }

        public String getMaxHeartbeatCount() {
            return maxHeartbeatCount;
        }

        public void setMaxHeartbeatCount(String maxHeartbeatCount) {
            this.maxHeartbeatCount = maxHeartbeatCount;
        }

        public String getServerIp() {
            return serverIp;
        }

        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }

        public String getServerPort() {
            return serverPort;
        }

        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }

        public String getAuthToken() {
            return authToken;
        }

        public void setAuthToken(String authToken) {
            this.authToken = authToken;
        }

        public boolean isUseTls() {
            return useTls;
        }

        public void setUseTls(boolean useTls) {
            this.useTls = useTls;
        }

        public boolean isUseZlib() {
            return useZlib;
        }

        public void setUseZlib(boolean useZlib) {
            this.useZlib = useZlib;
        }
    }

    /**
     * Command 102: log off; the engine then sends 4097.
     */
    @Root(name = "dereg", strict = false)
    public static class DeregisterCmdData extends SimpleXmlCmdData {

        /**
         * Deregister carries only the JID; a null jid is left out of the XML.
         */
        @Element(name = "jid", required = false)
        private String jid;

        public String getJid() {
            return jid;
        }

        public void setJid(String jid) {
            this.jid = jid;
        }
    }
}
