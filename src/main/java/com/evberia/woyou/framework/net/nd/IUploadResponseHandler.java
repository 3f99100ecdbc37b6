package com.evberia.woyou.framework.net.nd;

import org.apache.http.HttpResponse;

/**
 * 上传响应处理器接口
 */
public interface IUploadResponseHandler {

	/**
	 * 处理成功
	 */
	public static final int RESULT_OK = 0;
	/**
	 * 处理失败
	 */
	public static final int RESULT_NOK = -1;

	/**
	 * 处理response
	 * 
	 * @param request
	 * @param response
	 *            有可能为null,说明上传时链接失败
	 * @return 返回值类型由实现者指定
	 */
	public Object handleResponse(IUploadRequest request, HttpResponse response);
}
