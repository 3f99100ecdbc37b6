package com.evberia.woyou.logic.model;

import java.io.Serializable;

/**
 * The media attached to a message (table MediaIndex, joined by msgId). It is carried inside
 * messages that go through Intents.
 */
public class MediaIndexModel implements Serializable {

	/**
	 * Every field is a String or an int, so the model serializes inside an Intent; a field of a
	 * non-serializable type would make that fail at run time.
	 */
	private static final long serialVersionUID = 1L;
	//所属消息ID
	private String msgId;
	//媒体类型 1:图片 2:语音 3:视频 4:表情 5:位置
	private int mediaType;
	//媒体文件大小
	private String mediaSize;
	//媒体文件在手机上的路径 (列 mediaFilePath)
	private String mediaPath;
	//小图文件在手机上的路径 (列 mediaSmallFilePath)
	private String mediaSmallPath;
	//媒体文件在服务器上的路径
	private String mediaURL;
	//小图文件在服务器上的路径
	private String mediaSmallURL;
	//播放时长(秒)--语音/视频
	private int playTime;
	//传输中媒体文件大小
	private int mediaTempSize;
	//媒体描述 (位置: 地址)
	private String mediaRemark;
	//媒体内容 (位置: "经度,纬度")
	private String mediaContent;
	//自动下载尝试次数
	private int downloadTryTimes;
	//媒体文件传给后台任务id
	private String taskId;
	//媒体文件上传服务器地址 (列 uploadURL)
	private String uploadUrl;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * mediaSize is text while mediaTempSize is an int, so comparing transfer progress needs
	 * mediaSize parsed first.
	 */
	public String getMediaSize() {
		return mediaSize;
	}
	public void setMediaSize(String mediaSize) {
		this.mediaSize = mediaSize;
	}

	public String getMediaPath() {
		return mediaPath;
	}
	public void setMediaPath(String mediaPath) {
		this.mediaPath = mediaPath;
	}

	public String getMediaSmallPath() {
		return mediaSmallPath;
	}
	public void setMediaSmallPath(String mediaSmallPath) {
		this.mediaSmallPath = mediaSmallPath;
	}

	public String getMediaURL() {
		return mediaURL;
	}
	public void setMediaURL(String mediaURL) {
		this.mediaURL = mediaURL;
	}

	public String getMediaSmallURL() {
		return mediaSmallURL;
	}
	public void setMediaSmallURL(String mediaSmallURL) {
		this.mediaSmallURL = mediaSmallURL;
	}

	/**
	 * Seconds, used for voice and video; left unset it reads 0.
	 */
	public int getPlayTime() {
		return playTime;
	}
	public void setPlayTime(int playTime) {
		this.playTime = playTime;
	}

	public int getMediaTempSize() {
		return mediaTempSize;
	}
	public void setMediaTempSize(int mediaTempSize) {
		this.mediaTempSize = mediaTempSize;
	}

	public String getMediaRemark() {
		return mediaRemark;
	}
	public void setMediaRemark(String mediaRemark) {
		this.mediaRemark = mediaRemark;
	}

	/**
	 * For a location this is longitude first, then latitude, e.g. "116.39,39.91"; the address sits
	 * in mediaRemark.
	 */
	public String getMediaContent() {
		return mediaContent;
	}
	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	/**
	 * Counts automatic download attempts; nothing in this class caps or resets it.
	 */
	public int getDownloadTryTimes() {
		return downloadTryTimes;
	}
	public void setDownloadTryTimes(int downloadTryTimes) {
		this.downloadTryTimes = downloadTryTimes;
	}

	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getUploadUrl() {
		return uploadUrl;
	}
	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}
}
