/*
 * Pairs a link address with its display text; both start null and are stored exactly as the
 * setters receive them.
 */
package com.evberia.woyou.logic.model.blog;

public class Source {
	
	private String href;
	
	private String text;
	
	public String getHref() {
		return this.href;
	}

	public void setHref(String linkAddress) {
		this.href = linkAddress;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String hrefText) {
		this.text = hrefText;
	}
}
