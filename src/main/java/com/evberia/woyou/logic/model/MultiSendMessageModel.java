/*
 * Serializable record for one message sent to many receivers at once. It holds the message id,
 * sequence, type, time, content and status. Receivers are held as one address-list string plus an
 * expected delivery count and a display name. The static constants give the expected values for
 * msgType and msgStatus.
 */
package com.evberia.woyou.logic.model;

import java.io.Serializable;

public class MultiSendMessageModel implements Serializable{

	private static final long serialVersionUID = 1L;
	//消息ID
	private String msgId;
	//消息序列号
	private String msgSequence;
	//消息类别
	private int msgType;
	//消息时间
	private String msgTime;
	//群发接收对象的地址列表
	private String recvAddressList;
	//预计送达号码数
	private int recvNumber;
	//消息内容
	private String msgContent;
	//消息状态
	private int msgStatus;
	/**
	 * 接收者名称，用于界面显示
	 */
	private String receiversName;

	/**
	 * Holds the attachment; its fields are unshown, and only msgType marks whether a message has
	 * media.
	 */
	private MediaIndexModel mediaIndex;
	
	//消息类别 文本
	public static final int MSGTYPE_TEXT= 1;
	//消息类别 媒体（图、语音、视频）
	public static final int MSGTYPE_MEDIA = 2;
	//消息类别 系统信息
	public static final int MSGTYPE_SYSTEM = 3;
	//消息类别 SM信息
	public static final int MSGTYPE_SM= 4;
	//消息类别 系统广告
	public static final int MSGTYPE_BULLITIN= 6;
	
	//消息状态 准备发送
	public static final int MSGSTATUS_PREPARE_SEND= 1;
	//消息状态 发送成功
	public static final int MSGSTATUS_SUCCESS= 2;
	//消息状态 发送失败
	public static final int MSGSTATUS_FAIL= 3;
	//消息状态 草稿
	public static final int MSGSTATUS_DRAFT= 4;
	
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
	public int getMsgType() {
		return msgType;
	}
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	public String getMsgTime() {
		return msgTime;
	}
	public void setMsgTime(String msgTime) {
		this.msgTime = msgTime;
	}
	public String getRecvAddressList() {
		return recvAddressList;
	}
	public void setRecvAddressList(String recvAddressList) {
		this.recvAddressList = recvAddressList;
	}
	public int getRecvNumber() {
		return recvNumber;
	}
	public void setRecvNumber(int recvNumber) {
		this.recvNumber = recvNumber;
	}
	public String getMsgContent() {
		return msgContent;
	}
	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
	public int getMsgStatus() {
		return msgStatus;
	}
	public void setMsgStatus(int msgStatus) {
		this.msgStatus = msgStatus;
	}

	public String getReceiversName() {
		return receiversName;
	}

	public void setReceiversName(String mReceiversName) {
		this.receiversName = mReceiversName;
	}
	public MediaIndexModel getMediaIndex() {
		return mediaIndex;
	}
	public void setMediaIndex(MediaIndexModel mediaIndex) {
		this.mediaIndex = mediaIndex;
	}
	/**
	 * Puts all fields into one string, with mediaIndex rendered through its own toString.
	 */
	@Override
	public String toString() {
		return "SMMessageModel [msgId=" + msgId + ", msgSequence=" + msgSequence
				+ ", msgType=" + msgType + ", msgTime=" + msgTime
				+ ", recvAddressList=" + recvAddressList + ", recvNumber="
				+ recvNumber + ", msgContent=" + msgContent + ", msgStatus="
				+ msgStatus +", receiversName=" +receiversName+ ", mediaIndex: "+mediaIndex+ "]";
	}
	
}
