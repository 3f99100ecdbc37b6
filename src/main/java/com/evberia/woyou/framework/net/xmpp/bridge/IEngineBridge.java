package com.evberia.woyou.framework.net.xmpp.bridge;

/**
 * XMPP引擎的接口：按组件GUID和命令ID执行命令，按通知ID订阅组件的通知
 */
public interface IEngineBridge {

    /**
     * 设置通知监听，引擎的所有通知都交给它
     * 
     * @param listener 通知监听
     */
    void setListener(IEngineListener listener);

    /**
     * 初始化引擎框架
     * 
     * @return 0表示成功
     */
    int initializeFrame();

    /**
     * 加载组件动态库
     * 
     * @param soPath 动态库路径
     * @return 0表示成功
     */
    int loadComponent(String soPath);

    /**
     * 执行命令
     * 
     * @param comId 组件GUID
     * @param cmdId 命令ID
     * @param data 命令数据(xml)
     * @return 命令的同步返回(xml)
     */
    String executeCommand(String comId, int cmdId, String data);

    /**
     * 订阅组件的通知
     * 
     * @param comId 组件GUID
     * @param notifyId 通知ID
     * @return 0表示成功
     */
    int subNotify(String comId, int notifyId);

    /**
     * 取消订阅组件的通知
     * 
     * @param comId 组件GUID
     * @param notifyId 通知ID
     * @return 0表示成功
     */
    int unSubNotify(String comId, int notifyId);
}
