/*
 * Integer codes for VoIP messages. Internal handler messages are built on BASE_VOIP (5000), for
 * example MSG_VOIP_NET_STATE_TIMEOUT is 5011, and call statuses are built on BASE_VOIP_STATUS
 * (4000), so the two sets never overlap. VoipMsgStatus runs from 4001 to 4014, with
 * MSGSTATUS_CALL_UNKOWN set to -1, outside both ranges.
 */
package com.evberia.woyou.ui.util;

/**
 * 语音相关的状态定义
 *
 */
public interface Messages {
	//-----------------------语音类消息------------------------------------------------------------------
    /**内部消息的头 VoIP 基数    */
	int BASE_VOIP = 5000;
	
    /**内部消息的头 语音状态 基数*/
    int BASE_VOIP_STATUS = 4000;

    /**内部消息， 语音登陆主界面，处理失败；重登陆*/
    int MSG_VOIP_TO_REGISTER_FROM_MAIN = BASE_VOIP + 1;
    /**内部消息， 语音登陆其他界面，处理失败；重登陆*/
    int MSG_VOIP_TO_REGISTER_FROM_OTHER = BASE_VOIP + 2;

    /** 语音状态改变至calling*/
    int MSG_VOIP_CHANGE_STATE_TO_CALLING = BASE_VOIP +5;
    
    /** 语音错误码显示提示*/
    int MSG_VOIP_TO_SHOW_ERROR_CODE_INFO = BASE_VOIP +6;
    
    /**  音视频连接失败*/
    int MSG_VOIP_TO_SHOW_FAILD_CONNECT = BASE_VOIP +7;
    
    /** 语音呼出振铃状态   */
    int VOIP_CALL_STATE_OUT_RINGING = BASE_VOIP +8;
    
    /**语音呼入、拨号界面 获取网络状态参数改变 */
    int MSG_VOIP_NET_STATE_CHANGED = BASE_VOIP + 10;
    /**音视频登陆超时，弹出错误提示信息  */
    int MSG_VOIP_NET_STATE_TIMEOUT = BASE_VOIP + 11;
    
    /**语音状态   */
    public static enum VoipMsgStatus {

    	/**接收呼叫出错*/
    	MSGSTATUS_CALL_REFUSE(BASE_VOIP_STATUS + 1),

    	/**本地取消*/
    	MSGSTATUS_CALL_CLOSE(BASE_VOIP_STATUS + 2),

    	/**超时<服务器端超时>*/
    	MSGSTATUS_CALL_TIMEOUT(BASE_VOIP_STATUS + 3),

    	/**超时<与服务器的连接超时>*/
    	MSGSTATUS_CALL_IQTIMEOUT(BASE_VOIP_STATUS + 4),

    	/**用户不在线*/
    	MSGSTATUS_CALL_OFFLINE(BASE_VOIP_STATUS + 5),

    	/**用户不在呼叫区域*/
    	MSGSTATUS_CALL_UNCALL(BASE_VOIP_STATUS + 6),

    	/**3g/wifi下不能呼叫*/
    	MSGSTATUS_CALL_UN3GWIFI(BASE_VOIP_STATUS + 7),

    	/**用户正在通话*/
    	MSGSTATUS_CALL_ISTALKING(BASE_VOIP_STATUS + 8),

    	/**取消呼叫*/
    	MSGSTATUS_CALL_CANCEL(BASE_VOIP_STATUS + 9),
    	
    	/**连接网络失败*/
    	MSGSTATUS_CALL_UNCONNECT(BASE_VOIP_STATUS + 10),
    	
    	/**3g/wifi  alerting响铃超时      */
    	MSGSTATUS_CALL_ALERTINGTIMEOUT(BASE_VOIP_STATUS + 11),
    	
    	/**3g/wifi 通道重连 */
    	MSGSTATUS_CALL_RECONNECTION(BASE_VOIP_STATUS + 12),
    	
    	/**通道连接失败  */
    	MSGSTATUS_CALL_FAILURE(BASE_VOIP_STATUS + 13),
    	
    	/**通道连接失败后，尝试重连的提示  */
    	MSGSTATUS_CALL_FAILURE_RETRY(BASE_VOIP_STATUS + 14),

    	/**未知异常<无效状态码>*/
    	MSGSTATUS_CALL_UNKOWN(-1);

    	/**自定义状态值*/
    	public int codeValue;

    	/**
    	 * Stores the code given at declaration, for example MSGSTATUS_CALL_TIMEOUT gets 4000 + 3 =
    	 * 4003.
    	 */
    	VoipMsgStatus(int codeValue) {
    		this.codeValue = codeValue;
    	}

    	/**
    	 * 获取自定义状态值
    	 * @return 自定义状态值
    	 */
    	public int getCodeValue() {
    		// Returns the same value as the public field. Nothing in the enum maps an int back to
    		// a constant.
    		return codeValue;
    	}
    }
}
