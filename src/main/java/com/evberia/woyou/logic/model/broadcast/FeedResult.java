/*
 * Maps a feedResult element to the single feed ID it returns; the ID stays null when the element
 * lacks it, and extra elements are ignored.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "feedResult",strict=false)
public class FeedResult {
	@Element(name="feedID",required = false)
	private String feedID;//feed编号

	public String getFeedID() {
		return feedID;
	}

	public void setFeedID(String feedID) {
		this.feedID = feedID;
	}	
}
