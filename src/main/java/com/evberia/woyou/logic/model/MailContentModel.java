package com.evberia.woyou.logic.model;

/**
 * A mail notice of the mail helper (超邮, table MailContent). subject is stored in column Subject,
 * hasAttach in isAttach.
 */
public class MailContentModel {

	//邮件ID
	private String mailId;
	//发件人
	private String fromAddress;
	//收件人
	private String toAddress;
	//主题
	private String subject;
	//正文
	private String body;
	//是否有附件
	private int hasAttach;
	//是否已读
	private int isReaded;
	//邮件时间
	private String lastTime;

	public String getMailId() {
		return mailId;
	}
	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getFromAddress() {
		return fromAddress;
	}
	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public String getToAddress() {
		return toAddress;
	}
	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * A whether-flag held as an int to match the isAttach column; a model never set reads 0.
	 */
	public int getHasAttach() {
		return hasAttach;
	}
	public void setHasAttach(int hasAttach) {
		this.hasAttach = hasAttach;
	}

	/**
	 * Same int-flag form as hasAttach; an unset model reads 0.
	 */
	public int getIsReaded() {
		return isReaded;
	}
	public void setIsReaded(int isReaded) {
		this.isReaded = isReaded;
	}

	/**
	 * Kept as the text it arrived as, so ordering by it is plain string ordering.
	 */
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
}
