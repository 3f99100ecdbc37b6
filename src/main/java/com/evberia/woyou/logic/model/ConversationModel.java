package com.evberia.woyou.logic.model;

import java.io.Serializable;
import java.util.List;

/**
 * One row of the conversation list (table MessageSession): the last message of a chat and its
 * unread count.
 */
public class ConversationModel implements Serializable {

	/**
	 * Keep this fixed while the model is serialized. A changed id makes older serialized forms
	 * throw InvalidClassException when read.
	 */
	private static final long serialVersionUID = 1L;
	//当前用户系统ID
	private String userSysId;
	//会话ID (列 sessionId)
	private String conversationId;
	//会话类型 (列 idType)
	private int conversationType;
	//群ID
	private String groupId;
	//最后消息时间 (列 msgTime)
	private String lastTime;
	//最后消息ID
	private String lastMsgId;
	//最后消息序列号
	private String lastMsgSequence;
	//最后消息类型
	private int lastMsgType;
	//最后消息内容
	private String lastMsgContent;
	//最后消息状态
	private int lastMsgStatus;
	//未读消息数
	private int unReadmsg;
	//接收者名称 (一起发)
	private List<String> receiversName;
	//最后消息的媒体
	private MediaIndexModel media;
	//界面显示用的消息类别
	private String msgType;
	//界面显示用的关联对象
	private Object obj;

	public String getUserSysId() {
		return userSysId;
	}
	public void setUserSysId(String userSysId) {
		this.userSysId = userSysId;
	}

	public String getConversationId() {
		return conversationId;
	}
	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public int getConversationType() {
		return conversationType;
	}
	public void setConversationType(int conversationType) {
		this.conversationType = conversationType;
	}

	public String getGroupId() {
		return groupId;
	}
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	public String getLastMsgId() {
		return lastMsgId;
	}
	public void setLastMsgId(String lastMsgId) {
		this.lastMsgId = lastMsgId;
	}

	public String getLastMsgSequence() {
		return lastMsgSequence;
	}
	public void setLastMsgSequence(String lastMsgSequence) {
		this.lastMsgSequence = lastMsgSequence;
	}

	public int getLastMsgType() {
		return lastMsgType;
	}
	public void setLastMsgType(int lastMsgType) {
		this.lastMsgType = lastMsgType;
	}

	public String getLastMsgContent() {
		return lastMsgContent;
	}
	public void setLastMsgContent(String lastMsgContent) {
		this.lastMsgContent = lastMsgContent;
	}

	public int getLastMsgStatus() {
		return lastMsgStatus;
	}
	public void setLastMsgStatus(int lastMsgStatus) {
		this.lastMsgStatus = lastMsgStatus;
	}

	public int getUnReadmsg() {
		return unReadmsg;
	}
	public void setUnReadmsg(int unReadmsg) {
		this.unReadmsg = unReadmsg;
	}

	public List<String> getReceiversName() {
		return receiversName;
	}
	public void setReceiversName(List<String> receiversName) {
		this.receiversName = receiversName;
	}

	public MediaIndexModel getMedia() {
		return media;
	}
	public void setMedia(MediaIndexModel media) {
		this.media = media;
	}

	public String getMsgType() {
		return msgType;
	}
	/**
	 * This String msgType is for display and is separate from the int lastMsgType. Setting one
	 * leaves the other as it was.
	 */
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}

	public Object getObj() {
		return obj;
	}
	/**
	 * Serializing this model throws NotSerializableException unless obj is null or Serializable.
	 * The same holds for the list given to setReceiversName.
	 */
	public void setObj(Object obj) {
		this.obj = obj;
	}
}
