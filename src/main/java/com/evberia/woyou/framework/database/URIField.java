package com.evberia.woyou.framework.database;

import android.net.Uri;

/**
 * Only static fields, so the class is used without creating an instance; android.net.Uri objects
 * are immutable, so sharing them across threads needs no copying.
 */
public class URIField {

    /**
     * Being a final String initialised from a literal, this is a compile-time constant that is
     * inlined into every concatenation below. Changing it changes every URI at once, and it must
     * match the authority the provider is registered under, or resolving any of these URIs finds
     * no provider.
     */
    public static final String AUTHORITY = "com.evberia.woyou.database";

    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    //==============联系人分组定义==================
    public static final Uri CONTACTSECTION_URI = Uri.parse("content://" + AUTHORITY + "/ContactSection");
    /**
     * Same string as CONTACTSECTION_URI; Uri.equals compares string forms, so the two are equal
     * and a path matcher cannot route them differently.
     */
    public static final Uri CONTACTSECTION_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/ContactSection");
    public static final Uri CONTACTSECTION_ID_URI = Uri.parse("content://" + AUTHORITY + "/ContactSection/#");
    //===============================================

    //==============账号定义================
    public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/Accout");
    //===========================================

    //==============头像缩略图定义================
    public static final Uri FACETHUMBNAIL_URI = Uri.parse("content://" + AUTHORITY + "/FaceThumbnail");
    /**
     * Equal to FACETHUMBNAIL_URI. Both use the capitalised "/FaceThumbnail", while the next route
     * starts with lower-case "faceThumbnail"; URI paths are compared case-sensitively, so the case
     * must be kept as written.
     */
    public static final Uri FACETHUMBNAIL_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/FaceThumbnail");
    public static final Uri FACETHUMBNAIL_ISQUOTED_URI = Uri.parse("content://" + AUTHORITY + "/faceThumbnail_is_quoted/");
    //===========================================

    //==================联系人定义============
    public static final Uri CONTACTINFO_URI = Uri.parse("content://" + AUTHORITY + "/ContactInfo");
    /**
     * Equal to CONTACTINFO_URI, as the other *_QUERY_URI constants here are equal to their base
     * constants.
     */
    public static final Uri CONTACTINFO_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/ContactInfo");
    /**
     * Routes from here down are lower-case names ending in "/", unlike the capitalised table-style
     * paths; a matcher comparing getPath() must include that slash, since
     * "/contactinfo_query_by_friendsysid" without it is a different path.
     */
    public static final Uri CONTACTINFO_QUERY_BY_FRIENDSYSID_URI = Uri.parse("content://" + AUTHORITY + "/contactinfo_query_by_friendsysid/");
    public static final Uri CONTACTINFO_QUERY_WITH_AZ_URI = Uri.parse("content://" + AUTHORITY + "/contactinfo_query_with_az/");
    /**
     * Its path "contactinfo_query_local/" does not repeat the constant's name, so search by the
     * path string, not the field name, when tracing how the provider handles it.
     */
    public static final Uri CONTACTINFO_LOCAL_URI = Uri.parse("content://" + AUTHORITY + "/contactinfo_query_local/");
    public static final Uri CONTACTINFO_SEARCH_URI = Uri.parse("content://" + AUTHORITY + "/contactinfo_search/");

    //====================================
    //=====本地通讯录联系人映射表定义=========
    public static final Uri PHONECONTACTINDEX_URI = Uri.parse("content://" + AUTHORITY + "/PhoneContactIndex");
    //======================================

    //==============用户配置项定义===============
    public static final Uri USERCONFIG_URI = Uri.parse("content://" + AUTHORITY + "/UserConfig");
    //===========================================

    //===================会话===============
    public static final Uri CONVERSATION_URI = Uri.parse("content://" + AUTHORITY + "/MessageSession");
    /**
     * Same path "/MessageSession" as CONVERSATION_URI, so the two constants are interchangeable.
     */
    public static final Uri CONVERSATION_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/MessageSession");
    /**
     * The update and delete routes below differ only in their "update" or "delete" word, so a typo
     * in either string would send a call to the other route or to none.
     */
    public static final Uri CONVERSATION_GROUP_UPDATE_BY_USERSYSID = Uri.parse("content://" + AUTHORITY + "/conversation_group_update_userSysId/");
    public static final Uri CONVERSATION_GROUP_DELETE_BY_USERSYSID = Uri.parse("content://" + AUTHORITY + "/conversation_group_delete_userSysId/");
    //======================================
    //==================一起发表============
    public static final Uri TOGETHER_SEND_URI = Uri.parse("content://" + AUTHORITY + "/together_send");
    /**
     * Its path "conversation_msgId/" sits under the together_send heading, unlike the other
     * conversation routes above.
     */
    public static final Uri CONVERSATION_MSGID_URI = Uri.parse("content://" + AUTHORITY + "/conversation_msgId/");
    /**
     * Paths are not nested: "conversation_together_send_msgId/" is a separate first segment, not a
     * child of "together_send".
     */
    public static final Uri CONVERSATION_TOGETHER_SEND_URI = Uri.parse("content://" + AUTHORITY + "/conversation_together_send_msgId/");
    //======================================
    //======================================
    //===================消息====================
    public static final Uri MESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/Message");

    /**
     * Equal to MESSAGE_URI ("/Message").
     */
    public static final Uri MESSAGE_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/Message");

    /**
     * Worked example: getPath() is "/message_msgId/" and getPathSegments() is ["message_msgId"].
     * Two URIs whose segments match can still differ in getPath() if only one has the trailing
     * slash.
     */
    public static final Uri MESSAGE_MSGID_URI = Uri.parse("content://" + AUTHORITY + "/message_msgId/");

    /**
     * The path is spelled "message_chang_status/", and the group route uses the same form; the
     * literal string is what must match.
     */
    public static final Uri MESSAGE_CHANGE_MSGSTATUS_URI = Uri.parse("content://" + AUTHORITY + "/message_chang_status/");

    public static final Uri MESSAGE_RECEIVER_URI = Uri.parse("content://" + AUTHORITY + "/message_receive/");

    public static final Uri MESSAGE_SEND_URI = Uri.parse("content://" + AUTHORITY + "/message_send/");

    /**
     * One of several message routes whose string forms are distinct, so each can be told apart by
     * path alone.
     */
    public static final Uri MESSAGE_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/message_history/");

    public static final Uri MESSAGE_BY_CONVERSTION_URI = Uri.parse("content://" + AUTHORITY + "/message_conversation/");

    public static final Uri MESSAGE_QUERY_MEDIAINDEX_URI = Uri.parse("content://" + AUTHORITY + "/message_by_query_media/");

    public static final Uri MESSAGE_DELETE_MEDIAINDEX_URI = Uri.parse("content://" + AUTHORITY + "/message_by_delete_media/");


    /**
     * "message_page/" and "message_page_two/" are different single segments; a prefix test on the
     * path would match both, so exact comparison is needed to keep them apart.
     */
    public static final Uri MESSAGE_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/message_page/");

    public static final Uri MESSAGE_PAGE_TWO_URI = Uri.parse("content://" + AUTHORITY + "/message_page_two/");

    public static final Uri MESSAGE_LAST_URI = Uri.parse("content://" + AUTHORITY + "/message_last/");

    /**
     * The "_noDown" route below extends this path as a longer segment, so the same prefix caution
     * applies.
     */
    public static final Uri MESSAGE_NEXT_AUTO_UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/message_next_auto_unRead/");

    public static final Uri MESSAGE_NEXT_AUTO_UNREAD_NODOWN_URI = Uri.parse("content://" + AUTHORITY + "/message_next_auto_unRead_noDown/");

    /**
     * Its group counterpart uses "groupMessage_all_unRead_auto/", which lacks "_conversation", so
     * the two paths are not parallel word for word.
     */
    public static final Uri MESSAGE_ALL_UNREAD_AUTO_CONVERSATION_URI = Uri.parse("content://" + AUTHORITY + "/message_all_unRead_auto_conversation/");

    /**
     * Mixed case matters here: this path has lower-case "unread", while the group route has
     * "unRead".
     */
    public static final Uri MESSAGE_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/message_unread_count/");

    //================================================
    //=====================媒体索引===================
    public static final Uri MEDIAINDEX_URI = Uri.parse("content://" + AUTHORITY + "/MediaIndex");
    /**
     * Has no trailing slash, unlike the other lower-case media routes below, so its getPath() is
     * "/mediaIndex_auto".
     */
    public static final Uri MEDIAINDEX_AUTO_URI = Uri.parse("content://" + AUTHORITY + "/mediaIndex_auto");

    /**
     * The path is just "mediaIndex/", differing from MEDIAINDEX_URI ("/MediaIndex") only in case
     * and the trailing slash.
     */
    public static final Uri MEDIAINDEX_CONVERSATIONID_URI = Uri.parse("content://" + AUTHORITY + "/mediaIndex/");

    /**
     * The plain and group mark routes share the prefix "mediaIndex_mark_"; the segment after it
     * decides which one matches.
     */
    public static final Uri MEDIAINDEX_MARK_MSG_URI = Uri.parse("content://" + AUTHORITY + "/mediaIndex_mark_msg/");
    public static final Uri MEDIAINDEX_MARK_GROUP_MSG_URI = Uri.parse("content://" + AUTHORITY + "/mediaIndex_mark_group_msg/");
    //================================================

    //================friend================
    public static final Uri FRIENDMANAGER_URI = Uri.parse("content://" + AUTHORITY + "/FriendManager");
    /**
     * Equal to FRIENDMANAGER_URI.
     */
    public static final Uri FRIENDMANAGER_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/FriendManager");
    //通过好友的账号ID来查询
    public static final Uri FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI = Uri.parse("content://" + AUTHORITY + "/friendManager_friendUserId/");

    //通过好友的账号ID来查询 某个账号下的个人服务号的精确查询
    public static final Uri FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDUSERID_URI = Uri.parse("content://" + AUTHORITY + "/friendManager_subsevice_friendUserId/");

    //通过好友的系统ID来查询 某个账号下的个人服务号的精确查询
    public static final Uri FRIENDMANAGER_QUERY_BY_SUBSERVICE_FRIENDSYSID_URI = Uri.parse("content://" + AUTHORITY + "/friendManager_subsevice_friendSysId/");

    //通过好友的sysID来查询 某个账号下的好友精确匹配
    public static final Uri FRIENDMANAGER_QUERY_BY_FRIENDSYSID_URI = Uri.parse("content://" + AUTHORITY + "/friendManager_friendSysId/");

    /**
     * The "queryAll" suffix here matches the GroupInfo, SuggestFriendInfo and feed routes, while
     * the SysAppInfo, multisend and myApp routes use "_all".
     */
    public static final Uri FRIENDMANAGER_QUERY_ALL_URI = Uri.parse("content://" + AUTHORITY + "/friendManager_queryAll/");
    //================end====================

    //================groupInfo================
    public static final Uri GROUPINFO_URI = Uri.parse("content://" + AUTHORITY + "/GroupInfo");
    /**
     * Equal to GROUPINFO_URI.
     */
    public static final Uri GROUPINFO_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/GroupInfo");
    //通过群组的ID来查询
    public static final Uri GROUPINFO_QUERY_BY_GROUPID_URI = Uri.parse("content://" + AUTHORITY + "/groupInfo_groupId/");
    //查询对应账号下的所有群组
    public static final Uri GROUPINFO_QUERY_ALL_URI = Uri.parse("content://" + AUTHORITY + "/groupInfo_queryAll/");
    //================end====================

    //================GroupMember================
    public static final Uri GROUPMEMBER_URI = Uri.parse("content://" + AUTHORITY + "/GroupMember");
    /**
     * Equal to GROUPMEMBER_URI; the next two routes are separate lower-case segments.
     */
    public static final Uri GROUPMEMBER_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/GroupMember");
    public static final Uri GROUPMEMBER_GROUPID_URI = Uri.parse("content://" + AUTHORITY + "/groupMember_groupId/");
    public static final Uri GROUPMEMBER_QUERY_BY_MEMBERUSERID_URI = Uri.parse("content://" + AUTHORITY + "/groupMember_memberUserId/");
    //================end====================

    //==============群组消息=================
    public static final Uri GROUPMESSAGE_URI = Uri.parse("content://" + AUTHORITY + "/GroupMessage");
    /**
     * Equal to GROUPMESSAGE_URI. The routes that follow mostly mirror the MESSAGE_* set with a
     * "groupMessage_" prefix, but several paths are worded differently, so each string must be
     * checked on its own.
     */
    public static final Uri GROUPMESSAGE_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/GroupMessage");
    public static final Uri GROUPMESSAGE_MSGID_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_msgId/");
    public static final Uri GROUPMESSAGE_RECEIVE_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_receive/");
    public static final Uri GROUPMESSAGE_SEND_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_send/");
    /**
     * The same page and page_two prefix issue as the MESSAGE_PAGE routes applies.
     */
    public static final Uri GROUPMESSAGE_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_page/");
    public static final Uri GROUPMESSAGE_PAGE_TWO_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_page_two/");
    public static final Uri GROUPMESSAGE_HISTORY_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_history/");
    public static final Uri GROUPMESSAGE_LAST_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_last/");
    public static final Uri GROUPMESSAGE_CHANGE_MSGSTATUS_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_chang_status/");
    public static final Uri GROUPMESSAGE_NEXT_AUTO_UNREAD_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_next_auto_unRead/");
    public static final Uri GROUPMESSAGE_NEXT_AUTO_UNREAD_NODOWN_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_next_auto_unRead_noDown/");
    /**
     * Its path is shorter than the constant name suggests: "groupMessage_all_unRead_auto/".
     */
    public static final Uri GROUPMESSAGE_ALL_UNREAD_AUTO_CONVERSATION_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_all_unRead_auto/");
    public static final Uri GROUPMESSAGE_UNREAD_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_unRead_count/");
    public static final Uri GROUPMESSAGE_BY_CONVERSTION_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_by_conversation/");
    public static final Uri GROUPMESSAGE_BY_QUERY_MEDIAINDEX_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_by_query_media/");
    public static final Uri GROUPMESSAGE_BY_DELETE_MEDIAINDEX_URI = Uri.parse("content://" + AUTHORITY + "/groupMessage_by_delete_media/");

    //================end====================

    //=================SuggestFriendInfo================
    public static final Uri SUGGEST_FRIENDINFO_URI = Uri.parse("content://" + AUTHORITY + "/SuggestFriendInfo");
    //通过被推荐人的账号ID来查询
    public static final Uri SUGGEST_FRIENDINFO_QUERY_BY_SUGGEST_USERID_URI = Uri.parse("content://" + AUTHORITY + "/suggestFriend_suggestUserId/");
    //查询对应账号下的所有推荐好友
    public static final Uri SUGGEST_FRIENDINFO_QUERY_ALL_URI = Uri.parse("content://" + AUTHORITY + "/suggestFriend_queryAll/");
    //=================end====================

//==============草稿箱================
    public static final Uri DRAFTCONTENT_URI = Uri.parse("content://" + AUTHORITY + "/DraftContent");
//================end====================

    //==================系统应用=====================
    public static final Uri SYSAPPINFO_URI = Uri.parse("content://" + AUTHORITY + "/SysAppInfo");
    /**
     * Routes ending "_by_appId/" and "_all/" are distinct segments under the same "sysApp" prefix.
     */
    public static final Uri SYSAPPINFO_APPID_URI = Uri.parse("content://" + AUTHORITY + "/sysApp_by_appId/");
    public static final Uri SYSAPPINFO_ALL_URI = Uri.parse("content://" + AUTHORITY + "/sysApp_all/");


    //==================feed=====================
    public static final Uri FEED_URI = Uri.parse("content://" + AUTHORITY + "/Feed");
    /**
     * The feed routes below use several naming styles: "feed_feedId/", "feed_queryAll/" and
     * "feed_for_page/".
     */
    public static final Uri FEED_FEEDID_URI = Uri.parse("content://" + AUTHORITY + "/feed_feedId/");
    public static final Uri FEED_ALL_URI = Uri.parse("content://" + AUTHORITY + "/feed_queryAll/");
    public static final Uri FEED_FOR_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/feed_for_page/");
    /**
     * The count route exists only for Feed; the OriginFeed group below has no count route.
     */
    public static final Uri FEED_FOR_COUNT_URI = Uri.parse("content://" + AUTHORITY + "/feed_for_count/");
    //=================end====================

    //==================origin-feed=====================
    public static final Uri ORIGIN_FEED_URI = Uri.parse("content://" + AUTHORITY + "/OriginFeed");
    /**
     * It differs from FEED_FEEDID_URI only by the "origin_" prefix, so a suffix test on
     * "feed_feedId/" would match both.
     */
    public static final Uri ORIGIN_FEED_FEEDID_URI = Uri.parse("content://" + AUTHORITY + "/origin_feed_feedId/");
    public static final Uri ORIGIN_FEED_ALL_URI = Uri.parse("content://" + AUTHORITY + "/origin_feed_queryAll/");
    /**
     * This path is "originfeed_for_page/" with no underscore, unlike "origin_feed_" in the two
     * routes above.
     */
    public static final Uri ORIGIN_FEED_FOR_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/originfeed_for_page/");
    //=================end====================
//===================feedComment=================
    public static final Uri FEEDCOMMENT_URI = Uri.parse("content://" + AUTHORITY + "/FeedComment");
    /**
     * The path is "feedComment_feed/", not the word "feedId" used in the constant name.
     */
    public static final Uri FEEDCOMMENT_FEEDID_URI = Uri.parse("content://" + AUTHORITY + "/feedComment_feed/");
    //=================end==============

    //====================feedmediamap=======
    public static final Uri FEEDMEDIAMAP_URI = Uri.parse("content://" + AUTHORITY + "/FeedMediaMap");
    //====================end=============

    //====================mail content=================
    public static final Uri MAILCONTENT_URI = Uri.parse("content://" + AUTHORITY + "/MailContent");
    /**
     * The only route under the "/MailContent" heading; its path uses underscores,
     * "mail_content_for_page/".
     */
    public static final Uri MAILCONTENT_FOR_PAGE_URI = Uri.parse("content://" + AUTHORITY + "/mail_content_for_page/");
    //=====================end==============

    //==================多对多消息=====================
    public static final Uri MULTISEND_MESSAGE_QUERY_URI = Uri.parse("content://" + AUTHORITY + "/MultiSendMessage");
    /**
     * MULTISEND_QUERY_SELECTION_URI on the next line builds the identical string, so the two
     * constants are equal and reach the same route.
     */
    public static final Uri MULTISEND_MESSAGE_MSGID_URI = Uri.parse("content://" + AUTHORITY + "/multisend_msgId/");
    public static final Uri MULTISEND_QUERY_SELECTION_URI = Uri.parse("content://" + AUTHORITY + "/multisend_msgId/");
    public static final Uri MULTISEND_MESSAGE_ALL_URI = Uri.parse("content://" + AUTHORITY + "/multisend_all/");
    /**
     * Identical to MULTISEND_MESSAGE_ALL_URI ("multisend_all/"), so the two are equal.
     */
    public static final Uri MULTISEND_QUERY_BY_USERSYSID_URI = Uri.parse("content://" + AUTHORITY + "/multisend_all/");
    public static final Uri MULTISEND_MESSAGE_LAST_URI = Uri.parse("content://" + AUTHORITY + "/multisend_last/");
    public static final Uri MULTISEND_MESSAGE_MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/multisend_media/");
    /**
     * "multisend_delete_media/" and "multisend_media/" are separate segments; only an exact path
     * comparison keeps them apart.
     */
    public static final Uri MULTISEND_DELETE_MESSAGE_MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/multisend_delete_media/");
    //==============app icon================
    public static final Uri SYSAPP_ICON_URI = Uri.parse("content://" + AUTHORITY + "/AppIcon");

    //================My App============
    public static final Uri MY_APP_URI = Uri.parse("content://" + AUTHORITY + "/MyApp");
    /**
     * Like the other "_all/" routes, it ends in a slash, so its getPath() is "/myApp_all/" while
     * getPathSegments() is ["myApp_all"].
     */
    public static final Uri MY_APP_ALL_URI = Uri.parse("content://" + AUTHORITY + "/myApp_all/");
    //==============end================
}
