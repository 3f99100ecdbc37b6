package com.evberia.woyou.logic.model.broadcast;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The cmntLst element of a cmntSet: the comment elements directly under it, and their count in
 * the length attribute.
 */
@Root(name = "cmntLst",strict=false)
public class CommentList {
	/**
	 * Kept as text and null when the attribute is absent; it need not equal the list's size.
	 */
	@Attribute(name = "length",required = false)
	private String length;
	
	/**
	 * Null, not empty, when cmntLst holds no comment element.
	 */
	@ElementList(inline = true,name="comment",required = false)
	private List<Comment> commentList;

	public List<Comment> getCommentList() {
		return commentList;
	}

	public String getLength() {
		return length;
	}
}
