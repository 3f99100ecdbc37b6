package com.huawei.basic.android.im.component.voip;

import com.huawei.fast.voip.bean.AlertingNotifyBean;
import com.huawei.fast.voip.bean.TalkingNotifyBean;

/**
 * Events that are not tied to a call this side placed or answered: incoming calls, the close of
 * an unanswered incoming call, hold state and registration state.
 */
public abstract class CallBackEventListener {

	/**
	 * <pre>
	 * 挂断
	 * </pre>
	 * @param callId 呼叫ID
	 * @param reason 挂断原因
	 * @param repCode SIP响应码
	 */
	protected abstract void onClosed(int callId, String reason, int repCode);

	/**
	 * <pre>
	 * 来电
	 * </pre>
	 * @param alertingNotifyBean 来电通知
	 */
	protected abstract void onAlerting(AlertingNotifyBean alertingNotifyBean);

	/**
	 * <pre>
	 * 排队
	 * </pre>
	 * @param alertingNotifyBean 排队通知
	 */
	protected abstract void onQueue(AlertingNotifyBean alertingNotifyBean);

	/**
	 * <pre>
	 * 被保持
	 * </pre>
	 * @param callId 呼叫ID
	 */
	protected abstract void onHeld(int callId);

	/**
	 * <pre>
	 * 恢复通话
	 * </pre>
	 * @param talkingNotifyBean 通话通知
	 */
	protected abstract void onRetrieved(TalkingNotifyBean talkingNotifyBean);

	/**
	 * <pre>
	 * 注册状态变化
	 * </pre>
	 * @param regId 注册ID
	 * @param regState 注册状态
	 * @param event 引起变化的事件
	 */
	protected abstract void onRegState(int regId, String regState, String event);
}
