/*
 * Serializable record for one feed post. It holds the publisher, time, text, counters, channel,
 * its comment list and at most one media attachment. Forwarded posts point at their source through
 * originFeedId. The static constants give the expected values for feedType, contentType and
 * channel.
 */
package com.evberia.woyou.logic.model;

import java.io.Serializable;
import java.util.List;

public class FeedModel implements Serializable{

	private static final long serialVersionUID = 1L;
	//动态id
	private String feedId;
	//发布动态用户id
	private String publishUserId;
	//发布动态用户名
	private String publishUserName;
	//发布动态时间
	private String feedTime;
	//动态内容
	private String feedContent;
	//动态类型
	private int feedType;
	//源动态id
	private String originFeedId;
	//动态内容类别 1：文字 2：媒体（图、语音、视频）
	private int contentType;
	//转发总数
	private int forwardCount;
	//评论总数
	private int commentCount;
	//动态渠道
	private String channel;
	//评论列表
	private List<FeedCommentModel> feedComment;
	//动态媒体信息
	private FeedMediaMapModel feedMedia;
	//动态类别 发表动态
	public static final int FEED_TYPE_PUBLISH = 1;
	//动态类别 转发动态
	public static final int FEED_TYPE_FORWARD = 2;
	//动态内容类别 文本内容
	public static final int CONTENTTYPE_TEXT= 1;
	//动态内容类别 媒体内容（图、语音、视频）
	public static final int CONTENTTYPE_MEDIA = 2;
	//动态渠道
	public static final String CHANNEL_MOBILE_CLIENT = "7";
	
	public String getFeedId() {
		return feedId;
	}
	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}
	public String getPublishUserId() {
		return publishUserId;
	}
	public void setPublishUserId(String publishUserId) {
		this.publishUserId = publishUserId;
	}
	public String getPublishUserName() {
		return publishUserName;
	}
	public void setPublishUserName(String publishUserName) {
		this.publishUserName = publishUserName;
	}
	public String getFeedTime() {
		return feedTime;
	}
	public void setFeedTime(String feedTime) {
		this.feedTime = feedTime;
	}
	public int getContentType() {
		return contentType;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	public String getFeedContent() {
		return feedContent;
	}
	public void setFeedContent(String feedContent) {
		this.feedContent = feedContent;
	}
	public int getFeedType() {
		return feedType;
	}
	public void setFeedType(int feedType) {
		this.feedType = feedType;
	}
	public String getOriginFeedId() {
		return originFeedId;
	}
	public void setOriginFeedId(String originFeedId) {
		this.originFeedId = originFeedId;
	}
	public int getForwardCount() {
		return forwardCount;
	}
	public void setForwardCount(int forwardCount) {
		this.forwardCount = forwardCount;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public List<FeedCommentModel> getFeedComment() {
		return feedComment;
	}
	public void setFeedComment(List<FeedCommentModel> feedComment) {
		this.feedComment = feedComment;
	}
	public FeedMediaMapModel getFeedMedia() {
		return feedMedia;
	}
	public void setFeedMedia(FeedMediaMapModel feedMedia) {
		this.feedMedia = feedMedia;
	}
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append(" feedId:").append(this.feedId);
		sb.append(" publishUserId:").append(this.publishUserId);
		sb.append(" publishUserName:").append(this.publishUserName);
		sb.append(" feedTime:").append(this.feedTime);
		sb.append(" feedContent:").append(this.feedContent);
		sb.append(" feedType:").append(this.feedType);
		sb.append(" originFeedId:").append(this.originFeedId);
		sb.append(" contentType:").append(this.contentType);
		sb.append(" forwardCount:").append(this.forwardCount);
		sb.append(" commentCount:").append(this.commentCount);
		sb.append(" channel:").append(this.channel);
		// The null check avoids a NullPointerException from calling toString on a missing
		// attachment; in that case StringBuilder writes "null".
		sb.append(" feedMedia:").append((feedMedia==null)?feedMedia:this.feedMedia.toString());
		return sb.toString();
	}
	
}
