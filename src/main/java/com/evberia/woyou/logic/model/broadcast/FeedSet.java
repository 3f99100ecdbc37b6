/*
 * Maps a feedSet element to an optional FeedList from feedLst and an optional UserList from
 * usrLst; either is null when missing, and other children are skipped since strict is false.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "feedSet",strict=false)
public class FeedSet {

	@Element(name="feedLst",required = false)
	private FeedList feedList;
	
	@Element(name="usrLst",required = false)
	private UserList userList;

	public FeedList getFeedList() {
		return feedList;
	}

	public void setFeedList(FeedList feedList) {
		this.feedList = feedList;
	}

	public UserList getUserList() {
		return userList;
	}

	public void setUserList(UserList userList) {
		this.userList = userList;
	}
}
