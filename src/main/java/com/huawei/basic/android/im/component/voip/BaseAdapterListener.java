package com.huawei.basic.android.im.component.voip;

/**
 * Shared by the call and answer listeners, so every call path reports its hang-up here.
 */
public interface BaseAdapterListener{
	/**
	 * <pre>
	 * 挂断
	 * </pre>
	 * @param errorCode 错误类型
	 * @param errorDesc 错误描述
	 * @param reasonCode 挂断原因码
	 */
	void onClosed(int errorCode, String errorDesc, int reasonCode);
}
