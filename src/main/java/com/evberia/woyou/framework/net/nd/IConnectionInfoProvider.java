package com.evberia.woyou.framework.net.nd;

import org.apache.http.Header;

/**
 * 连接信息提供接口
 */
public interface IConnectionInfoProvider {

	/**
	 * 获取总连接超时时长，如果返回的值<=0，则取默认配置的超时时长
	 * 
	 * @return connect timeout in mills 毫秒为单位
	 */
	public int getConnectTimeout();

	/**
	 * Socket read timeout in milliseconds; a value <= 0 makes the uploader use 30 s.
	 */
	public int getSocketTimeout();

	/**
	 * 获取上传请求目标地址
	 * 
	 * @return url地址
	 */
	public String getTarget();

	/**
	 * May be null or empty; each header replaces any earlier one with the same name, including
	 * Authorization.
	 */
	public Header[] getHeaders();

	/**
	 * 获取授权信息
	 * 
	 * @return Authorization
	 */
	public String getAuthorization();

	/**
	 * 获取代理服务器
	 * 
	 * @return 代理服务器ip地址，如不需要代理服务器上传，则返回null
	 */
	public String getProxyIp();

	/**
	 * 获取代理服务器端口号
	 * 
	 * @return 代理服务器端口号
	 */
	public int getProxyPort();
}
