/*
 * Maps a feedLst element: its optional length attribute as a string, and the feed children inline,
 * so each feed element sits directly under feedLst with no wrapper. When no feed child is present
 * the list is left null, so callers must check before iterating, and length is never compared with
 * the number of parsed feeds.
 */
package com.evberia.woyou.logic.model.broadcast;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "feedLst",strict=false)
public class FeedList {
	@Attribute(name = "length",required = false)
	private String length;
	
    @ElementList(inline = true,name="feed",required = false)
	private List<Feed> feedList;

	public List<Feed> getFeedList() {
		return feedList;
	}

	public void setFeedList(List<Feed> feedList) {
		this.feedList = feedList;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}
}
