package com.evberia.woyou.logic.model;

/**
 * A message draft kept when a chat is left (table DraftContent).
 */
public class DraftContentModel {

	//草稿类型
	private int draftType;
	//消息ID
	private String msgId;
	//会话对象ID
	private String objectId;
	//消息类型
	private int msgType;
	//消息内容
	private String msgContent;
	//附件内容
	private byte[] attachContent;

	public int getDraftType() {
		return draftType;
	}
	public void setDraftType(int draftType) {
		this.draftType = draftType;
	}

	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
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

	public byte[] getAttachContent() {
		return attachContent;
	}
	/**
	 * The attachment array is stored as passed, not copied, and may be null.
	 */
	public void setAttachContent(byte[] attachContent) {
		this.attachContent = attachContent;
	}
}
