/*
 * Turns each broadcast action, chosen by getAction, into an XML request and then turns the XML
 * reply into local database changes. getBody reads the caller's send data, builds the request body
 * and keeps the models it used in fields. getUrl picks the endpoint, and getRequestProperties adds
 * the Authorization header. handleData parses the reply for the same action and uses those kept
 * fields to write feeds, media entries, comments or config rows through the adapter singletons.
 * getBody must therefore run before handleData for an action, and each getBody call overwrites the
 * fields the previous request left.
 */
package com.evberia.woyou.logic.broadcast;

import android.content.Context;
import android.database.Cursor;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.FeedCommentDbAdapter;
import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.adapter.FeedMediaMapDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.FeedCommentModel;
import com.evberia.woyou.logic.model.FeedMediaMapModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.model.broadcast.Comment;
import com.evberia.woyou.logic.model.broadcast.CommentList;
import com.evberia.woyou.logic.model.broadcast.CommentResult;
import com.evberia.woyou.logic.model.broadcast.CommentSet;
import com.evberia.woyou.logic.model.broadcast.Feed;
import com.evberia.woyou.logic.model.broadcast.FeedList;
import com.evberia.woyou.logic.model.broadcast.FeedResult;
import com.evberia.woyou.logic.model.broadcast.FeedSet;
import com.evberia.woyou.logic.model.broadcast.Result;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The action codes below are what getAction returns. Each switch in this class handles its own
 * subset of them, and an action with no case in a switch gets null from that method.
 */
public class BroadcastManager extends HttpManager{
	
	public static final String TAG = "BroadcastManager";
	
	/**
	 * Action codes; the request and reply formats of each are fixed by the builder and parser
	 * cases that handle it.
	 */
	public static final int RELEASE_BROADCAST = 1;
	
	public static final int FORWARD_BROADCAST = 2;
	
	public static final int COMMENT_BROADCAST = 3;
	
	public static final int GET_NEW_COMMENT = 4;
	
	public static final int GET_ALL_COMMENT = 5;
	
	public static final int GET_RECEIVE_BROADCAST_LIST = 6;
	
	public static final int GET_SEND_BROADCAST_LIST = 7;
	
	public static final int DELETE_BROADCAST = 8;
	
	public static final int DELETE_COMMENT = 9;
	
	public static final int SETTING_POLICY = 16;
	
	public static final int GET_POLICY = 17;
	
	public static final int UPLOAD_FILE_FOR_URL = 18;
	
	public static final int PC_UPLOAD_FILE_SERVLET= 19;
	
	public static final int GET_BROADCAST_INFO = 20;
	
	public static final int GET_BROADCAST_LIST = 21;
	
	/**
	 * Keys into the map returned by getSendData, read in getBody; the model keys hold FeedModel,
	 * FeedCommentModel or FeedMediaMapModel objects that are cast without checks.
	 */
	public static final String FEED_MODEL = "feed_model";
	
	public static final String ORIGIN_FEED_MODEL = "origin_feed_model";
    
    public static final String COMMENT_MODEL = "comment_model";
    
    public static final String MEDIA_MODEL = "media_model";
	
	/**
	 * Used twice: as a send-data key holding an Integer, and as a key in the map handleData
	 * returns for the feed list actions, echoing that same value.
	 */
	public static final String IS_REFRESH = "is_refresh";
	
	/**
	 * Reply-map key for the number of feeds in a list reply, or 0 when the reply had none or
	 * failed.
	 */
	public static final String FEED_SIZE = "feed_size";
	
	/**
	 * Reply-map keys that GET_BROADCAST_INFO fills with the server's count strings.
	 */
	public static final String FORWARD_COUNT = "forward_count";
	
	public static final String COMMENT_COUNT = "comment_count";
	
	/**
	 * Send-data key for the feed sender, used by FORWARD_BROADCAST and GET_BROADCAST_INFO; FEED_ID
	 * is used only by the latter.
	 */
	public static final String SEND_USER = "send_user";
	
	public static final String FEED_ID = "feed_id";
	
	/**
	 * Models captured by getBody and read back by handleData, so a reply can be stored with the
	 * server-assigned id; they stay null for actions that do not set them.
	 */
	private FeedModel feedModel = null;
	
	private FeedModel originFeedModel = null;
	
	private FeedCommentModel commentModel = null;
	
	private FeedMediaMapModel mediaModel = null;
	
	/**
	 * 0 selects the refresh form of a list request (startID 0); any other value selects the form
	 * that starts from the given feed id.
	 */
	private int getFeedType = 0;
	
	/**
	 * Needed only by addConfig; it is null when the no-argument constructor was used.
	 */
	private UserConfigDbAdapter configDbAdapter = null;
	
	/**
	 * Leaves configDbAdapter null, so this instance cannot store the policy that a GET_POLICY
	 * reply carries.
	 */
	public BroadcastManager() {
		super();
	}

	public BroadcastManager(Context context) {
		super();
		configDbAdapter = UserConfigDbAdapter.getInstance(context);
	}

	@Override
	public Object handleData(String data) {
		// Stays -1 when the reply cannot be parsed or has no Result, so callers can tell that
		// apart from a server result code.
		int code = -1;
		switch(getAction()){
		case RELEASE_BROADCAST:
			try {
				XmlParser parser = new XmlParser();
				Result temp = parser.parseXmlString(Result.class, data);
				if(temp != null){
					code = temp.getResultCode();
					// Local rows are written only when the server reports code 0 and returns a
					// non-empty feed id; otherwise only the code goes back.
					if(code == 0 && temp.getFeedResult()!= null){
						FeedResult feedResult = temp.getFeedResult();
						String feedId = feedResult.getFeedID();
						if(!StringUtil.isNullOrEmpty(feedId)) {
							// Any content type other than 1 also gets a media row under the new
							// feed id. The type is then forced to 2, matching saveFeed, which
							// stores every non-text feed class as 2. The request body was already
							// built with the original 2, 3 or 4.
							if(feedModel.getContentType() != 1) {
								mediaModel.setFeedId(feedId);
								feedModel.setContentType(2);
								FeedMediaMapDbAdapter.getInstance(WoYouApp.getContext()).insert(mediaModel);
							}
							feedModel.setFeedId(feedId);
							// Category 1 is the one saveFeed uses for a user's own or received
							// feeds; category 2 holds the original feeds that others forwarded.
							FeedDbAdapter.getInstance(WoYouApp.getContext()).insert(1, Config.getInstance().getUserid(), feedModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		case FORWARD_BROADCAST:
			try {
				XmlParser parser = new XmlParser();
				Result temp = parser.parseXmlString(Result.class, data);
				if(temp != null){
					code = temp.getResultCode();
					if(code == 0 && temp.getFeedResult()!= null){
						FeedResult feedResult = temp.getFeedResult();
						String feedId = feedResult.getFeedID();
						if(!StringUtil.isNullOrEmpty(feedId)){
							feedModel.setFeedId(feedId);
							FeedDbAdapter.getInstance(WoYouApp.getContext()).insert(1, Config.getInstance().getUserid(), feedModel);
							// The forwarded original is stored under category 2 only if it is not
							// already there, so repeated forwards of one feed add no duplicate
							// row.
							FeedModel feedModel1 = FeedDbAdapter.getInstance(WoYouApp.getContext()).queryByFeedIdNoUnion(2, Config.getInstance().getUserid(), feedModel.getOriginFeedId());
							if(feedModel1 == null){
								FeedDbAdapter.getInstance(WoYouApp.getContext()).insert(2, Config.getInstance().getUserid(), originFeedModel);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		case COMMENT_BROADCAST:
			try {
				XmlParser parser = new XmlParser();
				Result temp = parser.parseXmlString(Result.class, data);
				if(temp != null){
					code = temp.getResultCode();
					// The comment id assigned by the server is set on the model that getBody
					// captured before it is inserted locally.
					if(code == 0 && temp.getCommentResult()!= null){
						CommentResult commentResult = temp.getCommentResult();
						String commentId = commentResult.getCmntID();
						if(!StringUtil.isNullOrEmpty(commentId)){
							commentModel.setCommentId(commentId);
							FeedCommentDbAdapter.getInstance(WoYouApp.getContext()).insert(commentModel);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		case GET_NEW_COMMENT:
			XmlParser parser = new XmlParser();
			try {
				Result temp = parser.parseXmlString(Result.class, data);
				if(temp != null) {
					code = temp.getResultCode();
					CommentSet commentSet = temp.getCommentSet();
					if(code == 0 && commentSet != null) {
						CommentList commentList = commentSet.getCommentList();
						// The length arrives as a string; a null or non-numeric value throws
						// NumberFormatException, which the catch below absorbs, leaving code as
						// already parsed.
						if(commentList != null && Integer.parseInt(commentList.getLength()) > 0) {
							List<Comment> list = commentList.getCommentList();
							Cursor cursor = null;
							for(Comment comment: list) {
								// Comments already stored under the same comment id are skipped,
								// so fetching the same page twice inserts each comment once.
								cursor = FeedCommentDbAdapter.getInstance(WoYouApp.getContext()).queryByCommentIdWithCursor(comment.getCmntID());
								if(cursor == null || (cursor != null && cursor.getCount() <= 0)) {
									FeedCommentModel commentModel = new FeedCommentModel();
									commentModel.setFeedId(comment.getObjID());
									commentModel.setCommentUserName(StringUtil.decodeString(comment.getNickName()));
									commentModel.setCommentId(comment.getCmntID());
									// Appending three zeros multiplies the server time by 1000 in
									// text, for example "1700" becomes "1700000".
									commentModel.setCommentTime(comment.getCmntTime() + "000");
									commentModel.setCommentUserId(comment.getCmntUsr());
									commentModel.setFeedUserId(comment.getObjUsr());
									String desc = comment.getCmntDesc();
									// Keeps only the text between the body tags; +6 is the length
									// of "<body>". For "<body>hi</body>" this yields "hi". A
									// description without both tags makes substring throw, ending
									// the loop with earlier comments already inserted.
									commentModel.setCommentDesc(StringUtil.decodeString(desc.substring(desc.indexOf("<body>") + 6, desc.indexOf("</body>"))));
									commentModel.setChannel(Integer.parseInt(comment.getChannel()));
									FeedCommentDbAdapter.getInstance(WoYouApp.getContext()).insert(commentModel);
								}
								// Closed on each pass, whether or not an insert happened, before
								// the next query reuses the variable.
								DatabaseHelper.closeCursor(cursor);
							}
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			return code;
		case GET_ALL_COMMENT:
			// No reply handling; handleData returns null for this action.
			break;
		case GET_RECEIVE_BROADCAST_LIST:
		case GET_SEND_BROADCAST_LIST:
		case GET_BROADCAST_LIST:
			// The map is returned even when parsing fails, so callers always get IS_REFRESH and
			// FEED_SIZE; FEED_SIZE is then 0.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(IS_REFRESH, getFeedType);
			int feedSize = 0;
			XmlParser parser1 = new XmlParser();
			try {
				Result temp = parser1.parseXmlString(Result.class, data);
				if(temp != null && temp.getResultCode() == 0){
					FeedSet feedSet = temp.getFeedSet();
					if(feedSet != null){
						FeedList feedList = feedSet.getFeedList();
						if(feedList != null){
							List<Feed> feedList1 = feedList.getFeedList();
							if(feedList1 != null && feedList1.size() > 0){
								feedSize = feedList1.size();
							}
							// Runs even when feedList1 is null or empty. A null list throws here,
							// and the catch keeps the default FEED_SIZE of 0.
							for(Feed feed:  feedList1){
								// The original of a forwarded feed is saved first, under category
								// 2, so it is already stored when the forward itself is inserted.
								if(feed.getOriginFeed() != null){
									FeedModel model = FeedDbAdapter.getInstance(WoYouApp.getContext()).queryByFeedIdNoUnion(2, Config.getInstance().getUserid(), feed.getOriginFeed().getFeedID());
									if(model == null) {
										saveFeed(feed.getOriginFeed(), true);
									}
								}
								// Feeds already stored in category 1 are left untouched, so
								// refreshing a page only adds new feeds.
								FeedModel model = FeedDbAdapter.getInstance(WoYouApp.getContext()).queryByFeedIdNoUnion(1, Config.getInstance().getUserid(), feed.getFeedID());
								if(model == null) {
									saveFeed(feed, false);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			map.put(FEED_SIZE, feedSize);
			return map;
		case DELETE_BROADCAST:
			XmlParser parser2 = new XmlParser();
			try {
				Result temp = parser2.parseXmlString(Result.class, data);
				if(temp != null){
					code = temp.getResultCode();
					if(code == 0){
						// Only the local category-1 row is removed, and only after the server
						// confirmed with code 0; feedModel comes from getBody.
						FeedDbAdapter.getInstance(WoYouApp.getContext()).deleteByFeedId(1, Config.getInstance().getUserid(), feedModel.getFeedId());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return code;
		case DELETE_COMMENT:
			break;
        case SETTING_POLICY:
        	// The reply is scanned as plain text rather than with XmlParser. Defaults "-1" and ""
        	// are kept for any tag that is missing. This case has no try, so exceptions leave
        	// handleData.
        	String[] result = new String[2];
            result[0] = "-1";
            result[1] = "";
            if(data.contains("<resultCode>")) {
            	// Takes the text between the tags; for "<resultCode>0</resultCode>" result[0]
            	// becomes "0".
            	result[0] = data.substring(data.indexOf("<resultCode>") + "<resultCode>".length(), data.indexOf("</resultCode>"));
            }
            if(data.contains("<resultDesc>")) {
            	result[1] = data.substring(data.indexOf("<resultDesc>") + "<resultDesc>".length(), data.indexOf("</resultDesc>"));
            }
            return result;
        case UPLOAD_FILE_FOR_URL:
            break;
        case PC_UPLOAD_FILE_SERVLET:
            break;
        case GET_POLICY:
            String[] results = new String[3];
            results[0] = "-1";
            results[1] = "";
            results[2] = "";
            if(data.contains("<resultCode>")) {
            	results[0] = data.substring(data.indexOf("<resultCode>") + "<resultCode>".length(), data.indexOf("</resultCode>"));
            }
            if(data.contains("<resultDesc>")) {
            	results[1] = data.substring(data.indexOf("<resultDesc>") + "<resultDesc>".length(), data.indexOf("</resultDesc>"));
            }
            // The rejectFeed value is returned in results[2] and also saved, insert or update, as
            // the user's "BroadcastPolicy" config entry.
            if(data.contains("<rejectFeed>")) {
            	String policy = data.substring(data.indexOf("<rejectFeed>") + "<rejectFeed>".length(), data.indexOf("</rejectFeed>"));
            	results[2] = policy;
            	addConfig(Config.getInstance().getUserid(), "BroadcastPolicy", policy);
            }
            return results;
		case GET_BROADCAST_INFO:
			XmlParser parser3 = new XmlParser();
			try {
				Result temp = parser3.parseXmlString(Result.class, data);
				if(temp != null && temp.getResultCode() == 0){
					FeedSet feedSet = temp.getFeedSet();
					if(feedSet != null){
						FeedList feedList = feedSet.getFeedList();
						// Feed rows are updated only when the reply's length string parses to a
						// number above zero; otherwise control falls through to the break and null
						// is returned.
						if(feedList != null && Integer.parseInt(feedList.getLength()) > 0){
							List<Feed> feedList1 = feedList.getFeedList();
							String feedId = null, forwardCount = null, commentCount = null;
							for(Feed feed: feedList1) {
								feedId = feed.getFeedID();
								commentCount = feed.getCmntCount();
								forwardCount = feed.getFwdCount();
								Map<String, Object> map1 = new HashMap<String, Object>();
								map1.put("cmntCount", commentCount);
								map1.put("fwdCount", forwardCount);
								// Both counts are stored as the server's strings under the keys
								// "cmntCount" and "fwdCount" for each feed id in the reply.
								FeedDbAdapter.getInstance(WoYouApp.getContext())
								.updateByFeedId(1, Config.getInstance().getUserid(), feedId, map1);
							}
							// The counts of the last feed are handed back to the caller
							Map<String, Object> map1 = new HashMap<String, Object>();
							// Both counts come from the last feed handled in the loop; if either
							// is null an empty map is returned instead.
							if(forwardCount != null && commentCount != null) {
								map1.put(FORWARD_COUNT, forwardCount);
								map1.put(COMMENT_COUNT, commentCount);
							}
							return map1;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return null;
	}

	@Override
	public String getBody() {
		Map<String, Object> map = super.getSendData();
		String body = null;
		switch(getAction()){
		case COMMENT_BROADCAST:
			commentModel = (FeedCommentModel) map.get(COMMENT_MODEL);
			body = getReleaseCommentParameterStr(commentModel);
			break;
		case DELETE_BROADCAST:
			feedModel = (FeedModel) map.get(FEED_MODEL);
			body = getDeleteMyBroadcastParameterStr(feedModel);
			break;
		case FORWARD_BROADCAST:
			feedModel = (FeedModel) map.get(FEED_MODEL);
			originFeedModel = (FeedModel) map.get(ORIGIN_FEED_MODEL);
			String sendUser = (String) map.get(SEND_USER);
			body = getForwardParameterStr(feedModel, sendUser);
			break;
		case GET_NEW_COMMENT:
			feedModel = (FeedModel) map.get(FEED_MODEL);
			commentModel = (FeedCommentModel) map.get(COMMENT_MODEL);
			body = getNewCommentParameterStr(feedModel, commentModel);
			break;
		case RELEASE_BROADCAST:
			feedModel = (FeedModel) map.get(FEED_MODEL);
			mediaModel = (FeedMediaMapModel) map.get(MEDIA_MODEL);
			body = getReleaseBroadcastParameterStr(feedModel, mediaModel);
			break;
		case GET_SEND_BROADCAST_LIST:
			body = getSendBroadcastParameterStr();
			break;
		case GET_RECEIVE_BROADCAST_LIST:
			feedModel = (FeedModel) map.get(FEED_MODEL);
			// IS_REFRESH must hold an Integer; a missing value makes unboxing throw. The stored
			// value is echoed back by handleData under the same key.
			getFeedType = (Integer) map.get(IS_REFRESH);
			body = getFriendBroadcastParameterStr(feedModel, getFeedType == 0);
			break;
		case GET_BROADCAST_LIST: 
			feedModel = (FeedModel) map.get(FEED_MODEL);
			getFeedType = (Integer) map.get(IS_REFRESH);
			body = getBroadcastParameterStr(feedModel, getFeedType == 0);
			break;
		case SETTING_POLICY:
			String account = (String) map.get("account");
			// The policy value must be a Long under the "BroadcastPolicy" key; it is written into
			// rejectFeed with toString.
			Long args = (Long) map.get("BroadcastPolicy");
			StringBuffer buffer = new StringBuffer();
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			buffer.append("<root>");
			buffer.append("<account>").append(account).append("</account>");
			buffer.append("<rejectFeed>").append(args.toString()).append("</rejectFeed>");
			buffer.append("</root>");
			body = buffer.toString();
			break;
        case GET_POLICY:
        	account = (String) map.get("account");
        	buffer = new StringBuffer();
			buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			buffer.append("<root>");
			buffer.append("<account>").append(account).append("</account>");
			buffer.append("</root>");
			body = buffer.toString();
            break;
        case GET_BROADCAST_INFO:
        	String send = (String) map.get(SEND_USER);
        	String feedId = (String) map.get(FEED_ID);
        	body = getBroadcastInfo(send, feedId);
        	break;
		}
		return body;
	}

	@Override
	public String getUrl() {
		String url = null;
		switch(getAction()){
		case DELETE_BROADCAST:
		case FORWARD_BROADCAST:
		case COMMENT_BROADCAST:
		case GET_NEW_COMMENT:
		case RELEASE_BROADCAST:
		case GET_ALL_COMMENT:
		case GET_RECEIVE_BROADCAST_LIST:
		case GET_SEND_BROADCAST_LIST:
		case DELETE_COMMENT:
		case GET_BROADCAST_INFO:
		case GET_BROADCAST_LIST:
			url = Config.getInstance().getOseSrvUrl()+"/richlifeApp/devapp/ICommRec";
			break;
		case PC_UPLOAD_FILE_SERVLET:
			url = Config.getInstance().getOseSrvUrl()+"/storageWeb/servlet/pcUploadFile";
			break;
		case UPLOAD_FILE_FOR_URL:
			url = Config.getInstance().getOseSrvUrl()+"/richlifeApp/extIntf/IUploadAndDownload";
			break;
		case SETTING_POLICY:
			// Logs the base server URL at error level before it is used.
			Log.error(TAG, Config.getInstance().getOseSrvUrl());
			url = Config.getInstance().getOseSrvUrl()+"/richlifeApp/openIntf/IXMPPMgt/setConfig";
			break;
		case GET_POLICY:
			// Same concatenation as the other cases; String.valueOf turns a null base URL into the
			// text "null".
			url = new StringBuilder(String.valueOf(Config.getInstance().getOseSrvUrl())).append("/richlifeApp/openIntf/IXMPPMgt/queryConfig").toString();
			break;
		}
		return url;
	}

	@Override
	public Request.ContentType getContentType() {
		return Request.ContentType.XML;
	}

	@Override
	public List<NameValuePair> getRequestProperties() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Authorization",Config.getInstance().getStrOseAuthReq()));
		Log.debug("http-Authorization", ""+Config.getInstance().getStrOseAuthReq());
		Log.debug("http-UserStatus", ""+Config.getInstance().getUserStatus());
		return params;
	}
	
	/**
	 * The media element depends on the content type: 2 adds an image, 3 an audio clip with
	 * playtime, 4 a video with thumbnail and playtime, and any other type sends body text only.
	 * feedMediaModel is read only for 2, 3 and 4.
	 */
	private String getReleaseBroadcastParameterStr(FeedModel model, FeedMediaMapModel feedMediaModel){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<publishFeed>");
		buffer.append("<feed>");
		buffer.append("<sndUsr>"+ model.getPublishUserId() +"</sndUsr>");
		buffer.append("<nickName>"+ StringUtil.encodeString(model.getPublishUserName()) +"</nickName>");
		buffer.append("<appID>1</appID>");
		buffer.append("<feedClass>"+ model.getContentType() +"</feedClass>");
		// The body and media markup go inside CDATA, so their tags reach the server as text;
		// saveFeed and GET_NEW_COMMENT later cut them out of that text.
		buffer.append("<txt><![CDATA[");
		buffer.append("<body>"+ StringUtil.encodeString(model.getFeedContent()) +"</body>");
		if(model.getContentType() == 2) {
			buffer.append("<image src=\"" + StringUtil.encodeString(feedMediaModel.getMediaUrl()) + "\" />");
		}else if(model.getContentType() == 3){
			buffer.append("<audio src=\"" + StringUtil.encodeString(feedMediaModel.getMediaUrl()) + "\" playtime=\""+feedMediaModel.getPlayTime()+"\" />");
		}else if(model.getContentType() == 4){
			buffer.append("<video src=\"" + StringUtil.encodeString(feedMediaModel.getMediaUrl()) + "\" thumbnail=\""+StringUtil.encodeString(feedMediaModel.getMediaSmallUrl())+"\" playtime=\""+feedMediaModel.getPlayTime()+"\" />");
		}
		buffer.append("]]></txt>");
		buffer.append("<channel></channel>");
		buffer.append("<atTarget>0</atTarget>");
		buffer.append("</feed>");
		buffer.append("</publishFeed>");
		return buffer.toString();
	}
	
	/**
	 * feedID is the original feed's id, not a new one; sendUser comes from the SEND_USER send-data
	 * key.
	 */
	private String getForwardParameterStr(FeedModel model, String sendUser){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<repostFeed>");
		buffer.append("<accnt>"+ model.getPublishUserId() +"</accnt>");
		buffer.append("<feedID>"+ model.getOriginFeedId() +"</feedID>");
		buffer.append("<sndUsr>"+ sendUser +"</sndUsr>");
		buffer.append("<nickName>"+ StringUtil.encodeString(model.getPublishUserName()) +"</nickName>");
		buffer.append("<src>0</src>");
		buffer.append("<txt><![CDATA[<body>"+ StringUtil.encodeString(model.getFeedContent()) +"</body>]]></txt>");
		buffer.append("<atTarget>0</atTarget>");
		buffer.append("</repostFeed>");
		return buffer.toString();
	}
	
	/**
	 * accnt is the commenter and sndUsr is the owner of the feed being commented on.
	 */
	private String getReleaseCommentParameterStr(FeedCommentModel model){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<postFeedCmnt>");
		buffer.append("<accnt>"+ model.getCommentUserId() +"</accnt>");
		buffer.append("<feedID>"+ model.getFeedId() +"</feedID>");
		buffer.append("<sndUsr>"+ model.getFeedUserId() +"</sndUsr>");
		buffer.append("<nickName>"+ StringUtil.encodeString(model.getCommentUserName()) +"</nickName>");
		buffer.append("<src>0</src>");
		buffer.append("<txt><![CDATA[<body>"+ StringUtil.encodeString(model.getCommentDesc()) +"</body>]]></txt>");
		buffer.append("<atTarget>0</atTarget>");
		buffer.append("</postFeedCmnt>");
		return buffer.toString();
	}
	
	/**
	 * Always asks for up to 50 comments with latestID and endID 0, and takes the account from
	 * Config rather than from the models.
	 */
	private String getNewCommentParameterStr(FeedModel feed, FeedCommentModel comment){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<getFeedCmnt>");
		buffer.append("<accnt>" + Config.getInstance().getUserAccount() + "</accnt>");
		buffer.append("<feedID>"+ feed.getFeedId() +"</feedID>");
		buffer.append("<sndUsr>"+ feed.getPublishUserId() +"</sndUsr>");
		buffer.append("<src>0</src>");
		buffer.append("<latestID>0</latestID>");
		buffer.append("<endID>0</endID>");
		buffer.append("<count>50</count>");
		buffer.append("</getFeedCmnt>");
		return buffer.toString();
	}
	
	/**
	 * With feed id "500", a refresh sends startID 0 and endID 500. The other form sends startID
	 * 500 and endID 0. Both forms read the model's id, so model must not be null.
	 */
	private String getBroadcastParameterStr(FeedModel model, boolean isRefresh){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<getFeed>");
		buffer.append("<accnt>" + Config.getInstance().getUserAccount() + "</accnt>");
		if(isRefresh){
			buffer.append("<startID>0</startID>");
		}else{
			buffer.append("<startID>"+ model.getFeedId() +"</startID>");
		}
		buffer.append("<count>25</count>");
		if(isRefresh){
			buffer.append("<endID>"+ model.getFeedId() +"</endID>");
		}else{
			buffer.append("<endID>0</endID>");
		}
		buffer.append("</getFeed>");
		return buffer.toString();
	}
	
	/**
	 * Same paging as getBroadcastParameterStr, with order 0 and outID -1 added inside a getRcvFeed
	 * root.
	 */
	private String getFriendBroadcastParameterStr(FeedModel model, boolean isRefresh){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<getRcvFeed>");
		buffer.append("<accnt>" + Config.getInstance().getUserAccount() + "</accnt>");
		if(isRefresh){
			buffer.append("<startID>0</startID>");
		}else{
			buffer.append("<startID>"+ model.getFeedId() +"</startID>");
		}
		buffer.append("<order>0</order>");
		buffer.append("<outID>-1</outID>");
		buffer.append("<count>25</count>");
		if(isRefresh){
			buffer.append("<endID>"+ model.getFeedId() +"</endID>");
		}else{
			buffer.append("<endID>0</endID>");
		}
		buffer.append("</getRcvFeed>");
		return buffer.toString();
	}
	
	/**
	 * Takes no paging input: it always asks for the first 25 of the current user's own feeds, with
	 * that account given as both accnt and feedUsr.
	 */
	private String getSendBroadcastParameterStr(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<getSndFeed>");
		buffer.append("<accnt>" + Config.getInstance().getUserAccount() + "</accnt>");
		buffer.append("<startID>0</startID>");
		buffer.append("<feedUsr>"+ Config.getInstance().getUserAccount() +"</feedUsr>");
		buffer.append("<outID>-1</outID>");
		buffer.append("<count>25</count>");
		buffer.append("</getSndFeed>");
		return buffer.toString();
	}
	
	/**
	 * The feed list is the id followed by ",0"; for id "500" it is "500,0".
	 */
	private String getDeleteMyBroadcastParameterStr(FeedModel model){
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<delSndFeed>");
		buffer.append("<accnt>"+ model.getPublishUserId() +"</accnt>");
		buffer.append("<feedlist>"+ model.getFeedId() +",0</feedlist>");
		buffer.append("</delSndFeed>");
		return buffer.toString();
	}
	
	private String getBroadcastInfo(String sendUser, String feedId) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		buffer.append("<getFeedInfo>");
		buffer.append("<sndUsr>"+ sendUser +"</sndUsr>");
		buffer.append("<feedID>"+ feedId +"</feedID>");
		buffer.append("<src>0</src>");
		buffer.append("</getFeedInfo>");
		return buffer.toString();
	}
	
	/**
	 * Inserts the key for the account if queryByKey finds none and updates it otherwise, so each
	 * account keeps one row per key.
	 */
	private void addConfig(String account, String key, String value) {
		UserConfigModel configModel = new UserConfigModel();
		configModel.setKey(key);
		configModel.setValue(value);
		if(configDbAdapter.queryByKey(account, key) == null) {
			configDbAdapter.insertUserConfig(account, configModel);
		}else {
			configDbAdapter.updateByKey(account, key, configModel);
		}
	}
	
	/**
	 * Converts one server feed into a FeedModel, plus a media row for non-text feeds, and inserts
	 * it under category 2 when isOrigin is set, otherwise under category 1. Callers check first
	 * that the feed is not already stored.
	 */
	private void saveFeed(Feed feed, boolean isOrigin) {
		FeedModel model = new FeedModel();
		model.setFeedId(feed.getFeedID());
		model.setPublishUserId(feed.getSndUsr());
		model.setPublishUserName(StringUtil.decodeString(feed.getNickName()));
		// Three zeros turn the server time into a value 1000 times larger in text, as with comment
		// times.
		model.setFeedTime(feed.getTime() + "000");
		// Non-numeric type or count strings throw here; the exception reaches the caller's catch,
		// and the current feed is not saved.
		model.setFeedType(Integer.parseInt(feed.getFeedType()));
		model.setChannel(feed.getChannel());
		model.setCommentCount(Integer.parseInt(feed.getCmntCount()));
		model.setForwardCount(Integer.parseInt(feed.getFwdCount()));
		// Feed class "1" is stored as text-only content type 1, with the feed content cut from
		// between the body tags, or left empty if there are none.
		if(StringUtil.equals(feed.getFeedClass(), "1")) {
			model.setContentType(1);
			String URL = "";
			if(feed.getTxt().contains("<body>")) {
				URL = feed.getTxt().substring(feed.getTxt().indexOf("<body>") + "<body>".length(), feed.getTxt().indexOf("</body>"));
			}
			model.setFeedContent(StringUtil.decodeString(URL));
		}else{
			model.setContentType(2);
			String URL = "", MEDIA_TXT = "", fileUrl = "", playTime = "", videoZoomPicture = "";
			// Without a body element the media text starts at the first image, audio or video tag,
			// and the feed content stays empty.
			if(feed.getTxt().indexOf("<body>") == -1) {
				if(feed.getTxt().contains("<image")) {
					MEDIA_TXT = feed.getTxt().substring(feed.getTxt().indexOf("<image"));
				}else if(feed.getTxt().contains("<audio")) {
					MEDIA_TXT = feed.getTxt().substring(feed.getTxt().indexOf("<audio"));
				}else if(feed.getTxt().contains("<video")) {
					MEDIA_TXT = feed.getTxt().substring(feed.getTxt().indexOf("<video"));
				}
			}else {
				URL = feed.getTxt().substring(feed.getTxt().indexOf("<body>") + "<body>".length(), feed.getTxt().indexOf("</body>"));
				// Everything after the closing body tag is treated as media markup.
				MEDIA_TXT = feed.getTxt().substring(feed.getTxt().indexOf("</body>") + "</body>".length());
			}
			// Attributes are found by splitting on spaces. For <video src="v.mp4"
			// thumbnail="t.jpg" playtime="12" /> the tokens give fileUrl v.mp4, videoZoomPicture
			// t.jpg and playTime 12, whichever quote style is used.
			String[] array = MEDIA_TXT.split(" ");
			for(String txt: array) {
				if(txt.startsWith("src")) {
					if(txt.startsWith("src='")) {
						fileUrl = txt.substring(txt.indexOf("'") + 1, txt.lastIndexOf("'"));
					}else if(txt.startsWith("src=\"")) {
						fileUrl = txt.substring(txt.indexOf("\"") + 1, txt.lastIndexOf("\""));
					}
				}else if(txt.startsWith("playtime")) {
					if(txt.startsWith("playtime='")) {
						playTime = txt.substring(txt.indexOf("'") + 1, txt.lastIndexOf("'"));
					}else if(txt.startsWith("playtime=\"")) {
						playTime = txt.substring(txt.indexOf("\"") + 1, txt.lastIndexOf("\""));
					}
				}else if(txt.startsWith("thumbnail")) {
					if(txt.startsWith("thumbnail='")) {
						videoZoomPicture = txt.substring(txt.indexOf("'") + 1, txt.lastIndexOf("'"));
					}else if(txt.startsWith("thumbnail=\"")) {
						videoZoomPicture = txt.substring(txt.indexOf("\"") + 1, txt.lastIndexOf("\""));
					}
				}
			}
			model.setFeedContent(StringUtil.decodeString(URL));
			// A media row is written only if none exists yet for this feed id.
			FeedMediaMapModel model1 = FeedMediaMapDbAdapter.getInstance(WoYouApp.getContext()).queryByFeedId(feed.getFeedID());
			if(model1 == null) {
				FeedMediaMapModel feedMediaModel = new FeedMediaMapModel();
				feedMediaModel.setFeedId(feed.getFeedID());
				feedMediaModel.setMediaUrl(StringUtil.decodeString(fileUrl));
				// Feed classes 2, 3 and 4 map to media types 1, 2 and 3. A missing playtime
				// becomes 0. Any other class leaves the media type unset.
				if(StringUtil.equals(feed.getFeedClass(), "2")) {
					feedMediaModel.setMediaType(1);
				}else if(StringUtil.equals(feed.getFeedClass(), "3")) {
					feedMediaModel.setMediaType(2);
					if(!StringUtil.isNullOrEmpty(playTime)) {
						feedMediaModel.setPlayTime(Integer.parseInt(playTime));
					}else {
						feedMediaModel.setPlayTime(0);
					}
				}else if(StringUtil.equals(feed.getFeedClass(), "4")) {
					feedMediaModel.setMediaType(3);
					feedMediaModel.setMediaSmallUrl(StringUtil.decodeString(videoZoomPicture));
					if(!StringUtil.isNullOrEmpty(playTime)) {
						feedMediaModel.setPlayTime(Integer.parseInt(playTime));
					}else {
						feedMediaModel.setPlayTime(0);
					}
				}
				FeedMediaMapDbAdapter.getInstance(WoYouApp.getContext()).insert(feedMediaModel);
			}
		}
		// A forwarded feed records the id of its original, which the list handler saves separately
		// under category 2.
		if(feed.getOriginFeed() != null) {
			model.setOriginFeedId(feed.getOriginFeed().getFeedID());
		}
		FeedDbAdapter.getInstance(WoYouApp.getContext()).insert(isOrigin ? 2 : 1, Config.getInstance().getUserid(), model);
	}
	
}
