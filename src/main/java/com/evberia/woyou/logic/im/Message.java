package com.evberia.woyou.logic.im;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request from the UI to the service's Messenger (WoYouServiceEntry.sendMessage).
 * type: 101 发送已存储的消息 (by messageId and messageType), 102 直接发送文本 (to, txtBody),
 * 103 单条已读回执 (to, messageSequence, reportType), 104 全部已读回执 (to, reportType).
 * messageType: 101 单聊, 102 群聊, 103 一起发, 104 陌生人, 105 群发. reportType: 102 已读, 103 收到并已读.
 */
public class Message implements Parcelable {

	//请求类型
	private int type;
	//消息ID
	private String messageId;
	//消息类别
	private int messageType;
	//接收者
	private String to;
	//文本内容
	private String txtBody;
	//回执类型
	private int reportType;
	//消息序列号
	private String messageSequence;

	public Message() {
	}

	/**
	 * Fields must be read in the same order and with the same types that writeToParcel writes
	 * them.
	 */
	private Message(Parcel source) {
		type = source.readInt();
		messageId = source.readString();
		messageType = source.readInt();
		to = source.readString();
		txtBody = source.readString();
		reportType = source.readInt();
		messageSequence = source.readString();
	}

	public int describeContents() {
		// No file descriptors are written, so no content flags.
		return 0;
	}

	/**
	 * Writes the fields in the order the Parcel constructor reads them.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// A new field must be added here and in the Parcel constructor at the same place.
		dest.writeInt(type);
		dest.writeString(messageId);
		dest.writeInt(messageType);
		dest.writeString(to);
		// Fields unused by a request type are still written, as 0 or null.
		dest.writeString(txtBody);
		dest.writeInt(reportType);
		dest.writeString(messageSequence);
	}

	/**
	 * Parcelable needs this public static CREATOR to rebuild the object on the receiving side.
	 */
	public static final Creator<Message> CREATOR = new Creator<Message>() {
		public Message createFromParcel(Parcel source) {
			return new Message(source);
		}

		public Message[] newArray(int size) {
			// Slots are left null; only the length is set.
			return new Message[size];
		}
	};

	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}

	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}

	public String getTxtBody() {
		return txtBody;
	}
	public void setTxtBody(String txtBody) {
		this.txtBody = txtBody;
	}

	public int getReportType() {
		return reportType;
	}
	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getMessageSequence() {
		return messageSequence;
	}
	public void setMessageSequence(String messageSequence) {
		this.messageSequence = messageSequence;
	}
}
