/*
 * Chat message to one friend. It builds on CommonMessageModel and adds the id of the receiving
 * user. The convenience constructor fills the shared message fields through the inherited setters.
 */
package com.evberia.woyou.logic.model;

public class MessageModel extends CommonMessageModel{

	/**
	 * Differs from the 1L used by the other models, so serialized data from an older version of
	 * this class will not deserialize.
	 */
	private static final long serialVersionUID = 2L;
	private String friendUserId;//接收对象用户ID

	public MessageModel()
	{
		
	}
	/**
	 * Leaves friendUserId null; callers must set the receiver separately.
	 */
	public MessageModel(String msgId,int msgType,String msgContent,MediaIndexModel mediaIndex)
	{
		setMsgId(msgId);
		setMsgType(msgType);
		setMsgContent(msgContent);
		setMediaIndex(mediaIndex);
	}
	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
	
	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		sb.append(" msgId:").append(this.getMsgId());
		sb.append(" msgSequence:").append(this.getMsgSequence());
		sb.append(" friendUserId:").append(this.friendUserId);
		sb.append(" msgSendOrRecv:").append(this.getMsgSendOrRecv());
		sb.append(" msgTime:").append(this.getMsgTime());
		sb.append(" msgStatus:").append(this.getMsgStatus());
		sb.append(" msgType:").append(this.getMsgType());
		sb.append(" msgContent:").append(this.getMsgContent());
		// The media index is appended through its own toString, or as "null" when absent.
		sb.append(" media: ").append(this.getMediaIndex());
		
		return sb.toString();
	}
	
}
