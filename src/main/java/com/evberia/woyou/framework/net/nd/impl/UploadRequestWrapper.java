/*
 * Acts as an IUploadRequest by passing each connection query to an IConnectionInfoProvider and the
 * body request to an IHttpEntityProvider.
 */
package com.evberia.woyou.framework.net.nd.impl;

import com.evberia.woyou.framework.net.nd.IConnectionInfoProvider;
import com.evberia.woyou.framework.net.nd.IHttpEntityProvider;
import com.evberia.woyou.framework.net.nd.IUploadRequest;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class UploadRequestWrapper implements IUploadRequest {
	
	private IHttpEntityProvider entity;
	private IConnectionInfoProvider connectionInfo;
	
	/**
	 * Leaves both providers null, so setConnectionInfo and setEntity must be called before any
	 * getter, because each getter dereferences its provider.
	 */
	public UploadRequestWrapper() {
		super();
	}
	
	public UploadRequestWrapper(IHttpEntityProvider entity,
			IConnectionInfoProvider connectionInfo) {
		super();
		this.connectionInfo = connectionInfo;
		this.entity = entity;
	}
	
	public void setConnectionInfo(IConnectionInfoProvider connectionInfo) {
		this.connectionInfo = connectionInfo;
	}
	public void setEntity(IHttpEntityProvider entity) {
		this.entity = entity;
	}

	@Override
	public int getConnectTimeout() {
		// Timeouts, target, authorization, headers and proxy settings all come from connectionInfo
		// unchanged.
		return connectionInfo.getConnectTimeout();
	}

	@Override
	public int getSocketTimeout() {
		return connectionInfo.getSocketTimeout();
	}

	@Override
	public String getTarget() {
		return connectionInfo.getTarget();
	}

	@Override
	public String getAuthorization() {
		return connectionInfo.getAuthorization();
	}

	@Override
	public Header[] getHeaders() {
		return connectionInfo.getHeaders();
	}
	
	@Override
	public String getProxyIp() {
		return connectionInfo.getProxyIp();
	}

	@Override
	public int getProxyPort() {
		return connectionInfo.getProxyPort();
	}

	@Override
	public HttpEntity getHttpEntity() {
		// The entity is asked for on each call rather than stored here.
		return entity.getHttpEntity();
	}

}
