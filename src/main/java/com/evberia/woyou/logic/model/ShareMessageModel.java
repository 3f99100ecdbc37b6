/*
 * Message used for sharing content. It extends CommonMessageModel and also wraps a separate
 * CommonMessageModel. It adds a source code and a type code, both plain ints.
 */
package com.evberia.woyou.logic.model;

import java.io.Serializable;

public class ShareMessageModel extends CommonMessageModel implements Serializable{

	private static final long serialVersionUID = 1L;
	private int mFrom;
	private int type;
	/**
	 * A second message object next to the fields this class inherits; the shown code does not copy
	 * values between them.
	 */
	private CommonMessageModel commonMessageModel;

	public int getmFrom() {
		return mFrom;
	}
	
	public void setmFrom(int mShareFrom) {
		this.mFrom = mShareFrom;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public CommonMessageModel getCommonMessageModel() {
		return commonMessageModel;
	}
	public void setCommonMessageModel(CommonMessageModel commonMessageModel) {
		this.commonMessageModel = commonMessageModel;
	}	
}
