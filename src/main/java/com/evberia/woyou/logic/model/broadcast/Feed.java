/*
 * Simple XML mapping for one feed element: the scalar fields are strings bound to same-named child
 * elements, each optional and null when absent, with unknown elements ignored. originFeed is
 * itself a Feed, so a forwarded message nests a full feed element inside, and the nesting repeats
 * as deep as the XML goes. nickName and txt are read and written as CDATA.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "feed",strict=false)
public class Feed {
	
	@Element(name="feedType",required = false)
	private String feedType;//消息类型
	
	@Element(name="feedID",required = false)
	private String feedID;//消息编号
	
	@Element(name="sndUsr",required = false)
	private String sndUsr;//发送帐号
	
	@Element(data = true,name="nickName",required = false)
	private String nickName;//用户昵称
	
	/**
	 * The time is kept as the raw string from the XML; no date parsing is done here.
	 */
	@Element(name="time",required = false)
	private String time;//发送时间
	
	@Element(name="appID",required = false)
	private String appID;//应用编号

	@Element(name="feedClass",required = false)
	private String feedClass;//消息类别
	
	@Element(data = true,name="txt",required = false)
	private String txt;//消息内容

	/**
	 * Counts are stored as strings, so callers must parse them, and a missing element gives null
	 * rather than zero.
	 */
	@Element(name="fwdCount",required = false)
	private String fwdCount;//转发计数

	@Element(name="cmntCount",required = false)
	private String cmntCount;//评论计数

	@Element(name="channel",required = false)
	private String channel;//请求渠道
	
	@Element(name="atTarget",required = false)
	private String atTarget;//@目标人

	/**
	 * Parsing descends into the nested originFeed element with this same mapping; the field stays
	 * null when the feed carries no originFeed element.
	 */
	@Element(name="originFeed",required = false)
	private Feed originFeed;//转发消息

	public String getFeedID() {
		return feedID;
	}

	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}

	public String getSndUsr() {
		return sndUsr;
	}

	public void setSndUsr(String sndUsr) {
		this.sndUsr = sndUsr;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getFeedClass() {
		return feedClass;
	}

	public void setFeedClass(String feedClass) {
		this.feedClass = feedClass;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	public String getFeedType() {
		return feedType;
	}

	public void setFeedType(String feedType) {
		this.feedType = feedType;
	}

	public String getFwdCount() {
		return fwdCount;
	}

	public void setFwdCount(String fwdCount) {
		this.fwdCount = fwdCount;
	}

	public String getCmntCount() {
		return cmntCount;
	}

	public void setCmntCount(String cmntCount) {
		this.cmntCount = cmntCount;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getAtTarget() {
		return atTarget;
	}

	public void setAtTarget(String atTarget) {
		this.atTarget = atTarget;
	}

	public Feed getOriginFeed() {
		return originFeed;
	}

	public void setOriginFeed(Feed originFeed) {
		this.originFeed = originFeed;
	}
	
	
}
