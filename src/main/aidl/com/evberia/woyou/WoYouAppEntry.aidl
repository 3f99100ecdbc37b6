package com.evberia.woyou;

/**
 * 服务回调客户端的接口：服务通过它把事件和XMPP通知送到UI进程
 */
interface WoYouAppEntry {

    /**
     * 通知UI事件
     * @param eventType 事件类型
     * @param content 事件内容
     */
    void notifyMessage(int eventType, String content);

    /**
     * 转发XMPP组件的通知
     * @param componentId 组件ID
     * @param notifyId 通知ID
     * @param data 通知内容(xml)
     */
    void notifyXMPPMessage(String componentId, int notifyId, String data);
}
