package com.evberia.woyou.framework.net.http;

/**
 * The outcome of one request: the transport result code, the reply body, and what the managers
 * derive from it (the parsed object and the Result block of a JSON reply).
 */
public class Response {

	/**
	 * Transport result. The constant names are also used as error keys through toString().
	 */
	public enum ResponseCode {
		/** 2xx */
		Succeed,
		/** 400 */
		BadRequest,
		/** 401 */
		UnAuthorized,
		/** 403 */
		Forbidden,
		/** 404 */
		NotFound,
		/** 409 */
		Conflict,
		/** 500 */
		InternalError,
		/** connect or read timed out */
		Timeout,
		/** no connection, or the connection broke */
		NetworkError,
		/** 407: the proxy on the way asked for authentication */
		AuthError,
		/** the request could not be made (no or bad url) */
		ParamError,
		/** any other status; data holds the status code */
		Failed
	}

	/**
	 * HttpConnector.connect sets it on every path it handles; null until then.
	 */
	private ResponseCode responseCode;

	/**
	 * 返回的内容
	 */
	private String data;

	/**
	 * 返回的流数据, only when the request needs bytes
	 */
	private byte[] byteData;

	/**
	 * handleData()的处理结果
	 */
	private Object obj;

	/**
	 * Result.resultCode of a JSON reply, 0 when there is none
	 */
	private int resultCode;

	/**
	 * Description from the same Result block as resultCode.
	 */
	private String resultDesc;

	public Response() {

	}

	public ResponseCode getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * Never null after HttpConnector.connect: "" when no reply came.
	 */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Null unless the request needed bytes; an empty array when the reply had no body.
	 */
	public byte[] getByteData() {
		return byteData;
	}

	public void setByteData(byte[] byteData) {
		this.byteData = byteData;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	/**
	 * 0 both when the Result block says 0 and when there is no Result block.
	 */
	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
}
