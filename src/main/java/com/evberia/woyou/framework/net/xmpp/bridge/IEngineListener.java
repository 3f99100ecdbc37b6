package com.evberia.woyou.framework.net.xmpp.bridge;

/**
 * XMPP引擎的通知监听，可能在引擎的任意线程上回调
 */
public interface IEngineListener {

    /**
     * 收到已订阅的通知
     * 
     * @param componentID 组件GUID
     * @param notifyID 通知ID
     * @param notificationData 通知内容(xml)
     */
    void notifyCallback(String componentID, int notifyID, String notificationData);
}
