/*
 * Exposes the app's SQLite tables through an Android ContentProvider. A UriMatcher turns each URI
 * path into an integer code, and insert, delete, update and query switch on that code. Plain table
 * paths resolve to a table name through getTableNameByUri and go straight to SQLiteDatabase calls.
 * Paths with wildcard segments carry ids, sometimes packed with pipes or commas, which are split
 * out of the path and bound into hand-written SQL joins. Writes notify content observers on the
 * written URI and often on related URIField URIs. The db field is re-fetched from the
 * DatabaseHelper at the start of every operation, and applyBatch and bulkInsert wrap the
 * single-row methods in one transaction.
 */
package com.evberia.woyou.framework.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;

/**
 * Instances hold the helper, the current database handle and three column-list strings; the URI
 * table is static and shared by all instances.
 */
public class WOYOUProvider extends ContentProvider {

	private static final String TAG = "WOYOUProvider";
	
	/**
	 * Set in onCreate and asked for a database by every other method, so those methods rely on the
	 * framework having called onCreate first.
	 */
	private DatabaseHelper mDbHelper;
	/**
	 * Overwritten at the start of each public operation with a readable or writable handle from
	 * mDbHelper, so it holds the handle fetched by the most recent call, including calls made from
	 * inside applyBatch and bulkInsert.
	 */
	private SQLiteDatabase db;
	
	/**
	 * MediaIndex columns under the alias media, appended after a select list in the message,
	 * conversation and multisend queries; each of those queries must alias MediaIndex as media for
	 * the names to resolve, and the leading space keeps them apart from the preceding comma.
	 */
	private String msgMediaColumnNames = " media.mediaFilePath, media.mediaSize, media.mediaSmallFilePath, media.mediaType, " +
			"media.mediaURL, media.mediaSmallURL, media.playTime, media.mediaTempSize, media.mediaRemark, " +
			"media.mediaContent, media.taskId, media.uploadURL";
	
	/**
	 * FeedMediaMap columns under the alias media for the feed queries, which select media.feedId
	 * as mediaId separately before this list.
	 */
	private String feedMediamapColumnNames = " media.mediaFilePath, media.mediaSmallFilePath, " +
			"media.mediaSize, media.mediaType, media.mediaUrl, media.mediaSmallUrl, " +
			"media.playTime, media.mediaRemark, media.mediaTempSize, media.mediaContent, media.taskId, media.uploadURL";
	
	/**
	 * AppIcon columns under the alias icon, used by the SysAppInfo and MyApp queries that left
	 * join AppIcon on appId.
	 */
	private String sysAppIconColumnNames = " icon.faceUrl, icon.faceBytes, icon.faceCount";

	/**
	 * Maps a URI to one of the codes below; filled once in the static block and read by insert,
	 * delete, update, query and getTableNameByUri.
	 */
	private static final UriMatcher MURIMATCHER;
	/**
	 * Codes returned by MURIMATCHER. The values are distinct from one another, so each switch case
	 * picks out one registered path; they are mostly grouped in numeric blocks per table, with a
	 * table's sub-paths taking neighbouring values.
	 */
	public static final int ACCOUNT = 16;
	public static final int FACETHUMBNAIL = 32;
    public static final int FACETHUMBNAIL_ISQUOTED_URI = 33;
	public static final int CONTACTSECTION = 64;
	public static final int PHONECONTACTINDEX = 48;
	public static final int CONTACTINFO = 80;
	public static final int CONTACTINFO_QUERY_BY_FRIENDSYSID = 81;
	public static final int CONTACTINFO_QUERY_WITH_AZ = 82;
	public static final int CONTACTINFO_SEARCH = 83;
	public static final int CONTACTINFO_LOCAL = 84;
	public static final int USERCONFIG = 96;
	public static final int CONVERSATION = 112;
	public static final int MESSAGE_RECEIVE_URI = 129;
	public static final int MESSAGE_SEND_URI = 130;
	public static final int MESSAGE_HISTORY = 131;
	public static final int MESSAGE_LAST = 134;
	public static final int MESSAGE_CHANGE_STATUS = 135;
	public static final int MESSAGE_PAGE = 132;
	public static final int MESSAGE_PAGE_TWO = 133;
	public static final int MESSAGE = 128;
	
	public static final int MESSAGE_MSGID = 136;
	public static final int MESSAGE_NEXT_AUTO_UNREAD = 137;
	public static final int MESSAGE_NEXT_AUTO_UNREAD_ONDOWN = 142;
	public static final int MESSAGE_ALL_UNREAD_AUTO_CONVERSATION = 143;
	public static final int MEDIAINDEX = 144;
	public static final int MEDIAINDEX_CONVERSATION = 145;
	public static final int MEDIAINDEX_MARK_MSG = 146;
	public static final int MEDIAINDEX_MARK_GROUP_MSG = 147;
	public static final int MEDIAINDEX_AUTO = 148;
	public static final int MESSAGE_BY_CONVERSATION = 138;
	public static final int MESSAGE_BY_QUERY_MEDIAINDEX = 139;
	public static final int MESSAGE_BY_DELETE_MEDIAINDEX = 140;
	public static final int MESSAGE_UNREAD_COUNT_URI = 141;
	public static final int CONVERSATION_MSGID = 113;
	public static final int CONVERSATION_TOGETHER_SEND_MSGID = 114;
	public static final int CONVERSATION_GROUP_UPDATE_BY_USERSYSID = 115;
	public static final int CONVERSATION_GROUP_DELETE_BY_USERSYSID = 116;
	public static final int FRIENDMANAGER = 160;
	public static final int FRIENDMANAGER_QUERY_BY_FRIENDUSERID = 161;
	public static final int FRIENDMANAGER_QUERY_ALL = 162;
	public static final int FRIENDMANAGER_QUERY_BY_FRIENDSYSID_URI = 163;
	public static final int FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI = 164;
	public static final int FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID_URI = 165;
	public static final int GROUPINFO = 176;
	public static final int GROUPINFO_QUERY_BY_GROUPID = 177;
	public static final int GROUPINFO_QUERY_ALL = 178;
	
	public static final int GROUPMEMBER = 192;
	public static final int GROUPMEMBER_QUERY_BY_GROUPID = 193;
	public static final int GROUPMEMBER_QUERY_BY_MEMBERUSERID = 194;
	
	public static final int GROUPMESSAGE = 208;
	public static final int GROUPMESSAGE_SEND_URI = 212;
	public static final int GROUPMESSAGE_RECEIVE_URI = 211;
	public static final int GROUPMESSAGE_HISTORY = 209;
	public static final int GROUPMESSAGE_LAST = 210;
	public static final int GROUPMESSAGE_PAGE_TWO = 214;
	public static final int GROUPMESSAGE_MSGID = 215;
	public static final int GROUPMESSAGE_PAGE = 213;
	public static final int GROUPMESSAGE_CHANGE_STATUS = 216;
	public static final int GROUPMESSAGE_NEXT_AUTO_UNREAD = 217;
	public static final int GROUPMESSAGE_NEXT_AUTO_UNREAD_ONDOWN = 222;
	public static final int GROUPMESSAGE_ALL_UNREAD_AUTO_CONVERSATION = 223;
	public static final int GROUPMESSAGE_BY_CONVERSATION = 218;
	public static final int GROUPMESSAGE_BY_QUERY_MEDIAINDEX = 219;
	public static final int GROUPMESSAGE_BY_DELETE_MEDIAINDEX = 220;
	public static final int GROUPMESSAGE_UNREAD_COUNT_URI = 221;
	
	public static final int SUGGEST_FRIENDINFO = 224;
	public static final int SUGGEST_FRIENDINFO_QUERY_BY_SUGGEST_USERID = 225;
	public static final int SUGGEST_FRIENDINFO_QUERY_ALL = 226;
	
	public static final int SYSAPPINFO = 240;
	public static final int SYSAPPINFO_APPID = 241;
	public static final int SYSAPPINFO_ALL = 242;	
	public static final int SYSAPP_INCON = 352;
	
	
	public static final int MY_APP = 368;
	public static final int MY_APP_ALL = 369;

	public static final int DRAFTCONTENT = 256;
	
	public static final int FEED = 272;
	public static final int FEED_FEEDID = 273;
	public static final int FEED_ALL = 274;
	public static final int FEED_FOR_PAGE = 275;
	public static final int FEED_FOR_COUNT = 276;
	
	public static final int ORIGINFEED = 336;
	public static final int ORIGIN_FEED_FEEDID = 337;
	public static final int ORIGIN_FEED_ALL = 338;
	public static final int ORIGIN_FEED_FOR_PAGE = 339;
	
	public static final int FEEDCOMMENT = 288;
	public static final int FEEDCOMMENT_FEED = 289;
	public static final int FEEDMEDIAMAP = 304;
	public static final int MAILCONTENT = 320;
	public static final int MAILCONTENT_FOR_PAGE = 321;
	
	public static final int MULTI_SEND_MSGID = 385;
	public static final int MULTI_SEND_ALL = 386;
	public static final int MULTI_SEND_LAST = 387;
	public static final int MULTI_SEND_MEDIA = 388;
	public static final int MULTI_SEND = 384;
	public static final int MULTI_SEND_DELETE_MEDIA = 389;
	/**
	 * Add Uri Match here.
	 */
	static {
		// With NO_MATCH as the root code, an unregistered URI falls into the default branch of
		// each switch: query then returns null and getTableNameByUri returns null.
		MURIMATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Bare table paths like this one carry no ids; callers pass selection and values
		// themselves. Each * matches exactly one path segment, so a segment that must carry
		// several values packs them with a pipe, as in userSysId|friendSysId.
		MURIMATCHER.addURI("com.evberia.woyou.database", "Accout", ACCOUNT);
		MURIMATCHER.addURI("com.evberia.woyou.database", "ContactSection", CONTACTSECTION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "FaceThumbnail", FACETHUMBNAIL);
		// Shape faceThumbnail_is_quoted/faceId/tableName; query looks up the first wildcard in the
		// table named by the second.
		MURIMATCHER.addURI("com.evberia.woyou.database", "faceThumbnail_is_quoted/*/*", FACETHUMBNAIL_ISQUOTED_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "PhoneContactIndex", PHONECONTACTINDEX);
		MURIMATCHER.addURI("com.evberia.woyou.database", "ContactInfo", CONTACTINFO);
		MURIMATCHER.addURI("com.evberia.woyou.database", "contactinfo_query_by_friendsysid/*",	CONTACTINFO_QUERY_BY_FRIENDSYSID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "contactinfo_query_with_az/*", CONTACTINFO_QUERY_WITH_AZ);
		MURIMATCHER.addURI("com.evberia.woyou.database", "contactinfo_search/*", CONTACTINFO_SEARCH);
		MURIMATCHER.addURI("com.evberia.woyou.database", "contactinfo_query_local/*", CONTACTINFO_LOCAL);
		MURIMATCHER.addURI("com.evberia.woyou.database", "UserConfig", USERCONFIG);
		MURIMATCHER.addURI("com.evberia.woyou.database", "MessageSession", CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "conversation_group_update_userSysId/*", CONVERSATION_GROUP_UPDATE_BY_USERSYSID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "conversation_group_delete_userSysId/*", CONVERSATION_GROUP_DELETE_BY_USERSYSID);
		// Both conversation msgId paths take userSysId then msgId.
		MURIMATCHER.addURI("com.evberia.woyou.database", "conversation_msgId/*/*", CONVERSATION_MSGID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "conversation_together_send_msgId/*/*", CONVERSATION_TOGETHER_SEND_MSGID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "Message", MESSAGE);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_receive/*/*", MESSAGE_RECEIVE_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_send/*/*", MESSAGE_SEND_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_history/*", MESSAGE_HISTORY);
		// Shape message_page/userSysId/conversationId/currentPage|perPageCount, and
		// message_page_two packs startPage|endPage|perPageCount; query parses these with
		// Integer.valueOf, so a non-numeric field throws NumberFormatException.
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_page/*/*/*", MESSAGE_PAGE);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_page_two/*/*/*", MESSAGE_PAGE_TWO);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_last/*", MESSAGE_LAST);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_chang_status/*/*", MESSAGE_CHANGE_STATUS);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_msgId/*/*", MESSAGE_MSGID);
		// The next-auto paths take userSysId, conversationId and the msgId after which query
		// searches.
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_next_auto_unRead/*/*/*", MESSAGE_NEXT_AUTO_UNREAD);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_next_auto_unRead_noDown/*/*/*", MESSAGE_NEXT_AUTO_UNREAD_ONDOWN);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_all_unRead_auto_conversation/*", MESSAGE_ALL_UNREAD_AUTO_CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_conversation/*/*", MESSAGE_BY_CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_by_query_media/*/*", MESSAGE_BY_QUERY_MEDIAINDEX);
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_by_delete_media/*/*", MESSAGE_BY_DELETE_MEDIAINDEX);
		// Unread count, history and media paths take userSysId then the conversation id, except
		// message_history which takes a single segment.
		MURIMATCHER.addURI("com.evberia.woyou.database", "message_unread_count/*/*", MESSAGE_UNREAD_COUNT_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "MediaIndex", MEDIAINDEX);
		MURIMATCHER.addURI("com.evberia.woyou.database", "mediaIndex/*", MEDIAINDEX_CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "mediaIndex_mark_msg/*", MEDIAINDEX_MARK_MSG);
		MURIMATCHER.addURI("com.evberia.woyou.database", "mediaIndex_mark_group_msg/*", MEDIAINDEX_MARK_GROUP_MSG);
		// These MediaIndex paths resolve to the MediaIndex table in getTableNameByUri, so delete
		// and update handle them through their default branches; query has no case for them and
		// returns null.
		MURIMATCHER.addURI("com.evberia.woyou.database", "mediaIndex_auto", MEDIAINDEX_AUTO);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "FriendManager", FRIENDMANAGER);
		MURIMATCHER.addURI("com.evberia.woyou.database", "friendManager_queryAll/*", FRIENDMANAGER_QUERY_ALL);
		MURIMATCHER.addURI("com.evberia.woyou.database", "friendManager_friendUserId/*", FRIENDMANAGER_QUERY_BY_FRIENDUSERID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "friendManager_friendSysId/*", FRIENDMANAGER_QUERY_BY_FRIENDSYSID_URI);
		// Sub-service paths take userSysId, a subService value, which may be a comma list for the
		// friendUserId form, and a friend id.
		MURIMATCHER.addURI("com.evberia.woyou.database", "friendManager_subsevice_friendUserId/*/*/*", FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "friendManager_subsevice_friendSysId/*/*/*", FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID_URI);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "GroupInfo", GROUPINFO);
		// Shape groupInfo_groupId/userSysId/groupId; groupMember_groupId uses the same two
		// segments.
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupInfo_groupId/*/*", GROUPINFO_QUERY_BY_GROUPID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupInfo_queryAll/*", GROUPINFO_QUERY_ALL);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "GroupMember", GROUPMEMBER);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMember_groupId/*/*", GROUPMEMBER_QUERY_BY_GROUPID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMember_memberUserId/*", GROUPMEMBER_QUERY_BY_MEMBERUSERID);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "GroupMessage", GROUPMESSAGE);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_receive/*/*", GROUPMESSAGE_RECEIVE_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_send/*/*", GROUPMESSAGE_SEND_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_history/*", GROUPMESSAGE_HISTORY);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_last/*", GROUPMESSAGE_LAST);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_page/*/*/*", GROUPMESSAGE_PAGE);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_page_two/*/*/*", GROUPMESSAGE_PAGE_TWO);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_msgId/*/*", GROUPMESSAGE_MSGID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_next_auto_unRead/*/*/*", GROUPMESSAGE_NEXT_AUTO_UNREAD);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_next_auto_unRead_noDown/*/*/*", GROUPMESSAGE_NEXT_AUTO_UNREAD_ONDOWN);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_all_unRead_auto/*", GROUPMESSAGE_ALL_UNREAD_AUTO_CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_by_conversation/*/*", GROUPMESSAGE_BY_CONVERSATION);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_by_query_media/*/*", GROUPMESSAGE_BY_QUERY_MEDIAINDEX);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_by_delete_media/*/*", GROUPMESSAGE_BY_DELETE_MEDIAINDEX);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_unRead_count/*/*", GROUPMESSAGE_UNREAD_COUNT_URI);
		MURIMATCHER.addURI("com.evberia.woyou.database", "groupMessage_chang_status/*/*", GROUPMESSAGE_CHANGE_STATUS);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "SuggestFriendInfo", SUGGEST_FRIENDINFO);
		MURIMATCHER.addURI("com.evberia.woyou.database", "suggestFriend_suggestUserId/*", SUGGEST_FRIENDINFO_QUERY_BY_SUGGEST_USERID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "suggestFriend_queryAll/*", SUGGEST_FRIENDINFO_QUERY_ALL);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "SysAppInfo", SYSAPPINFO);
		// Shapes sysApp_by_appId/userSysId/appId/type and sysApp_all/userSysId/type.
		MURIMATCHER.addURI("com.evberia.woyou.database", "sysApp_by_appId/*/*/*", SYSAPPINFO_APPID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "sysApp_all/*/*", SYSAPPINFO_ALL);

		MURIMATCHER.addURI("com.evberia.woyou.database", "AppIcon", SYSAPP_INCON);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "DraftContent", DRAFTCONTENT);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "Feed", FEED);
		MURIMATCHER.addURI("com.evberia.woyou.database", "feed_feedId/*/*", FEED_FEEDID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "feed_queryAll/*", FEED_ALL);
		MURIMATCHER.addURI("com.evberia.woyou.database", "feed_for_page/*/*", FEED_FOR_PAGE);
		// feed_for_count has three wildcards; query reads the first as userSysId and the third as
		// the number of feeds to keep.
		MURIMATCHER.addURI("com.evberia.woyou.database", "feed_for_count/*/*/*", FEED_FOR_COUNT);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "OriginFeed", ORIGINFEED);
		MURIMATCHER.addURI("com.evberia.woyou.database", "origin_feed_feedId/*/*", ORIGIN_FEED_FEEDID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "origin_feed_queryAll/*", ORIGIN_FEED_ALL);
		MURIMATCHER.addURI("com.evberia.woyou.database", "originfeed_for_page/*/*", ORIGIN_FEED_FOR_PAGE);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "FeedComment", FEEDCOMMENT);
		MURIMATCHER.addURI("com.evberia.woyou.database", "feedComment_feed/*", FEEDCOMMENT_FEED);
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "FeedMediaMap", FEEDMEDIAMAP);
		
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "MyApp", MY_APP);
		MURIMATCHER.addURI("com.evberia.woyou.database", "myApp_all/*", MY_APP_ALL);
		
		//邮件
		MURIMATCHER.addURI("com.evberia.woyou.database", "MailContent", MAILCONTENT);
		// Shape mail_content_for_page/userSysId/currentPage|perPageCount.
		MURIMATCHER.addURI("com.evberia.woyou.database", "mail_content_for_page/*/*", MAILCONTENT_FOR_PAGE);
		
		
		MURIMATCHER.addURI("com.evberia.woyou.database", "MultiSendMessage", MULTI_SEND);
		// Shape multisend_msgId/userSysId/msgId; the other multisend paths take only userSysId.
		MURIMATCHER.addURI("com.evberia.woyou.database", "multisend_msgId/*/*", MULTI_SEND_MSGID);
		MURIMATCHER.addURI("com.evberia.woyou.database", "multisend_all/*", MULTI_SEND_ALL);
		MURIMATCHER.addURI("com.evberia.woyou.database", "multisend_last/*", MULTI_SEND_LAST);
		MURIMATCHER.addURI("com.evberia.woyou.database", "multisend_media/*", MULTI_SEND_MEDIA);
		MURIMATCHER.addURI("com.evberia.woyou.database", "multisend_delete_media/*", MULTI_SEND_DELETE_MEDIA);
		
	}

	/**
	 * Prepares the helper and an initial readable handle; returning true tells the framework the
	 * provider loaded. Each later operation fetches its own handle.
	 */
	public boolean onCreate() {
		Log.debug(TAG, "WOYOUProvider onCreate()...");
		mDbHelper = DatabaseHelper.getInstance(getContext());
		db = mDbHelper.getReadableDatabase();
		return true;
	}

	/**
	 * No MIME type is reported for any URI.
	 */
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Inserts values into the table resolved from the URI and returns that URI with the new row id
	 * appended, or null. The wildcard segments are not stored; they only choose which observers
	 * are notified afterwards.
	 */
	public Uri insert(Uri uri, ContentValues values) {
		String tableName;
		try {
			// A failure to open the database is logged and turned into a null result instead of an
			// exception.
			db = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "writableDatabase 初始化异常...");
			return null;
		}
		Uri insertUri = null;
		tableName = getTableNameByUri(uri);
		// Unknown paths and paths that getTableNameByUri does not list are logged and yield null
		// without touching the database.
		if(StringUtil.isNullOrEmpty(tableName)) {
			Log.warn(TAG, new StringBuilder().append("insert fail, uri: ").append(uri).append(", uri or tableName is null...").toString());
		} else {
			if (values == null) {
				// A null values object skips the insert but still notifies observers of the URI.
				insertUri = null;
				notifyChange(uri);
			} else {
				String conversationId;
				// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
				// success; on failure insertUri stays null and no observer is told.
				long rowId = db.insert(tableName, null, values);
				if (rowId > 0) {
					insertUri = ContentUris.withAppendedId(uri, rowId);
					// The code decides which related URIs are notified, so observers of a
					// conversation's history URI hear about an insert made through the receive or
					// send path.
					int match = MURIMATCHER.match(uri);
					switch (match) {
					case GROUPMESSAGE_RECEIVE_URI:
					case GROUPMESSAGE_SEND_URI:
						// getPath starts with "/", so the split yields an empty first element. For
						// "/groupMessage_receive/g9/m1" the parts are ["", "groupMessage_receive",
						// "g9", "m1"], and index 2 is "g9", the group id.
						String groupId = uri.getPath().split("/")[2];
						notifyChange(Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI,
										groupId));
						break;
					case MESSAGE_RECEIVE_URI:
					case MESSAGE_SEND_URI:
						// Same indexing as above. Index 2 is the conversation id, the first
						// wildcard after "message_receive" or "message_send".
						conversationId = uri.getPath().split("/")[2];
						notifyChange(Uri.withAppendedPath(URIField.MESSAGE_HISTORY_URI,
								conversationId));
						break;
					// Group info and member inserts notify both the plain table URI and the
					// specific URI, since observers may watch either.
					case GROUPINFO_QUERY_BY_GROUPID:
						notifyChange(URIField.GROUPINFO_URI);
						notifyChange(uri);
						break;
					case GROUPMEMBER_QUERY_BY_GROUPID:
						notifyChange(URIField.GROUPMEMBER_URI);
						notifyChange(uri);
						break;
					case FRIENDMANAGER_QUERY_BY_FRIENDUSERID:
						// The friend id in the last segment is re-appended to the URIField base,
						// so observers of that friend's URI are told as well as those of the whole
						// table.
						String friendUserId = uri.getLastPathSegment();
						notifyChange(Uri.withAppendedPath(URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI, friendUserId));
						notifyChange(URIField.FRIENDMANAGER_URI);
						break;
					default:
						notifyChange(uri);
						break;
					}
				}
			}
		}
		return insertUri;
	}

	/**
	 * Deletes rows and returns the count from SQLiteDatabase.delete, -1 when the database cannot
	 * be opened, or 0 when the URI has no table. Branches that run raw DELETE statements through
	 * execSQL leave count at 0, and those branches take their filter from the path, ignoring
	 * whereClause and whereArgs.
	 */
	public int delete(Uri uri, String whereClause, String[] whereArgs) {
		int count = 0;
		try {
			db = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "writableDatabase 初始化异常...");
			return -1;
		}
		String tableName = getTableNameByUri(uri);
		// Unknown URIs and URIs missing from getTableNameByUri delete nothing and report 0.
		if(StringUtil.isNullOrEmpty(tableName)) {
			return count;
		}
		
		int match = MURIMATCHER.match(uri);
		switch (match) {
		// Deleting message history also notifies the conversation list, and only when a row was
		// removed.
		case MESSAGE_HISTORY:
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(URIField.CONVERSATION_URI);
				notifyChange(URIField.MESSAGE_URI);
			}
			break;
		case MESSAGE_BY_CONVERSATION:
			// Shape message_conversation/userSysId/conversationId; the conversation id is matched
			// against friendUserId, so every message of that chat for the user is removed.
			String msgParams = uri.getPath();
			String[] msgTemp = msgParams .split("/");
			String userSysId = msgTemp[2];
			String conversationId = msgTemp[3];
			String delMsgByConversationIdSql = new StringBuilder("DELETE FROM ")
					.append(tableName).append(" WHERE ")	
					.append("userSysId").append("=? AND ")
					.append("friendUserId")
					.append("=?")
					.toString();
			db.execSQL(delMsgByConversationIdSql, new String[]{userSysId, conversationId});
			// Notifies without checking a count, since execSQL reports none.
			notifyChange(URIField.CONVERSATION_URI);
			notifyChange(URIField.MESSAGE_URI);
			break;
		case MESSAGE_BY_DELETE_MEDIAINDEX:
			// Removes MediaIndex rows whose msgId belongs to this conversation's messages of
			// msgType 2, found through the Message table, so this must run before the Message rows
			// are deleted or the subquery finds nothing. No observer is notified.
			String params = uri.getPath();
			String[] tempStr = params .split("/");
			userSysId = tempStr[2];
			conversationId = tempStr[3];
			String delMsgByConversationId = "DELETE FROM MediaIndex WHERE msgId IN (SELECT m.msgId FROM Message m WHERE m.userSysId=? AND m.friendUserId=? AND m.msgType=?)";
			db.execSQL(delMsgByConversationId, new String[]{userSysId, conversationId, String.valueOf(2)});
			break;
		case FRIENDMANAGER_QUERY_BY_FRIENDUSERID:
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(URIField.FRIENDMANAGER_URI);
				notifyChange(uri);
			}
			break;
		case GROUPINFO_QUERY_BY_GROUPID:
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(URIField.GROUPINFO_URI);
				notifyChange(uri);
			}
			break;
		case GROUPMEMBER_QUERY_BY_GROUPID:
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(URIField.GROUPMEMBER_URI);
				notifyChange(uri);
			}
			break;
			
		case GROUPMESSAGE_HISTORY:
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(URIField.CONVERSATION_URI);
				notifyChange(URIField.GROUPMESSAGE_URI);
			}
			break;
		// Same as the one-to-one branch but keyed by groupId in the GroupMessage table.
		case GROUPMESSAGE_BY_CONVERSATION:
			msgParams = uri.getPath();
			msgTemp = msgParams .split("/");
			userSysId = msgTemp[2];
			conversationId = msgTemp[3];
			delMsgByConversationIdSql = new StringBuilder("DELETE FROM ")
					.append(tableName).append(" WHERE ")	
					.append("userSysID").append("=? AND ")
					.append("groupId")
					.append("=?")
					.toString();
			db.execSQL(delMsgByConversationIdSql, new String[]{userSysId, conversationId});
			notifyChange(URIField.CONVERSATION_URI);
			notifyChange(URIField.GROUPMESSAGE_URI);
			break;
		// Same ordering rule: the subquery finds MediaIndex rows through GroupMessage, so those
		// rows must still exist.
		case GROUPMESSAGE_BY_DELETE_MEDIAINDEX:
			params = uri.getPath();
			tempStr = params .split("/");
			userSysId = tempStr[2];
			conversationId = tempStr[3];
			delMsgByConversationId = "DELETE FROM MediaIndex WHERE msgId IN (SELECT m.msgId FROM GroupMessage m WHERE m.userSysID=? AND m.groupId=? AND m.msgType=?)";
			db.execSQL(delMsgByConversationId, new String[]{userSysId, conversationId, String.valueOf(2)});
			break;
		// Mail deletes return the row count but notify no observer.
		case MAILCONTENT:
			count = db.delete(tableName, whereClause, whereArgs);
			break;
		case MULTI_SEND_LAST:
			// multisend_last/userSysId removes every MultiSendMessage row of the user, then
			// notifies the conversation list and that user's multisend list URI.
			userSysId = uri.getLastPathSegment();
			String delMsgSql =new StringBuilder("DELETE FROM ")
					.append(tableName).append(" WHERE ")	
					.append("userSysId")
					.append("=?")
					.toString();
			db.execSQL(delMsgSql, new String[]{userSysId});
			notifyChange(URIField.CONVERSATION_URI);
			notifyChange(Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_ALL_URI,userSysId));
			break;
		case MULTI_SEND_DELETE_MEDIA:
			// Finds MediaIndex rows through the user's MultiSendMessage rows of msgType 2, so it
			// must run while those rows still exist.
			userSysId = uri.getLastPathSegment();
			delMsgSql = "DELETE FROM MediaIndex WHERE msgId IN (SELECT m.msgId FROM MultiSendMessage m WHERE m.userSysId=? AND m.msgType=?)";
			db.execSQL(delMsgSql, new String[]{userSysId, String.valueOf(2)});
			break;
		case CONVERSATION_GROUP_DELETE_BY_USERSYSID:
			// Keeps the user's sessions whose sessionId is the groupId of a GroupInfo row with the
			// GROUPTYPE_NVN code and deletes the rest; userSysId is bound twice, once for
			// MessageSession and once for GroupInfo. No observer is notified.
			userSysId = uri.getLastPathSegment();
			String delConversationBySysId = "DELETE FROM MessageSession WHERE userSysId=? AND sessionId NOT IN (SELECT g.groupId FROM GroupInfo g WHERE g.userSysID=? AND g.groupType=?)";
			db.execSQL(delConversationBySysId, new String[]{userSysId, userSysId, String.valueOf(GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue)});
			break;
		default:
			// Plain delete with the caller's where clause; observers hear of it only when a row
			// was removed.
			count = db.delete(tableName, whereClause, whereArgs);
			if(count > 0) {
				notifyChange(uri);
			}
			break;
		}
		return count;
	}

	/**
	 * Updates rows and returns the count from SQLiteDatabase.update, or -1 when the database
	 * cannot be opened. Only the default branch sets count, so the raw-SQL branches return 0 and
	 * skip the notification switch that follows; of those, only the conversation group update
	 * notifies, inside its own case.
	 */
	public int update(Uri uri, ContentValues values, String whereClause,
			String[] whereArgs) {
		int count = 0;
		try {
			db = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "writableDatabase 初始化异常...");
			return -1;
		}
		String tableName = getTableNameByUri(uri);
		int matcher = MURIMATCHER.match(uri);
		switch (matcher) {
		case MEDIAINDEX_MARK_MSG:
			// Sets msgId to -1 on MediaIndex rows that belong to the user's Message rows of
			// msgType 2, so joins on msgId no longer pair them with those messages.
			String userSysId = uri.getLastPathSegment();
			String markMsgSql = "UPDATE MediaIndex SET msgId=-1 WHERE msgId IN (SELECT m.msgId FROM Message m WHERE m.userSysId=? AND m.msgType=?)";
			db.execSQL(markMsgSql, new String[]{userSysId, String.valueOf(2)});
			break;
		case MEDIAINDEX_MARK_GROUP_MSG:
			userSysId = uri.getLastPathSegment();
			markMsgSql = "UPDATE MediaIndex SET msgId=-1 WHERE msgId IN (SELECT m.msgId FROM GroupMessage m WHERE m.userSysID=? AND m.msgType=?)";
			db.execSQL(markMsgSql, new String[]{userSysId, String.valueOf(2)});
			break;
		case MESSAGE_CHANGE_STATUS:
			// Shape message_chang_status/userSysId/conversationId. The same statement runs twice:
			// first status 10 becomes 12, then status 11 becomes 13. Neither new value is the
			// source value of the other pass, so each row changes at most once and the order of
			// the passes does not matter.
			String msgParams = uri.getPath();
			String[] msgTemp = msgParams.split("/");
			userSysId = msgTemp[2];
			String conversationId = msgTemp[3];
			// The subquery picks the conversation's messages that are msgType 1 or have a
			// MediaIndex row of mediaType 1 or 4; the LEFT JOIN keeps messages without media so
			// the msgType test can still match. The outer condition then leaves out msgType 5.
			String updateMsgStatusSql = "UPDATE Message SET msgStatus=? WHERE msgId IN (SELECT m.msgId FROM Message m LEFT JOIN MediaIndex mm ON mm.msgId=m.msgId WHERE m.friendUserId=? AND m.msgStatus=? AND (m.msgType=? OR mm.mediaType=? OR mm.mediaType=? ) AND m.userSysId=?) AND msgType!=?";
			// Bindings follow the placeholders in order: new status, conversation id, old status,
			// msgType, two mediaType values, userSysId, and the excluded msgType.
			db.execSQL(updateMsgStatusSql, 
					new String[]{
					String.valueOf(12), 
					conversationId,
					String.valueOf(10),
					String.valueOf(1),
					String.valueOf(1),
					String.valueOf(4),
					userSysId,
					String.valueOf(5)
			});
			db.execSQL(updateMsgStatusSql, 
					new String[]{
					String.valueOf(13), 
					conversationId,
					String.valueOf(11),
					String.valueOf(1),
					String.valueOf(1),
					String.valueOf(4),
					userSysId,
					String.valueOf(5)
			});
			break;
		case GROUPMESSAGE_CHANGE_STATUS:
			msgParams = uri.getPath();
			msgTemp = msgParams.split("/");
			userSysId = msgTemp[2];
			conversationId = msgTemp[3];
			// Group version keyed by groupId; it has no outer msgType exclusion, so it binds seven
			// values instead of eight.
			updateMsgStatusSql = "UPDATE GroupMessage SET msgStatus=? WHERE msgId IN (SELECT m.msgId FROM GroupMessage m LEFT JOIN MediaIndex mm ON mm.msgId=m.msgId WHERE m.groupId=? AND m.msgStatus=? AND (m.msgType=? OR mm.mediaType=? OR mm.mediaType=?) AND m.userSysID=?)";
			db.execSQL(updateMsgStatusSql, 
					new String[]{
					String.valueOf(12), 
					conversationId,
					String.valueOf(10),
					String.valueOf(1),
					String.valueOf(1),
					String.valueOf(4),
					userSysId
			});
			db.execSQL(updateMsgStatusSql, 
					new String[]{
					String.valueOf(13), 
					conversationId,
					String.valueOf(11),
					String.valueOf(1),
					String.valueOf(1),
					String.valueOf(4),
					userSysId
			});
			break;
		case CONVERSATION_GROUP_UPDATE_BY_USERSYSID:
			userSysId = uri.getLastPathSegment();
			// Resets the summary columns of the conversation rows of userSysId whose idType equals
			// the bound value 2.
			markMsgSql = "UPDATE MessageSession SET msgContent='' ,msgId='' ,msgSequence='' ,lastMsgStatus=5,msgType=1,msgTime='' ,unreadMsg=0 WHERE userSysId=? AND idType=?";
			db.execSQL(markMsgSql, new String[]{userSysId, String.valueOf(2)});
			notifyChange(uri);
			notifyChange(URIField.CONVERSATION_URI);
			break;
		default:
			// Plain update on the resolved table with the caller's values and where clause; it is
			// the only branch whose count reaches the notification switch.
			count = db.update(tableName, values, whereClause, whereArgs);
			break;
		}
		if (count > 0) {
			int match = MURIMATCHER.match(uri);
			switch (match) {
			case MESSAGE_HISTORY:
				notifyChange(uri);
				notifyChange(URIField.MESSAGE_URI);
				break;
			case GROUPMESSAGE_HISTORY:
				notifyChange(uri);
				notifyChange(URIField.GROUPMESSAGE_URI);
				break;
			// Multisend updates also notify the per-message URI built as userSysId/msgId from the
			// updated values, only when both are non-empty; the path itself is not parsed here.
			case MULTI_SEND_MSGID:	
				String userSysId = values.getAsString("userSysId");
				String msgId = values.getAsString("msgId");
				if(!StringUtil.isNullOrEmpty(userSysId) &&!StringUtil.isNullOrEmpty(msgId)){
					notifyChange(Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_MSGID_URI,userSysId +"/"+msgId));
				}
				notifyChange(uri);
				break;
			case FRIENDMANAGER_QUERY_BY_FRIENDUSERID:
				notifyChange(URIField.FRIENDMANAGER_URI);
				notifyChange(uri);
				break;
			case GROUPINFO_QUERY_BY_GROUPID:
				notifyChange(URIField.GROUPINFO_URI);
				notifyChange(uri);
				break;
			case GROUPMEMBER_QUERY_BY_GROUPID:
				notifyChange(URIField.GROUPMEMBER_URI);
				notifyChange(uri);
				break;
			default:
				notifyChange(uri);
				break;
			}
		}
		return count;
	}

	/**
	 * Returns a cursor for the URI or null. Bare table paths only set tableName and isQuery and
	 * run after the switch through SQLiteQueryBuilder; every other case builds its own SQL from
	 * path segments and ignores projection, selection, selectionArgs and sortOrder. Unmatched
	 * URIs, and cases that stop early on empty ids, return null.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb;
		Cursor cursor;
		String tableName;
		boolean isQuery;
		try {
			// Query uses a readable handle; failure to obtain one is logged and yields null.
			db = mDbHelper.getReadableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "readableDatabase 初始化异常...");
			return null;
		}
		qb = new SQLiteQueryBuilder();
		tableName = "";
		cursor = null;
		isQuery = false;
		int match = MURIMATCHER.match(uri);
		switch (match) {
		// Bare table cases name the table and defer the query to the builder after the switch.
		case ACCOUNT:
			tableName = "Accout";
			isQuery = true;
			break;
			
		case PHONECONTACTINDEX:
			tableName = "PhoneContactIndex";
			isQuery = true;
			break;
		case CONTACTSECTION:
			tableName = "ContactSection";
			isQuery = true;
			break;
		case CONTACTINFO:
			tableName = "ContactInfo";
			isQuery = true;
			break;
		case CONTACTINFO_QUERY_BY_FRIENDSYSID: {
			String friendParams = uri.getLastPathSegment();
			// The last segment packs userSysId|friendSysId, and the pipe is escaped because split
			// takes a regular expression; for u7|f3 the parts are u7 and f3.
			String[] friendTemp  = friendParams.split("\\|");
			String friendUserSysId = friendTemp[0];
			String friendSysId = friendTemp[1];
			String contactInfoQueryByFriendSysIdSql = 
					"SELECT c.*, f.*, cs.contactSectionId groupId, cs.name groupName, cs.notes groupNotes " +
					"FROM ContactInfo c " +
					"LEFT JOIN FaceThumbnail f ON c.friendUserId= f.faceId " +
					"LEFT JOIN ContactSection cs ON c.contactSectionId= cs.contactSectionId AND cs.userSysId=?" +
					" WHERE c.friendSysId=? AND c.userSysId=? " +
					"ORDER BY c.displaySpellName ASC";
			// The first value is bound twice: once to restrict ContactSection inside the join, and
			// once to restrict ContactInfo. The second value is matched against c.friendSysId.
			cursor = db.rawQuery(contactInfoQueryByFriendSysIdSql, new String[]{friendUserSysId, friendSysId, friendUserSysId});
			break;
		}
		case CONTACTINFO_QUERY_WITH_AZ: {
			String contactWithAZUserSysId = uri.getLastPathSegment();
			String contactWithAZSql = "SELECT c.* " +
										"FROM ContactInfo c " +
									" WHERE c.userSysId=? AND friendSysId!=? AND friendType=? " +
									" ORDER BY c.displaySpellName ASC";
			// Lists the user's contacts of friendType 0 in spelling order, leaving out the row
			// whose friendSysId equals the user's own id, which is why that id is bound twice.
			cursor = db.rawQuery(contactWithAZSql, new String[]{contactWithAZUserSysId, contactWithAZUserSysId, String.valueOf(0)});
			break;
		}
		case CONTACTINFO_LOCAL: {
			String mUserSysId = uri.getLastPathSegment();
			String contactWithAZSql = "SELECT c.* " +
										"FROM ContactInfo c " +
									" WHERE c.userSysId=? AND friendType=? AND homeLocation=? " +
									" ORDER BY c.displaySpellName ASC";
			// The user's contacts of friendType 0 whose homeLocation equals the bound 1, in
			// spelling order.
			cursor = db.rawQuery(contactWithAZSql, new String[]{mUserSysId, String.valueOf(0), String.valueOf(1)});
			break;
		}
		case SYSAPPINFO:
			tableName = "SysAppInfo";
			isQuery = true;
			break;
		case SYSAPPINFO_ALL: {
			tableName = "SysAppInfo";
			// Path indexes 2 and 3 hold userSysId and the app type.
			String params = uri.getPath();
			String[] tempStr = params.split("/");
			String userSysId = tempStr[2];
			String appType = tempStr[3];
			// Each app row carries its AppIcon columns, or nulls when no icon row shares its
			// appId.
			String querySysAppAll = 
					"SELECT s.*," + sysAppIconColumnNames + " " +
					"FROM SysAppInfo s " +
					"LEFT JOIN AppIcon icon ON s.appId=icon.appId " +
					"WHERE s.userSysID=? AND s.type=?";
			cursor = db.rawQuery(querySysAppAll, new String[]{userSysId, appType});
			break;
		}
		case SYSAPPINFO_APPID: {
			tableName = "SysAppInfo";
			String params = uri.getPath();
			String[] tempStr = params.split("/");	
			String userSysId = tempStr[2];
			String appId = tempStr[3];
			// Path indexes 2, 3 and 4 hold userSysId, appId and the type, in that order.
			String appType = tempStr[4];
			String querySysAppByAppId = "SELECT s.*," + sysAppIconColumnNames + " " +
					"FROM SysAppInfo s " +
					"LEFT JOIN AppIcon icon ON s.appId=icon.appId " +
					"WHERE s.userSysID=? AND s.appId=? AND s.type=?";
			cursor = db.rawQuery(querySysAppByAppId, new String[]{userSysId, appId, appType});
			break;
		}
		case SYSAPP_INCON:
			tableName = "AppIcon";
			isQuery = true;
			break;
			
		case CONVERSATION:
			tableName = "MessageSession";
			isQuery = true;
			break;
		case CONVERSATION_MSGID: {
			tableName = "MessageSession";
			// Shape conversation_msgId/userSysId/msgId; returns the session row with that msgId
			// plus the MediaIndex columns of that message when one exists.
			String convMsgIdPageParams = uri.getPath();
			String[] tempConvMsg = convMsgIdPageParams.split("/");
			String convMsgUserSysId = tempConvMsg[2];
			String convMsgId = tempConvMsg[3];
			String convMsgSql = "SELECT c.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
								"FROM " + tableName + " c " +
								"LEFT JOIN MediaIndex media ON c.msgId=media.msgId " +
								"WHERE userSysId=? AND c.msgId=? ";
			cursor = db.rawQuery(convMsgSql, new String[]{convMsgUserSysId, convMsgId});
			break;
		}
		case CONVERSATION_TOGETHER_SEND_MSGID: {
			tableName = "MessageSession";
			String convMsgIdPageParams = uri.getPath();
			String[] tempConvMsg = convMsgIdPageParams.split("/");
			String convMsgUserSysId = tempConvMsg[2];
			String convMsgId = tempConvMsg[3];
			String convMsgSql = "SELECT c.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
								"FROM " + tableName + " c " +
								"LEFT JOIN MediaIndex media ON c.msgId=media.msgId " +
								"WHERE userSysId=? AND c.msgId=? AND c.idType=?";
			// Same lookup, restricted to sessions whose idType equals the bound 3.
			cursor = db.rawQuery(convMsgSql, new String[]{convMsgUserSysId, convMsgId, String.valueOf(3)});
			break;
		}
		case MESSAGE:
			tableName = "Message";
			isQuery = true;
			break;
		// The history segment is not read here; callers filter with selection as on the bare
		// Message path.
		case MESSAGE_HISTORY:
			tableName = "Message";
			isQuery = true;
			break;
		case MESSAGE_PAGE: {
			tableName = "Message";
			// path: message_page/userSysId/conversationId/currentPage|perPageCount
			String msgParams = uri.getPath();
			String[] tempMsg = msgParams.split("/");
			String mUserSysId = tempMsg[2];
			String mConversationId = tempMsg[3];
			String mPage = tempMsg[4];
			tempMsg = mPage.split("\\|");
			int currentPage = Integer.valueOf(tempMsg[0]);
			int perPageCount = Integer.valueOf(tempMsg[1]);
			String tempMsgPageSql = "SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
								"FROM Message msg " +
								"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
								"WHERE msg.userSysId=? AND msg.friendUserId=? ORDER BY msg._ID";
			String msgPageSql;
			// Example: page 3 with 20 per page gives start 40 and LIMIT 40, 20, the rows 41 to 60
			// in ascending _ID. A page size of -1 drops the LIMIT and returns the whole
			// conversation; pages below 1 count as page 1.
			if(perPageCount == -1) {
				msgPageSql = tempMsgPageSql;
			} else {
				if(currentPage < 1) {
					currentPage = 1;
				}
				int start = (currentPage - 1) * perPageCount;
				int end = perPageCount;
				msgPageSql = tempMsgPageSql + " LIMIT " +
						start + ", " + end;
			}
			cursor = db.rawQuery(msgPageSql, new String[]{mUserSysId, mConversationId});
			break;
		}
		case MESSAGE_PAGE_TWO: {
			tableName = "Message";
			// path: message_page_two/userSysId/conversationId/startPage|endPage|perPageCount
			String msgPageParams = uri.getPath();
			String[] tempMsgPage = msgPageParams.split("/");
			String mUserSysId = tempMsgPage[2];
			String mConversationId = tempMsgPage[3];
			String msgPage = tempMsgPage[4];
			tempMsgPage = msgPage.split("\\|");
			int startPage = Integer.valueOf(tempMsgPage[0]);
			int endPage = Integer.valueOf(tempMsgPage[1]);
			int perPageCount = Integer.valueOf(tempMsgPage[2]);
			// The inner query orders newest first so the limit counts back from the latest
			// message; the outer SELECT restores ascending _ID order for the caller.
			String msgPageTwoSql = "SELECT t.* FROM (";
			String tempMsgPageTwoSql = "SELECT msg._ID _ID, msg.msgId msgId, msg.msgContent msgContent, msg.msgSendOrRecv msgSendOrRecv, msg.msgSequence msgSequence, msg.msgStatus msgStatus, msg.msgTime msgTime, msg.msgType msgType, " +
					"media.mediaFilePath mediaFilePath, media.mediaSize mediaSize, media.mediaSmallFilePath mediaSmallFilePath, media.mediaType mediaType, " +
					"media.mediaURL mediaURL, media.mediaSmallURL mediaSmallURL, media.mediaTempSize mediaTempSize, media.mediaRemark mediaRemark, media.mediaContent mediaContent, " +
					"media.playTime playTime, media.taskId taskId, media.uploadURL uploadURL " +
					"FROM Message msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.userSysId=? AND msg.friendUserId=? ORDER BY msg._ID DESC ";
			if(perPageCount == -1) {
				msgPageTwoSql = msgPageTwoSql + tempMsgPageTwoSql 
						+ ") t ORDER BY t." + "_ID";
			} else {
				if(startPage < 1) {
					startPage = 1;
				}
				if(endPage < startPage) {
					endPage = startPage;
				}
				// Example: startPage 1, endPage 3, 20 per page gives LIMIT 0, 60, the 60 newest
				// messages. Equal start and end pages of 2 give LIMIT 20, 20. With startPage 2 and
				// endPage 3 the count is still endPage times the page size, giving LIMIT 20, 60.
				int start = (startPage - 1) * perPageCount;
				int end = perPageCount;
				if(endPage > startPage) {
					end = endPage * perPageCount;
				}
				msgPageTwoSql = msgPageTwoSql + tempMsgPageTwoSql 
						+ " LIMIT " + start + ", " + end
						+ ") t ORDER BY t." + "_ID";
			}
			cursor = db.rawQuery(msgPageTwoSql, new String[]{mUserSysId, mConversationId});
			break;
		}
		case MESSAGE_LAST: {
			// last segment: userSysId|conversationId
			tableName = "Message";
			// The last segment packs userSysId|conversationId. The inner query finds the greatest
			// msgTime in that conversation; the outer query returns every Message row with that
			// msgTime, newest _ID first. An empty conversation id leaves the cursor null.
			String msgConverParams = uri.getLastPathSegment();
			String[] tempConver = msgConverParams.split("\\|");
			String mUserSysId = tempConver[0];
			String mConversationId = tempConver[1];
			if (!StringUtil.isNullOrEmpty(mConversationId)) {
				String queryLastMessageSql = 
						"SELECT m1.* " +
						"FROM " + tableName + " m1 " +
						"WHERE m1.msgTime = (SELECT MAX(m2.msgTime) FROM " + tableName + " m2  " +
						"WHERE friendUserId=? AND userSysId=?) ORDER BY m1._ID DESC";
				cursor = db.rawQuery(queryLastMessageSql, new String[] {mConversationId, mUserSysId});
			}
			break;
		}
		case GROUPMESSAGE_MSGID:
		case MESSAGE_MSGID: {
			String msgdParams = uri.getPath();
			String[] tempMsg = msgdParams.split("/");
			String mMsgId, mUserSysId;
			// Both codes share the shape name/userSysId/msgId and differ only in the table read.
			if(match == MESSAGE_MSGID) {
				tableName = "Message";
				mUserSysId = tempMsg[2];
				mMsgId = tempMsg[3];
				String msSql = 
						"SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
						"FROM  " + tableName + " msg " +
						"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
						"WHERE msg.userSysId=? AND msg.msgId=?";
				cursor = db.rawQuery(msSql, new String[]{mUserSysId, mMsgId});
			} else {
				tableName = "GroupMessage";
				mUserSysId = tempMsg[2];
				mMsgId = tempMsg[3];
				String mMsgSql = "SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
									"FROM  " + tableName + " msg " +
									"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
									"WHERE msg.userSysID=? AND msg.msgId=?";
				cursor = db.rawQuery(mMsgSql, new String[]{mUserSysId, mMsgId});
			}
			break;
		}
		case MESSAGE_NEXT_AUTO_UNREAD:
		case MESSAGE_NEXT_AUTO_UNREAD_ONDOWN: {
			// Path indexes 2, 3 and 4 hold userSysId, conversationId and the reference msgId.
			String nextAutoParams = uri.getPath();
			String[] tempNextAuto = nextAutoParams.split("/");
			String mUserSysId = tempNextAuto[2];
			String mConversationId = tempNextAuto[3];
			String mMsgId =	tempNextAuto[4];
			String nextAutoSql;
			// Base filter: the user's messages in this conversation with status 10 or 11,
			// msgSendOrRecv 2, msgType 2 and a MediaIndex row of mediaType 2. Those values are
			// written into the SQL; only the ids are bound.
			String queryNextAutoSqlBase = "SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
					"FROM Message msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.msgStatus IN (10, 11) " + 
					" AND msg.msgSendOrRecv=2"
					+  " AND msg.userSysId=? AND MSG.friendUserId=? AND msg.msgType=2"
					+ " AND media.mediaType=2";
			// Both variants keep rows after the reference message by _ID, ascending. If the msgId
			// is not found the subquery yields NULL, a comparison with NULL is never true, and the
			// cursor is empty. The noDown variant also needs an empty or null mediaFilePath,
			// binding the empty string between the conversation id and the subquery arguments.
			if(match == MESSAGE_NEXT_AUTO_UNREAD) {
				nextAutoSql = queryNextAutoSqlBase + " AND msg._ID > (SELECT m._ID FROM Message m WHERE m.userSysId=? AND m.friendUserId=? AND msgId=?) ORDER BY msg._ID";
				cursor = db.rawQuery(nextAutoSql, new String[]{mUserSysId, mConversationId, mUserSysId, mConversationId, mMsgId});
			} else {
				nextAutoSql = queryNextAutoSqlBase + " AND (media.mediaFilePath=? OR media.mediaFilePath IS NULL) "
						+ " AND msg._ID > (SELECT m._ID FROM Message m WHERE m.userSysId=? AND m.friendUserId=? AND msgId=?) ORDER BY msg._ID";
				cursor = db.rawQuery(nextAutoSql, new String[]{mUserSysId, mConversationId, "", mUserSysId, mConversationId, mMsgId});
			}
			break;
		}
		case MESSAGE_ALL_UNREAD_AUTO_CONVERSATION: {
			String mUserSysId = uri.getLastPathSegment();
			// For each friendUserId the inner query picks the smallest _ID among messages with
			// msgSendOrRecv 2, mediaType 2, an empty or null file path and downloadTryTimes below
			// 3; the outer query returns those rows with their media columns, giving the earliest
			// candidate per conversation.
			String sqlStr = "SELECT mm.*, mmedia.msgId mediaId, mmedia.mediaFilePath, mmedia.mediaSize, mmedia.mediaSmallFilePath, " +
					"mmedia.mediaType, mmedia.mediaURL, mmedia.mediaSmallURL, " +
					"mmedia.mediaRemark, mmedia.mediaContent, mmedia.mediaTempSize, mmedia.playTime, mmedia.taskId, mmedia.uploadURL " +
					"FROM Message mm " +
					"LEFT JOIN MediaIndex mmedia ON mm.msgId=mmedia.msgId " +
					"WHERE mm._ID IN (SELECT min(msg._ID) minID  " +
					"FROM Message msg LEFT JOIN MediaIndex media ON msg.msgId=media.msgId WHERE msg.userSysId=? AND  msg.msgSendOrRecv=? AND  media.mediaType=? AND  (media.mediaFilePath=? OR media.mediaFilePath IS NULL)" +
					" AND  media.downloadTryTimes<? GROUP BY msg.friendUserId)";
			// Bindings in placeholder order: userSysId, msgSendOrRecv 2, mediaType 2, the empty
			// file path and the try limit 3.
			cursor = db.rawQuery(sqlStr, new String[] {mUserSysId, String.valueOf(2), String.valueOf(2), "", String.valueOf(3)});
			break;
		}
		case GROUPMESSAGE_NEXT_AUTO_UNREAD:
		case GROUPMESSAGE_NEXT_AUTO_UNREAD_ONDOWN: {
			// Same logic as the one-to-one next-auto query, keyed by groupId in GroupMessage.
			String nextAutoParams = uri.getPath();
			String[] tempNextAuto = nextAutoParams.split("/");
			String mUserSysId = tempNextAuto[2];
			String mGroupId = tempNextAuto[3];
			String mMsgId =	tempNextAuto[4];
			String nextAutoSql;
			String queryNextAutoSqlBase = "SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
					"FROM GroupMessage msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.msgStatus IN (10, 11) " + 
					" AND msg.msgSendOrRecv=2"
					+  " AND msg.userSysID=? AND msg.groupId=? AND msg.msgType=2"
					+ " AND media.mediaType=2";
			if(match == GROUPMESSAGE_NEXT_AUTO_UNREAD) {
				nextAutoSql = queryNextAutoSqlBase + " AND msg._ID > (SELECT m._ID FROM GroupMessage m WHERE m.userSysID=? AND m.groupId=? AND m.msgId=?) ORDER BY msg._ID";
				cursor = db.rawQuery(nextAutoSql, new String[]{mUserSysId, mGroupId, mUserSysId, mGroupId, mMsgId});
			} else {
				nextAutoSql = queryNextAutoSqlBase + " AND (media.mediaFilePath=? OR media.mediaFilePath IS NULL) "
						+ " AND msg._ID > (SELECT m._ID FROM GroupMessage m WHERE m.userSysID=? AND m.groupId=? AND m.msgId=?) ORDER BY msg._ID";
				cursor = db.rawQuery(nextAutoSql, new String[]{mUserSysId, mGroupId, "", mUserSysId, mGroupId, mMsgId});
			}
			break;
		}
		case GROUPMESSAGE_ALL_UNREAD_AUTO_CONVERSATION: 
		{
			String mUserSysId = uri.getLastPathSegment();
			// Per-group version of the earliest-candidate query above, grouped by groupId.
			String sqlStr = " SELECT mm.*, mmedia.msgId mediaId, mmedia.mediaFilePath, mmedia.mediaSize, mmedia.mediaSmallFilePath, " +
					"mmedia.mediaType, mmedia.mediaURL, mmedia.mediaSmallURL, " +
					"mmedia.mediaRemark, mmedia.mediaContent, mmedia.mediaTempSize, mmedia.playTime, mmedia.taskId, mmedia.uploadURL " +
					"FROM GroupMessage mm " +
					"LEFT JOIN MediaIndex mmedia ON mm.msgId=mmedia.msgId " +
					"WHERE mm._ID IN (SELECT min(msg._ID) minID  " +
					"FROM GroupMessage msg LEFT JOIN MediaIndex media ON msg.msgId=media.msgId WHERE msg.userSysID=? AND  msg.msgSendOrRecv=? AND  media.mediaType=? AND  (media.mediaFilePath=? OR media.mediaFilePath IS NULL)" +
					" AND  media.downloadTryTimes<? GROUP BY msg.groupId)";
			cursor = db.rawQuery(sqlStr, new String[] {mUserSysId, String.valueOf(2), String.valueOf(2), "", String.valueOf(3)});
			break;
		}
		case GROUPMESSAGE_BY_QUERY_MEDIAINDEX: {
			String params = uri.getPath();
			String[] tempStr = params.split("/");
			String userSysId = tempStr[2];
			String conversationId = tempStr[3];
			// Returns msgId and both file paths for the group's messages of msgType 2, with null
			// paths where no MediaIndex row exists; groupId is bound before userSysId to match the
			// subquery's placeholders.
			String queryMediaSql = "SELECT me.msgId msgId, me.mediaFilePath mediaFilePath, me.mediaSmallFilePath mediaSmallFilePath FROM (SELECT m.* FROM GroupMessage m WHERE m.groupId=? AND m.userSysID=? AND m.msgType=?) msg LEFT JOIN MediaIndex me ON msg.msgId=me.msgId";
			cursor = db.rawQuery(queryMediaSql, new String[]{conversationId, userSysId, String.valueOf(2)});
			break;
		}
		case GROUPMESSAGE_UNREAD_COUNT_URI: {
			String params = uri.getPath();
			String[] tempStr = params.split("/");
			String userSysId = tempStr[2];
			String groupId = tempStr[3];
			// Returns one row with column unReadMsgCount: the user's group messages with
			// msgSendOrRecv 2, status 10 or 11, and either msgType 1 or msgType 2 with mediaType
			// 1.
			String queryUnreadGroupMsgCountSql = "SELECT count(m._ID) unReadMsgCount FROM GroupMessage m LEFT JOIN MediaIndex me ON m.msgId=me.msgId WHERE m.userSysID=? AND m.groupId=? AND msgSendOrRecv=2 AND m.msgStatus IN (10, 11) AND (m.msgType=1 OR (m.msgType=2 AND me.mediaType=1))";
			cursor = db.rawQuery(queryUnreadGroupMsgCountSql, new String[]{userSysId, groupId});
			break;
		}
		case MESSAGE_UNREAD_COUNT_URI: {
			String params = uri.getPath();
			String[] tempStr = params.split("/");
			String userSysId = tempStr[2];
			String conversationId = tempStr[3];
			// One-to-one version of the unread count, keyed by friendUserId.
			String queryUnreadMsgCountSql = "SELECT count(m._ID) unReadMsgCount FROM Message m LEFT JOIN MediaIndex me ON m.msgId=me.msgId WHERE m.userSysId=? AND m.friendUserId=? AND msgSendOrRecv=2 AND m.msgStatus IN (10, 11) AND (m.msgType=1 OR (m.msgType=2 AND me.mediaType=1))";
			cursor = db.rawQuery(queryUnreadMsgCountSql, new String[]{userSysId, conversationId});
			break;
		}
		case MESSAGE_BY_QUERY_MEDIAINDEX: {
			String params = uri.getPath();
			String[] tempStr = params.split("/");
			String userSysId = tempStr[2];
			String conversationId = tempStr[3];
			// The conversation id is bound before userSysId, matching the order of the subquery's
			// placeholders.
			String queryMediaSql = "SELECT me.msgId msgId, me.mediaFilePath mediaFilePath, me.mediaSmallFilePath mediaSmallFilePath FROM (SELECT m.* FROM Message m WHERE m.friendUserId=? AND m.userSysId=? AND m.msgType=?) msg LEFT JOIN MediaIndex me ON msg.msgId=me.msgId";
			cursor = db.rawQuery(queryMediaSql, new String[]{conversationId, userSysId, String.valueOf(2)});
			break;
		}
		case MEDIAINDEX:
			tableName = "MediaIndex";
			isQuery = true;
			break;
			
		case USERCONFIG:
			tableName = "UserConfig";
			isQuery = true;
			break;
			
		case DRAFTCONTENT:
		{
			tableName = "DraftContent";
			isQuery = true;
			break;
		}
			
		case FRIENDMANAGER_QUERY_ALL:
		{
			tableName = "FriendManager";
			// Lists the user's FriendManager rows with their FaceThumbnail columns, newest
			// operateTime first.
			String unAuUserSysId = uri.getLastPathSegment();
			String queryAllUnAuthorizedSql = 
					"SELECT u.*,f.* "
					+ "FROM " + tableName + " u "
					+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId "
					+ "WHERE u.userSysID=? ORDER BY operateTime DESC ";
			cursor = db.rawQuery(queryAllUnAuthorizedSql, new String[]{unAuUserSysId});
			break;
		}
		
		case FRIENDMANAGER_QUERY_BY_FRIENDSYSID_URI:
		{
			tableName = "FriendManager";
			String fMTemp = uri.getLastPathSegment();
			// The last segment packs userSysId|friendSysId.
			String[] fMParams = fMTemp.split("\\|");
			String fMUserSysId = fMParams[0];
			String fMFriendSysId = fMParams[1];
			String queryFmSql = "SELECT u.*,f.* "
					+ "FROM " + tableName + " u "
					+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId "
					+ "WHERE u.userSysID=? AND u.friendSysId=?";
			cursor = db.rawQuery(queryFmSql, new String[]{fMUserSysId, fMFriendSysId});
			break;
		}
		
		case FRIENDMANAGER_QUERY_BY_FRIENDUSERID:
		{
			tableName = "FriendManager";
			String unAuthTemp = uri.getLastPathSegment();
			// The last segment packs userSysId|friendUserId.
			String[] unAuthParams = unAuthTemp.split("\\|");
			String unAuthUserSysId = unAuthParams[0];
			String unAuthFriendUserId = unAuthParams[1];
			String queryUnAuthorizedSql = 
					"SELECT u.*,f.* "
					+ "FROM " + tableName + " u "
					+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId "
					+ "WHERE u.userSysID=? AND u.friendUserId=?";
			cursor = db.rawQuery(queryUnAuthorizedSql, new String[]{unAuthUserSysId, unAuthFriendUserId});
			break;
		}
		
		case FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI:
		{
			tableName = "FriendManager";
			String fmPath = uri.getPath();
			String[] fmTemp = fmPath.split("/");
			String fmUserSysId = fmTemp[2];
			String fmSubService = fmTemp[3];
			String fmFriendUserId = fmTemp[4];
			String queryFmSubServiceSql;
			// A comma at a position above 0 switches to an IN list. Example: a segment of 3,5
			// gives the condition (u.subService IN (?,?)) and the arguments userSysId, 3, 5,
			// friendUserId, in placeholder order. A value without a comma uses plain equality.
			if(fmSubService.indexOf(",") > 0)
			{
				// several comma separated sub services are matched with an IN clause
				String[] fmSubTemp = fmSubService.split(",");
				int tempLength = fmSubTemp.length;
				StringBuilder queryCondition = new StringBuilder();
				String[] queryArgs = new String[tempLength+2];
				queryArgs[0] = fmUserSysId;
				queryCondition.append("(u")
				.append(".")
				.append("subService")
				.append(" IN (");
				for(int i=0;i<tempLength;i++)
				{
					queryCondition.append("?,");
					queryArgs[i+1] = fmSubTemp[i];
				}
				// Drops the trailing comma the loop leaves, turning ?,?, into ?,?.
				queryCondition.deleteCharAt(queryCondition.length()-1);
				queryCondition.append("))");
				queryArgs[tempLength+1] = fmFriendUserId;
				queryFmSubServiceSql = "SELECT u.*,f.* "
						+ "FROM " + tableName + " u " 
						+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId " 
						+ "WHERE u.userSysID=? AND " 
						+ queryCondition.toString()
						+ " AND u.friendUserId=?";
				cursor = db.rawQuery(queryFmSubServiceSql, queryArgs);
			}
			else
			{
				queryFmSubServiceSql = "SELECT u.*,f.* "
						+ "FROM " + tableName + " u "
						+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId "
						+ "WHERE u.userSysID=? AND u.subService=? AND u.friendUserId=?";
				cursor = db.rawQuery(queryFmSubServiceSql, new String[]{fmUserSysId, fmSubService, fmFriendUserId});
			}
			break;
		}
		
		case FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID_URI:
		{
			tableName = "FriendManager";
			String fmPath = uri.getPath();
			String[] fmTemp = fmPath.split("/");
			String fmUserSysId = fmTemp[2];
			String fmSubService = fmTemp[3];
			// The fifth path element, index 4, is bound to u.friendSysId here.
			String fmFriendUserId = fmTemp[4];
			String queryFmSubServiceFriendSysIdSql = "SELECT u.*,f.* "
					+ "FROM " + tableName + " u "
					+ "LEFT JOIN FaceThumbnail f ON u.friendUserId= f.faceId "
					+ "WHERE u.userSysID=? AND u.subService=? AND u.friendSysId=?";
			cursor = db.rawQuery(queryFmSubServiceFriendSysIdSql, new String[]{fmUserSysId, fmSubService, fmFriendUserId});
			break;
		}
		
		case FRIENDMANAGER:
		{
			tableName = "FriendManager";
			isQuery = true;
			break;
		}
		
		case GROUPMESSAGE:
		{
			tableName = "GroupMessage";
			isQuery = true;
			break;
		}
		case GROUPMESSAGE_HISTORY:
		{
			tableName = "GroupMessage";
			isQuery = true;
			break;
		}
		case GROUPMESSAGE_LAST: {
			// last segment: userSysId|groupId
			tableName = "GroupMessage";
			String lastParams = uri.getLastPathSegment();
			String[] lastTemp = lastParams.split("\\|");
			String mUserSysId = lastTemp[0];
			String mGroupId = lastTemp[1];
			// Only when both packed values are empty does it stop with a null cursor.
			if (StringUtil.isNullOrEmpty(mUserSysId) && StringUtil.isNullOrEmpty(mGroupId)) {
				break;
			}
			String queryLastGroupMessageSql = 
					"SELECT m1.* " +
					"FROM " + tableName + " m1 " +
					"WHERE m1.msgTime = (SELECT MAX(m2.msgTime) FROM " + tableName + " m2  " +
					"WHERE groupId=? AND userSysID=?) ORDER BY m1._ID DESC";
			cursor = db.rawQuery(queryLastGroupMessageSql, new String[] {mGroupId, mUserSysId});
			break;
		}
		case GROUPMESSAGE_PAGE: {
			tableName = "GroupMessage";
			// path: groupMessage_page/userSysId/groupId/currentPage|perPageCount
			String groupMsgPageParams = uri.getPath();
			String[] tempGroupMsgPage = groupMsgPageParams.split("/");
			String mUserSysId = tempGroupMsgPage[2];
			String mGroupId = tempGroupMsgPage[3];
			String groupMsgPage = tempGroupMsgPage[4];
			tempGroupMsgPage = groupMsgPage.split("\\|");
			int mCurrentPage = Integer.valueOf(tempGroupMsgPage[0]);
			int mPerPageCount = Integer.valueOf(tempGroupMsgPage[1]);
			String tempGroupMsgPageSql = "SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
								"FROM GroupMessage msg " +
								"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
								"WHERE msg.userSysID=? AND msg.groupId=? ORDER BY msg._ID";
			String groupMsgPageSql;
			// Paging works as for one-to-one pages: page 2 with 15 per page gives LIMIT 15, 15,
			// and -1 returns every row.
			if(mPerPageCount == -1) {
				groupMsgPageSql = tempGroupMsgPageSql;
			} else {
				if(mCurrentPage < 1) {
					mCurrentPage = 1;
				}
				int start = (mCurrentPage - 1) * mPerPageCount;
				int end = mPerPageCount;
				groupMsgPageSql = tempGroupMsgPageSql + " LIMIT " +
						start + ", " + end;
			}
			cursor = db.rawQuery(groupMsgPageSql, new String[]{mUserSysId, mGroupId});
			break;
		}
		case GROUPMESSAGE_PAGE_TWO: {
			tableName = "GroupMessage";
			// path: groupMessage_page_two/userSysId/groupId/startPage|endPage|perPageCount
			String mParams = uri.getPath();
			String[] mTemp = mParams.split("/");
			String mUserSysId = mTemp[2];
			String mConversationId = mTemp[3];
			String gMsgPageTwo = mTemp[4];
			mTemp = gMsgPageTwo.split("\\|");
			int startPage = Integer.valueOf(mTemp[0]);
			int endPage = Integer.valueOf(mTemp[1]);
			int perPageCount = Integer.valueOf(mTemp[2]);
			// The outer query has no alias and orders by the inner alias _ID; the inner select
			// leaves out the msgType bound as 6 and adds memberUserId and memberName.
			String gMsgPageTwoSql = "SELECT * FROM (";
			String tempGmsgPageTwoSql = "SELECT msg._ID _ID, msg.msgId msgId, msg.msgContent msgContent, msg.msgSendOrRecv msgSendOrRecv, msg.msgSequence msgSequence, msg.msgStatus msgStatus, msg.msgTime msgTime, msg.msgType msgType, " +
					"media.mediaFilePath mediaFilePath, media.mediaSize mediaSize, media.mediaSmallFilePath mediaSmallFilePath, media.mediaType mediaType, " +
					"media.mediaURL mediaURL, media.mediaSmallURL mediaSmallURL, media.mediaTempSize mediaTempSize, media.mediaRemark mediaRemark, media.mediaContent mediaContent, " +
					"media.playTime playTime, msg.memberUserId memberUserId, msg.memberName memberName, media.taskId taskId, media.uploadURL uploadURL " +
					"FROM GroupMessage msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.userSysID=? AND msg.msgType!=? AND msg.groupId=? ORDER BY msg._ID DESC ";
			if(perPageCount == -1) {
				gMsgPageTwoSql = gMsgPageTwoSql + tempGmsgPageTwoSql 
						+ ") ORDER BY " + "_ID";
			} else {
				if(startPage < 1) {
					startPage = 1;
				}
				if(endPage < startPage) {
					endPage = startPage;
				}
				// Offsets follow the one-to-one two-page case: startPage 1, endPage 2 and 10 per
				// page give LIMIT 0, 20.
				int start = (startPage - 1) * perPageCount;
				int end = perPageCount;
				if(endPage > startPage) {
					end = endPage * perPageCount;
				}
				gMsgPageTwoSql = gMsgPageTwoSql + tempGmsgPageTwoSql 
						+ " LIMIT " + start + ", " + end
						+ ") ORDER BY " + "_ID";
			}
			// Bindings in placeholder order: userSysId, the excluded msgType 6, then groupId.
			cursor = db.rawQuery(gMsgPageTwoSql, new String[]{mUserSysId, "6", mConversationId});
			break;
		}
			
		case GROUPINFO:
		{
			tableName = "GroupInfo";
			isQuery = true;
			break;
		}
		
		case GROUPINFO_QUERY_BY_GROUPID:{
			String tempParams = uri.getPath();
			String[] tempStr = tempParams.split("/");
			String groupUserSysId = tempStr[2];
			String mGroupId = tempStr[3];
			Log.debug(TAG, "GROUPINFO_QUERY_BY_GROUPID, groupId: " + mGroupId);
			// Both path ids must be non-empty, otherwise the cursor stays null; memberCount is
			// computed per row by counting GroupMember rows with the same groupId.
			if(!StringUtil.isNullOrEmpty(mGroupId) && !StringUtil.isNullOrEmpty(groupUserSysId)) {
				String queryGroupInfoByGroupId = 
						"SELECT g.*, f.faceId, f.faceUrl, f.faceCount, f.faceBytes, (SELECT COUNT(me._ID) FROM GroupMember me WHERE me.groupId=g.groupId) memberCount " +
						"FROM GroupInfo g " +
						"LEFT JOIN FaceThumbnail f ON g.groupId= f.faceId " +
						"WHERE g.userSysID=? AND g.groupId=?";
				cursor = db.rawQuery(queryGroupInfoByGroupId, new String[] {
						groupUserSysId,
						mGroupId
				});
				// moveNull closes and drops the cursor when the first row's _ID is null; a
				// returned non-empty cursor is left positioned on its first row.
				cursor = moveNull(cursor, "_ID");
			}
			break;
		}
		case GROUPINFO_QUERY_ALL: {
			String mUserSysId = uri.getLastPathSegment();
			String groupInfoQueryAllSql =
					"SELECT g.*, f.faceId, f.faceUrl, f.faceCount, f.faceBytes " +
					"FROM GroupInfo g " +
					"LEFT JOIN FaceThumbnail f ON g.groupId= f.faceId " +
					"WHERE g.userSysID=? ORDER BY g.groupName";
			cursor = db.rawQuery(groupInfoQueryAllSql, new String[] {
					mUserSysId
			});
			// Same check for the list, ordered by groupName.
			cursor = moveNull(cursor, "_ID");
			break;
		}
		
		case GROUPMEMBER:
		{
			tableName = "GroupMember";
			isQuery = true;
			break;
		}
		case GROUPMEMBER_QUERY_BY_GROUPID: {
			tableName = "GroupMember";
			String groupMemParams = uri.getPath();
			String[] groupMemTemp = groupMemParams.split("/");
			String mUserSysId = groupMemTemp[2];
			String mGroupId = groupMemTemp[3];
			// The group's members with their FaceThumbnail columns, ordered by memberNick.
			String queryGroupMemberSql = 
					"SELECT g.*, f.* " +
					"FROM " + tableName + " g " +
					"LEFT JOIN FaceThumbnail f ON g.memberUserId = f.faceId " +
					"WHERE g.userSysID=? AND groupId=? " +
					"ORDER BY memberNick";
			cursor = db.rawQuery(queryGroupMemberSql, new String[] {
					mUserSysId,
					mGroupId
			});
			break;
		}
		case GROUPMEMBER_QUERY_BY_MEMBERUSERID: {
			tableName = "GroupMember";
			String lastPath = uri.getLastPathSegment();
			// The last segment packs userSysId|groupId|memberUserId.
			String[] tempStrs = lastPath.split("\\|");
			String mUserSysId = tempStrs[0];
			String mGroupId = tempStrs[1];
			String mMemberUserId = tempStrs[2];
			String queryMemberSql = 
					"SELECT g.*, f.* " +
					"FROM " + tableName + " g " +
					"LEFT JOIN FaceThumbnail f ON g.memberUserId = f.faceId " +
					"WHERE g.userSysID=? AND groupId=? AND memberUserId=?";
			cursor = db.rawQuery(queryMemberSql, new String[] {
					mUserSysId,
					mGroupId,
					mMemberUserId
			});
			break;
		}
			
		case FACETHUMBNAIL:
		{
			tableName = "FaceThumbnail";
			isQuery = true;
			break;
		}
		case FACETHUMBNAIL_ISQUOTED_URI:
		{
			String faceParams = uri.getPath();
			String[] faceTemp = faceParams.split("/");
			String faceId = faceTemp[2];
			String faceTableName = faceTemp[3];
			String faceSql = "";
			// Each known table name picks the column compared with the face id, and LIMIT 0,1
			// returns at most one row. Any other name leaves faceSql empty and passes no
			// arguments.
			if(StringUtil.equals(faceTableName, "ContactInfo")) {
				faceSql = "SELECT c.* FROM ContactInfo c WHERE c.friendUserId=? LIMIT 0,1";
			} else if(StringUtil.equals(faceTableName, "FriendManager")) {
				faceSql = "SELECT fm.* FROM FriendManager fm WHERE fm.friendUserId=? LIMIT 0,1";
			} else if(StringUtil.equals(faceTableName, "GroupMember")) {
				faceSql = "SELECT gm.* FROM GroupMember gm WHERE gm.memberUserId=? LIMIT 0,1";
			} else if(StringUtil.equals(faceTableName, "GroupInfo")) {
				faceSql = "SELECT g.* FROM GroupInfo g WHERE g.groupId=? LIMIT 0,1";
			} else if(StringUtil.equals(faceTableName, "SuggestFriendInfo")) {
				faceSql = "select s.* from SuggestFriendInfo s where s.suggestUserId=? LIMIT 0,1";
			}
			cursor = db.rawQuery(faceSql, faceSql.length() > 0 ? new String[]{faceId} : null);
			break;
		}
		case SUGGEST_FRIENDINFO:
		{
			tableName = "SuggestFriendInfo";
			isQuery = true;
			break;
		}
		case SUGGEST_FRIENDINFO_QUERY_BY_SUGGEST_USERID:
		{
			tableName = "SuggestFriendInfo";
			String suggestTemp = uri.getLastPathSegment();
			// The last segment packs userSysId|suggestUserId.
			String[] suggestParams = suggestTemp.split("\\|");
			String mUserSysId = suggestParams[0];
			String suggestUserId = suggestParams[1];
			String queryBySuggestUserIdSql = 
					"SELECT s.*,f.* "
					+ "FROM " + tableName + " s "
					+ "LEFT JOIN FaceThumbnail f ON s.suggestUserId= f.faceId "
					+ "WHERE s.userSysID=? AND s.suggestUserId=?";
			cursor = db.rawQuery(queryBySuggestUserIdSql, new String[]{mUserSysId, suggestUserId});
			break;
		}
		case SUGGEST_FRIENDINFO_QUERY_ALL:
		{
			tableName = "SuggestFriendInfo";
			String mUserSysId = uri.getLastPathSegment();
			// All of the user's suggestions, each with the FaceThumbnail columns of its
			// suggestUserId.
			String queryAllSuggestSql = 
					"SELECT s.*,f.* "
					+ "FROM " + tableName + " s "
					+ "LEFT JOIN FaceThumbnail f ON s.suggestUserId= f.faceId "
					+ "WHERE s.userSysID=?";
			cursor = db.rawQuery(queryAllSuggestSql, new String[]{mUserSysId});
			break;
		}
		case FEED:
		{
			tableName = "Feed";
			isQuery = true;
			break;
		}
		case ORIGIN_FEED_FEEDID:
		case FEED_FEEDID:
		{
			// The table comes from getTableNameByUri, so one case serves Feed and OriginFeed. The
			// LEFT JOIN yields one row per FeedMediaMap entry of the feed, or one row with null
			// media columns when it has none.
			String feedTableName = getTableNameByUri(uri);
			String feedIdPath = uri.getPath();
			String[] feedIdTemp = feedIdPath.split("/");
			String mUserSysId = feedIdTemp[2];
			String mFeedId = feedIdTemp[3];
			String feedIdSql = "SELECT f.*, media.feedId mediaId, " + feedMediamapColumnNames + " " +
						"FROM " + feedTableName + " f " +
						"LEFT JOIN FeedMediaMap media ON f.feedId= media.feedId " +
						"WHERE f.userSysId=? AND f.feedId=?";
			cursor = db.rawQuery(feedIdSql, new String[]{mUserSysId, mFeedId});
			break;
		}
		
		case ORIGIN_FEED_ALL:
		case FEED_ALL:
		{
			String feedTableName = getTableNameByUri(uri);
			String mUserSysId = uri.getLastPathSegment();
			// LIMIT 0, 200 counts joined rows, so a feed with several media entries takes several
			// of the 200.
			String feedAllSql = "SELECT f.*, media.feedId mediaId, " + feedMediamapColumnNames + " " +
					"FROM " + feedTableName + " f " +
					"LEFT JOIN FeedMediaMap media ON f.feedId= media.feedId " +
					"WHERE f.userSysId=? ORDER BY feedId DESC LIMIT 0, 200";
			cursor = db.rawQuery(feedAllSql, new String[]{mUserSysId});
			break;
		}
		
		case ORIGIN_FEED_FOR_PAGE:
		case FEED_FOR_PAGE:
		{
			String feedTableName = getTableNameByUri(uri);
			String feedPageParams = uri.getPath();
			String[] tempFeedPage = feedPageParams.split("/");
			String mUserSysId = tempFeedPage[2];
			String mFeedPage = tempFeedPage[3];
			tempFeedPage = mFeedPage.split("\\|");
			int currentPage = Integer.valueOf(tempFeedPage[0]);
			int perPageCount = Integer.valueOf(tempFeedPage[1]);
			if(currentPage < 1) {
				currentPage = 1;
			}
			// all pages up to the current one are returned
			int start = 0;
			// Example: page 3 with 10 per page binds offset 0 and count 30; a page of 0 is raised
			// to 1 first.
			int end = currentPage * perPageCount;
			String feedPageSql = "SELECT f.*, media.feedId mediaId, " + feedMediamapColumnNames + " " +
						"FROM " + feedTableName + " f " +
						"LEFT JOIN FeedMediaMap media ON f.feedId= media.feedId " +
						"WHERE f.userSysId=? ORDER BY feedId DESC LIMIT ?, ?";
			cursor = db.rawQuery(feedPageSql, new String[]{mUserSysId, String.valueOf(start), String.valueOf(end)});
			break;
		}
		
		case FEED_FOR_COUNT:
		{
			String feedTableName;
			feedTableName = "Feed";
			String feedCountParams = uri.getPath();
			String[] feedCountTemp = feedCountParams.split("/");
			String feedCountUserSysId = feedCountTemp[2];
			String feedCount = feedCountTemp[4];
			// keep only the newest feedCount feeds of the user, then return them
			String feedCountDelSql = "DELETE FROM " + feedTableName + " WHERE feedId NOT IN (" +
					"SELECT f.feedId FROM " + feedTableName + " f " +
					"WHERE f.userSysId=? ORDER BY f.feedTime DESC LIMIT 0, ?) AND userSysId=?";
			// Querying this URI deletes data: the trim runs in its own transaction before the
			// select, so the select reads the trimmed table. The count is bound as a string into
			// both LIMIT clauses; with 50, only the user's 50 latest feeds by feedTime survive and
			// are returned, one row per FeedMediaMap entry.
			db.beginTransaction();
			db.execSQL(feedCountDelSql, new String[]{feedCountUserSysId, feedCount, feedCountUserSysId});
			db.setTransactionSuccessful();
			db.endTransaction();
			String feedCountQuerySql = "SELECT f.*, media.feedId mediaId, " + feedMediamapColumnNames + " " +
					"FROM " + feedTableName + " f " +
					"LEFT JOIN FeedMediaMap media ON f.feedId= media.feedId " +
					"WHERE f.userSysId=? ORDER BY f.feedTime DESC LIMIT 0, ?";
			cursor = db.rawQuery(feedCountQuerySql, new String[]{feedCountUserSysId, feedCount});
			break;
		}
		case FEEDCOMMENT:
		{
			tableName = "FeedComment";
			isQuery = true;
			break;
		}
		case FEEDCOMMENT_FEED:{
			tableName = "FeedComment";
			String feedId = uri.getLastPathSegment();
			// At most the 100 comments with the highest cmntId for the feed id in the last
			// segment.
			String feedCommentByfeedIdSql = "select c.* from " + tableName + " c where c.feedId=? order by c.cmntId DESC  LIMIT 0, 100";
			cursor = db.rawQuery(feedCommentByfeedIdSql, new String[]{feedId});
			break;
		}
		case FEEDMEDIAMAP:
		{
			tableName = "FeedMediaMap";
			isQuery = true;
			break;
		}
		case ORIGINFEED:
		{
			tableName = "OriginFeed";
			isQuery = true;
			break;
		}
		
		case MY_APP:
		{
			tableName = "MyApp";
			isQuery = true;
			break;
		}
		case MY_APP_ALL:{
			tableName = "MyApp";
			String userSysId = uri.getLastPathSegment();
			// Starts from MyApp and joins SysAppInfo and AppIcon; since the WHERE tests
			// s.userSysID and s.type, MyApp rows without a matching SysAppInfo row of type 2 drop
			// out despite the LEFT JOIN.
			String queryMyAppAllSql = 
					"SELECT s.*," + sysAppIconColumnNames + " " +
					"FROM MyApp m " +
					"LEFT JOIN SysAppInfo s ON m.appId=s.appId " +
					"LEFT JOIN AppIcon icon ON s.appId=icon.appId " +
					"WHERE m.userSysID=? AND s.userSysID=? AND s.type=?";
			cursor = db.rawQuery(queryMyAppAllSql, new String[]{userSysId, userSysId, String.valueOf(2)});
			break;
		}
		
		case MAILCONTENT:
		{
			tableName = "MailContent";
			isQuery = true;
			break;
		}
		case MAILCONTENT_FOR_PAGE:
		{
			tableName = "MailContent";
			String mailPageParams = uri.getPath();
			String[] tempMailPage = mailPageParams.split("/");
			String mailPageUserSysId = tempMailPage[2];
			String mailPage = tempMailPage[3];
			tempMailPage = mailPage.split("\\|");
			// Mail paging matches feed paging: page 2 with 25 per page binds offset 0 and count
			// 50, newest _ID first.
			int mailCurrentPage = Integer.valueOf(tempMailPage[0]);
			int mailPerPageCount = Integer.valueOf(tempMailPage[1]);
			if(mailCurrentPage < 1) {
				mailCurrentPage = 1;
			}
			int mailStart = 0;
			int mailEnd = mailCurrentPage*mailPerPageCount;
			String mailPageSql = "SELECT m.* FROM " + tableName + " m "
					+ " WHERE m.userSysId=? ORDER BY _ID DESC "
					+ "LIMIT ?, ?";
			cursor = db.rawQuery(mailPageSql, new String[]{mailPageUserSysId, String.valueOf(mailStart), String.valueOf(mailEnd)});
			break;
		}
		
		case MULTI_SEND:
			tableName = "MultiSendMessage";
			isQuery = true;
			break;
		case MULTI_SEND_MSGID: 
		{
			tableName = "MultiSendMessage";
			// Path indexes 2 and 3 hold userSysId and msgId.
			String msgdParams = uri.getPath();
			String[] tempMsg = msgdParams.split("/");
			String mMsgId, mUserSysId;
			mUserSysId = tempMsg[2];
			mMsgId = tempMsg[3];
			String msSql = 
					"SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
					"FROM  " + tableName + " msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.userSysId=? AND msg.msgId=?";
			cursor = db.rawQuery(msSql, new String[]{mUserSysId, mMsgId});
			break;
		}
		
		case MULTI_SEND_ALL:{
			tableName = "MultiSendMessage";
			String mUserSysId = uri.getLastPathSegment();
			// The user's multisend messages with msgStatus 2, oldest msgTime first, each with its
			// media columns.
			String msSql = 
					"SELECT msg.*, media.msgId mediaId, " + msgMediaColumnNames + " " +
					"FROM  " + tableName + " msg " +
					"LEFT JOIN MediaIndex media ON msg.msgId=media.msgId " +
					"WHERE msg.userSysId=? AND msgStatus=?  ORDER BY msg.msgTime ASC ";
			cursor = db.rawQuery(msSql, new String[]{mUserSysId,String.valueOf(2)});
			break;
		}
		
		case MULTI_SEND_LAST:{
			tableName = "MultiSendMessage";
			String mUserSysId = uri.getLastPathSegment();
			// The inner query finds the latest msgTime among the user's status-2 messages; the
			// outer query returns every MultiSendMessage row with that msgTime, newest _ID first.
			String queryLastMessageSql = 
					"SELECT m1.* " +
					"FROM " + tableName + " m1 " +
					"WHERE m1.msgTime = (SELECT MAX(m2.msgTime) FROM " + tableName + " m2  " +
					"WHERE userSysId=? AND msgStatus=?  ) ORDER BY m1._ID DESC";
			cursor = db.rawQuery(queryLastMessageSql, new String[] {mUserSysId, String.valueOf(2)});
			break;
		}
		case MULTI_SEND_MEDIA:{
			 String userSysId = uri.getLastPathSegment();
			 // msgId and both file paths for the user's multisend messages of msgType 2 and
			 // msgStatus 2, with null paths where no MediaIndex row exists.
			 String queryMediaSql = "SELECT me.msgId msgId, me.mediaFilePath mediaFilePath, me.mediaSmallFilePath mediaSmallFilePath FROM (SELECT m.* FROM MultiSendMessage m WHERE m.userSysId=? AND m.msgType=? AND msgStatus=? ) msg LEFT JOIN MediaIndex me ON msg.msgId=me.msgId";
			cursor = db.rawQuery(queryMediaSql, new String[]{userSysId, String.valueOf(2),String.valueOf(2)});
			break;
		}
		
		default:
			break;
		}
		// Bare table paths run here with the caller's projection, selection, arguments and sort
		// order, with no grouping and no LIMIT.
		if (isQuery) {
			qb.setTables(tableName);
			cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
			if(selectionArgs != null && selectionArgs.length > 0) {
				StringBuilder args = new StringBuilder(selectionArgs.length);
				for(int i=0;i<selectionArgs.length;i++) {
					args.append(selectionArgs[i]).append(",");
				}
				args.deleteCharAt(args.length()-1);
			}
		}
		return cursor;
	}
	
	/**
	 * Runs all operations in one transaction; super.applyBatch calls this provider's insert,
	 * update and delete for each. Any exception, OperationApplicationException included, is logged
	 * and caught; endTransaction then rolls back because setTransactionSuccessful was not reached,
	 * and null is returned. Notifications already sent by the inner calls are not withdrawn.
	 */
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		ContentProviderResult[] results = null;
		try {
			db = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "writableDatabase 初始化异常...");
			return results;
		}
		results = null;
		db.beginTransaction();
		try {
			results = super.applyBatch(operations);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.error(TAG, e);
		} finally {
			db.endTransaction();
		}
		return results;
	}
	
	/**
	 * Inserts each ContentValues through insert inside one transaction, so observers are notified
	 * once per row as the loop goes. A row that db.insert rejects only leaves its result null and
	 * does not stop the loop; the method returns values.length whatever the number of rows
	 * written.
	 */
	public int bulkInsert(Uri uri, ContentValues[] values) {
		try {
			db = mDbHelper.getWritableDatabase();
		} catch (Exception e) {
			Log.error(TAG, "writableDatabase 初始化异常...");
			return -1;
		}
		db.beginTransaction();
		try {
			for (int i = 0, j = values.length; i < j; i++) {
				insert(uri, values[i]);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return values.length;
	}
	
	/**
	 * Maps a matcher code to its table name. It returns null for a null URI and for any code not
	 * listed, so insert and delete treat those URIs as having no table; the feed query cases also
	 * use it to choose between Feed and OriginFeed.
	 */
	private String getTableNameByUri(Uri uri) {
		String tableName = null;
		if(uri == null) {
			return tableName;
		}
		int match = MURIMATCHER.match(uri);
		switch(match) {
		case ACCOUNT:
			tableName = "Accout";
			break;
		case PHONECONTACTINDEX:
			tableName = "PhoneContactIndex";
			break;
		case DRAFTCONTENT:
			tableName = "DraftContent";
			break;
		case CONTACTSECTION:
			tableName = "ContactSection";
			break;
		case CONTACTINFO:
			tableName = "ContactInfo";
			break;
		case SYSAPPINFO:
			tableName = "SysAppInfo";
			break;
		case SYSAPP_INCON:
			tableName = "AppIcon";
			break;	
		case CONVERSATION:
		// Listing these sub-paths lets delete get past its empty-table check and reach their
		// raw-SQL cases.
		case CONVERSATION_GROUP_UPDATE_BY_USERSYSID:
		case CONVERSATION_GROUP_DELETE_BY_USERSYSID:
			tableName = "MessageSession";
			break;
		case MESSAGE:
		case MESSAGE_BY_CONVERSATION:
		case MESSAGE_HISTORY:
		// MESSAGE_BY_DELETE_MEDIAINDEX resolves to Message although its delete acts on MediaIndex;
		// delete only needs a non-empty name to proceed.
		case MESSAGE_BY_DELETE_MEDIAINDEX:
		case MESSAGE_RECEIVE_URI:
		case MESSAGE_SEND_URI:
		case MESSAGE_CHANGE_STATUS:
		case MESSAGE_LAST:
			tableName = "Message";
			break;
			
		case MEDIAINDEX_MARK_MSG:
		case MEDIAINDEX_CONVERSATION:
		case MEDIAINDEX:
		case MEDIAINDEX_AUTO:
		case MEDIAINDEX_MARK_GROUP_MSG:
			tableName = "MediaIndex";
			break;
		case USERCONFIG:
			tableName = "UserConfig";
			break;
		case GROUPMESSAGE:
		case GROUPMESSAGE_HISTORY:
		case GROUPMESSAGE_CHANGE_STATUS:
		case GROUPMESSAGE_BY_CONVERSATION:
		case GROUPMESSAGE_BY_DELETE_MEDIAINDEX:
		case GROUPMESSAGE_SEND_URI:
		case GROUPMESSAGE_RECEIVE_URI:
		case GROUPMESSAGE_LAST:
			tableName = "GroupMessage";
			break;
		case FRIENDMANAGER:
		case FRIENDMANAGER_QUERY_BY_FRIENDUSERID:
			tableName = "FriendManager";
			break;
		case GROUPINFO:
		case GROUPINFO_QUERY_BY_GROUPID:
			tableName = "GroupInfo";
			break;
		case GROUPMEMBER:
		case GROUPMEMBER_QUERY_BY_GROUPID:
			tableName = "GroupMember";
			break;
		case SUGGEST_FRIENDINFO:
			tableName = "SuggestFriendInfo";
			break;
			
		case FACETHUMBNAIL:
			tableName = "FaceThumbnail";
			break;
			
		case FEED:
		case FEED_FEEDID:
		case FEED_ALL:
		case FEED_FOR_PAGE:
			tableName = "Feed";
			break;
			
		case ORIGINFEED:
		case ORIGIN_FEED_FEEDID:
		case ORIGIN_FEED_ALL:
		case ORIGIN_FEED_FOR_PAGE:
			tableName = "OriginFeed";
			break;
		case FEEDCOMMENT:
			tableName = "FeedComment";
			break;
		case FEEDMEDIAMAP:
			tableName = "FeedMediaMap";
			break;
		case MAILCONTENT:
			tableName = "MailContent";
			break;
		case MY_APP:
			tableName = "MyApp";
			break;
		case MULTI_SEND:
		case MULTI_SEND_MSGID:
		case MULTI_SEND_DELETE_MEDIA:
		case MULTI_SEND_ALL:
		case MULTI_SEND_LAST:
			tableName = "MultiSendMessage";
			break;
		}
		return tableName;
	}
	
	/**
	 * Passing null as the observer excludes no observer; those registered on this URI are told,
	 * and so are those registered on a parent URI with notifyForDescendants.
	 */
	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
	
	/**
	 * Closes the cursor and returns null when the given column of its first row is null.
	 */
	private Cursor moveNull(Cursor cursor, String columnName) {
		// A null or empty cursor is returned unchanged, and an empty one stays open.
		if(cursor != null && cursor.moveToFirst()) {
			int facethumbnailIsNull = cursor.getColumnIndex(columnName);
			if(cursor.isNull(facethumbnailIsNull)) {
				cursor.close();
				cursor = null;
			}
		}
		return cursor;
	}

}
