/*
 * Models VoIP signalling messages exchanged as XML. Incoming voip elements are read into instances
 * through the annotated fields and the setters. setFrom also derives the bare remote account from
 * the sender address. Two static builders produce outgoing XML strings: one starts a voice call
 * and one replies with a result or an error. Both builders use Config's current user account as
 * the sender and add the same fixed domain and resource suffix to bare account names. The enums
 * supply the code values that are written into, or compared against, these messages.
 */
package com.evberia.woyou.logic.xml;

import com.evberia.woyou.ui.util.Messages;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.xml.annotation.XmlElement;
import com.evberia.woyou.utils.xml.annotation.XmlRootElement;

@XmlRootElement(name = "voip")
public class VoipXml {
    /**
     * The first three constants take their numbers from Messages.VoipMsgStatus. Each of the rest
     * carries the number in its own name.
     */
    public enum ErrorCode {
        /** IQ 消息超时 */
        ERROR_TIME_OUT_IQ(
                Messages.VoipMsgStatus.MSGSTATUS_CALL_IQTIMEOUT.codeValue),

        /** 未回复超时 */
        ERROR_TIME_OUT_VOIP(
                Messages.VoipMsgStatus.MSGSTATUS_CALL_TIMEOUT.codeValue),

        /** 未接听超时 */
        ERROR_TIME_OUT_ALERTING(
                Messages.VoipMsgStatus.MSGSTATUS_CALL_ALERTINGTIMEOUT
                        .codeValue),

        ERROR_CODE_206000016(206000016),

        ERROR_CODE_206000017(206000017),

        ERROR_CODE_206000021(206000021),

        ERROR_CODE_206000022(206000022),

        ERROR_CODE_206000023(206000023);

        private int codeValue;

        private ErrorCode(int codeValue) {
            this.codeValue = codeValue;
        }

        public int getCodeValue() {
            return codeValue;
        }
    }

    public enum ErrorType {
        /**
         * Its value "cancel" is the string used for the error-type element.
         */
        TYPE_CANCAL("cancel");

        private String codeValue;

        private ErrorType(String codeValue) {
            this.codeValue = codeValue;
        }

        public String getCodeValue() {
            return codeValue;
        }
    }

    /**
     * getReplyXml writes these values into the type element of a reply.
     */
    public enum ResultType {
        RESULT("result"), ERROR("error");

        private String codeValue;

        private ResultType(String codeValue) {
            this.codeValue = codeValue;
        }

        public String getCodeValue() {
            return codeValue;
        }
    }

    /**
     * Incoming XML is matched on the element names given in these annotations.
     */
    @XmlElement(name = "callType")
    private String callType;

    @XmlElement(name = "error-code")
    private String errorCode;

    @XmlElement(name = "error-reson")
    private String errorReason;

    @XmlElement(name = "error-type")
    private String errorType;

    private String addr;

    private String from;

    @XmlElement(name = "session-id")
    private String sessionId;

    private String to;

    private String type;

    /**
     * Not read from XML directly. setFrom fills it with the part of the sender address before the
     * "@".
     */
    private String accountRemote;

    /**
     * Builds a reply addressed to a bare account. For RESULT, errorArgs are ignored. For ERROR,
     * errorArgs must hold at least three values, in the order error type, error code, error
     * reason; fewer throws ArrayIndexOutOfBoundsException. Example: to "bob", session "s1", RESULT
     * gives a voip element with the from and to addresses, session-id s1 and type "result".
     */
    public static String getReplyXml(String to, String sessionId,
            ResultType result, String... errorArgs) {
        StringBuilder data = new StringBuilder();
        data.append("<voip>");
        data.append("<from>");
        data.append(Config.getInstance().getUserAccount()).append(
                "@im.chat.example/woclient");
        data.append("</from>");
        data.append("<to>");
        data.append(to).append("@im.chat.example/woclient");
        data.append("</to>");
        data.append("<session-id>").append(sessionId).append("</session-id>");
        data.append("<type>").append(result.getCodeValue()).append("</type>");
        if (result == ResultType.ERROR) {
            data.append("<error-type>")
                    .append(errorArgs[0])
                    .append("</error-type>")
                    .append("<error-code>")
                    .append(errorArgs[1])
                    .append("</error-code>")
                    .append("<error-reason>")
                    .append(errorArgs[2]).append("</error-reason>");
        }
        data.append("</voip>");
        return data.toString();
    }

    /**
     * Builds the call start message. The call type is fixed to voip-voice, the time-out value is
     * fixed to 150, and the caller's login address goes into addr.
     */
    public static String getInitialXml(String remoteAccount, String voipLoginIp) {
        StringBuilder data = new StringBuilder();
        data.append("<voip>");
        data.append("<from>").append(Config.getInstance().getUserAccount())
                .append("@im.chat.example/woclient").append("</from>");
        data.append("<to>").append(remoteAccount).append("@im.chat.example/woclient")
                .append("</to>");
        data.append("<call-type>").append("voip-voice")
                .append("</call-type>");
        data.append("<time-out>").append("150").append("</time-out>");
        data.append("<addr>").append(voipLoginIp).append("</addr>");
        data.append("</voip>");
        return data.toString();
    }

    public String getFrom() {
        return from;
    }

    /**
     * Example: from "bob@host/res" sets accountRemote to "bob". A null from leaves accountRemote
     * unchanged. A non-null value with no "@" makes indexOf return -1, so substring throws
     * StringIndexOutOfBoundsException.
     */
    public void setFrom(String from) {
        this.from = from;
        if (this.from != null) {
            accountRemote = this.from.substring(0, this.from.indexOf("@"));
        }
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getAccountRemote() {
        return accountRemote;
    }

    public void setAccountRemote(String accountRemote) {
        this.accountRemote = accountRemote;
    }
}
