/*
 * String keys for VoIP call intent actions and extras. A sender and a receiver of a call intent
 * must use the same constants for the values to match.
 */
package com.evberia.woyou.ui.util;

/**
 * 语音相关Intents的常量定义
 *
 */
public class Intents {
	/**语音来电動作名*/
    public static final String ACTION_VOIP_CALL_IN = "ACTION_CALL_IN";
    public static final String TAG = "";
    
    /** 语音来电手机号码*/
    public static final String EXTRA_VOIP_PHONE_NUMBER = "PHONE_NUMBER";
    /**通话时长*/
    public static final String EXTRA_VOIP_CALL_PERIOD = "CALL_PERIOD";

    /**语音弹屏类型*/
    public static final String EXTRA_VOIP_ACTIVITY_TYPE = "extra_voip_activity_type";
    
    /**通话通道连接状态*/
    public static final String EXTRA_VOIP_STATE_CONNECTION = "VOIP_STATE_CONNECTION";
    
    /**首次通知*/
    public static final String EXTRA_VOIP_IS_FIRST_NOTIFY = "IS_FIRST";

    
    /**展示隐藏呼入界面的开关*/
    public static final String EXTRA_VOIP_HIDE_CALL_TYPE = "hide_voip_call_type";
    
    /**呼入窗口弹出窗口关闭*/
    public static final String EXTRA_VOIP_HIDE_CALL_IN = "CALL_IN";
    
    /**呼出窗口 弹出窗口关闭*/
    public static final String EXTRA_VOIP_HIDE_CALL_OUT = "CALL_OUT";
}
