package com.huawei.fast.voip;

import com.huawei.fast.voip.bean.AlertingNotifyBean;
import com.huawei.fast.voip.bean.RegBean;
import com.huawei.fast.voip.bean.TalkingNotifyBean;

/**
 * Java side of the FAST stack's notifications, called by FastVoIPNotifyReceive on the main thread.
 */
public interface FastVoIPNotify {

	/** 注册结果 */
	void onLogin(RegBean regBean);

	/** 注销结果 */
	void onLogout(RegBean regBean);

	/** 注册状态变化 */
	void onRegState(int id, String state, String event, int retryAfter);

	/** 对端振铃 */
	void onRinging(int callId, String remoteUri, int withSdp);

	/** 来电排队 */
	void onQueue(AlertingNotifyBean alertingNotifyBean);

	/** 去电排队 */
	void onQueued(int callId, String remoteUri, int withSdp);

	/** 来电 */
	void onAlerting(AlertingNotifyBean alertingNotifyBean);

	/** 通话建立 */
	void onTalking(TalkingNotifyBean talkingNotifyBean);

	/** 通话结束 */
	void onClosed(int callId, String reason, int rspcode);

	/** 正在保持 */
	void onHolding(int callId);

	/** 已被保持 */
	void onHeld(int callId);

	/** 恢复通话 */
	void onRetrieved(TalkingNotifyBean talkingNotifyBean);

	/** 保持失败 */
	void onHoldFailure(int callId);

	/** 网络质量变化 */
	void onNetQualityChange(int sessionId, int localQuality, int remoteQuality);
}
