/*
 * Callback that receives the action id and the Response HttpManager delivers.
 */
package com.evberia.woyou.framework.net.http;

public interface HttpDataListener {
	public void onResult(int action, Response response);
}
