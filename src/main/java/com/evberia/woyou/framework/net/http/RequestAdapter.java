/*
 * Describes a request in parts: address, method, body, content type, extra name-value properties,
 * progress listener, and whether the reply is read as a byte stream. HttpManager implements it and
 * builds its Request from these values.
 */
package com.evberia.woyou.framework.net.http;

import java.util.List;

import org.apache.http.NameValuePair;

import com.evberia.woyou.framework.net.http.Request.ContentType;
import com.evberia.woyou.framework.net.http.Request.ProgressListener;
import com.evberia.woyou.framework.net.http.Request.RequestMethod;

public interface RequestAdapter {

	/**
	 * 完整的请求地址
	 */
	public String getUrl();

	/**
	 * 请求方式
	 */
	public RequestMethod getRequestMethod();
	
	/**
	 * 请求内容
	 */
	public String getBody();

	/**
	 * 请求内容类型, 默认JSON
	 */
	public ContentType getContentType();

	/**
	 * 额外的请求参数设定
	 */
	public List<NameValuePair> getRequestProperties();


	/**
	 * Progress进度监听
	 */
	public ProgressListener getProgressListener();
	
	
	/**
	 * 判断返回的数据是不是流
	 */
	public boolean isNeedByte();
}
