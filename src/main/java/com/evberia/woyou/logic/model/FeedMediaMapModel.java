/*
 * Serializable record that describes one media attachment of a feed post. It holds the media type,
 * sizes, local and server paths for the full and small files, play time, and upload bookkeeping.
 * The MEDIATYPE constants give the values used for mediaType, and toString lists every field for
 * logging.
 */
package com.evberia.woyou.logic.model;

import java.io.Serializable;

public class FeedMediaMapModel implements Serializable{

	private static final long serialVersionUID = 1L;
	//动态id
	private String feedId;
	//媒体类型 1：图片 2：语音 3：视频
	private int mediaType;
	//媒体文件大小
	private String mediaSize;
	//媒体文件在手机上的路径
	private String mediaFilePath;
	//小图文件在手机上的路径
	private String mediaSmallFilePath;
	//媒体文件在服务器上的路径
	private String mediaUrl;
	//小图文件在服务器上的路径
	private String mediaSmallUrl;
	/***
	 * 播放时长(秒)--语音/视频
	 */
	private int  playTime;
	/***
	 * 传输中媒体文件大小--语音/视频
	 */
	private int  mediaTempSize;
	/**
	 * 媒体描述--视频
	 */
	private String mediaRemark;
	/**
	 * 媒体内容--视频
	 */
	private String mediaContent;
	/**
	 * 媒体文件传给后台任务id
	 */
	private String taskId;
	/**
	 * 媒体文件上传服务器地址
	 */
	private String uploadUrl;
	
	//动态媒体类别
	public final static int MEDIATYPE_IMG   = 1;
	/**
	 * Together with 1, these values make up the full set the mediaType field is expected to take:
	 * 1 image, 2 audio, 3 video, 4 emoji, 5 location.
	 */
	public final static int MEDIATYPE_AUDIO = 2;
	public final static int MEDIATYPE_VIDEO = 3;
	public static final int MEDIATYPE_EMOJI = 4;
	public static final int MEDIATYPE_LOCATION = 5;

	public String getFeedId() {
		return feedId;
	}
	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public String getMediaSize() {
		return mediaSize;
	}
	public void setMediaSize(String mediaSize) {
		this.mediaSize = mediaSize;
	}
	public String getMediaFilePath() {
		return mediaFilePath;
	}
	public String getMediaSmallFilePath() {
		return mediaSmallFilePath;
	}
	public void setMediaSmallFilePath(String mediaSmallFilePath) {
		this.mediaSmallFilePath = mediaSmallFilePath;
	}
	public void setMediaFilePath(String mediaFilePath) {
		this.mediaFilePath = mediaFilePath;
	}
	public String getMediaUrl() {
		return mediaUrl;
	}
	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}
	public String getMediaSmallUrl() {
		return mediaSmallUrl;
	}
	public void setMediaSmallUrl(String mediaSmallUrl) {
		this.mediaSmallUrl = mediaSmallUrl;
	}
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
	public String getMediaContent() {
		return mediaContent;
	}
	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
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
	/**
	 * Every field is printed with its label, including the null ones, which StringBuilder writes
	 * as "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append(" feedId:").append(this.feedId);
		sb.append(" mediaType:").append(this.mediaType);
		sb.append(" mediaSize:").append(this.mediaSize);
		sb.append(" mediaFilePath:").append(this.mediaFilePath);
		sb.append(" mediaSmallFilePath").append(this.mediaSmallFilePath);
		sb.append(" mediaUrl:").append(this.mediaUrl);
		sb.append(" mediaSmallUrl:").append(this.mediaSmallUrl);
		sb.append(" playTime:").append(this.playTime);
		sb.append(" mediaTempSize:").append(this.mediaTempSize);
		sb.append(" mediaRemark:").append(this.mediaRemark);
		sb.append(" mediaContent:").append(this.mediaContent);
		sb.append(" taskId:").append(this.taskId);
		sb.append(" uploadUrl:").append(this.uploadUrl);
		return sb.toString();
	}
}
