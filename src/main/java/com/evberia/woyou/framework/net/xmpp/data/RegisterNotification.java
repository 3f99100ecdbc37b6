/*
 * Data holder that Simple XML fills from a "reg" element, exposing its optional error code, JID,
 * error reason and time stamp through plain getters and setters.
 */
package com.evberia.woyou.framework.net.xmpp.data;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false lets parsing skip child elements or attributes not mapped here instead of
 * failing.
 */
@Root(name = "reg",strict = false)
public class RegisterNotification {

    /**
     * Because it is an optional int, a missing error-code element leaves this at 0.
     */
    @Element(name="error-code",required = false)
    private int errorCode;

    @Element(name="jid",required = false)
    private String jid;

    @Element(name="error-reason",required = false)
    private String errorReason;

    @Element(name = "time-stamp",required = false)
    private String timeStamp;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }
}
