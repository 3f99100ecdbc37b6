/*
 * Posts the entity of an IUploadRequest through an Apache HttpClient and reports upload progress
 * byte counts. The entity is wrapped so that its writeTo passes through a counting
 * FilterOutputStream. The stream notifies the UploadObserver when the entity is a
 * ProgressHttpEntity with a non-null id and observer. The client and its connection manager sit in
 * static fields that each upload overwrites, and release() shuts down whichever manager the latest
 * upload stored. The two-argument upload turns IO errors into a null response handed to the
 * handler.
 */
package com.evberia.woyou.framework.net.nd;

import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 使用Multipart模式上传器
 */
public final class MultiPartUploader {

	private static final String TAG = "MultiPartUploader";
	public static HttpClient client;
	public static ClientConnectionManager ccm;

	private MultiPartUploader() {

	}

	/**
	 * 上传,此方法包含错误处理,IO异常时以null响应交给响应处理器
	 * 
	 * @param request
	 *            上传请求
	 * @param responseHandler
	 *            响应处理器
	 * @return 返回值类型由响应处理器指定
	 */
	public static Object upload(IUploadRequest request,
			IUploadResponseHandler responseHandler) {
		HttpResponse response = null;
		try {
			// Only IOException is caught; runtime exceptions from the request or client still
			// propagate.
			response = upload(request);
		} catch (IOException e) {
			Log.error(TAG, "upload error", e);
		}
		// The handler is called in every non-throwing case, with null after an IO error or when no
		// network was available.
		return responseHandler.handleResponse(request, response);
	}

	/**
	 * 底层上传,此方法不含错误处理,调用方需自行处理服务器返回状态<br>
	 * 另请参见{@link #upload(IUploadRequest,IUploadResponseHandler)}
	 * 
	 * @param request
	 *            上传请求
	 * @return 服务器响应,有可能是空的,用户需要自行处理
	 * @throws IOException
	 *             IO异常
	 */
	public static HttpResponse upload(IUploadRequest request) throws IOException {
		client = HttpUtil.getHttpClient();
		ccm = client.getConnectionManager();
		HttpPost httppost = new HttpPost(request.getTarget());
		// 设置超时
		HttpParams params = client.getParams();
		// Zero or negative values fall back to 10 s connect and 30 s socket timeouts. They are
		// written into the client's own params, so they stay on that client object.
		int connectTimeout = request.getConnectTimeout();
		if (connectTimeout <= 0) {
			connectTimeout = 10 * 1000;
		}
		int socketTimeout = request.getSocketTimeout();
		if (socketTimeout <= 0) {
			socketTimeout = 30 * 1000;
		}
		HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		// 设置代理
		if (!StringUtil.isNullOrEmpty(request.getProxyIp())) {
			HttpHost httpHost = new HttpHost(request.getProxyIp(),
					request.getProxyPort());
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
		}
		// 设置AUTH信息
		String auth = request.getAuthorization();
		if (!StringUtil.isNullOrEmpty(auth)) {
			// Set before the extra headers, so an Authorization entry in getHeaders replaces it,
			// since setHeader overwrites a header of the same name.
			httppost.setHeader("Authorization", auth);
		}
		// 设置其他HEADER
		Header[] headers = request.getHeaders();
		if (null != headers && headers.length > 0) {
			for (Header header : headers) {
				httppost.setHeader(header);
			}
		}
		// 转换成HttpEntityWrapper,使得文件输出流可以被截获
		httppost.setEntity(new HttpEntityWrapper(request.getHttpEntity()));
		HttpResponse response = null;
		// With no network the request is never sent and null is returned without an exception.
		if (ConnectionChangedReceiver.isNet() && client != null)
			response = client.execute(httppost);
		return response;
	}

	/**
	 * 关闭,释放连接
	 */
	public static void release() {
		if (ccm != null) {
			ccm.shutdown();
			client = null;
			ccm = null;
		}
	}

	/**
	 * POST请求实体包装类，便于截获文件输出流
	 */
	private static class HttpEntityWrapper extends
			org.apache.http.entity.HttpEntityWrapper {

		private HttpEntity originEntity;

		public HttpEntityWrapper(HttpEntity wrapped) {
			super(wrapped);
			this.originEntity = wrapped;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			// A new counting stream is made for each writeTo, so the running total restarts at
			// zero if the entity is written again.
			OutputStream wrapperOutputStream = new FilterOutputStream(
					outstream, originEntity);
			super.writeTo(wrapperOutputStream);
		}

	}

	/**
	 * 输出流拦截器类，便于进度更新
	 */
	private static class FilterOutputStream extends java.io.FilterOutputStream {

		private int finish;
		private String id;
		private int contentLength;
		private UploadObserver observer;

		public FilterOutputStream(OutputStream out, HttpEntity entity) {
			super(out);
			if (entity instanceof ProgressHttpEntity) {
				// An entity of unknown length reports -1 here.
				this.contentLength = (int) entity.getContentLength();
				ProgressHttpEntity pEntity = (ProgressHttpEntity) entity;
				this.id = pEntity.getId();
				this.observer = pEntity.getUploadObserver();
			}
		}

		@Override
		public void write(byte[] buffer, int offset, int length)
				throws IOException {
			// Only array writes are counted; each call adds its length, e.g. two 4096-byte writes
			// report finish 4096 then 8192.
			super.write(buffer, offset, length);
			if (id != null && observer != null) {
				this.finish += length;
				observer.onProgressUpdate(id, length, finish, contentLength);
			}
		}
	}

	/**
	 * 文件上传进度观察者,用于在上传流程中获得进度返回,一般用于更新UI
	 */
	public static interface UploadObserver {

		/**
		 * 上传进度更新回调
		 * 
		 * @param id
		 *            上传ID
		 * @param count
		 *            最新上传字节数
		 * @param finish
		 *            之前上传字节数和
		 * @param contentLength 文件总大小
		 */
		public void onProgressUpdate(String id, int count, int finish, int contentLength);

	}

	/**
	 * 带上传进度HTTP实体接口,用于提供上传进度回调
	 */
	public static interface ProgressHttpEntity extends HttpEntity {

		/**
		 * 获取上传进度观察者
		 * 
		 * @return
		 */
		public UploadObserver getUploadObserver();

		/**
		 * 获取上传ID
		 * 
		 * @return
		 */
		public String getId();
	}

}
