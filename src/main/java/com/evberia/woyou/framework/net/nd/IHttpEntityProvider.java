package com.evberia.woyou.framework.net.nd;

import org.apache.http.HttpEntity;

/**
 * HTTP请求实体提供者接口
 */
public interface IHttpEntityProvider {

	/**
	 * 获取HTTP请求实体部分数据
	 * 
	 * @return 实体数据
	 */
	public HttpEntity getHttpEntity();
}
