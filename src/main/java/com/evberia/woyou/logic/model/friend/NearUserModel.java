package com.evberia.woyou.logic.model.friend;

/**
 * The reply of the nearby-users service.
 */
public class NearUserModel {

	//0: 成功
	private int resultCode;

	/**
	 * 0 means success; compare with 0 to test for it.
	 */
	public int getResultCode() {
		return resultCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
}
