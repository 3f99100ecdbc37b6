/*
 * Maps a cmntResult element to the single comment ID it carries; the ID stays null when absent,
 * and other child elements are skipped.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cmntResult",strict=false)
public class CommentResult {
	@Element(name="cmntID",required = false)
	private String cmntID;//评论ID

	public String getCmntID() {
		return cmntID;
	}

	public void setCmntID(String cmntID) {
		this.cmntID = cmntID;
	}
}
