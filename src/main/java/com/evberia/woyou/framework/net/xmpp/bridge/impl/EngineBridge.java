package com.evberia.woyou.framework.net.xmpp.bridge.impl;

import com.evberia.woyou.framework.net.xmpp.bridge.IEngineBridge;
import com.evberia.woyou.framework.net.xmpp.bridge.IEngineListener;

/**
 * 进程内唯一的XMPP引擎桥，Java与native引擎之间的JNI类；native方法按本类的包名和类名绑定，
 * 包名和类名不可改动。native侧通过executeCallback回调通知。
 */
public class EngineBridge implements IEngineBridge {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static EngineBridge instance = new EngineBridge();

    /**
     * 通知监听
     */
    private IEngineListener mListener;

    public static IEngineBridge getInstance() {
        return instance;
    }

    private EngineBridge() {
    }

    @Override
    public void setListener(IEngineListener listener) {
        // Takes effect for the next notification; null drops notifications.
        mListener = listener;
    }

    /**
     * Native methods throw UnsatisfiedLinkError until the library that binds them is loaded.
     */
    @Override
    public native int initializeFrame();

    @Override
    public native int loadComponent(String soPath);

    @Override
    public native String executeCommand(String comId, int cmdId, String data);

    @Override
    public native int subNotify(String comId, int notifyId);

    @Override
    public native int unSubNotify(String comId, int notifyId);

    /**
     * 由native侧调用：把每个通知交给监听，返回空串
     */
    public String executeCallback(String componentID, int notifyID, String notificationData) {
        // Read once into a local, so a setListener on another thread between check and call cannot
        // leave it null.
        IEngineListener listener = mListener;
        if (listener != null) {
            listener.notifyCallback(componentID, notifyID, notificationData);
        }
        // The native side always gets "", whatever the listener does.
        return "";
    }
}
