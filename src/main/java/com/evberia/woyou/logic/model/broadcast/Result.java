/*
 * Top-level mapping for a result element. resultCode is the only required part: it is read from an
 * attribute, and parsing fails if that attribute is missing or is not an integer. The four payload
 * elements are optional, so a response fills whichever of feedSet, feedResult, cmntResult and
 * cmntSet it contains and leaves the rest null.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

//播客返回报文
@Root(name = "result",strict=false)
public class Result {
	
	/**
	 * An int, so an instance built in code without parsing reports 0 until setResultCode runs.
	 */
	@Attribute(name = "resultCode")
	private int resultCode;//结果返回码

	@Element(name="feedSet",required = false)
	private FeedSet feedSet;//消息集合
	
	@Element(name="feedResult",required = false)
	private FeedResult feedResult;//feed返回结果
	
	@Element(name="cmntResult",required = false)
	private CommentResult commentResult;//评论返回结果
	
	@Element(name="cmntSet",required = false)
	private CommentSet commentSet;//评论集合

	public CommentSet getCommentSet() {
		return commentSet;
	}

	public void setCommentSet(CommentSet commentSet) {
		this.commentSet = commentSet;
	}

	public FeedSet getFeedSet() {
		return feedSet;
	}

	public void setFeedSet(FeedSet feedSet) {
		this.feedSet = feedSet;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public FeedResult getFeedResult() {
		return feedResult;
	}

	public void setFeedResult(FeedResult feedResult) {
		this.feedResult = feedResult;
	}

	public CommentResult getCommentResult() {
		return commentResult;
	}

	public void setCommentResult(CommentResult commentResult) {
		this.commentResult = commentResult;
	}
}
