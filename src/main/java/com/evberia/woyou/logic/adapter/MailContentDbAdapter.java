/*
 * Stores and reads mail rows for a user through the content resolver, and keeps one conversation
 * entry with id "-4" and type 7 in step with them. A single instance, made on the first
 * getInstance call, holds the resolver and the conversation adapter. Inserting a mail creates that
 * conversation when it is absent and then refreshes its last message and unread count. Deleting a
 * mail reads the latest mail before the delete, so the conversation can be moved to the next
 * latest mail or removed when none is left. Read methods turn rows into MailContentModel objects
 * with one column mapping, which setValues mirrors for writes.
 */
package com.evberia.woyou.logic.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.MailContentModel;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MailContentDbAdapter {
	private ContentResolver cr;
	/**
	 * Set by getInstance right after construction rather than in the constructor, so it is only
	 * usable on an instance obtained through getInstance.
	 */
	private ConversationDbAdapter conversationAdapter;

	private static MailContentDbAdapter instance;

	private MailContentDbAdapter(Context context) {
		this.cr = context.getContentResolver();
	}

	/**
	 * Synchronized so concurrent first calls build one instance; the context of the first call
	 * supplies the resolver, and later contexts are ignored.
	 */
	public static synchronized MailContentDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new MailContentDbAdapter(context);
			instance.conversationAdapter = ConversationDbAdapter
					.getInstance(context);
		}
		return instance;
	}

	/**
	 * 新增邮件信息 <BR>
	 * 
	 * @param userSysId
	 * @param info
	 * @return long 更新邮件会话的结果,失败返回-1
	 */
	public long insert(String userSysId, MailContentModel info) {
		long result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId) || info == null) {
				return result;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			// Read before the mail insert so its unread count can be increased below and so a
			// missing conversation is created first.
			ConversationModel oldConvModel = conversationAdapter
					.queryByConversationId(userSysId, "-4");
			String timeStamp = Constants.MyDateFormat.TIMESTAMP_DF
					.format(new Date());
			if (oldConvModel == null) {
				//如果会话模型为null，先插入一个会话模型
				ConversationModel conversationModel = new ConversationModel();
				conversationModel.setLastMsgId(MessageUtils.generateMsgId());
				conversationModel
						.setConversationId("-4");
				conversationModel
						.setConversationType(7);
				conversationModel.setLastMsgType(1);
				conversationModel.setLastMsgContent(info.getSubject());
				conversationModel.setLastTime(timeStamp);
				// This result is replaced when the mail row is inserted, so it is returned only
				// when the row insert yields no uri.
				result = conversationAdapter.insertConversation(userSysId,
						conversationModel);
			}
			ContentValues cv = setValues(userSysId, info);
			Uri resultUri = cr.insert(uri, cv);
			if (resultUri != null) {
				result = ContentUris.parseId(resultUri);
				if (result != -1) {
					// 如果插入记录成功，更新最后消息及最后消息时间
					HashMap<String, Object> params = new HashMap<String, Object>();
					// An existing conversation with 3 unread becomes 4; a conversation created
					// above starts at 1.
					int unReadCount = oldConvModel != null ? oldConvModel.getUnReadmsg() + 1 : 1;
					params.put("msgId", info.getMailId());
					params.put("msgContent", info.getSubject());
					params.put("msgTime", info.getLastTime());
					params.put("unreadMsg", unReadCount);
					// HashMap keeps only this later msgTime put, so the conversation time is this
					// insert's timestamp rather than the mail's lastTime.
					params.put("msgTime", timeStamp);
					// On success the method returns this update's result, not the new mail row id.
					result = conversationAdapter.updateByConversationId(userSysId,
							"-4", params);
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据邮件ID，删除邮件数据 <BR>
	 * 
	 * @param userSysId
	 * @param mailId
	 * @return int 删除的记录数，失败返回-1
	 */
	public int deleteByMailId(String userSysId, String mailId) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(mailId)) {
				return result;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			// Read before the delete, because once the row is gone the deleted mail could no
			// longer be compared with the latest one.
			MailContentModel lastMail = queryLastMail(userSysId);
			MailContentModel info = queryByMailId(userSysId, mailId);
			// A mail that is not found leaves result at -1 and touches neither table.
			if (info != null) {
				result = cr.delete(uri, "userSysId=? AND mailId=?",
						new String[] { userSysId, mailId });
				//删除当前邮件，更新会话模型
				deleteConversationMail(userSysId, lastMail, info);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 修改邮件信息,更新Map中的数据 <BR>
	 * 
	 * @param userSysId
	 * @param mailId
	 * @param params
	 * @return int 更新的记录数，失败返回-1
	 */
	public int updateByMailId(String userSysId, String mailId,
			Map<String, Object> params) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(mailId) || params == null
					|| params.size() <= 0) {
				return result;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			ContentValues cv = new ContentValues();
			// Each value is cast to String, so a non-String value throws, the exception is caught,
			// and -1 is returned with no update made.
			Iterator<Map.Entry<String, Object>> iter = params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				String value = (String) entry.getValue();
				if (value == null) {
					// A null value is stored as an empty string instead of SQL NULL.
					cv.put(entry.getKey(), "");
				} else {
					cv.put(entry.getKey(), value);
				}
			}
			result = cr.update(uri, cv, "userSysId=? AND mailId=?",
					new String[] { userSysId, mailId });
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 修改所有未读邮件为已读 <BR>
	 * 
	 * @param userSysId
	 * @return int 更新的记录数，失败返回-1
	 */
	public int changeAllToReaded(String userSysId) {
		int result = -1;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)) {
				return result;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			ContentValues cv = new ContentValues();
			// Applies to every row of the user, including rows already read, so the returned count
			// is the user's total mail count.
			cv.put("isReaded", 1);
			result = cr.update(uri, cv, "userSysId=?",
					new String[] { String.valueOf(userSysId) });
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return result;
	}

	/**
	 * 根据邮件ID，查询指定邮件 <BR>
	 * 
	 * @param userSysId
	 * @param mailId
	 * @return Cursor
	 */
	public Cursor queryByMailIdWithCursor(String userSysId, String mailId) {
		// The caller owns the returned cursor and must close it; null is returned for a blank id
		// or on error.
		Cursor cc = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)
					|| StringUtil.isNullOrEmpty(mailId)) {
				return null;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			cc = cr.query(uri, null, "userSysId=? AND mailId=?", new String[] {
					String.valueOf(userSysId), mailId }, null);
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cc;
	}

	/**
	 * 根据邮件ID，查询指定邮件数据 <BR>
	 * 
	 * @param userSysId
	 * @param mailId
	 * @return
	 */
	public MailContentModel queryByMailId(String userSysId, String mailId) {
		MailContentModel info = null;
		Cursor cc = null;
		try {
			cc = queryByMailIdWithCursor(userSysId, mailId);
			// Only the first matching row is parsed if several share the mail id.
			if (cc != null && cc.moveToFirst()) {
				info = parseCursorToMailContentModel(cc);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cc);
		}
		return info;
	}

	/**
	 * 获取所有邮件内容表的游标 <BR>
	 * 
	 * @return Cursor
	 */
	public Cursor queryAllWithCursor(String userSysId) {
		Cursor cc = null;
		try {
			if (StringUtil.isNullOrEmpty(userSysId)) {
				return null;
			}
			Uri uri = URIField.MAILCONTENT_URI;
			// Descending _ID puts the most recently inserted rows first.
			cc = cr.query(uri, null, "userSysId=?", new String[]{userSysId},"_ID DESC ");
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		}
		return cc;
	}

	/**
	 * 获取所有邮件信息 <BR>
	 * 
	 * @return
	 */
	public List<MailContentModel> queryAll(String userSysId) {
		// Stays null when the user has no mail, so callers must handle null rather than an empty
		// list.
		List<MailContentModel> list = null;
		Cursor cc = null;
		try {
			cc = queryAllWithCursor(userSysId);
			if (cc != null && cc.moveToFirst()) {
				list = new ArrayList<MailContentModel>();
				while (!cc.isAfterLast()) {
					MailContentModel info=parseCursorToMailContentModel(cc);
					list.add(info);
					cc.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cc);
		}
		return list;
	}

	/**
	 * 获取所有未读邮件数量 <BR>
	 * 
	 * @param userSysId
	 * @return
	 */
	public int queryUnReadedCount(String userSysId) {
		int result = 0;
		Cursor cc = null;
		try {
			if (!StringUtil.isNullOrEmpty(userSysId)) {
				Uri uri = URIField.MAILCONTENT_URI;
				// Counts rows whose isReaded is 0 by taking the cursor's row count; a blank id or
				// an error gives 0.
				cc = cr.query(uri, null, "userSysId=? AND isReaded=?",
						new String[] { String.valueOf(userSysId),
								String.valueOf(0) }, null);
				if (cc != null) {
					result = cc.getCount();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cc);
		}
		return result;
	}

	/**
	 * 查询mailContent表数据的分页的邮件列表 <BR>
	 * 
	 * @param userSysId
	 * @param currentPage
	 * @param perPageCount
	 * @return
	 */
	public List<MailContentModel> queryForPage(String userSysId,int currentPage, int perPageCount) {
		List<MailContentModel> list = null;
		Cursor cc = null;
		try {
			// Page 0 is accepted, so page numbering starts at 0 or 1 as the provider decides; a
			// count of 0 or less returns null.
			if (StringUtil.isNullOrEmpty(userSysId) || currentPage < 0
					|| perPageCount <= 0) {
				return list;
			}
			// The path is the user id, then the page and count joined by a bar, e.g. user "u1",
			// page 2, 20 per page gives "u1/2|20".
			Uri uri = Uri.withAppendedPath(URIField.MAILCONTENT_FOR_PAGE_URI,
					userSysId +"/"+String.valueOf(currentPage) + "|"
							+ String.valueOf(perPageCount));
			cc = cr.query(uri, null, null, null, null);
			if (cc != null && cc.moveToFirst()) {
				list = new ArrayList<MailContentModel>();
				while (!cc.isAfterLast()) {
					MailContentModel info = parseCursorToMailContentModel(cc);
					list.add(info);
					cc.moveToNext();
				}
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cc);
		}
		return list;
	}

	// ############################# Private Methods ##############################

	/**
	 * 删除邮件后，更新会话模型
	 * 
	 * @param userSysId
	 * @param lastMail
	 * @param currentMail
	 */
	private void deleteConversationMail(String userSysId,
			MailContentModel lastMail, MailContentModel currentMail) {
		if (lastMail == null || currentMail == null) {
			return;
		}
		// The ids are matched with endsWith, so only a deletion of the latest mail changes the
		// conversation.
		boolean isLastObj = (StringUtil.endsWith(lastMail.getMailId(),
				currentMail.getMailId()));
		if (isLastObj) {
			// Runs after the row was deleted, so it finds the next latest mail.
			MailContentModel newLastMail = this.queryLastMail(userSysId);
			if (newLastMail != null) {
				// Only the last message fields are refreshed; the conversation's unread count is
				// left as it was.
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("msgId", newLastMail.getMailId());
				params.put("msgContent", newLastMail.getSubject());
				params.put("msgTime", newLastMail.getLastTime());
				conversationAdapter.updateByConversationId(userSysId,
						"-4", params);
			} else {
				// With no mail left the conversation entry is removed, using type 7, the same type
				// insert gives it.
				conversationAdapter.deleteByConversationId(userSysId,
						"-4",
						7);
			}
		}
	}

	/**
	 * 查询表中最后一条数据
	 * 
	 * @param userSysId
	 * @return
	 */
	private MailContentModel queryLastMail(String userSysId) {
		MailContentModel info = null;
		Cursor cc = null;
		try {
			// Unlike the public queries there is no blank-id check here, so a null id goes
			// straight into the selection arguments.
			Uri uri = URIField.MAILCONTENT_URI;
			cc = cr.query(uri, null, "userSysId=?",
					new String[] { userSysId }, "lastTime ASC ");
			if (cc != null && cc.moveToLast()) {
				info = parseCursorToMailContentModel(cc);
			}
		} catch (Exception e) {
			DatabaseHelper.printException(e);
		} finally {
			DatabaseHelper.closeCursor(cc);
		}
		return info;
	}

	/**
	 * Reads the row at the cursor's current position; the column names must match those written in
	 * setValues, including the capital S in "Subject".
	 */
	private MailContentModel parseCursorToMailContentModel(Cursor cc) {
		MailContentModel info = new MailContentModel();
		info.setMailId(cc.getString(cc.getColumnIndex("mailId")));
		info.setFromAddress(cc.getString(cc.getColumnIndex("fromAddress")));
		info.setToAddress(cc.getString(cc.getColumnIndex("toAddress")));
		info.setSubject(cc.getString(cc.getColumnIndex("Subject")));
		info.setBody(cc.getString(cc.getColumnIndex("body")));
		info.setHasAttach(cc.getInt(cc.getColumnIndex("isAttach")));
		info.setIsReaded(cc.getInt(cc.getColumnIndex("isReaded")));
		info.setLastTime(cc.getString(cc.getColumnIndex("lastTime")));
		return info;
	}

	/**
	 * 将邮件信息转换为ContentValues
	 * 
	 * @param userSysId
	 *            用户ID
	 * @param info
	 *            邮件信息
	 * @return ContentValues对象
	 */
	private ContentValues setValues(String userSysId, MailContentModel info) {
		// Writes the user id with the mail fields, which is what lets every query and update
		// filter by userSysId.
		ContentValues cv = new ContentValues();
		cv.put("userSysId", userSysId);
		cv.put("mailId", info.getMailId());
		cv.put("fromAddress", info.getFromAddress());
		cv.put("toAddress", info.getToAddress());
		cv.put("Subject", info.getSubject());
		cv.put("body", info.getBody());
		cv.put("isAttach", info.getHasAttach());
		cv.put("isReaded", info.getIsReaded());
		cv.put("lastTime", info.getLastTime());
		return cv;
	}
}
