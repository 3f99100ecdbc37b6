package com.huawei.basic.android.im.component.voip;

/**
 * Result of one SIP registration started by CallManager.login.
 */
public interface ICallLoginListener {

	/**
	 * <pre>
	 * 注册成功
	 * </pre>
	 * @param regId 注册ID
	 * @param userData 注册的用户URI
	 */
	void onLoginSuccessful(int regId, String userData);

	/**
	 * <pre>
	 * 注册失败
	 * </pre>
	 * @param regId 注册ID
	 * @param errorCode SIP错误码，如401、404
	 */
	void onLoginFailure(int regId, int errorCode);
}
