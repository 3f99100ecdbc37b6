/*
 * Contract for objects that serialize their own data into an XML command string.
 */
package com.evberia.woyou.framework.net.xmpp.data;

public interface XmlCmdData {
    /**
     * 将这些数据打包成xml
     */
    public String makeCmdData();
}
