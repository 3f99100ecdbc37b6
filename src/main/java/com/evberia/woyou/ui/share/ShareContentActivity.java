/*
 * Shows the places one message can be shared to (friends, weibo or broadcast) and hands the
 * content to the screen for the chosen target. onCreate copies a ShareMessageModel from the intent
 * into the m* fields. getContentMap then picks the targets from the origin and media type, and
 * getShowView builds one tagged row per target. onClick dispatches on that tag to
 * turnToFriendPage, turnToWeiBoPage or turnToBroadcastPage, and each of these finishes this screen
 * after launching the next one. When no blog is bound, a check tagged 102 starts, and onResult
 * records its answer; a weibo tap made before that answer is remembered and replayed.
 */
package com.evberia.woyou.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.im.TogetherSendManager;
import com.evberia.woyou.logic.model.MediaIndexModel;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.ShareMessageModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.BlogSendMsgActivity;
import com.evberia.woyou.ui.broadcast.ReleaseBroadcastActivity;
import com.evberia.woyou.ui.setting.BindBlogActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class ShareContentActivity extends BasicActivity implements View.OnClickListener {
	/**绑定微博**/
	private boolean isBingBlog = false;
	
	/**
	 * Share payload copied from the incoming model in onCreate. These keep their defaults when the
	 * extra is absent.
	 */
	private int mMessageType;
	private int mMediaType; 
	private String mMediaPath;
	private String mMediaUrl;
	private String mMediaThumbPath;
	private String mMessageId;
	/**
	 * One of FROM_CHAT, FROM_BROADCAST or FROM_WEIBO. It chooses the target list and the origin
	 * code passed to the next screen.
	 */
	private int mFrom;
	private int timeLength = 0;
	private String videoMediaUrl;
	
	private String mTextContent;
	private String mMediaContent;
	private String mMediaRemark;
	
	/**
	 * Set when weibo was tapped before the 102 check answered; onResult clears it and retries the
	 * tap.
	 */
	private boolean isClick = false;

	public static final int FROM_CHAT = 0;
	public static final int FROM_BROADCAST = 1;
	public static final int FROM_WEIBO = 2;
	
	/**
	 * Compared with MediaIndexModel's media type. SHARE_TYPE_TEXT, SHARE_LOCATION and
	 * MEDIA_TYPE_EMOJI are compared against the same mMediaType.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;
	public static final int MEDIA_TYPE_VIDEO = 3;
	
	public static final int SHARE_TYPE_TEXT = 4;
	public static final int SHARE_LOCATION = 5;
	
	public static final int MEDIA_TYPE_EMOJI = 6;
	
	public static final String EXTRA_KEY_FROM = "From";
	public static final String EXTRA_KEY_IS_SHARE = "IsShare";
	public static final String EXTRA_KEY_TIME_LENG = "timeLength";
	public static final String EXTRA_KEY_MESSAGE_ID = "messageId";
	
	private LinearLayout shareContentLayout;
	
	/**
	 * Row tags and contentMap keys; onClick dispatches on these three values.
	 */
	public static final String SHARE_FRIEND_VALUE = "FRIEND";
	public static final String SHARE_WEIBO_VALUE = "WEIBO";
	public static final String SHARE_BROADCAST_VALUE = "BROADCAST";
	
	public static final String EXTRA_SHARE_MESSAGE = "share_message";
	/**
	 * Chat kind taken from the model. Every target method maps 0 to origin code 1, 1 or 2 to code
	 * 2, and anything else to -1.
	 */
	private int messageChatType;
	private Toast mToast;
	/**
	 * Keeps insertion order, so rows appear as friend, weibo, broadcast. The map is reused and
	 * cleared by each getContentMap call.
	 */
	private Map<String, String> contentMap = new LinkedHashMap<String, String>();
	
	/**
	 * Indexed 0 friend, 1 weibo, 2 broadcast, as is SHAREICON; getShowView relies on this order.
	 */
	public static final int[] SHARECONTENTMESSAGE = { R.string.share_to_friends, R.string.share_to_weibo, R.string.share_to_broadcast };
	/**
	 * Entries are top, middle, bottom, and single-row backgrounds, chosen by row position in
	 * getShowView.
	 */
	public static final int[] SHAREBACKGROUND  = { R.drawable.setting_item_bg_top, R.drawable.setting_item_bg_mid, R.drawable.setting_item_bg_bottom, R.drawable.setting_item_bg_all};
	public static final int[] SHAREICON = { R.drawable.find_by_id, R.drawable.icon_sina, R.drawable.ic_share_broadcast };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ShareMessageModel shareMessageModel = (ShareMessageModel) getIntent().getSerializableExtra(EXTRA_SHARE_MESSAGE);
		if(shareMessageModel != null){
			mFrom = shareMessageModel.getmFrom();
			MediaIndexModel media = null;
			// Chat shares carry their text, media and type in the nested common message; other
			// origins carry them on the share model itself.
			if(mFrom == FROM_CHAT){
				mTextContent = shareMessageModel.getCommonMessageModel().getMsgContent();
				media = shareMessageModel.getCommonMessageModel().getMediaIndex();
				mMessageType = shareMessageModel.getCommonMessageModel().getMsgType();
			}else{
				mMessageType = shareMessageModel.getMsgType();
				mTextContent = shareMessageModel.getMsgContent();
				media = shareMessageModel.getMediaIndex();
			}
			// Without media, the media fields stay null and mMediaType stays 0, which matches none
			// of the type constants.
			if(media != null){
				mMediaPath = media.getMediaPath();
				mMediaType = media.getMediaType();
				mMediaUrl = media.getMediaURL();
				mMediaThumbPath = media.getMediaSmallPath();
				mMessageId = media.getMsgId();
				timeLength = media.getPlayTime();
				videoMediaUrl = media.getMediaSmallURL();
				mMediaContent = media.getMediaContent();
				mMediaRemark  = media.getMediaRemark();
			}
			messageChatType = shareMessageModel.getType();
		}
		
		setContentView(R.layout.share_content);
		mToast = Toast.makeText(ShareContentActivity.this, "", Toast.LENGTH_SHORT);
		shareContentLayout = (LinearLayout) findViewById(R.id.share_content_layout);
		initView();
		// Starts the 102 check when no blog is bound; its answer arrives in onResult.
		if(null == Config.BIND_BLOG){
			BlogManager blogManager = new BlogManager();
			blogManager.send(ShareContentActivity.this, null, 102, null);
		}
		
		Map<String, String> map = getContentMap(mFrom, mMediaType, mTextContent);
		if(!map.isEmpty() && map.size()>0){
			Set<Entry<String, String>> show = map.entrySet();
			Iterator<Entry<String, String>> ite = show.iterator();
			// index is 1-based so that getShowView can tell the first and last rows.
			int index = 0;
			while(ite.hasNext()){
				Entry<String, String> entry = ite.next();
				String key = entry.getKey();
				index++;
				View view = getShowView(key,index,map.size());
				shareContentLayout.addView(view);
			}	
		}else if(((!StringUtil.isNullOrEmpty(mTextContent)&&!StringUtil.isNullOrEmpty(mMediaUrl)) || (!StringUtil.isNullOrEmpty(mTextContent)&&!StringUtil.isNullOrEmpty(mMediaPath))) 
				&& ( mMediaType == MEDIA_TYPE_AUDIO || mMediaType == MEDIA_TYPE_VIDEO)) {
			
			// Reached only when no target is left and the message is audio or video with text and
			// a file or URL. Example: a broadcast video with text starts with friend and weibo.
			// getContentMap drops weibo for video and friend because of the text, which leaves
			// nothing, so the screen shows a toast and closes.
			switch (mMediaType) {
			case MEDIA_TYPE_AUDIO:
				mToast.setText(String.format(getString(R.string.share_no_format), getString(R.string.share_audio)));
				break;
			case MEDIA_TYPE_VIDEO:
				mToast.setText(String.format(getString(R.string.share_no_format), getString(R.string.share_video)));
				break;
			}
			mToast.show();
			finish();
		}
		
	}
	
	/**
	 * Inflates one row and tags it with its target for onClick. The background depends on
	 * position: with count 3, index 1 gets the top background and no divider, 2 the middle and 3
	 * the bottom. With count 1, the single row gets the all-round background.
	 */
	private View getShowView(String tagValue,int index ,int count){
		View ll = LinearLayout.inflate(ShareContentActivity.this, R.layout.share_content_item, null);
		RelativeLayout rl = (RelativeLayout) ll.findViewById(R.id.shareToWeibo);
		ImageView line = (ImageView) ll.findViewById(R.id.line_imageview);
		ImageView icon = (ImageView) ll.findViewById(R.id.share_icon);
		TextView title = (TextView) ll.findViewById(R.id.share_title);
		

		rl.setTag(tagValue);
		rl.setOnClickListener(this);
		if(index == 1){
			line.setVisibility(View.GONE);
			if (index == count) {
				rl.setBackgroundResource(SHAREBACKGROUND[SHAREBACKGROUND.length-1]);
			} else {
				rl.setBackgroundResource(SHAREBACKGROUND[0]);
			}
		}else if(index == count){
			line.setVisibility(View.VISIBLE);
			rl.setBackgroundResource(SHAREBACKGROUND[2]);
		}else{
			line.setVisibility(View.VISIBLE);
			rl.setBackgroundResource(SHAREBACKGROUND[1]);
		}
		// A tag outside the three values leaves the icon and title as inflated.
		if(SHARE_FRIEND_VALUE.equals(tagValue)){
			icon.setBackgroundResource(SHAREICON[0]);
			title.setText(SHARECONTENTMESSAGE[0]);
		}else if(SHARE_WEIBO_VALUE.equals(tagValue)){
			icon.setBackgroundResource(SHAREICON[1]);
			title.setText(SHARECONTENTMESSAGE[1]);
		}else if(SHARE_BROADCAST_VALUE.equals(tagValue)){
			icon.setBackgroundResource(SHAREICON[2]);
			title.setText(SHARECONTENTMESSAGE[2]);
		}
		
		return ll;
	}
	
	
	/**
	 * 根据分享内容判断分享到哪里
	 * @param from 分享内容所在页面
	 * @param mediatype 内容媒体类型
	 * @param textContent 分享文本
	 * @return
	 * */
	private Map<String, String> getContentMap(int from,int mediatype,String textContent){
		
		// Starts from empty because the map is a shared field.
		contentMap.clear();
		
		if(FROM_BROADCAST == from){
			contentMap.put(SHARE_FRIEND_VALUE, SHARE_FRIEND_VALUE);
			contentMap.put(SHARE_WEIBO_VALUE, SHARE_WEIBO_VALUE);
		}else if(from == FROM_CHAT){
			contentMap.put(SHARE_FRIEND_VALUE, SHARE_FRIEND_VALUE);
			// A shared location from chat can only go to friends.
			if(mediatype != SHARE_LOCATION){
				contentMap.put(SHARE_WEIBO_VALUE, SHARE_WEIBO_VALUE);
				contentMap.put(SHARE_BROADCAST_VALUE, SHARE_BROADCAST_VALUE);
			}
		}else if(FROM_WEIBO == from){
			contentMap.put(SHARE_FRIEND_VALUE, SHARE_FRIEND_VALUE);
			contentMap.put(SHARE_BROADCAST_VALUE, SHARE_BROADCAST_VALUE);
		}
		
		// Audio and video never go to weibo, and when they carry text they also skip friends.
		// Example: chat audio with text starts with friend, weibo and broadcast, and ends with
		// broadcast alone.
		switch (mediatype) {
		case MEDIA_TYPE_AUDIO:
			contentMap.remove(SHARE_WEIBO_VALUE);
			if(!StringUtil.isNullOrEmpty(textContent)){
				contentMap.remove(SHARE_FRIEND_VALUE);
			}
			break;
		case MEDIA_TYPE_VIDEO:
			contentMap.remove(SHARE_WEIBO_VALUE);
			if(!StringUtil.isNullOrEmpty(textContent)){
				contentMap.remove(SHARE_FRIEND_VALUE);
			}
			break;
		default:
			break;
		}
		
		return contentMap;
	}

	private void initView(){
		
		((TextView)findViewById(R.id.title)).setText(R.string.share);
		
		Button backButton = (Button)findViewById(R.id.left_button);
		backButton.setOnClickListener(this);
	
	}

	
	/**
	 * Builds the intent this screen expects; onCreate reads the model back from
	 * EXTRA_SHARE_MESSAGE.
	 */
	public static Intent getIntent(Activity context, ShareMessageModel model){
		Intent intent = new Intent(context, ShareContentActivity.class);
		intent.putExtra(EXTRA_SHARE_MESSAGE, model);
		return intent;
	}

	@Override
	public void onClick(View v) {

		// Target rows carry one of the three tags. Any other view, such as left_button, matches
		// none of them and falls through to the id switch.
		String value = (String)v.getTag();
		if(SHARE_FRIEND_VALUE.equals(value)){
			turnToFriendPage();
		}else if(SHARE_WEIBO_VALUE.equals(value)){
			turnToWeiBoPage();
		}else if(SHARE_BROADCAST_VALUE.equals(value)){
			turnToBroadcastPage();
		}

		switch (v.getId()) {
		case R.id.left_button:{
			finish();
			break;
		}
		default:
			break;
		}
	}
	
	private void turnToWeiBoPage(){
		
		// With no blog bound: once the 102 check has answered, open binding. Before that, remember
		// the tap and tell the user the account is being checked.
		if(null == Config.BIND_BLOG){
			if(isBingBlog){
				Intent toBindIntent = new Intent(ShareContentActivity.this,BindBlogActivity.class);
				toBindIntent.putExtra("from_friend", true);
				toBindIntent.putExtra(EXTRA_KEY_IS_SHARE, true);
				startActivity(toBindIntent);
				finish();
			}else{
				isClick = true;
				mToast.setText(getString(R.string.blog_checking_account));
				mToast.show();
			}
		}
		else{
			Intent intent = new Intent(this, BlogSendMsgActivity.class);
			// Broadcast text loses every '@' before it reaches the blog editor.
			if(mFrom == FROM_BROADCAST && mTextContent != null){
				mTextContent = mTextContent.replace("@", "");
			}
			intent.putExtra("name", mTextContent);
			
			// Only images and emoji send media to the blog editor. Audio and video never get here,
			// because getContentMap removes weibo for them.
			if(mMediaType == MEDIA_TYPE_IMAGE || mMediaType == MEDIA_TYPE_EMOJI){
				intent.putExtra(EXTRA_KEY_IS_SHARE, true);
				intent.putExtra("MediaPath", mMediaPath);
				intent.putExtra("MediaUrl", mMediaUrl);
				intent.putExtra("MediaThumbPath", mMediaThumbPath);
				intent.putExtra("MediaType", mMediaType);
				// From_Chat code: 1 or 2 for chat, depending on messageChatType, and 3 for
				// broadcast. A weibo origin adds no code.
				if(mFrom == FROM_CHAT){
					int type = -1;
					if(messageChatType == 0){
						type = 1;
					}else if(1 == messageChatType ||
							2 == messageChatType){
						type = 2;
					}
					intent.putExtra("From_Chat", type);
				}else if(mFrom == FROM_BROADCAST){
					intent.putExtra("From_Chat", 3);
				}
				intent.putExtra(EXTRA_KEY_FROM, mFrom);
			}
			// The message id is sent for every share, even text.
			intent.putExtra(EXTRA_KEY_MESSAGE_ID, mMessageId);
			startActivity(intent);
			finish();
		}
	}
	/**
	 * 跳转至与好友一起分享界面
	 */
	private void turnToFriendPage(){
		MediaIndexModel mMedia = null;
		// Text-only shares send no media. Every other type copies the path, thumb, id and URL,
		// then the per-type fields below. A type with no case, such as MEDIA_TYPE_EMOJI, gets no
		// media type set.
		if(mMediaType != SHARE_TYPE_TEXT){
			mMedia = new MediaIndexModel();
			mMedia.setMediaPath(mMediaPath);
			mMedia.setMediaSmallPath(mMediaThumbPath);
			mMedia.setMsgId(mMessageId);
			mMedia.setMediaURL(mMediaUrl);
			switch (mMediaType) {
			case MEDIA_TYPE_IMAGE:
				mMedia.setMediaType(MEDIA_TYPE_IMAGE);
				mMedia.setPlayTime(0);
				break;
			case MEDIA_TYPE_AUDIO:
				mMedia.setMediaType(MEDIA_TYPE_AUDIO);
				mMedia.setPlayTime(timeLength);
				break;
			case MEDIA_TYPE_VIDEO:
				mMedia.setMediaType(MEDIA_TYPE_VIDEO);
				mMedia.setPlayTime(timeLength);
				mMedia.setMediaSmallURL(videoMediaUrl);
				break;
			case SHARE_LOCATION:
				mMedia.setMediaType(SHARE_LOCATION);
				mMedia.setMediaRemark(mMediaRemark);
				mMedia.setMediaContent(mMediaContent);
				break;
			}
		}
		// Each origin passes its own code to TogetherSendManager: 1 or 2 (or -1) for chat, 3 for
		// broadcast and 4 for weibo. An unknown origin launches nothing and leaves this screen
		// open.
		switch (mFrom) {
		case FROM_CHAT:{
			MessageModel sharedMsg = new MessageModel(mMessageId, mMessageType, mTextContent, mMedia);
			int type = -1;
			if(messageChatType == 0){
				type = 1;
			}else if(1 == messageChatType ||
					2 == messageChatType){
				type = 2;
			}
			TogetherSendManager.getAbilityAndStartActivity(this, ConstIM.ChatType.TYPE_SHARED, null, sharedMsg, type);
			finish();
		}
			break;
		case FROM_BROADCAST:{
			MessageModel sharedMsg = new MessageModel(mMessageId, mMessageType, mTextContent, mMedia);
			TogetherSendManager.getAbilityAndStartActivity(this, ConstIM.ChatType.TYPE_SHARED, null, sharedMsg, 3);
			finish();
		}
			break;
		case FROM_WEIBO:{
			MessageModel sharedMsg = new MessageModel(mMessageId, mMessageType, mTextContent, mMedia);
			TogetherSendManager.getAbilityAndStartActivity(this, ConstIM.ChatType.TYPE_SHARED, null, sharedMsg, 4);
			finish();
		}
			break;
		default:
			break;
		}
	}
	private void turnToBroadcastPage(){
		// Type code for the broadcast editor: 1 (text) by default, 2 image, 3 audio, 4 video.
		// Media extras are only added when there is a path or URL.
		Intent intent = new Intent(this, ReleaseBroadcastActivity.class);
		intent.putExtra("release", 7);
		int type = 1;
		if(!StringUtil.isNullOrEmpty(mMediaUrl) || !StringUtil.isNullOrEmpty(mMediaPath)){
			if(mMediaType == MEDIA_TYPE_AUDIO ){
				type = 3;
				intent.putExtra(EXTRA_KEY_TIME_LENG, timeLength);
			}else if(mMediaType == MEDIA_TYPE_VIDEO){
				type = 4;
				intent.putExtra(EXTRA_KEY_TIME_LENG, timeLength);
			}else if(mMediaType == MEDIA_TYPE_IMAGE){
				type = 2;
			}else{
				type = 1;
			}
			intent.putExtra("file_path", mMediaPath);
			intent.putExtra("download_url", mMediaUrl);
			intent.putExtra("thumb_url", mMediaThumbPath);
			intent.putExtra(EXTRA_KEY_MESSAGE_ID, mMessageId);
			intent.putExtra("video_media_url", videoMediaUrl);
			switch (mFrom) {
			case FROM_CHAT:
				int chatType = -1;
				if(messageChatType == 0){
					chatType = 1;
				}else if(1 == messageChatType ||
						2 == messageChatType){
					chatType = 2;
				}
				intent.putExtra(EXTRA_KEY_FROM, chatType);
				break;
			case FROM_BROADCAST:
				intent.putExtra(EXTRA_KEY_FROM, 3);
			case FROM_WEIBO:
				// Removes every '@' from the text; replaceAll treats "@" as a literal character.
				if(mTextContent != null && mTextContent.indexOf("@") != -1){
					mTextContent = mTextContent.replaceAll("@", "");
				}
				intent.putExtra(EXTRA_KEY_FROM, 4);
				break;
			}
			// Only media shares carry EXTRA_KEY_IS_SHARE. A text-only share gets just
			// share_content and type 1.
			intent.putExtra(EXTRA_KEY_IS_SHARE, true);
		}
		intent.putExtra("share_content", mTextContent);
		intent.putExtra("type", type);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Action 102 answers the blog check started in onCreate. Binding can now be offered, and a
	 * weibo tap made during the check is replayed once.
	 */
	@Override
    public void onResult(int action, Response resp){
		switch(action){
		case 102:
			isBingBlog = true;
			if(isClick){
				isClick = false;
				turnToWeiBoPage();
			}
			break;
		}
	}
	
}
