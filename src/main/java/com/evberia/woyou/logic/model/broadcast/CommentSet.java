/*
 * Maps a cmntSet element holding an optional cmntLst and an optional usrLst, bound to CommentList
 * and UserList; either is null when its element is missing, and unknown elements are skipped
 * because strict is false.
 */
package com.evberia.woyou.logic.model.broadcast;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cmntSet",strict=false)
public class CommentSet {
	@Element(name="cmntLst",required = false)
	private CommentList commentList;//评论列表
	
	@Element(name="usrLst",required = false)
	private UserList userList;//用户列表

	public CommentList getCommentList() {
		return commentList;
	}

	public void setCommentList(CommentList commentList) {
		this.commentList = commentList;
	}

	public UserList getUserList() {
		return userList;
	}

	public void setUserList(UserList userList) {
		this.userList = userList;
	}
}
