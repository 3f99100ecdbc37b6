package com.evberia.woyou.framework.net.xmpp.data;

/**
 * xmpp common constant
 */
public class XmppConstant {

    /**
     * codeValue is the wire string for each type; lookups that compare against incoming stanza
     * types depend on these exact literals.
     */
    public static enum MessageType {
        /**
         * sub-category of chat
         */
        IM_CHAT("chat"), IM_SM("IM-SM"), IM_SM_SEND("sm"), // 私聊相关
        IM_USAGE("im-usage"), IM_LOCSHARE("im-locshare"), IM_CONTACT("im-contact"), IM_EM("im-em"), IM_FNDBRDCST("im-fndbrdcst"), IM_FNDCMNT("im-fndcmnt"), IM_RECOMMEND(
                "im-recommend"), // 点对点消息

        /**
         * IM-Specific sub-category
         */
        IM_SYS("im-sys"), // 系统消息

        /**
         * GroupChat related, is the self difined type, only used for inner invoking
         */
        IM_GP_PUBLIC("im-gp-public"), IM_GP_PRIVATE("im-gp-private"), IM_GP_CHAT("groupchat"), IM_GP_LOCSHARE("im-gp-locshare"), IM_GP_HEADLINE("headline");

        /**
         * The string is stored verbatim; several constants share lowercase XMPP names such as
         * "chat", "groupchat" and "headline".
         */
        MessageType(String msgType) {
            codeValue = msgType;
        }

        public String codeValue;
    }
}
