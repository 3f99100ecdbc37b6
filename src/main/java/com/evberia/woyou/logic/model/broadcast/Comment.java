/*
 * Simple XML mapping for one comment element: each field binds to the child element of the same
 * name, and all are optional, so a missing element leaves its field null. Unknown child elements
 * are ignored because the root is not strict. nickName and cmntDesc are marked as data, so they
 * are written as CDATA and free text containing markup characters survives.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "comment",strict=false)
public class Comment {
	
	/**
	 * Every value stays a string, including the IDs and the time, so no numeric or date parsing
	 * happens during mapping.
	 */
	@Element(name="cmntID",required = false)
	private String cmntID;//评论ID

	@Element(name="objID",required = false)
	private String objID;//被评论的feedID或cmntID
	
	@Element(data = true,name="nickName",required = false)
	private String nickName;//评论人
	
	@Element(name="cmntTime",required = false)
	private String cmntTime;//评论时间
	
	@Element(data = true,name="cmntDesc",required = false)
	private String cmntDesc;//评论内容

	@Element(name="channel",required = false)
	private String channel;//请求渠道

	@Element(name="objUsr",required = false)
	private String objUsr;//被评论的用户帐号
	
	@Element(name="cmntUsr",required = false)
	private String cmntUsr;//评论者
	
	
	/**
	 * No-argument constructor that Simple uses to create the object before filling its fields from
	 * the XML.
	 */
	public Comment() {
		super();
	}


	public String getCmntID() {
		return cmntID;
	}


	public void setCmntID(String cmntID) {
		this.cmntID = cmntID;
	}


	public String getObjID() {
		return objID;
	}


	public void setObjID(String objID) {
		this.objID = objID;
	}


	public String getNickName() {
		return nickName;
	}


	public void setNickName(String nickName) {
		this.nickName = nickName;
	}


	public String getCmntTime() {
		return cmntTime;
	}


	public void setCmntTime(String cmntTime) {
		this.cmntTime = cmntTime;
	}


	public String getCmntDesc() {
		return cmntDesc;
	}


	public void setCmntDesc(String cmntDesc) {
		this.cmntDesc = cmntDesc;
	}


	public String getChannel() {
		return channel;
	}


	public void setChannel(String channel) {
		this.channel = channel;
	}


	public String getObjUsr() {
		return objUsr;
	}


	public void setObjUsr(String objUsr) {
		this.objUsr = objUsr;
	}


	public String getCmntUsr() {
		return cmntUsr;
	}


	public void setCmntUsr(String cmntUsr) {
		this.cmntUsr = cmntUsr;
	}
	
	
	
	

}
