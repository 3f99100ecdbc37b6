package com.evberia.woyou.framework.service;

import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.logic.im.Message;

/**
 * 客户端调用服务的接口：登录、注销、收发消息、执行XMPP命令
 */
interface WoYouServiceEntry {

    /**
     * 保存客户端回调接口
     */
    void registerCallback(WoYouAppEntry entry);

    /**
     * 获得用户状态
     */
    int getUserStatus();

    /**
     * 用户登录
     */
    boolean doLogin(String passport, String password, String verifyCode, long delay);

    /**
     * xmpp注销
     */
    String deregister();

    /**
     * 获得上传进度
     */
    int getUploadProgress(String id);

    /**
     * 发送消息
     */
    boolean sendMessage(in Message message);

    /**
     * 订阅通知
     */
    int subNotify(String comId, int notifyId);

    /**
     * 取消订阅通知
     */
    int unSubNotify(String comId, int notifyId);

    /**
     * 执行命令
     */
    String executeCommand(String comId, int cmdId, String data);

    /**
     * 注销登录
     */
    int doLogout();

    /**
     * 设置Aas服务地址
     */
    void setAas_url(String aasUrl);

    /**
     * 重置用户状态
     */
    void resetUserStatus();

    /**
     * 重新注册通知
     */
    void registerNewEntry();

    /**
     * 刷新token
     */
    void getNewToken();

    /**
     * 获得AasResult
     */
    AasResult getAasResult();

    /**
     * 是否显示消息通知
     */
    boolean showMsgNotification();
}
