/*
 * Defines the app's local SQLite database, woyoubase.db, and hands out one shared helper for it.
 * getInstance builds that helper lazily under the class lock. When a caller later opens the
 * database, the Android open-helper machinery calls onCreate for a file with no version or
 * onUpgrade for an older one. onCreate runs createTable, which issues one CREATE TABLE for each of
 * the 24 names in Tables. onUpgrade either rebuilds the file or appends four GroupInfo columns.
 * The schema text and any query code share one nested interface of column constants per table, and
 * printException and closeCursor are static helpers for logging stack traces and closing cursors.
 */
package com.evberia.woyou.framework.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Extends SQLiteOpenHelper so the framework opens woyoubase.db, compares its stored version with
 * DATABASE_VERSION and then calls onCreate or onUpgrade. The constructor is private, so
 * getInstance is the only way to obtain a helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    /**
     * Tag passed to each Log call in this class, including the ones made from the static
     * printException.
     */
    private static final String TAG = "DatabaseHelper";
    /**
     * Passed to the SQLiteOpenHelper constructor and also to deleteDatabase in dropAllTables, so
     * both refer to the same file.
     */
    public static final String DATABASE_NAME = "woyoubase.db";
    /**
     * When a stored file carries a lower version, onUpgrade receives that stored value as
     * oldVersion and this constant as newVersion. Raising the constant means onUpgrade must handle
     * the new step, and createTable must produce the same schema that an upgraded file reaches.
     */
    public static final int DATABASE_VERSION = 6;
    public static final boolean IS_PRINT_EXCEPTION = false;
    
    /**
     * Holds the one helper for the process once the first getInstance call has created it. It is
     * read and written only inside the synchronized getInstance.
     */
    private static DatabaseHelper sSingleton = null;

    /**
     * A null CursorFactory makes SQLite use its default cursor class for queries opened through
     * this helper.
     */
    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Because the method is synchronized on the class, two threads calling at once cannot both see
     * null and build two helpers. Only the context from the first call reaches the constructor.
     * Later calls return the same object and ignore their argument.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            // Constructing the helper does not open the file. SQLiteOpenHelper defers that until
            // getReadableDatabase or getWritableDatabase is first called, and that is when
            // onCreate or onUpgrade runs.
            sSingleton = new DatabaseHelper(context);
        }
        return sSingleton;
    }

    /**
     * The framework calls this when woyoubase.db has no stored version, as on a fresh install or
     * after dropAllTables deleted the file. It builds the current schema in one pass, which is why
     * the GroupInfo CREATE already contains the columns that onUpgrade adds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }
    
    /**
     * The framework runs this inside its own transaction and records newVersion after it returns
     * normally. Because SQLException is caught below, a failed step is only logged, and the file
     * is still marked with the new version, so that step is not attempted again on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion < newVersion) {
                // The rebuild branch needs both a stored version of 3 or lower and a target below
                // 4. With DATABASE_VERSION at 6 the second test is false. For example, oldVersion
                // 2 with newVersion 6 skips the rebuild and goes on to the column additions.
                if (oldVersion <= 3 && newVersion < 4) {
                    reBuildDatabase(db);
                } else {
            		// The four columns are added when the stored version is 5 or lower, so an
            		// existing GroupInfo table gains them on the way to the current version.
            		if (oldVersion <= 5) {
            			// The table name is written out here instead of using Tables.GROUPINFO.
            			// The four column names equal GroupInfoColumns.MYNAME, MYFACE, JOINTYPE
            			// and MEMBERCOUNT. Keep these strings, the constants and the GroupInfo
            			// CREATE in createTable in step.
            			String myNameSql = "ALTER TABLE GroupInfo ADD COLUMN myName TEXT ";
            			String myFaceSql = "ALTER TABLE GroupInfo ADD COLUMN myFace TEXT ";
            			// None of the four columns has a DEFAULT, so rows already in GroupInfo
            			// read NULL in each added column until code writes a value.
            			String joinTypeSql = "ALTER TABLE GroupInfo ADD COLUMN joinType INTEGER ";
            			String memberCountSql = "ALTER TABLE GroupInfo ADD COLUMN memberCount INTEGER ";
            			
            			// Each ALTER is a separate execSQL. If one throws SQLException, for
            			// instance because the column already exists, the later ALTERs are
            			// skipped. The ones that already ran stay applied, because the catch
            			// swallows the error and the framework's transaction still commits.
            			db.execSQL(myNameSql);
            			db.execSQL(myFaceSql);
            			db.execSQL(joinTypeSql);
            			db.execSQL(memberCountSql);
            		}
                }
            } else {
                // Reached when oldVersion is not below newVersion. It logs a warning and then
                // discards the stored data by rebuilding the whole file.
                Log.warn(TAG, "[数据库的版本变动]没有遵守约定 ！");
                // Deleting the file removes every table and every row for all users before the
                // schema is created again.
                reBuildDatabase(db);
            }
        } catch (SQLException e) {
            // Only android.database.SQLException and its subclasses are caught here. Any other
            // runtime exception leaves onUpgrade and propagates out of the framework's open call.
            Log.error(TAG, "数据库升级出错！！");
            // Sends the full stack trace to the log under TAG before the method returns normally.
            printException(e);
        }
    }
    
    /**
     * All 24 CREATE statements share one try block. The statements have no IF NOT EXISTS, so
     * running this on a database that already holds any of these tables throws at the first such
     * table. The catch then logs the error, and every statement after the failing one is skipped,
     * while the tables created before it remain.
     */
    private void createTable(SQLiteDatabase db) {
        try {
            // ContactSection keeps its own text contactSectionId apart from the autoincrement _ID.
            // userSysId and name are NOT NULL, so an insert that omits either one fails.
            db.execSQL(
                    "CREATE TABLE " + Tables.CONTACTSECTION
                    + "(" + ContactSectionColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ContactSectionColumns.CONTACTSECTION_ID + " TEXT, "
                    + ContactSectionColumns.USER_SYSID + " TEXT NOT NULL, "                    
                    + ContactSectionColumns.NAME + " TEXT NOT NULL, "
                    + ContactSectionColumns.NOTES + " TEXT"
                    + ");");
            
            // The table name comes from Tables.ACCOUNT. autoLogin is NOT NULL with DEFAULT 0, so
            // an insert that omits it stores 0. loginAccount and userSysId have no default and
            // must be supplied.
            db.execSQL(
                    "CREATE TABLE " + Tables.ACCOUNT
                    + "(" + DatabaseHelper.AccountColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DatabaseHelper.AccountColumns.LOGIN_ACCOUNT + " TEXT NOT NULL, "
                    + DatabaseHelper.AccountColumns.TIMESTAMP + " TEXT, "
                    + DatabaseHelper.AccountColumns.PASSWORD + " TEXT, "
                    + DatabaseHelper.AccountColumns.AUTOLOGIN + " INTEGER NOT NULL DEFAULT 0, "
                    + DatabaseHelper.AccountColumns.LAST_STATUS + " INTEGER, "
                    + DatabaseHelper.AccountColumns.USER_SYSID + " TEXT NOT NULL, "
                    + DatabaseHelper.AccountColumns.USER_ID + " TEXT, "
                    + DatabaseHelper.AccountColumns.BIND_MOBILE + " TEXT, "
                    + DatabaseHelper.AccountColumns.BIND_EMAIL + " TEXT, "
                    + DatabaseHelper.AccountColumns.USER_STATUS + " TEXT"
                     + "); ");

            // faceId is UNIQUE NOT NULL, so a second insert with an existing faceId violates the
            // constraint unless the caller asks for a conflict policy. The image itself sits in
            // faceBytes as a BLOB beside its URL and the integer faceCount.
            db.execSQL(
                    "CREATE TABLE " + Tables.FACETHUMBNAIL
                    + "(" + FaceThumbnailColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FaceThumbnailColumns.FACE_ID + " TEXT UNIQUE NOT NULL, "
                    + FaceThumbnailColumns.FACE_BYTES + " BLOB, "
                    + FaceThumbnailColumns.FACE_URL + " TEXT, "
                    + FaceThumbnailColumns.FACE_COUNT + " INTEGER"
                     + "); ");
                    
            // contactType defaults to 0. contactLUID and contactCrcValue are NOT NULL, so each row
            // needs both. The GUID, sysId and userId columns may stay NULL. Nothing in the schema
            // makes the LUID unique.
            db.execSQL(
                    "CREATE TABLE " + Tables.PHONECONTACTINDEX
                    + "(" + PhoneContactIndexColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + PhoneContactIndexColumns.USER_SYSID + " TEXT NOT NULL, "
                    + PhoneContactIndexColumns.CONTACT_TYPE + " INTEGER NOT NULL DEFAULT 0, "
                    + PhoneContactIndexColumns.CONTACT_LUID + " TEXT NOT NULL, "
                    + PhoneContactIndexColumns.CONTACT_GUID + " TEXT , "
                    + PhoneContactIndexColumns.CONTACT_CRCVALUE + " TEXT NOT NULL, "
                    + PhoneContactIndexColumns.CONTACT_SYSID + " TEXT, "
                    + PhoneContactIndexColumns.CONTACT_USERID + " TEXT, "
                    + PhoneContactIndexColumns.ADDFRIEND_PRIVACY + " INTEGER"
                     + "); ");

            // The table-level UNIQUE(userSysId, friendSysId) allows only one row for each user and
            // friend pair. SQLite treats NULLs as distinct in a UNIQUE constraint, so several rows
            // for one user whose friendSysId is NULL do not collide. Many profile integers default
            // to 0, and contactSectionId defaults to the text '0'.
            db.execSQL(
                    "CREATE TABLE " + Tables.CONTACTINFO
                    + "(" + ContactInfoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ContactInfoColumns.USER_SYSID + " TEXT NOT NULL, "
                    + ContactInfoColumns.FRIEND_SYSID + " TEXT, "
                    + ContactInfoColumns.FRIEND_USERID + " TEXT, "
                    + ContactInfoColumns.FRIEND_TYPE + " TEXT, "
                    + ContactInfoColumns.USER_NAME + " TEXT, "
                    + ContactInfoColumns.MIDDLE_NAME + " TEXT, "
                    + ContactInfoColumns.LAST_NAME + " TEXT, "
                    + ContactInfoColumns.NICK_NAME + " TEXT, "
                    + ContactInfoColumns.PRIMARY_MOBILE + " TEXT, "
                    + ContactInfoColumns.PRIMARY_EMAIL + " TEXT, "
                    + ContactInfoColumns.SIGNATURE + " TEXT, "
                    + ContactInfoColumns.DESCRIPTION + " TEXT, "
                    + ContactInfoColumns.MEMO_NAME + " TEXT, "
                    + ContactInfoColumns.MEMO_PHONE + " TEXT, "
                    + ContactInfoColumns.MEMO_EMAIL + " TEXT, "
                    + ContactInfoColumns.TOBE_BIND_PRIMARYMOBILE + " TEXT, "
                    + ContactInfoColumns.TOBE_BIND_EMAIL + " TEXT, "
                    + ContactInfoColumns.LEVEL + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.BIRTHDAY + " TEXT, "
                    + ContactInfoColumns.GENDER + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.MARRIAGE_STATUS + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.AGE + " INTEGER, "
                    + ContactInfoColumns.ZODIAC + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.ASTRO + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.BLOOD + " INTEGER DEFAULT 0, "
                    + ContactInfoColumns.HOBBY + " TEXT, "
                    + ContactInfoColumns.COMPANY + " TEXT, "
                    + ContactInfoColumns.DEPARTMENT + " TEXT, "
                    + ContactInfoColumns.TITLE + " TEXT, "
                    + ContactInfoColumns.SCHOOL + " TEXT, "
                    + ContactInfoColumns.COURSE + " TEXT, "
                    + ContactInfoColumns.BATCH + " TEXT, "
                    + ContactInfoColumns.COUNTRY + " TEXT DEFAULT '中国', "
                    + ContactInfoColumns.PROVINCE + " TEXT, "
                    + ContactInfoColumns.CITY + " TEXT, "
                    + ContactInfoColumns.STREET + " TEXT, "
                    + ContactInfoColumns.ADDRESS + " TEXT, "
                    + ContactInfoColumns.POSTALCODE + " TEXT, "
                    + ContactInfoColumns.BUILDING + " TEXT, "
                    + ContactInfoColumns.LAST_UPDATE + " TEXT,"
                    + ContactInfoColumns.DISPLAY_NAME + " TEXT, "
                    + ContactInfoColumns.DISPLAY_SPELLNAME + " TEXT, "
                    + ContactInfoColumns.SPELLNAME + " TEXT, "
                    + ContactInfoColumns.INITIALNAME + " TEXT, "
                    + ContactInfoColumns.HOME_LOCATION + " INTEGER, "
                    + ContactInfoColumns.CONTACT_SECTIONID + " TEXT DEFAULT '0', "
                    + "UNIQUE(" + ContactInfoColumns.USER_SYSID + ", "
                                + ContactInfoColumns.FRIEND_SYSID + ") "
                     + ");");
            
            // All three data columns are NOT NULL, so a setting cannot be stored as NULL. No
            // UNIQUE constraint covers userSysId and key, so the same key can appear twice for one
            // user unless callers update in place.
            db.execSQL(
                    "CREATE TABLE " + Tables.USERCONFIG
                    + "(" + UserConfigColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + UserConfigColumns.USER_SYSID + " TEXT NOT NULL, "
                    + UserConfigColumns.KEY + " TEXT NOT NULL, "
                    + UserConfigColumns.VALUE + " TEXT NOT NULL" + ");");
  
            // The conversation table is named MessageSession. Its SQL column names are the
            // ConversationColumns values, such as sessionId, idType and msgTime, not the constant
            // names. sessionId, idType and userSysId are required, and nothing makes sessionId
            // unique.
            db.execSQL(
                    "CREATE TABLE " + Tables.CONVERSATION
                    + "(" + DatabaseHelper.ConversationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DatabaseHelper.ConversationColumns.USER_SYSID + " TEXT NOT NULL, "
                    + DatabaseHelper.ConversationColumns.CONVERSATIONID + " TEXT NOT NULL, "
                    + DatabaseHelper.ConversationColumns.CONVERSATIONTYPE + " INTEGER NOT NULL, "
                    + DatabaseHelper.ConversationColumns.GROUPID + " TEXT, "
                    + DatabaseHelper.ConversationColumns.LASTTIME + " TEXT, "
                    + DatabaseHelper.ConversationColumns.LAST_MSG_ID + " TEXT, "
                    + DatabaseHelper.ConversationColumns.LAST_MSG_SEQUENCE + " TEXT, "
                    + DatabaseHelper.ConversationColumns.LAST_MSG_TYPE + " INTEGER, "
                    + DatabaseHelper.ConversationColumns.LAST_MSG_CONTENT + " TEXT, "
                    + DatabaseHelper.ConversationColumns.LAST_MSG_STATUS + " INTEGER, "
                    + DatabaseHelper.ConversationColumns.UNREAD_MSG + " INTEGER, "
                    + DatabaseHelper.ConversationColumns.RECEIVERS_NAME + " TEXT" + ");");
            
            // UNIQUE(userSysId, friendUserId, msgSequence) rejects a repeated sequence for the
            // same user and friend. For example, a second insert of sequence '17' for friend A
            // under user U fails, while '17' for friend B succeeds. msgSequence is nullable and
            // NULLs count as distinct, so rows without a sequence do not conflict.
            db.execSQL(
                    "CREATE TABLE " + Tables.MESSAGE
                    + "(" + DatabaseHelper.MessageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DatabaseHelper.MessageColumns.USER_SYSID + " TEXT NOT NULL, "
                    + DatabaseHelper.MessageColumns.MSG_ID + " TEXT NOT NULL, "
                    + DatabaseHelper.MessageColumns.MSG_SEQUENCE + " TEXT, "
                    + DatabaseHelper.MessageColumns.FRIEND_USERID + " TEXT, "
                    + DatabaseHelper.MessageColumns.MSG_SENDORRECV + " INTEGER, "
                    + DatabaseHelper.MessageColumns.MSG_TIME + " TEXT, "
                    + DatabaseHelper.MessageColumns.MSG_STATUS + " INTEGER, "
                    + DatabaseHelper.MessageColumns.MSG_TYPE + " INTEGER, "
                    + DatabaseHelper.MessageColumns.MSG_CONTENT + " TEXT, "
                    + "UNIQUE(" + DatabaseHelper.MessageColumns.USER_SYSID + ", "
                    + DatabaseHelper.MessageColumns.FRIEND_USERID + ", "
                    + DatabaseHelper.MessageColumns.MSG_SEQUENCE + ") "
                    + ");");
            
            // A media row is tied to its message only by the msgId text, and the schema declares
            // no foreign key, so deleting a message leaves its media rows unless they are deleted
            // separately. downloadTryTimes starts at 0 when omitted. mediaSize is TEXT, while
            // mediaTempSize and playTime are INTEGER.
            db.execSQL("CREATE TABLE " + Tables.MEDIAINDEX
                    + "(" + MediaIndexColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MediaIndexColumns.MSG_ID + " TEXT NOT NULL, "
                    + MediaIndexColumns.MEDIA_TYPE + " INTEGER, "
                    + MediaIndexColumns.MEDIA_SIZE + " TEXT, "
                    + MediaIndexColumns.MEDIA_PATH + " TEXT, "
                    + MediaIndexColumns.MEDIA_SMALL_PATH + " TEXT, "
                    + MediaIndexColumns.MEDIA_URL + " TEXT, "
                    + MediaIndexColumns.MEDIA_SMALL_URL + " TEXT, "
                    + MediaIndexColumns.PLAY_TIME + " INTEGER, "
                    + MediaIndexColumns.MEDIA_TEMP_SIZE + " INTEGER, "
                    + MediaIndexColumns.MEDIA_REMARK + " TEXT, "
                    + MediaIndexColumns.MEDIA_CONTENT + " TEXT, "
                    + MediaIndexColumns.DOWNLOAD_TRY_TIMES + " INTEGER DEFAULT 0,"
                    + MediaIndexColumns.MEDIA_TASKID + " TEXT, "
                    + MediaIndexColumns.MEDIA_UPLOADURL + " TEXT"
                    + "); ");
            
            // Only userSysID is required. Every other column, including friendSysId and
            // friendUserId, may be NULL. No uniqueness is enforced, so repeated entries for the
            // same friend are stored as separate rows.
            db.execSQL("CREATE TABLE " + Tables.FRIEND_MANAGER
                    + "(" + FriendManagerColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FriendManagerColumns.USER_SYSID + " TEXT NOT NULL, "
                    + FriendManagerColumns.SUBSERVICE + " TEXT, "
                    + FriendManagerColumns.FRIEND_SYSID + " TEXT, "
                    + FriendManagerColumns.MSG_ID + " TEXT, "
                    + FriendManagerColumns.FRIEND_USERID + " TEXT, "
                    + FriendManagerColumns.FIRSTNAME + " TEXT, "
                    + FriendManagerColumns.MIDDLENAME + " TEXT, "
                    + FriendManagerColumns.LASTNAME + " TEXT, "
                    + FriendManagerColumns.SIGNATURE + " TEXT, "
                    + FriendManagerColumns.NICKNAME + " TEXT, "
                    + FriendManagerColumns.STATUS + " INTEGER, "
                    + FriendManagerColumns.REASON + " TEXT, "
                    + FriendManagerColumns.OPERATE_TIME + " TEXT, "
                    + FriendManagerColumns.GROUP_ID + " TEXT, "
                    + FriendManagerColumns.GROUP_NAME + " TEXT" + ");");
            
            // The type column is stored as 'Type' and the user column as 'userSysID'. SQLite
            // matches identifiers without regard to case, so SQL written with other casing still
            // finds these columns.
            db.execSQL("CREATE TABLE " + Tables.SUGGEST_FRIENDINFO
                    + "(" + SuggestFriendInfoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SuggestFriendInfoColumns.USER_SYSID + " TEXT NOT NULL, "
                    + SuggestFriendInfoColumns.TYPE + " INTEGER, "
                    + SuggestFriendInfoColumns.VALUE + " TEXT, "
                    + SuggestFriendInfoColumns.SUGGEST_SYSID + " TEXT, "
                    + SuggestFriendInfoColumns.SUGGEST_USERID + " TEXT, "
                    + SuggestFriendInfoColumns.NICKNAME + " TEXT, "
                    + SuggestFriendInfoColumns.SIGNATURE + " TEXT, "
                    + SuggestFriendInfoColumns.ONLINEFLAG + " INTEGER, "
                    + SuggestFriendInfoColumns.HOMELOCATION + " INTEGER, "
                    + SuggestFriendInfoColumns.ADDFRIENDPRIVACY + " INTEGER, "
                    + SuggestFriendInfoColumns.USERIDS + " TEXT" + ");");
            
            // myName, myFace, joinType and memberCount are listed last, in the same order and with
            // the same types that the ALTERs in onUpgrade append them. As a result, fresh and
            // upgraded GroupInfo tables agree on both columns and column order.
            db.execSQL("CREATE TABLE " + Tables.GROUPINFO
                    + "(" + GroupInfoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + GroupInfoColumns.USER_SYSID + " TEXT NOT NULL, "
                    + GroupInfoColumns.GROUP_ID + " TEXT, "
                    + GroupInfoColumns.GROUP_NAME + " TEXT, "
                    + GroupInfoColumns.GROUP_DESC + " TEXT, "
                    + GroupInfoColumns.GROUP_LABEL + " TEXT, "
                    + GroupInfoColumns.CHATTYPE + " TEXT, "
                    + GroupInfoColumns.GROUP_SORT + " INTEGER, "
                    + GroupInfoColumns.GROUP_TYPE + " INTEGER, "
                    + GroupInfoColumns.GROUP_BULLETIN + " TEXT, "
                    + GroupInfoColumns.PROCEEDING + " TEXT, "
                    + GroupInfoColumns.RECV_POLICY + " INTEGER, "
                    + GroupInfoColumns.MAXMEMBERS + " INTEGER, "
                    + GroupInfoColumns.LASTUPDATE + " TEXT, "
                    + GroupInfoColumns.UNREAD_MSG + " INTEGER, "
                    + GroupInfoColumns.AFFILICATION + " TEXT, "
                    + GroupInfoColumns.GROUP_OWNER_USERID + " TEXT, "
                    + GroupInfoColumns.GROUP_OWNERNICK + " TEXT, "
                    + GroupInfoColumns.DELFLAG + " INTEGER,"
                    + GroupInfoColumns.MYNAME + " TEXT, "
                    + GroupInfoColumns.MYFACE + " TEXT, "
                    + GroupInfoColumns.JOINTYPE + " INTEGER, "
                    + GroupInfoColumns.MEMBERCOUNT + " INTEGER" + ");");
            
            // No uniqueness is declared on groupId and memberUserId, so the same member can be
            // stored more than once for a group. status is TEXT here, while FriendManager's status
            // is INTEGER.
            db.execSQL("CREATE TABLE " + Tables.GROUPMEMBER
                    + "(" + GroupMemberColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + GroupMemberColumns.USER_SYSID + " TEXT NOT NULL, "
                    + GroupMemberColumns.GROUP_ID + " TEXT, "
                    + GroupMemberColumns.MEMBER_USERID + " TEXT, "
                    + GroupMemberColumns.MEMBER_ID + " TEXT, "
                    + GroupMemberColumns.AFFILIATION + " TEXT, "
                    + GroupMemberColumns.MEMBER_NICK + " TEXT, "
                    + GroupMemberColumns.MEMBER_DESC + " TEXT, "
                    + GroupMemberColumns.STATUS + " TEXT" + ");");
            
            // UNIQUE(userSysID, groupId, msgSequence) works like the Message key, with groupId in
            // place of friendUserId. For example, sequence '5' can be stored once per group for
            // each user. Rows with a NULL groupId or msgSequence do not collide on this
            // constraint.
            db.execSQL("CREATE TABLE " + Tables.GROUPMESSAGE
                    + "("+ GroupMessageColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + GroupMessageColumns.USER_SYSID + " TEXT NOT NULL, "
                    + GroupMessageColumns.GROUP_ID + " TEXT, "
                    + GroupMessageColumns.MSG_ID + " TEXT, "
                    + GroupMessageColumns.MSG_SEQUENCE + " TEXT, "
                    + GroupMessageColumns.MEMBER_USERID + " TEXT, "
                    + GroupMessageColumns.MEMBER_NAME + " TEXT, "
                    + GroupMessageColumns.MSG_TIME + " TEXT, "
                    + GroupMessageColumns.MSG_TYPE + " INTEGER, "
                    + GroupMessageColumns.MSG_CONTENT + " TEXT, "
                    + GroupMessageColumns.MSG_STATUS + " INTEGER, "
                    + GroupMessageColumns.MSG_SENDORRECV + " INTEGER, "
                    + "UNIQUE(" + GroupMessageColumns.USER_SYSID + ", "
                    + GroupMessageColumns.GROUP_ID + ", "
                    + GroupMessageColumns.MSG_SEQUENCE + ") "
                    + ");");
            
            // UNIQUE(userSysID, appId) keeps one row per app for each user, and appId is NOT NULL,
            // so every row names its app.
            db.execSQL("CREATE TABLE " + Tables.SYSAPPINFO
                    + "(" + SysAppInfoColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SysAppInfoColumns.USER_SYSID + " TEXT NOT NULL, "
                    + SysAppInfoColumns.APP_ID + " TEXT NOT NULL, "
                    + SysAppInfoColumns.NAME + " TEXT, "
                    + SysAppInfoColumns.TYPE + " INTEGER, "
                    + SysAppInfoColumns.DESC + " TEXT, "
                    + SysAppInfoColumns.ICON_NAME + " TEXT, "
                    + SysAppInfoColumns.APP_URL + " TEXT, "
                    + SysAppInfoColumns.UPDATE_TIME + " TEXT, "
                    + SysAppInfoColumns.SSO + " TEXT, "
                    + "UNIQUE(" + SysAppInfoColumns.USER_SYSID + ", "
                    + SysAppInfoColumns.APP_ID + ") "
                    + ");");
            
            // Draft text goes in msgContent and attachment data goes in the attachContent BLOB.
            // Nothing in the schema limits a user to one draft per objectId.
            db.execSQL("CREATE TABLE " + Tables.DRAFTCONTENT
                    + "(" + DraftContentColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DraftContentColumns.USER_SYSID + " TEXT NOT NULL, "
                    + DraftContentColumns.DRAFT_TYPE + " INTEGER, "
                    + DraftContentColumns.MSG_ID + " TEXT, "
                    + DraftContentColumns.OBJECT_ID + " TEXT, "
                    + DraftContentColumns.MSG_TYPE + " INTEGER, "
                    + DraftContentColumns.MSG_CONTENT + " TEXT, "
                    + DraftContentColumns.ATTACH_CONTENT + " BLOB" + ");");
            
            // The table has no _ID column. The composite PRIMARY KEY(userSysId, feedId) identifies
            // a row, so the same feed id can be cached once per user. fwdCount and cmntCount are
            // TEXT, so comparing or ordering them in SQL is textual, where '10' sorts before '9'.
            db.execSQL("CREATE TABLE " + Tables.FEED
                    + "(" + FeedColumns.FEED_ID + " TEXT, "
                    + FeedColumns.USER_SYSID + " TEXT NOT NULL, "
                    + FeedColumns.PUBLISH_USERID + " TEXT NOT NULL, "
                    + FeedColumns.PUBLISH_USERNAME + " TEXT, "
                    + FeedColumns.FEED_TIME + " TEXT, "
                    + FeedColumns.FEED_CONTENT + " TEXT, "
                    + FeedColumns.FEED_TYPE + " TEXT, "
                    + FeedColumns.CONTENTTYPE + " INTEGER, "
                    + FeedColumns.ORIGIN_FEEDID + " TEXT, "
                    + FeedColumns.FORWARD_COUNT + " TEXT, "
                    + FeedColumns.COMMENT_COUNT + " TEXT, "
                    + FeedColumns.CHANNEL + " TEXT, "
                    + "PRIMARY KEY(" + FeedColumns.USER_SYSID + ", "
                    + FeedColumns.FEED_ID + ")" + "); ");
            
            // OriginFeed repeats Feed's column list and key, built from the same FeedColumns
            // constants. The two CREATE statements are separate text, so editing one does not
            // change the other.
            db.execSQL("CREATE TABLE " + Tables.ORIGINFEED
                    + "(" + FeedColumns.FEED_ID + " TEXT, "
                    + FeedColumns.USER_SYSID + " TEXT NOT NULL, "
                    + FeedColumns.PUBLISH_USERID + " TEXT NOT NULL, "
                    + FeedColumns.PUBLISH_USERNAME + " TEXT, "
                    + FeedColumns.FEED_TIME + " TEXT, "
                    + FeedColumns.FEED_CONTENT + " TEXT, "
                    + FeedColumns.FEED_TYPE + " TEXT, "
                    + FeedColumns.CONTENTTYPE + " INTEGER, "
                    + FeedColumns.ORIGIN_FEEDID + " TEXT, "
                    + FeedColumns.FORWARD_COUNT + " TEXT, "
                    + FeedColumns.COMMENT_COUNT + " TEXT, "
                    + FeedColumns.CHANNEL + " TEXT, "
                    + "PRIMARY KEY(" + FeedColumns.USER_SYSID + ", "
                    + FeedColumns.FEED_ID + ")" + "); ");
            
            // cmntId alone is the primary key, so a comment id is unique across all feeds and
            // users. feedId and feedUserId are both required. channel is INTEGER here but TEXT in
            // Feed and OriginFeed.
            db.execSQL("CREATE TABLE " + Tables.FEEDCOMMENT
                    + "(" + FeedCommentColumns.CMNT_ID + " TEXT PRIMARY KEY, "
                    + FeedCommentColumns.FEED_ID + " TEXT NOT NULL, "
                    + FeedCommentColumns.FEED_USERID + " TEXT NOT NULL, "                    
                    + FeedCommentColumns.CMNT_TIME + " TEXT, "
                    + FeedCommentColumns.CMNT_USERID + " TEXT, "
                    + FeedCommentColumns.CMNT_USERNAME + " TEXT, "
                    + FeedCommentColumns.CMNT_DESC + " TEXT, "
                    + FeedCommentColumns.CHANNEL + " INTEGER" 
                    + ");");
            
            // feedId is the primary key, so each feed maps to at most one media row, and inserting
            // a second item for the same feed violates the key. Unlike MediaIndex, this table has
            // no downloadTryTimes column.
            db.execSQL("CREATE TABLE " + Tables.FEEDMEDIAMAP
                    + "(" + FeedMediaMapColumns.FEED_ID + " TEXT PRIMARY KEY, "
                    + FeedMediaMapColumns.MEDIA_TYPE + " INTEGER, "
                    + FeedMediaMapColumns.MEDIA_SIZE + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_FILEPATH + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_SMALL_FILEPATH + " TEXT, "
                    + FeedMediaMapColumns.PLAY_TIME + " INTEGER, "
                    + FeedMediaMapColumns.MEDIA_URL + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_SMALL_URL + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_TEMP_SIZE + " INTEGER, "
                    + FeedMediaMapColumns.MEDIA_REMARK + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_CONTENT + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_TASKID + " TEXT, "
                    + FeedMediaMapColumns.MEDIA_UPLOADURL + " TEXT"
                    + ");");
            
            // isAttach and isReaded are INTEGER columns without defaults, so an insert that omits
            // them stores NULL rather than 0. Apart from the autoincrement _ID, only userSysId is
            // required.
            db.execSQL(
                    "CREATE TABLE " + Tables.MAILCONTENT
                    + "(" + MailContentColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MailContentColumns.USER_SYSID + " TEXT NOT NULL, "
                    + MailContentColumns.MAIL_ID + " TEXT, "
                    + MailContentColumns.FROM_ADDRESS + " TEXT, "
                    + MailContentColumns.TO_ADDRESS + " TEXT, "
                    + MailContentColumns.SUBJECT + " TEXT, "
                    + MailContentColumns.BODY + " TEXT, "
                    + MailContentColumns.IS_ATTACH + " INTEGER, "
                    + MailContentColumns.IS_READED + " INTEGER, "
                    + MailContentColumns.LAST_TIME + " TEXT" + "); "
                	);
            
            // recvAddressList is NOT NULL alongside userSysId and msgId, so every row must carry
            // its recipient list as a single text value. receiversName is the same column name
            // that MessageSession uses.
            db.execSQL("CREATE TABLE " + Tables.MULTISEND_MESSAGE
                    + "(" + MultiSendMessageColums.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + MultiSendMessageColums.USER_SYSID + " TEXT NOT NULL, "
                    + MultiSendMessageColums.MSG_ID + " TEXT NOT NULL, "
                    + MultiSendMessageColums.MSG_SEQUENCE + " TEXT, "
                    + MultiSendMessageColums.MSG_STATUS + " INTEGER, "
                    + MultiSendMessageColums.MSG_TYPE + " INTEGER, "
                    + MultiSendMessageColums.MSG_TIME + " TEXT, "
                    + MultiSendMessageColums.MSG_CONTENT + " TEXT, "
                    + MultiSendMessageColums.RECV_ADDRESS_LIST + " TEXT NOT NULL, "
                    + MultiSendMessageColums.RECV_NAMES + " TEXT, "
                    + MultiSendMessageColums.RECV_NUMBER + " INTEGER" + ");");
            
            // appId is UNIQUE NOT NULL and faceUrl is NOT NULL, so each app has at most one icon
            // row and that row must carry a URL. faceBytes may be NULL.
            db.execSQL("CREATE TABLE " + Tables.SYSAPP_ICON
                    + "(" + SysAppIconColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + SysAppIconColumns.APP_ID + " TEXT UNIQUE NOT NULL, "
                    + SysAppIconColumns.FACE_URL + " TEXT NOT NULL, "
                    + SysAppIconColumns.FACE_BYTES + " BLOB, "
                    + SysAppIconColumns.FACE_COUNT + " INTEGER" + "); ");
            
            // This is the last table created. Only userSysID is required, and the same userSysID
            // and appId pair can be stored more than once.
            db.execSQL("CREATE TABLE " + Tables.MY_APP
	                + "(" + MyAppColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	                + MyAppColumns.USER_SYSID + " TEXT NOT NULL, "
	                + MyAppColumns.APP_ID + " TEXT" + ");");
        			} catch (Exception e) {
        					// Any exception type is caught here, not only SQLException, so
        					// onCreate returns normally even when some tables were not created.
        					// The framework then still records DATABASE_VERSION on the file.
        					printException(e);
            		Log.error(TAG, "create table fail...");
        			}
    }
    
    /**
     * Deletes the whole database file named DATABASE_NAME through the context from
     * WoYouApp.getContext(), instead of issuing DROP TABLE through db. Every table and row goes
     * with the file.
     */
    private void dropAllTables(SQLiteDatabase db) {
    		WoYouApp.getContext().deleteDatabase(DATABASE_NAME);
    }
    
    /**
     * Called from onUpgrade on its rebuild and version-mismatch paths, so any stored data is lost.
     * The order matters: the file is deleted first, and createTable runs after it.
     */
    private void reBuildDatabase(SQLiteDatabase db) {
        dropAllTables(db); //执行删除动作
        createTable(db);
    }
    
    private void creatFlow(SQLiteDatabase db) {
    }
    
    /**
     *  打印异常的堆栈信息.
     */
    public static void printException(Exception e) {
    		// Collects the printStackTrace output in memory so the whole trace becomes one string,
    		// which is logged in a single Log.error call.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream  ps = new PrintStream(baos);
        // Writes the exception type and message, each stack frame and any chained causes into the
        // buffer through ps.
        e.printStackTrace(ps);
        // The bytes are turned back into text with the platform default charset, which is the same
        // charset PrintStream used to write them.
        Log.error(TAG, new String(baos.toByteArray()));
        try {
            // The buffer is closed only after the text has been logged. If that close throws
            // IOException, the result is just one more error line.
            baos.close();
        } catch (IOException e1) {
            Log.error(TAG, "printException fail, baos has been closed !!");
        }
    }

    /**
     * Tolerates null, so a caller can pass a cursor that a query never assigned, such as one
     * declared before a try block whose query threw.
     */
    public static void closeCursor(Cursor cursor) {
    		if (cursor != null) {
    			cursor.close();
    		}
    }
    
    /**
     * These are the SQL table names that createTable uses. A constant's name and the stored name
     * can differ: CONVERSATION is the table MessageSession and SYSAPP_ICON is AppIcon. SQL must
     * therefore use the values, not the field names.
     */
    public interface Tables {
    		// table names
        public static final String CONTACTSECTION = "ContactSection";
        /**
         * The value here is the name the file holds. Changing it would make fresh installs build a
         * differently named table, while upgraded files keep the old one, because onUpgrade
         * renames no tables.
         */
        public static final String ACCOUNT = "Accout";
        public static final String FACETHUMBNAIL = "FaceThumbnail";
        public static final String PHONECONTACTINDEX = "PhoneContactIndex";
        public static final String CONTACTINFO = "ContactInfo";
        public static final String USERCONFIG = "UserConfig";
        public static final String CONVERSATION = "MessageSession";
        public static final String MESSAGE = "Message";
        public static final String MEDIAINDEX = "MediaIndex";
        public static final String FRIEND_MANAGER = "FriendManager";
        public static final String SUGGEST_FRIENDINFO = "SuggestFriendInfo";
        /**
         * GroupInfo is also spelled out in onUpgrade's ALTER statements, so changing this value
         * means changing those strings as well.
         */
        public static final String GROUPINFO = "GroupInfo";
        public static final String GROUPMEMBER = "GroupMember";
        public static final String GROUPMESSAGE = "GroupMessage";
        public static final String SYSAPPINFO = "SysAppInfo";
        public static final String DRAFTCONTENT = "DraftContent";
        public static final String FEED = "Feed";
        public static final String ORIGINFEED = "OriginFeed";
        public static final String FEEDCOMMENT = "FeedComment";
        public static final String FEEDMEDIAMAP = "FeedMediaMap";
        public static final String MAILCONTENT = "MailContent";
        public static final String MULTISEND_MESSAGE = "MultiSendMessage";
        public static final String SYSAPP_ICON = "AppIcon";
        public static final String MY_APP = "MyApp";
    }
    
    /**
     * Path-style string keys grouped by the table they concern. Most values end with a slash, so
     * code that compares or concatenates them must use each value exactly as written.
     */
    public interface QueryCondition {
    		public static final String FACETHUMBNAIL_IS_QUOTED = "faceThumbnail_is_quoted/";
        public static final String CONTACTINFO_LOCAL =  "contactinfo_query_local/";
        
        public static final String CONTACTINFO_QUERY_BY_FRIENDSYSID = "contactinfo_query_by_friendsysid/";
        public static final String CONTACTINFO_QUERY_WITH_AZ = "contactinfo_query_with_az/";
        public static final String CONTACTINFO_SEARCH = "contactinfo_search/";
        
        public static final String GROUP_MESSAGE_NEW_CREATE = "groupMessage_new_create/";
        public static final String GROUP_MESSAGE_HISTORY = "groupMessage_history/";
        public static final String GROUP_MESSAGE_SEND = "groupMessage_send/";
        public static final String GROUP_MESSAGE_RECEIVE = "groupMessage_receive/";
        public static final String GROUP_MESSAGE_PAGE = "groupMessage_page/";
        public static final String GROUP_MESSAGE_PAGE_TWO = "groupMessage_page_two/";
        public static final String GROUP_MESSAGE_NEXT_AUTO_UNREAD = "groupMessage_next_auto_unRead/";
        public static final String GROUP_MESSAGE_NEXT_AUTO_UNREAD_NODOWN = "groupMessage_next_auto_unRead_noDown/";
        public static final String GROUP_MESSAGE_ALL_UNREAD_AUTO_CONVERSATION = 
                "groupMessage_all_unRead_auto/";
        public static final String GROUP_MESSAGE_BY_CONVERSATION = "groupMessage_by_conversation/";
        public static final String GROUP_MESSAGE_CHANGE_STATUS = "groupMessage_chang_status/";
        public static final String GROUP_MESSAGE_UNREAD_COUNT_URI = "groupMessage_unRead_count/";
        public static final String GROUP_MESSAGE_MSGID = "groupMessage_msgId/";
        public static final String GROUP_MESSAGE_LAST = "groupMessage_last/";
        
        public static final String MESSAGE_HISTORY = "message_history/";
        public static final String MESSAGE_SEND = "message_send/";
        public static final String MESSAGE_RECEIVE = "message_receive/";
        public static final String MESSAGE_PAGE = "message_page/";
        public static final String MESSAGE_PAGE_TWO = "message_page_two/";
        public static final String MESSAGE_NEXT_AUTO_UNREAD = "message_next_auto_unRead/";
        public static final String MESSAGE_NEXT_AUTO_UNREAD_ONDOWN = 
                "message_next_auto_unRead_noDown/";
        public static final String MESSAGE_UNREAD_COUNT_URI = "message_unread_count/";
        public static final String MESSAGE_BY_CONVERSATION = "message_conversation/";
        public static final String MESSAGE_ALL_UNREAD_AUTO_CONVERSATION = 
                "message_all_unRead_auto_conversation/";
        public static final String MESSAGE_CHANGE_STATUS = "message_chang_status/";
        public static final String MESSAGE_MSGID = "message_msgId/";
        public static final String MESSAGE_LAST = "message_last/";
        
        /**
         * Has no trailing slash, unlike CONVERSATION_TOGETHER_SEND_MSGID just below.
         */
        public static final String TOGETHER_SEND = "together_send";
        public static final String CONVERSATION_TOGETHER_SEND_MSGID = "conversation_together_send_msgId/";
        
        public static final String CONVERSATION_MSGID = "conversation_msgId/";
        
        public static final String MEDIAINDEX_CONVERSATIONID = "mediaIndex/";
        public static final String MESSAGE_BY_QUERY_MEDIAINDEX = "message_by_query_media/";
        public static final String MESSAGE_BY_DELETE_MEDIAINDEX = "message_by_delete_media/";
        public static final String GROUPMESSAGE_BY_QUERY_MEDIAINDEX = "groupMessage_by_query_media/";
        public static final String GROUPMESSAGE_BY_DELETE_MEDIAINDEX = 
                                                    "groupMessage_by_delete_media/";
        
        public static final String FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID = 
                                                    "friendManager_subsevice_friendSysId/";
        public static final String FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID = 
                                                    "friendManager_subsevice_friendUserId/";
        public static final String FRIENDMANAGER_QUERY_BY_FRIENDSYSID = 
                                                    "friendManager_friendSysId/";
        public static final String FRIENDMANAGER_QUERY_BY_FRIENDUSERID = 
                                                    "friendManager_friendUserId/";
        public static final String FRIENDMANAGER_QUERY_ALL = "friendManager_queryAll/";
        
        public static final String SUGGESTFRIENDINFO_QUERY_ALL = "suggestFriend_queryAll/";
        public static final String SUGGESTFRIENDINFO_QUERY_BY_SUGGESTUSERID = 
                                                        "suggestFriend_suggestUserId/";
        public static final String GROUPINFO_QUERY_ALL = "groupInfo_queryAll/";
        public static final String GROUPINFO_QUERY_BY_GROUPID = "groupInfo_groupId/";
        public static final String GROUPINFO_QUERY_BY_GROUPID_NO_MEMBERUSERID = 
                                                        "groupInfo_groupId_no_memberUserId/";
        public static final String GROUPMEMBER_QUERY_BY_MEMBER_USERID = 
                                                        "groupMember_memberUserId/";
        public static final String GROUPMEMBER_QUERY_BY_GROUPID = 
                                                        "groupMember_groupId/";
        public static final String MEDIAINDEX_MARK_MSG = "mediaIndex_mark_msg/";
        public static final String MEDIAINDEX_MARK_GROUP_MSG = "mediaIndex_mark_group_msg/";
        
        public static final String SYSAPPINFO_ALL = "sysApp_all/";
        public static final String SYSAPPINFO_APPID = "sysApp_by_appId/";
        public static final String MYAPP_ALL = "myApp_all/";
        
        public static final String CONVERSATION_GROUP_DELETE_BY_USERSYSID = 
        											"conversation_group_delete_userSysId/";
        public static final String CONVERSATION_GROUP_UPDATE_BY_USERSYSID = 
        											"conversation_group_update_userSysId/";
        /**
         * Has no trailing slash, unlike MEDIAINDEX_CONVERSATIONID and the other mediaIndex keys.
         */
        public static final String MEDIAINDEX_AUTO = "mediaIndex_auto";
        
        public static final String FEED_QUERY_BY_FEEDID = "feed_feedId/";
        public static final String ORIGIN_FEED_QUERY_BY_FEEDID = "origin_feed_feedId/";
        public static final String FEED_QUERY_ALL = "feed_queryAll/";
        public static final String ORIGIN_FEED_QUERY_ALL = "origin_feed_queryAll/";
        public static final String FEEDCOMMENT_FEEDID_URI = "feedComment_feed/";
	    	public static final String FEED_QUERY_FOR_PAGE = "feed_for_page/";
	    	public static final String FEED_QUERY_FOR_COUNT = "feed_for_count/";
	    	
        /**
         * Has no trailing slash, unlike ORIGIN_FEED_QUERY_FOR_PAGE and FEED_QUERY_FOR_COUNT.
         */
        public static final String ORIGIN_FEED_QUERY_FOR_COUNT = "originfeed_for_count";
        public static final String ORIGIN_FEED_QUERY_FOR_PAGE = "originfeed_for_page/";
        
	    	public static final String MAIL_CONTENT_QUERY_FOR_PAGE = "mail_content_for_page/";
	    
	    	public static final String MULTISEND_ALL = "multisend_all/";
	    	public static final String MULTISEND_MEDIA = "multisend_media/";
	    	public static final String MULTISEND_LAST = "multisend_last/";
	    	public static final String MULTISEND_MSGID = "multisend_msgId/";
	    	public static final String MULTISEND_DELETE_MEDIA = "multisend_delete_media/";
    }
    
    /**
     * _ID is the autoincrement key, while contactSectionId is a separate text id. ContactInfo
     * carries a column with the same name, defaulting to '0'.
     */
    public interface ContactSectionColumns {
        public static final String ID = "_ID";
        public static final String CONTACTSECTION_ID = "contactSectionId";
        public static final String USER_SYSID = "userSysId";
        public static final String NAME = "name";
        public static final String NOTES = "notes"; //备注信息
    }
    
    /**
     * LOGIN_ACCOUNT and USER_SYSID are the Account columns that are required without defaults.
     * AUTOLOGIN falls back to 0.
     */
    public interface AccountColumns {
        public static final String ID = "_ID";
        public static final String LOGIN_ACCOUNT = "loginAccount";
        public static final String TIMESTAMP = "timestamp";
        public static final String PASSWORD = "password";
        public static final String AUTOLOGIN = "autoLogin";
        public static final String LAST_STATUS = "lastStatus";
        public static final String USER_SYSID = "userSysId";
        public static final String USER_ID = "userId";
        public static final String BIND_MOBILE = "bindMobile";
        public static final String BIND_EMAIL = "bindEmail";
        public static final String USER_STATUS = "userStatus";
    }
    
    /**
     * FACE_ID is the unique key of FaceThumbnail. faceUrl, faceBytes and faceCount use the same
     * column names as SysAppIconColumns.
     */
    public interface FaceThumbnailColumns {
        public static final String ID = "_ID";
        public static final String FACE_ID = "faceId";
        public static final String FACE_BYTES = "faceBytes";
        public static final String FACE_URL = "faceUrl";
        public static final String FACE_COUNT = "faceCount";
    }
    
    /**
     * ADDFRIEND_PRIVACY uses the column name addFriendPrivacy, which
     * SuggestFriendInfoColumns.ADDFRIENDPRIVACY also uses.
     */
    public interface PhoneContactIndexColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String CONTACT_TYPE = "contactType";
        public static final String CONTACT_LUID = "contactLUID";
        public static final String CONTACT_GUID = "contactGUID";
        public static final String CONTACT_CRCVALUE = "contactCrcValue";
        public static final String CONTACT_SYSID = "contactSysId";
        public static final String CONTACT_USERID = "contactUserId";
        public static final String ADDFRIEND_PRIVACY = "addFriendPrivacy";
        
    }
    
    /**
     * KEY and VALUE are both NOT NULL in UserConfig, so a missing value cannot be represented by
     * NULL.
     */
    public interface UserConfigColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String KEY = "key";
        public static final String VALUE = "value";
    }
    
    /**
     * Constant names and stored names differ for PRIMARY_MOBILE ('bindedMobile') and PRIMARY_EMAIL
     * ('bindedEmail'), so hand-written SQL must use the values. CONTACT_SECTIONID has the same
     * value as ContactSectionColumns.CONTACTSECTION_ID.
     */
    public interface ContactInfoColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String FRIEND_SYSID = "friendSysId";
        public static final String FRIEND_USERID = "friendUserId";
        public static final String FRIEND_TYPE = "friendType";
        public static final String USER_NAME = "userName";
        public static final String MIDDLE_NAME = "middleName";
        public static final String LAST_NAME = "lastName";
        public static final String NICK_NAME = "nickName";
        public static final String PRIMARY_MOBILE = "bindedMobile";
        public static final String PRIMARY_EMAIL = "bindedEmail";
        public static final String SIGNATURE = "signature";
        public static final String DESCRIPTION = "description";
        public static final String MEMO_NAME = "memoName";
        public static final String MEMO_PHONE = "memoPhone";
        public static final String MEMO_EMAIL = "memoEmail";
        public static final String TOBE_BIND_PRIMARYMOBILE = "toBeBindPrimaryMobile";
        public static final String TOBE_BIND_EMAIL = "toBeBindEmail";
        public static final String LEVEL = "level";
        public static final String BIRTHDAY = "birthday";
        public static final String GENDER = "gender";
        public static final String MARRIAGE_STATUS = "marriageStatus";
        public static final String AGE = "age";
        public static final String ZODIAC = "zodiac";
        public static final String ASTRO = "astro";
        public static final String BLOOD = "blood";
        public static final String HOBBY = "hobby";
        public static final String COMPANY = "company";
        public static final String DEPARTMENT = "department";
        public static final String TITLE = "title";
        public static final String SCHOOL = "school";
        public static final String COURSE = "course";
        public static final String BATCH = "batch";
        public static final String COUNTRY = "country";
        public static final String PROVINCE = "province";
        public static final String CITY = "city";
        public static final String STREET = "street";
        public static final String ADDRESS = "address";
        public static final String POSTALCODE = "postalCode";
        public static final String BUILDING = "building";
        public static final String LAST_UPDATE = "lastUpdate";
        public static final String DISPLAY_NAME = "displayName";
        public static final String DISPLAY_SPELLNAME = "displaySpellName";
        public static final String SPELLNAME = "spellName";
        public static final String INITIALNAME = "initialName";
        public static final String HOME_LOCATION = "homeLocation";
        public static final String CONTACT_SECTIONID = "contactSectionId";
    }
    
    /**
     * msgId, msgSequence, msgType, msgContent and msgTime appear as column names in both
     * MessageSession and Message. A join between the two must qualify these columns with their
     * table names.
     */
    public interface ConversationColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String CONVERSATIONID = "sessionId";
        public static final String CONVERSATIONTYPE = "idType";
        public static final String GROUPID = "groupId";
        public static final String LASTTIME = "msgTime";
        public static final String LAST_MSG_ID = "msgId";
        public static final String LAST_MSG_SEQUENCE = "msgSequence";
        public static final String LAST_MSG_TYPE = "msgType";
        public static final String LAST_MSG_CONTENT = "msgContent";
        public static final String LAST_MSG_STATUS = "lastMsgStatus";
        public static final String UNREAD_MSG = "unreadMsg";
        public static final String RECEIVERS_NAME = "receiversName";
    }
    
    /**
     * FRIEND_USERID, USER_SYSID and MSG_SEQUENCE together form the Message table's UNIQUE key.
     * MSG_ID is required but not unique.
     */
    public interface MessageColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String MSG_ID = "msgId";
        public static final String MSG_SEQUENCE = "msgSequence";
        public static final String FRIEND_USERID = "friendUserId";
        public static final String MSG_SENDORRECV = "msgSendOrRecv";
        public static final String MSG_TIME = "msgTime";
        public static final String MSG_STATUS = "msgStatus";
        public static final String MSG_TYPE = "msgType";
        public static final String MSG_CONTENT = "msgContent";
    }
    
    /**
     * The last four constants are the columns that onUpgrade adds by literal name, so their values
     * must stay identical to those ALTER strings.
     */
    public interface GroupInfoColumns {
        public static final String ID = "_ID";
        /**
         * This is 'userSysID' with a capital D, as in the group, friend-manager, suggest, draft
         * and app tables. Most other tables use 'userSysId'. SQL ignores the difference, but Java
         * string comparisons of column names do not.
         */
        public static final String USER_SYSID = "userSysID";
        public static final String GROUP_ID = "groupId";
        public static final String GROUP_NAME = "groupName";
        public static final String GROUP_DESC = "groupDesc";
        public static final String GROUP_LABEL = "groupLabel";
        public static final String CHATTYPE = "chatType";
        public static final String GROUP_SORT = "groupSort";
        public static final String GROUP_TYPE = "groupType";
        public static final String GROUP_BULLETIN = "groupBulletin";
        public static final String PROCEEDING = "proceeding";
        public static final String RECV_POLICY = "recvPolicy";
        public static final String MAXMEMBERS = "maxMembers";
        public static final String LASTUPDATE = "lastUpdate";
        public static final String UNREAD_MSG = "unreadMsg";
        public static final String AFFILICATION = "affilication";
        public static final String GROUP_OWNER_USERID = "ownerUserId";
        public static final String GROUP_OWNERNICK = "ownerNick";
        public static final String DELFLAG = "delFlag";
        public static final String MYNAME = "myName";
        public static final String MYFACE = "myFace";
        public static final String JOINTYPE = "joinType";
        public static final String MEMBERCOUNT = "memberCount";
        
    }
    
    /**
     * GROUP_ID and MEMBER_USERID use the same column names as GroupMessageColumns. STATUS is
     * stored as TEXT.
     */
    public interface GroupMemberColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String GROUP_ID = "groupId";
        public static final String MEMBER_USERID = "memberUserId";
        public static final String MEMBER_ID = "memberId";
        public static final String AFFILIATION = "affiliation";
        public static final String MEMBER_NICK = "memberNick";
        public static final String MEMBER_DESC = "memberDesc";
        public static final String STATUS = "status";
    }
    
    /**
     * Mirrors MessageColumns, with groupId, memberUserId and memberName in place of friendUserId.
     * USER_SYSID, GROUP_ID and MSG_SEQUENCE form this table's UNIQUE key.
     */
    public interface GroupMessageColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String GROUP_ID = "groupId";
        public static final String MSG_ID = "msgId";
        public static final String MSG_SEQUENCE = "msgSequence";
        public static final String MEMBER_USERID = "memberUserId";
        public static final String MEMBER_NAME = "memberName";
        public static final String MSG_TIME = "msgTime";
        public static final String MSG_TYPE = "msgType";
        public static final String MSG_CONTENT = "msgContent";
        public static final String MSG_STATUS = "msgStatus";
        public static final String MSG_SENDORRECV = "msgSendOrRecv";
    }
    
    /**
     * USER_SYSID and APP_ID form the SysAppInfo UNIQUE key. APP_ID has the same value 'appId' as
     * the app id columns in AppIcon and MyApp.
     */
    public interface SysAppInfoColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String APP_ID = "appId";
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String DESC = "desc";
        public static final String ICON_NAME = "iconName";
        public static final String APP_URL = "appUrl";
        public static final String UPDATE_TIME = "updateTime";
        public static final String SSO = "sso";
    }
    
    /**
     * MEDIA_PATH is stored as 'mediaFilePath', the same name as
     * FeedMediaMapColumns.MEDIA_FILEPATH. MEDIA_URL and MEDIA_SMALL_URL end in 'URL' here but in
     * 'Url' in FeedMediaMap: SQLite treats these as the same identifier, while Java string
     * comparisons do not.
     */
    public interface MediaIndexColumns {
        public static final String ID = "_ID";
        public static final String MSG_ID = "msgId";
        public static final String MEDIA_TYPE = "mediaType";
        public static final String MEDIA_SIZE = "mediaSize";
        public static final String MEDIA_PATH = "mediaFilePath";
        public static final String MEDIA_SMALL_PATH = "mediaSmallFilePath";
        public static final String MEDIA_URL = "mediaURL";
        public static final String MEDIA_SMALL_URL = "mediaSmallURL";
        public static final String PLAY_TIME = "playTime";
        public static final String MEDIA_TEMP_SIZE = "mediaTempSize";
        public static final String MEDIA_REMARK = "mediaRemark";
        public static final String MEDIA_CONTENT = "mediaContent";
        public static final String DOWNLOAD_TRY_TIMES = "downloadTryTimes";
        public static final String MEDIA_TASKID = "taskId";
        public static final String MEDIA_UPLOADURL = "uploadURL";
    }
    
    /**
     * MIDDLENAME, LASTNAME, SIGNATURE and NICKNAME share their column names with
     * ContactInfoColumns. FIRSTNAME has no counterpart there, since ContactInfo uses userName.
     */
    public interface FriendManagerColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String SUBSERVICE = "subService";
        public static final String FRIEND_SYSID = "friendSysId";
        public static final String MSG_ID = "msgId";
        public static final String FRIEND_USERID = "friendUserId";
        public static final String FIRSTNAME = "firstName";
        public static final String MIDDLENAME = "middleName";
        public static final String LASTNAME = "lastName";
        public static final String SIGNATURE = "signature";
        public static final String NICKNAME = "nickName";
        public static final String STATUS = "status";
        public static final String REASON = "reason";
        public static final String OPERATE_TIME = "operateTime";
        public static final String GROUP_ID = "groupId";
        public static final String GROUP_NAME = "groupName";
    }
    
    /**
     * HOMELOCATION and ADDFRIENDPRIVACY share their column names with
     * ContactInfoColumns.HOME_LOCATION and PhoneContactIndexColumns.ADDFRIEND_PRIVACY. TYPE is
     * stored as 'Type'.
     */
    public interface SuggestFriendInfoColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String TYPE = "Type";
        public static final String VALUE = "value";
        public static final String SUGGEST_SYSID = "suggestSysId";
        public static final String SUGGEST_USERID = "suggestUserId";
        public static final String NICKNAME = "nickName";
        public static final String SIGNATURE = "signature";
        public static final String ONLINEFLAG = "onlineFlag";
        public static final String HOMELOCATION = "homeLocation";
        public static final String ADDFRIENDPRIVACY = "addFriendPrivacy";
        public static final String USERIDS = "userIds";
    }
    
    /**
     * RECV_NAMES maps to 'receiversName', the same column as ConversationColumns.RECEIVERS_NAME.
     * The msg* columns repeat the MessageColumns names.
     */
    public interface MultiSendMessageColums {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String MSG_ID = "msgId";
        public static final String MSG_SEQUENCE = "msgSequence";
        public static final String MSG_STATUS = "msgStatus";
        public static final String MSG_TYPE = "msgType";
        public static final String MSG_TIME = "msgTime";
        public static final String MSG_CONTENT = "msgContent";
        public static final String RECV_ADDRESS_LIST = "recvAddressList";
        public static final String RECV_NAMES = "receiversName";
        public static final String RECV_NUMBER = "recvNumber";
    }
    
    /**
     * ATTACH_CONTENT is the only BLOB column in DraftContent. DRAFT_TYPE and MSG_TYPE are INTEGER
     * there.
     */
    public interface DraftContentColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String DRAFT_TYPE = "draftType";
        public static final String MSG_ID = "msgId";
        public static final String OBJECT_ID = "objectId";
        public static final String MSG_TYPE = "msgType";
        public static final String MSG_CONTENT = "msgContent";
        public static final String ATTACH_CONTENT = "attachContent";
    }
    
    /**
     * Both Feed and OriginFeed use these constants. Neither table has an _ID, and USER_SYSID with
     * FEED_ID is the key of each.
     */
    public interface FeedColumns {
        public static final String FEED_ID = "feedId";
        public static final String USER_SYSID = "userSysId";
        public static final String PUBLISH_USERID = "publishUserId";
        public static final String PUBLISH_USERNAME = "publishUserName";
        public static final String FEED_TIME = "feedTime";
        public static final String FEED_CONTENT = "feedContent";
        public static final String FEED_TYPE = "feedType";
        public static final String CONTENTTYPE = "contentType";
        public static final String ORIGIN_FEEDID = "originFeedId";
        public static final String FORWARD_COUNT = "fwdCount";
        public static final String COMMENT_COUNT = "cmntCount";
        public static final String CHANNEL = "channel";
    }
    
    /**
     * CMNT_ID alone keys FeedComment. FEED_ID and FEED_USERID are the required columns besides it.
     */
    public interface FeedCommentColumns {
        public static final String CMNT_ID = "cmntId";
        public static final String FEED_ID = "feedId";
        public static final String FEED_USERID = "feedUserId";
        public static final String CMNT_TIME = "cmntTime";
        public static final String CMNT_USERID = "cmntUserId";
        public static final String CMNT_USERNAME = "cmntUserName";
        public static final String CMNT_DESC = "cmntDesc";
        public static final String CHANNEL = "channel";
    }
    
    /**
     * FEED_ID is the primary key of FeedMediaMap, so these columns describe at most one media item
     * per feed.
     */
    public interface FeedMediaMapColumns {
        public static final String FEED_ID = "feedId";
        public static final String MEDIA_TYPE = "mediaType";
        public static final String MEDIA_SIZE = "mediaSize";
        public static final String MEDIA_FILEPATH = "mediaFilePath";
        public static final String MEDIA_SMALL_FILEPATH = "mediaSmallFilePath";
        public static final String PLAY_TIME = "playTime";
        public static final String MEDIA_URL = "mediaUrl";
        public static final String MEDIA_SMALL_URL = "mediaSmallUrl";
        public static final String MEDIA_TEMP_SIZE = "mediaTempSize";
        public static final String MEDIA_REMARK = "mediaRemark";
        public static final String MEDIA_CONTENT = "mediaContent";
        public static final String MEDIA_TASKID = "taskId";
        public static final String MEDIA_UPLOADURL = "uploadURL";
    }
    
    /**
     * SUBJECT is stored as 'Subject' with a capital S. IS_ATTACH and IS_READED are INTEGER columns
     * without defaults.
     */
    public interface MailContentColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysId";
        public static final String MAIL_ID = "mailId";
        public static final String FROM_ADDRESS = "fromAddress";
        public static final String TO_ADDRESS = "toAddress";
        public static final String SUBJECT = "Subject";
        public static final String BODY = "body";
        public static final String IS_ATTACH = "isAttach";
        public static final String IS_READED = "isReaded";
        public static final String LAST_TIME = "lastTime";
    }
    
    /**
     * APP_ID is unique in AppIcon and has the same value 'appId' as in SysAppInfo and MyApp, so
     * the three tables share the app id by column name.
     */
    public interface SysAppIconColumns {
        public static final String ID = "_ID";
        public static final String APP_ID = "appId";
        public static final String FACE_URL = "faceUrl";
        public static final String FACE_BYTES = "faceBytes";
        public static final String FACE_COUNT = "faceCount";
    }
    
    /**
     * APP_ID is nullable in MyApp, and no constraint prevents the same USER_SYSID and APP_ID pair
     * from being stored twice.
     */
    public interface MyAppColumns {
        public static final String ID = "_ID";
        public static final String USER_SYSID = "userSysID";
        public static final String APP_ID = "appId";
    }
}
