package com.evberia.woyou.logic.model;

import java.io.Serializable;

/**
 * A comment on a feed (table FeedComment, columns cmntId, cmntTime, cmntUserId, cmntUserName,
 * cmntDesc for the comment* fields).
 */
public class FeedCommentModel implements Serializable {

	/**
	 * Keep this fixed while comments are serialized. Changing it makes reading an older serialized
	 * comment throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	//评论id
	private String commentId;
	//动态id
	private String feedId;
	//动态发布者用户id
	private String feedUserId;
	//评论时间
	private String commentTime;
	//评论者用户id
	private String commentUserId;
	//评论者名称
	private String commentUserName;
	//评论内容
	private String commentDesc;
	//评论渠道
	private int channel;

	public String getCommentId() {
		return commentId;
	}
	public void setCommentId(String commentId) {
		this.commentId = commentId;
	}

	public String getFeedId() {
		return feedId;
	}
	public void setFeedId(String feedId) {
		this.feedId = feedId;
	}

	public String getFeedUserId() {
		return feedUserId;
	}
	public void setFeedUserId(String feedUserId) {
		this.feedUserId = feedUserId;
	}

	public String getCommentTime() {
		return commentTime;
	}
	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public String getCommentUserId() {
		return commentUserId;
	}
	public void setCommentUserId(String commentUserId) {
		this.commentUserId = commentUserId;
	}

	public String getCommentUserName() {
		return commentUserName;
	}
	public void setCommentUserName(String commentUserName) {
		this.commentUserName = commentUserName;
	}

	public String getCommentDesc() {
		return commentDesc;
	}
	public void setCommentDesc(String commentDesc) {
		this.commentDesc = commentDesc;
	}

	public int getChannel() {
		return channel;
	}
	public void setChannel(int channel) {
		this.channel = channel;
	}
}
