package com.evberia.woyou.logic.model;

import java.io.Serializable;

/**
 * Fields shared by one-to-one and group messages. It travels in Intents (MessageModel and
 * ShareMessageModel extend it), so it and its media are Serializable.
 */
public class CommonMessageModel implements Serializable {

	/**
	 * Keep this at 1L while instances travel in Intents. A changed id makes reading an older
	 * serialized form throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	//消息ID
	private String msgId;
	//消息序列号(服务器分配)
	private String msgSequence;
	//1:发送 2:接收
	private int msgSendOrRecv;
	//消息时间 yyyyMMddHHmmss
	private String msgTime;
	//消息状态
	private int msgStatus;
	//消息类型
	private int msgType;
	//消息内容
	private String msgContent;
	//媒体信息
	private MediaIndexModel mediaIndex;

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getMsgSequence() {
		return msgSequence;
	}
	public void setMsgSequence(String msgSequence) {
		this.msgSequence = msgSequence;
	}

	public int getMsgSendOrRecv() {
		return msgSendOrRecv;
	}
	public void setMsgSendOrRecv(int msgSendOrRecv) {
		this.msgSendOrRecv = msgSendOrRecv;
	}

	/**
	 * When both hold the 14-digit yyyyMMddHHmmss form, comparing two times as strings orders them
	 * by time.
	 */
	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}

	public int getMsgStatus() {
		return msgStatus;
	}
	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public MediaIndexModel getMediaIndex() {
		return mediaIndex;
	}
	/**
	 * The media object is kept by reference. It must be Serializable as well, or putting this
	 * model into an Intent fails.
	 */
	public void setMediaIndex(MediaIndexModel mediaIndex) {
		this.mediaIndex = mediaIndex;
	}
}
