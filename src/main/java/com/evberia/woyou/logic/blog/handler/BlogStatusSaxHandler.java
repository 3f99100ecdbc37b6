/*
 * Reads a list of statuses into Weibo objects, with boolean flags recording where in the tree the
 * parser is. startElement creates the current Weibo, its User, a retweeted Weibo with its own
 * User, or a Cursor, and sets the matching flags. characters sends the element's text to a setter
 * chosen by tag name and those flags. endElement links the pieces, adds each finished status to
 * list and adds each cursor to cursors. Elements are compared by localName, so the parser must
 * fill in local names; list exists only after startDocument, and cursors only after a cursors
 * element.
 */
package com.evberia.woyou.logic.blog.handler;

import com.evberia.woyou.logic.model.blog.Cursor;
import com.evberia.woyou.logic.model.blog.User;
import com.evberia.woyou.logic.model.blog.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BlogStatusSaxHandler extends DefaultHandler {
	public static final String TAG = BlogStatusSaxHandler.class
			.getCanonicalName();
	private List<Weibo> list = null;
	private Weibo weibo;
	private User user;
	private Weibo transmitWeibo;
	private User transmitUser;
	/**
	 * Set inside source, so only the a text there is stored as the status source.
	 */
	private boolean isSource = false;
	private boolean isUser = false;
	/**
	 * True from the start of retweeted_status to its end, so user fields go to transmitUser;
	 * isUser decides whether id and created_at belong to a user or to a status.
	 */
	private boolean isTransmitUser = false;
	/**
	 * True inside retweeted_status, so status fields go to transmitWeibo instead of weibo.
	 */
	private boolean haveTransmit = false;
	private boolean isCursor = false;
	private String tag;
	private StringBuffer buffer;
	private List<Cursor> cursors;
	private Cursor cursor;

	public List<Weibo> getList() {
		return list;
	}

	/**
	 * Null if the document had no cursors element.
	 */
	public List<Cursor> getCursors() {
		return this.cursors;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// tag is cleared on every end tag, so text between elements is ignored. Text may arrive
		// in several chunks, so it is collected per element and each field is set again with the
		// whole text after each chunk.
		if (tag != null) {
			buffer.append(ch, start, length);
			String textArea = buffer.toString();
			// Inside a user, created_at goes to that user; otherwise it goes to the status. The
			// same split applies to id.
			if ("created_at".equals(tag)) {
				if (!isUser) {
					if (!haveTransmit) {
						weibo.setCreatedAt(textArea);
					} else {
						transmitWeibo.setCreatedAt(textArea);
					}
				} else {
					if (!isTransmitUser) {
						user.setCreatedAt(textArea);
					} else {
						transmitUser.setCreatedAt(textArea);
					}
				}
			} else if ("id".equals(tag)) {
				if (!isUser) {
					if (!haveTransmit) {
						weibo.setId(textArea);
					} else {
						transmitWeibo.setId(textArea);
					}
				} else {
					if (!isTransmitUser) {
						user.setId(textArea);
					} else {
						transmitUser.setId(textArea);
					}
				}
			} else if ("text".equals(tag)) {
				if (!haveTransmit) {
					weibo.setText(textArea);
				} else {
					transmitWeibo.setText(textArea);
				}
			} else if ("favorited".equals(tag)) {
				if (!haveTransmit) {
					// Only the exact lower-case "true" counts as true.
					weibo.setFavorited("true".equals(textArea) ? true : false);
				} else {
					transmitWeibo
							.setFavorited("true".equals(textArea) ? true : false);
				}
			} else if ("truncated".equals(tag)) {
				if (!haveTransmit) {
					weibo.setTruncated("true".equals(textArea) ? true : false);
				} else {
					transmitWeibo
							.setTruncated("true".equals(textArea) ? true : false);
				}
			} else if ("in_reply_to_status_id".equals(tag)) {
				if (!haveTransmit) {
					weibo.setInReplyToStatusId(textArea);
				} else {
					transmitWeibo.setInReplyToStatusId(textArea);
				}
			} else if ("in_reply_to_user_id".equals(tag)) {
				if (!haveTransmit) {
					weibo.setInReplyToUserId(textArea);
				} else {
					transmitWeibo.setInReplyToUserId(textArea);
				}
			} else if ("in_reply_to_screen_name".equals(tag)) {
				if (!haveTransmit) {
					weibo.setInReplyToScreenName(textArea);
				} else {
					transmitWeibo.setInReplyToScreenName(textArea);
				}
			} else if ("thumbnail_pic".equals(tag)) {
				if (!haveTransmit) {
					weibo.setThumbnailPic(textArea);
				} else {
					transmitWeibo.setThumbnailPic(textArea);
				}
			} else if ("bmiddle_pic".equals(tag)) {
				if (!haveTransmit) {
					weibo.setBmiddlePic(textArea);
				} else {
					transmitWeibo.setBmiddlePic(textArea);
				}
			} else if ("original_pic".equals(tag)) {
				if (!haveTransmit) {
					weibo.setOriginalPic(textArea);
				} else {
					transmitWeibo.setOriginalPic(textArea);
				}
			} else if ("a".equals(tag)) {
				// The a text is kept only inside source; a links elsewhere are ignored.
				if (isSource) {
					if (!haveTransmit) {
						weibo.setSources(textArea);
					} else {
						transmitWeibo.setSources(textArea);
					}
				}
			} else if ("screen_name".equals(tag)) {
				// User-only tags are not checked against isUser; they go to transmitUser inside a
				// retweet and to user everywhere else.
				if (!isTransmitUser) {
					user.setScreenName(textArea);
				} else {
					transmitUser.setScreenName(textArea);
				}
			} else if ("name".equals(tag)) {
				if (!isTransmitUser) {
					user.setName(textArea);
				} else {
					transmitUser.setName(textArea);
				}
			} else if ("province".equals(tag)) {
				if (!isTransmitUser) {
					user.setProvince(textArea);
				} else {
					transmitUser.setProvince(textArea);
				}
			} else if ("city".equals(tag)) {
				if (!isTransmitUser) {
					user.setCity(textArea);
				} else {
					transmitUser.setCity(textArea);
				}
			} else if ("location".equals(tag)) {
				if (!isTransmitUser) {
					user.setLocation(textArea);
				} else {
					transmitUser.setLocation(textArea);
				}
			} else if ("description".equals(tag)) {
				if (!isTransmitUser) {
					user.setDescription(textArea);
				} else {
					transmitUser.setDescription(textArea);
				}
			} else if ("url".equals(tag)) {
				if (!isTransmitUser) {
					user.setUrl(textArea);
				} else {
					transmitUser.setUrl(textArea);
				}
			} else if ("profile_image_url".equals(tag)) {
				if (!isTransmitUser) {
					user.setProfileImageUrl(textArea);
				} else {
					transmitUser.setProfileImageUrl(textArea);
				}
			} else if ("domain".equals(tag)) {
				if (!isTransmitUser) {
					user.setDomain(textArea);
				} else {
					transmitUser.setDomain(textArea);
				}
			} else if ("gender".equals(tag)) {
				if (!isTransmitUser) {
					user.setGender(textArea);
				} else {
					transmitUser.setGender(textArea);
				}
			} else if ("followers_count".equals(tag)) {
				if (!isTransmitUser) {
					user.setFollowersCount(textArea);
				} else {
					transmitUser.setFollowersCount(textArea);
				}
			} else if ("friends_count".equals(tag)) {
				if (!isTransmitUser) {
					user.setFriendsCount(textArea);
				} else {
					transmitUser.setFriendsCount(textArea);
				}
			} else if ("statuses_count".equals(tag)) {
				if (!isTransmitUser) {
					user.setStatusesCount(textArea);
				} else {
					transmitUser.setStatusesCount(textArea);
				}
			} else if ("favourites_count".equals(tag)) {
				if (!isTransmitUser) {
					user.setFavouritesCount(textArea);
				} else {
					transmitUser.setFavouritesCount(textArea);
				}
			} else if ("u_created_at".equals(tag)) {
				// u_created_at always sets the user's creation time, unlike created_at, which
				// depends on isUser.
				if (!isTransmitUser) {
					user.setCreatedAt(textArea);
				} else {
					transmitUser.setCreatedAt(textArea);
				}
			} else if ("following".equals(tag)) {
				if (!isTransmitUser) {
					user.setFollowing("true".equals(textArea) ? true : false);
				} else {
					transmitUser.setFollowing("true".equals(textArea) ? true
							: false);
				}
			} else if ("verified".equals(tag)) {
				if (!isTransmitUser) {
					user.setVerified("true".equals(textArea) ? true : false);
				} else {
					transmitUser.setVerified("true".equals(textArea) ? true : false);
				}
			} else if ("weiboid".equals(tag)) {
				// Inside cursor, weiboid goes to the cursor; otherwise it follows the same
				// user-or-status split as id.
				if (!isCursor) {
					if (!isUser) {
						if (!haveTransmit) {
							weibo.setWeiboId(textArea);
						} else {
							transmitWeibo.setWeiboId(textArea);
						}
					} else {
						if (!isTransmitUser) {
							user.setWeiboid(textArea);
						} else {
							transmitUser.setWeiboid(textArea);
						}
					}
				} else {
					cursor.setWeiboId(textArea);
				}
			} else if ("firstid".equals(tag)) {
				// firstid and lastid are written only to cursor, so they must appear inside a
				// cursor element.
				cursor.setFirstId(textArea);
			} else if ("lastid".equals(tag)) {
				cursor.setLastId(textArea);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("status".equals(localName)) {
			// The Weibo is added with its user and any retweet already attached, and then the
			// per-status objects are cleared for the next status.
			list.add(weibo);
			weibo = null;
			transmitUser = null;
			transmitWeibo = null;
			user = null;
		} else if ("user".equals(localName)) {
			isUser = false;
			// At every user end, weibo gets user again; inside a retweet, transmitWeibo also gets
			// transmitUser.
			weibo.setUser(user);
			if (haveTransmit) {
				transmitWeibo.setUser(transmitUser);
			}
		} else if ("retweeted_status".equals(localName)) {
			// Closing the retweet hands it to the outer status and sends later fields back to
			// weibo and user.
			weibo.setWeibo(transmitWeibo);
			haveTransmit = false;
			isTransmitUser = false;
		} else if ("cursor".equals(localName)) {
			cursors.add(cursor);
			isCursor = false;
			cursor = null;
		} else if ("source".equals(localName)) {
			isSource = false;
		}
		tag = null;
		// buffer is null between elements; startElement must create a new one before any text can
		// be appended.
		buffer = null;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new list for each document; the end of each status appends to it.
		list = new ArrayList<Weibo>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tag = localName;
		// A new buffer per start tag keeps a nested element's text apart from its parent's.
		buffer = new StringBuffer();
		if ("status".equals(localName)) {
			weibo = new Weibo();
		} else if ("user".equals(localName)) {
			isUser = true;
			// A user inside retweeted_status becomes transmitUser; elsewhere a new user replaces
			// the previous one.
			if (haveTransmit) {
				transmitUser = new User();
			} else {
				user = new User();
			}
		} else if ("retweeted_status".equals(localName)) {
			haveTransmit = true;
			transmitWeibo = new Weibo();
			isTransmitUser = true;
			// The outer status is marked as retweeting only if one is open.
			if (weibo != null) {
				weibo.setIsRetweetedStatus(true);
			}
		} else if ("cursors".equals(localName)) {
			cursors = new ArrayList<Cursor>();
		} else if ("cursor".equals(localName)) {
			isCursor = true;
			cursor = new Cursor();
		} else if ("source".equals(localName)) {
			isSource = true;
		}

	}
}
