package com.huawei.fast.voip.uniswichcallback;

/**
 * Receives the notifications the native stack raises through dorranex.UniSwitch.
 */
public interface IUniSwitchCallBack {

	/**
	 * @param comId 组件ID
	 * @param ntfId 通知ID
	 * @param param 通知参数XML
	 * @return 0表示已处理
	 */
	int notifyCallBack(String comId, int ntfId, String param);
}
