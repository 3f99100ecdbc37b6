/*
 * Streams an HTTP resource into a caller-supplied OutputStream, either synchronously through the
 * execute overloads or on an AsyncTask through executeAsync. Every entry point ends in the
 * protected final execute. It opens the connection, optionally asks to resume from a start offset
 * and accepts only 2xx responses. It then copies the body in 8192-byte chunks while reporting
 * progress, and reports the outcome as SUCCEED or FAILED instead of throwing. On the async path a
 * DownloadAsyncTask is both the DownloadContext given to the finish listener and a relay that
 * stamps each progress update with the task's id.
 */
package com.evberia.woyou.framework.net.nd;

import android.os.AsyncTask;

import com.evberia.woyou.utils.FileUtil;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

/**
 * 下载管理类
 */
public class DownloadManager {

	/** 下载成功 */
	public static final int SUCCEED = 0;
	/** 下载失败 */
	public static final int FAILED = 1;
	/** 读取buffer大小 */
	public static final int READ_BUFFER_SIZE = 8192;

	/** 表示下载结束获得到的ContentLength */
	public static final int DOWNLOAD_FINISH_CONTENT_LENGTH = -1;

	private static final String TAG = "DownloadManager";

	/**
	 * 下载请求
	 */
	public static class DownloadRequest {
		private String url;
		private OutputStream outputStream;
		/**
		 * Defaults to false, so a DownloadRequest leaves the stream open unless set; the
		 * two-argument execute instead passes true.
		 */
		private boolean autoCloseOutputStream;
		private ProgressListener progressListener;
		/**
		 * Only a two-element array is honoured. Element 0 is a resume offset sent as an open-ended
		 * Range header when above zero. Element 1 is never sent and only serves as the expected
		 * total when the response has no usable Content-Length.
		 */
		private int[] range;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public OutputStream getOutputStream() {
			return outputStream;
		}

		public void setOutputStream(OutputStream outputStream) {
			this.outputStream = outputStream;
		}

		public boolean isAutoCloseOutputStream() {
			return autoCloseOutputStream;
		}

		public void setAutoCloseOutputStream(boolean autoCloseOutputStream) {
			this.autoCloseOutputStream = autoCloseOutputStream;
		}

		public ProgressListener getProgressListener() {
			return progressListener;
		}

		public void setProgressListener(ProgressListener progressListener) {
			this.progressListener = progressListener;
		}

		public int[] getRange() {
			return range;
		}

		/**
		 * RANGE
		 * @param range [0] 表示开始 [1] 表示结束
		 */
		public void setRange(int[] range) {
			this.range = range;
		}
	}

	/**
	 * 异步下载请求
	 */
	public static class AsyncDownloadRequest extends DownloadRequest {
		private DownloadFinishListener downloadFinishListener;

		public DownloadFinishListener getDownloadFinishListener() {
			return downloadFinishListener;
		}

		public void setDownloadFinishListener(
				DownloadFinishListener downloadFinishListener) {
			this.downloadFinishListener = downloadFinishListener;
		}
	}

	/**
	 * 以异步方式执行下载
	 * 
	 * @param downloadRequest
	 *            下载请求
	 * @return 下载操作id
	 */
	public String executeAsync(AsyncDownloadRequest downloadRequest) {
		// The manager itself travels as params[0] so the background step can call execute on it.
		DownloadAsyncTask downloadTask = new DownloadAsyncTask();
		downloadTask.mAsyncDownloadRequest = downloadRequest;
		downloadTask.execute(this);
		// The id is assigned in the task's constructor, so it is available here before the
		// download has started.
		return downloadTask.getId();
	}

	/**
	 * 下载操作异步执行结束监听器
	 */
	public static interface DownloadFinishListener {

		/**
		 * 下载结束监听器
		 * 
		 * @param ctx
		 * @return 处理结果
		 */
		public abstract boolean onDownloadFinish(DownloadContext ctx);
	}

	/**
	 * 下载上下文，主要用于执行异步下载操作的结果
	 */
	public static interface DownloadContext {

		/**
		 * 获取下载请求的url
		 * 
		 * @return 下载url
		 */
		public String getUrl();

		/**
		 * 获取下载操作result;
		 * 
		 * @return 下载操作result，参考{@link DownloadManager#SUCCEED}
		 */
		public int getResult();

		/**
		 * 获取下载操作id(注意:此id并不是下载任务,ID号与线程相关,与URL无关)
		 * 
		 * @return 下载操作id
		 */
		public String getId();
	}

	/**
	 * 下载ASYNC TASK
	 */
	private static class DownloadAsyncTask extends
			AsyncTask<Object, Void, Void> implements DownloadContext,
			ProgressListener {

		/**
		 * Shared by every task, so ids count up by one per task created, starting at 1,
		 * independent of the URL.
		 */
		private static AtomicInteger sIdGen = new AtomicInteger(1);

		private AsyncDownloadRequest mAsyncDownloadRequest;
		private String mUrl;
		private ProgressListener mOriginProgressListener;
		/**
		 * Stays FAILED until doInBackground stores the real outcome.
		 */
		private int mResult = FAILED;
		private String mId;

		public DownloadAsyncTask() {
			super();
			mId = String.valueOf(sIdGen.getAndIncrement());
		}

		@Override
		protected Void doInBackground(Object... params) {
			mUrl = mAsyncDownloadRequest.getUrl();
			mOriginProgressListener = mAsyncDownloadRequest
					.getProgressListener();
			// The task passes itself as the listener only when the caller gave one, so
			// onProgressUpdated never reaches a null mOriginProgressListener; execute reports a
			// null id and the relay replaces it with mId.
			mResult = ((DownloadManager) params[0]).execute(mUrl,
					mAsyncDownloadRequest.getOutputStream(),
					mAsyncDownloadRequest.getRange(),
					mAsyncDownloadRequest.isAutoCloseOutputStream(),
					mOriginProgressListener == null ? null : this);
			DownloadFinishListener downloadFinishListener = mAsyncDownloadRequest
					.getDownloadFinishListener();
			if (downloadFinishListener != null) {
				// Runs on the AsyncTask worker thread inside doInBackground, not on the UI thread,
				// and its boolean return is ignored.
				downloadFinishListener.onDownloadFinish(this);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only the request and listener references are dropped; getUrl, getResult and getId
			// keep working from their own fields.
			mOriginProgressListener = null;
			mAsyncDownloadRequest = null;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public int getResult() {
			return mResult;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public void onProgressUpdated(String id, int progress, int contentLength) {
			mOriginProgressListener.onProgressUpdated(mId, progress,
					contentLength);
		}
	}

	/**
	 * 执行下载
	 * 
	 * @param url
	 *            下载URL
	 * @param outputStream
	 *            下载内容输出流
	 * @return 下载结果{@link #SUCCEED}为下载成功,{@link #FAILED}为下载失败
	 */
	public int execute(String url, OutputStream outputStream) {
		return execute(url, outputStream, true);
	}

	/**
	 * 执行下载
	 * 
	 * @param url
	 *            下载URL
	 * @param outputStream
	 *            下载内容输出流
	 * @param autoCloseOutPutStream
	 *            执行完成后是否自动关闭outputStream
	 * @return 下载结果{@link #SUCCEED}为下载成功,{@link #FAILED}为下载失败
	 */
	public int execute(String url, OutputStream outputStream,
			boolean autoCloseOutPutStream) {
		return execute(url, outputStream, null, autoCloseOutPutStream, null);
	}
	
	/**
	 * 执行下载
	 * 
	 * @param downloadRequest
	 *            下载请求
	 * @return 下载结果
	 */
	public int execute(DownloadRequest downloadRequest) {
		return execute(downloadRequest.getUrl(),
				downloadRequest.getOutputStream(),
				downloadRequest.getRange(),
				downloadRequest.isAutoCloseOutputStream(),
				downloadRequest.getProgressListener());
	}

	/**
	 * 执行下载
	 * 
	 * @param url
	 *            下载URL
	 * @param outputStream
	 *            下载内容输出流
	 * @param autoCloseOutPutStream
	 *            执行完成后是否自动关闭outputStream
	 * @param progressListener
	 *            下载进度监听器
	 * @return 下载结果{@link #SUCCEED}为下载成功,{@link #FAILED}为下载失败
	 */
	protected final int execute(String url, OutputStream outputStream,
			int[] range, boolean autoCloseOutPutStream,
			ProgressListener progressListener) {
		// A failure caught below cannot return from the finally block, so it is recorded here and
		// turned into FAILED once the streams are flushed and closed.
		boolean failed = false;
		InputStream inputStream = null;
		try {
			Log.debug(TAG, "execute download. url: " + url);
			URLConnection conn = getUrlConnection(url);
			int rangeStart = 0;
			int rangeEnd = 0;
			// A null range or one of any other length downloads from byte 0 with no expected
			// total.
			if (null != range && 2 == range.length) {
				rangeStart = range[0];
				rangeEnd = range[1];
				
				if (rangeStart > 0) {
					conn.addRequestProperty("Range", "bytes=" + rangeStart + "-");
					Log.debug(TAG, "download range: " + rangeStart);
				}
			}
			conn.connect();
			int responseCode = 0;
			// Any connection that is not HTTP leaves responseCode at 0, which the check below
			// treats as failure.
			if (conn instanceof HttpURLConnection) {
				responseCode = ((HttpURLConnection) conn).getResponseCode();
			} else if (conn instanceof HttpsURLConnection) {
				responseCode = ((HttpsURLConnection) conn).getResponseCode();
			}
			// Both 200 and 206 pass, since the resume logic below handles each.
			if (responseCode < 200 || responseCode > 299) {
				Log.warn(TAG, "execute download response code: " + responseCode);
				failed = true;
				return FAILED;
			}
			inputStream = conn.getInputStream();
			// response content-length
			int realContentLength = getDownloadTotalLength(conn);
			// A server that ignores the range answers with the whole body: the part already
			// written is skipped, so it is not appended a second time.
			if (rangeStart > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
				// Example: with rangeStart 1000 and a 200 reply of Content-Length 5000, 1000 bytes
				// are skipped and the remaining length becomes 4000. A skip that makes no progress
				// fails rather than looping forever.
				long left = rangeStart;
				while (left > 0) {
					long skipped = inputStream.skip(left);
					if (skipped <= 0) {
						failed = true;
						return FAILED;
					}
					left -= skipped;
				}
				if (realContentLength > 0)
					realContentLength -= rangeStart;
			}
			// contentLength is the absolute end position: body length plus start offset, e.g. a
			// 206 reply of 4000 bytes after rangeStart 1000 gives 5000. Without a length header it
			// falls back to range[1], or 0 with no range.
			int contentLength = rangeEnd;
			if (realContentLength > 0) 
				contentLength = realContentLength + rangeStart;
			Log.debug(TAG, "url: " + url + ",contentLength: "
					+ (contentLength - rangeStart));
			// 实际下载长度
			int totalLength = rangeStart;
			byte[] buffer = new byte[READ_BUFFER_SIZE];
			int len = inputStream.read(buffer);
			while (len != -1) {
				// Counting from rangeStart makes progress report the absolute file position, not
				// just this session's bytes.
				totalLength += len;
				Log.debug(TAG, "Read length: " + len + ", Total length: "
						+ totalLength);
				outputStream.write(buffer, 0, len);
				if (progressListener != null) {
					progressListener.onProgressUpdated(null, totalLength,
							contentLength);
				}
				len = inputStream.read(buffer);
				// One extra callback follows the final read. It passes
				// DOWNLOAD_FINISH_CONTENT_LENGTH as the total when the size is unknown, otherwise
				// it repeats the final figures. An empty body skips the loop and gets no callback
				// at all.
				if (len == -1 && progressListener != null) {
					if (contentLength < 1) {
						progressListener.onProgressUpdated(null,
								DOWNLOAD_FINISH_CONTENT_LENGTH, contentLength);
					} else {
						progressListener.onProgressUpdated(null, totalLength,
								contentLength);
					}
				}
			}
			// 此处说明服务器返回fin,但未传输完数据
			if (contentLength > 0 && totalLength < contentLength) {
				// Bytes already written stay in the output stream; the caller can resume by
				// passing totalLength as the next range start.
				Log.warn(TAG, "Server may fin-ack, readLength: " + totalLength
						+ ", contentLength: " + contentLength);
				failed = true;
				return FAILED;
			}
			Log.debug(TAG, "Download succeed.");
		} catch (Exception e) {
			// Any exception, including a null output stream, becomes FAILED instead of
			// propagating.
			Log.error(TAG, "execute download error", e);
			failed = true;
		} finally {
			if (inputStream != null) {
				FileUtil.closeStream(inputStream);
			}

			if (outputStream != null) {
				try {
					// Flushing happens for success and failure alike, and a flush error is logged
					// without changing the result.
					outputStream.flush();
				} catch (IOException e) {
					Log.error(TAG, "flush output stream error", e);
				}

				if (autoCloseOutPutStream) {
					FileUtil.closeStream(outputStream);
				}
			}
		}

		if (failed) {
			return FAILED;
		}
		return SUCCEED;
	}

	
	/**
	 * 根据URL获取主机连接,并设定连接超时与读取数据超时<br>
	 * 读取数据需要调用inputStream 配合输出流传输数据到客户端<br>
	 * 产生的输入流会被调用端自动关闭(调用端调用{@link FileUtil#closeStream(InputStream)});
	 * @param urlString
	 * @return
	 * @throws IOException
	 */
	private URLConnection getUrlConnection(String urlString)
			throws IOException {
		// Uses a 10 s connect timeout and a 30 s read timeout.
		URLConnection urlConnection = HttpUtil.getHttpConnection(urlString);
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);
		urlConnection.setConnectTimeout(10 * 1000);
		urlConnection.setReadTimeout(30 * 1000);
		return urlConnection;
	}

	/**
	 * 获取文件大小
	 * 
	 * @param conn
	 * @return
	 */
	private int getDownloadTotalLength(URLConnection conn) {
		String responseContentLength = conn.getHeaderField("Content-Length");
		int contentLength = 0;
		try {
			// A missing header gives parseInt a null and a value beyond int range fails to parse;
			// both end up as 0, meaning unknown length.
			contentLength = Integer.parseInt(responseContentLength);
		} catch (NumberFormatException e) {
			Log.error(TAG, "parse response content-length error, value is: "
					+ responseContentLength);
		}
		return contentLength;
	}

}
