/*
 * Serializable base for contact-like list entries. It holds a display name, a sort key derived
 * from that name, and a head letter that callers fill in separately. Subclasses add their own
 * fields and inherit this sort-key behaviour.
 */
package com.evberia.woyou.logic.model;

import com.evberia.woyou.utils.HanziToPinyin;

import java.io.Serializable;

public class BaseContactModel implements Serializable{

	private static final long serialVersionUID = 1L;
	private String displayName;
	//通讯录显示名称汉语拼音首字母，例如：zwhmc
	protected String simplePinyin;
	//通讯录显示名称的字母大写首写，例如：Z
    private String nameHeadLetter;
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
		// The sort key is recomputed from the name on every call. A value set earlier through
		// setSimplePinyin is overwritten, so call that setter after this one to keep a custom key.
		this.simplePinyin = HanziToPinyin.getInstance().getSortKey(displayName);
	}
	public String getSimplePinyin() {
		return simplePinyin;
	}
	public void setSimplePinyin(String simplePinyin) {
		this.simplePinyin = simplePinyin;
	}
	public String getNameHeadLetter() {
		return nameHeadLetter;
	}
	public void setNameHeadLetter(String nameHeadLetter) {
		this.nameHeadLetter = nameHeadLetter;
	}
}
