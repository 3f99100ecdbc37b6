package com.evberia.woyou.framework.net.nd;

/**
 * 进度监听器接口
 */
public interface ProgressListener {

	/**
	 * 进度更新回调
	 * 
	 * @param id 进程ID，注意:此id并不是下载任务,参见{@link DownloadContext#getId()}
	 * @param total 已完成进度
	 * @param contentLength 进度上限
	 */
	public void onProgressUpdated(String id, int total, int contentLength);
}
