package com.huawei.basic.android.im.component.voip;

import com.huawei.fast.voip.bean.TalkingNotifyBean;

/**
 * Listener for the answering side, adding only the answered event to the shared close callback.
 */
public interface AnswerAdapterListener extends BaseAdapterListener {

	/**
	 * <pre>
	 * 成功接听
	 * </pre>
	 * @param talkingNotify 接听后的通知事件
	 */
	void onTalking(TalkingNotifyBean talkingNotify);
}
