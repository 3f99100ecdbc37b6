package com.evberia.woyou.framework.net.nd;

/**
 * 上传请求接口
 */
public interface IUploadRequest extends IConnectionInfoProvider,
		IHttpEntityProvider {

}
