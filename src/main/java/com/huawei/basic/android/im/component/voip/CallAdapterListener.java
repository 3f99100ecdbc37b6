package com.huawei.basic.android.im.component.voip;

import com.huawei.fast.voip.bean.TalkingNotifyBean;

/**
 * Listener for the calling side: ringing, queueing and answered events arrive before onClosed ends
 * the call.
 */
public interface CallAdapterListener  extends BaseAdapterListener{

	/**
	 * <pre>
	 * 振铃
	 * </pre>
	 * @param errorCode 错误类型
	 * @param errorDesc 错误描述
	 * @param reasonCode 原因码
	 */
	void onRinging(int errorCode, String errorDesc, int reasonCode);

	/**
	 * <pre>
	 * 排队
	 * </pre>
	 * @param queuePosition 排队位置
	 * @param errorDesc 错误描述
	 */
	void onQueued(int queuePosition, String errorDesc);

	/**
	 * <pre>
	 * 成功接听
	 * </pre>
	 * @param talkingNotify 接听后的通知事件
	 */
	void onTalking(TalkingNotifyBean talkingNotify);
}
