/*
 * Shows the user's friend feed posts read from the local database, building maps of publisher
 * contacts and forwarded originals that are handed to a list adapter. The refresh button and list
 * footer send request 21 for newer or older posts, and onResult reloads from the database. Static
 * flags set while the screen is paused are acted on in onResume. A blog-send listener and two
 * broadcast receivers are set up in onCreate; onDestroy resets the static state and removes the
 * listener and the photo receiver.
 */
package com.evberia.woyou.ui.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.FeedDbAdapter;
import com.evberia.woyou.logic.blog.BlogManager;
import com.evberia.woyou.logic.broadcast.BroadcastManager;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FeedModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.blog.util.BlogSendMsgManager;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BroadcastActivity extends BasicActivity implements View.OnClickListener, AbsListView.OnScrollListener, BlogSendMsgManager.BlogSendListener{
	
	public static final String TAG = "BroadcastActivity";

	public static final int REQUEST_EXPRESSION = 103;	
	public static final int FORWARD_BROADCAST = 104;	
	
	public static final String ACTION = "com.evberia.woyou.GET_FEED_FINISH";
	
	private TextView title ;
	private ListView friendBroadcastList;	
	
	private EditText broadcastContentEdit ;	
	private RelativeLayout refreshBtn ;
	private ImageView rightBtn;	
	
	private RelativeLayout broadcast_header ;
	
	private BroadcastAdapter adapter ;
	/**
	 * Public static; within this class it is only reset to null in onDestroy.
	 */
	public static ContactInfoModel contactInfo;	
	
	private List<FeedModel> feedList;
	private Map<String, ContactInfoModel> contactInfoMap;
	private Map<String, FeedModel> originFeedMap;
	
	private LinearLayout getMoreBroadcast;
	
	private PhotoLoader mPhotoLoader;
	
	/**
	 * The static flags can be set through the static setters without an instance. onResume
	 * consumes and clears them, and onDestroy resets them.
	 */
	private static boolean needRefresh = false ;
	
	/**
	 * Only the latest id deferred while paused is kept; an earlier pending id is overwritten.
	 */
	private static long faceChangeId;
	private static boolean faceIconChange = false ;
	private static boolean haveNewBroadcast = false;
	
	public static String displayName = "";
	/**
	 * True between onResume and onPause; MyHandler only refreshes while it is set.
	 */
	private boolean activityIsShowing = false;
	
	private BroadcastReceiver mFaceThumbnailObserver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		this.setContentView(R.layout.broadcast_list);		
		
		// Code 102 is not 21, so if its result reaches onResult it is passed to the base class.
		if(Config.BIND_BLOG == null) {
			BlogManager blog = new BlogManager();
			blog.send(this, null, 102, null);
		}		
		
		// Must exist before getFeedDataFromDb, because initListView passes it to the adapter.
		mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 44, 44, 2, null);
		initView();	
		
		// Set before the first load, since initListView gives this handler to the adapter.
		woStatusHandler = new MyHandler() ;
		
		//查询db
		getFeedDataFromDb(true);
		
		// Registered under the key "sync_new_blog"; onDestroy removes it with the same key.
		BlogSendMsgManager.addWeiboSendListener(this, "sync_new_blog");
		
		registerFaceThumbnailBroadcast();
	}
	
	private void initView(){
		broadcast_header = (RelativeLayout) findViewById(R.id.broadcast_header);
		// The left button is hidden, and back press goes home through onBackPressed.
		broadcast_header.findViewById(R.id.left_button).setVisibility(View.INVISIBLE);			
		
		title = (TextView)broadcast_header.findViewById(R.id.title);
		title.setText(R.string.friend_broadcast);
		
		refreshBtn = (RelativeLayout)broadcast_header.findViewById(R.id.right_layout);
		rightBtn=(ImageView)refreshBtn.findViewById(R.id.right_button);
		rightBtn.setImageResource(R.drawable.refresh);
		
		broadcastContentEdit = (EditText)findViewById(R.id.broadcast_content);		
		friendBroadcastList = (ListView) findViewById(R.id.friend_broadcast_list);		

		// The edit field acts as a button that opens ReleaseBroadcastActivity, so long press is
		// disabled.
		broadcastContentEdit.setLongClickable(false);
		
		refreshBtn.setOnClickListener(this);
		broadcastContentEdit.setOnClickListener(this);
		
		// 接收删除广播通知
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("feed.delete.broadcast");
		this.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// While paused the reload is deferred through the static needRefresh flag,
						// which onResume consumes.
						if (isPaused) {
							setNeedRefresh();
						} else {
							getFeedDataFromDb(false);
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
		}, intentFilter);
	}
	
	
	/**
	 * Runs once, on the first load that returns posts. The footer is added before setAdapter,
	 * which older Android versions require.
	 */
	private void initListView(){
		adapter = new BroadcastAdapter(BroadcastActivity.this, this, woStatusHandler);

		LayoutInflater inflater = LayoutInflater.from(this);
		getMoreBroadcast = (LinearLayout) inflater.inflate(R.layout.listview_footer, null);
		friendBroadcastList.addFooterView(getMoreBroadcast);

		getMoreBroadcast.setOnClickListener(getMoreBroadcastListener);
		getMoreBroadcast.setBackgroundResource(R.drawable.list_item_bg_xml);

		adapter.setData(feedList, contactInfoMap, originFeedMap, mPhotoLoader);
		friendBroadcastList.setAdapter(adapter);
		friendBroadcastList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The footer also fires this listener, at position feedList.size(). For example,
				// with 25 posts the footer is position 25 and fails the check.
				if (feedList != null && arg2 < feedList.size()) {
					Intent intent = new Intent(BroadcastActivity.this,
							BroadcastDetailActivity.class);
					intent.putExtra("feed_model", (Serializable) feedList
							.get(arg2));
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * With initList true, only the first 25 posts are loaded for the current account; with false,
	 * every friend post is loaded. Both paths rebuild the lookup maps and push them to the
	 * adapter.
	 */
	private void getFeedDataFromDb(boolean initList) {

		//查询feedList，并分页
		if (!initList) {
			// 查询所有的朋友广播
			feedList = FeedDbAdapter.getInstance(BroadcastActivity.this)
					.queryAll(1, Config.getInstance().getUserid());

		} else {
			AccountModel me = WoYouApp.getAccount();
			// With no account it returns early, leaving the list, maps and adapter unchanged.
			if(me == null)
				return;

			// 分页查询朋友广播
			feedList = FeedDbAdapter.getInstance(BroadcastActivity.this)
					.queryForCount(Config.getInstance().getUserid(), me.getUserId(), 25);
		}
		
		// The maps are cleared on every load so entries from posts no longer listed do not remain.
		if (contactInfoMap == null)
			contactInfoMap = new HashMap<String, ContactInfoModel>();
		else
			contactInfoMap.clear();
		
		if(originFeedMap == null)
			originFeedMap = new HashMap<String, FeedModel>();
		else
			originFeedMap.clear();

		if(feedList != null) {
			for (FeedModel feedModel : feedList) {
				// Each publisher is looked up once per load. A null result is stored too, and
				// since get still returns null, that id is queried again for its next post.
				if(contactInfoMap.get(feedModel.getPublishUserId()) == null) {
					ContactInfoModel contactInfoModel = ContactInfoDbAdapter
						.getInstance(BroadcastActivity.this)
						.queryByFriendUserIdNoUnion(
								Config.getInstance().getUserid(),
								feedModel.getPublishUserId());
					contactInfoMap.put(feedModel.getPublishUserId(),
							contactInfoModel);
				}
				
				// A forwarded post's original is stored under its id even when the query returns
				// null. Its publisher is looked up with the WithPrivate query rather than NoUnion.
				if (!StringUtil.isNullOrEmpty(feedModel.getOriginFeedId())) {
					FeedModel originFeedModel = FeedDbAdapter
							.getInstance(BroadcastActivity.this)
							.queryByFeedId(2, Config.getInstance().getUserid(),
									feedModel.getOriginFeedId());
					originFeedMap.put(feedModel.getOriginFeedId(),
							originFeedModel);

					if (originFeedModel != null) {
						// 先在ContactDB中查询
						if (contactInfoMap.get(originFeedModel.getPublishUserId()) == null) {
							ContactInfoModel contactInfoModel = ContactInfoDbAdapter
									.getInstance(BroadcastActivity.this)
									.queryByFriendUserIdWithPrivate(
											Config.getInstance().getUserid(),
											originFeedModel.getPublishUserId());
							contactInfoMap.put(originFeedModel.getPublishUserId(),
									contactInfoModel);
						}
					}
				}
			}
		}
		
		// Does nothing until the adapter exists; on the first non-empty load, initListView
		// supplies the data instead.
		notifyDataSet();	
		
		// An empty result leaves the adapter and footer uncreated until a later load returns
		// posts.
		if (feedList != null && feedList.size() > 0) {
			if(adapter == null)
				initListView();
		}
		
		// Paging stops at 200 loaded posts: with 200 or more, the footer is removed.
		if(getMoreBroadcast != null && feedList != null && feedList.size() >= 200)
			friendBroadcastList.removeFooterView(getMoreBroadcast);
	}
	
	
	/**
	 * refresh true asks for posts newer than the highest stored feed id, marked is_refresh 0.
	 * refresh false asks for posts older than the lowest, marked 1. onResult reads the same marker
	 * back.
	 */
	private void getNewBroadcast(boolean showLoadingDlg, boolean refresh) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		
		FeedModel feedModel = new FeedModel() ;
		
		String feedId = "";		
		if(refresh) {
			feedId = FeedDbAdapter.getInstance(BroadcastActivity.this).queryMaxFriendFeed(
					Config.getInstance().getUserid(), Config.getInstance()
							.getUserAccount());
			map.put("is_refresh", 0);
		} else {
			feedId = FeedDbAdapter.getInstance(BroadcastActivity.this).queryMinFriendFeed(
					Config.getInstance().getUserid(), Config.getInstance()
							.getUserAccount());
			map.put("is_refresh", 1);
		}
		
		// With no stored posts the id sent is "0".
		if (!StringUtil.isNullOrEmpty(feedId)) {
			feedModel.setFeedId(feedId);
		} else {
			feedModel.setFeedId("0");
		}
		
		map.put("feed_model", feedModel);
		
		BroadcastManager broadcastManager = new BroadcastManager();
		// The activity is passed as the second argument only when showLoadingDlg is set; the
		// handler-driven refresh passes false.
		broadcastManager.send(this, showLoadingDlg ? this : null,
				21, map);
	}
	
	
	public static void setNeedRefresh() {
		needRefresh = true ;
	}
	
	public static void setHaveNewBroadcast() {
		haveNewBroadcast = true ;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_layout:
			getNewBroadcast(true, true);
			break ;
		case R.id.broadcast_content:		
			Intent intent = new Intent(BroadcastActivity.this, ReleaseBroadcastActivity.class);
			intent.putExtra("release", 5);
			startActivity(intent);
			break;
		default :
			break ;
		}
	}			


	/**
	 * Clears the static flags and shared contact so a later instance does not act on stale state.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		contactInfo = null ;
		needRefresh = false ;
		faceIconChange = false ;
		haveNewBroadcast = false ;
		
		if(adapter != null){
			adapter.clearImageCache() ;
			adapter.clearMediaCache() ;			
		}
		mPhotoLoader.stop();
		if (mFaceThumbnailObserver != null) {
			BroadcastActivity.this.unregisterReceiver(mFaceThumbnailObserver);
		}
		
		BlogSendMsgManager.removeWeiboSendListener(this, "sync_new_blog");
	}
	
	/**
	 * Stops audio and video playback and pauses photo loading while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		if (adapter != null) {
			adapter.stopPlayAudio(true);
			adapter.stopPlayVideo();
		}
		this.activityIsShowing = false;
		mPhotoLoader.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// The unread-post notification is cleared because the list is now visible.
		NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_BROADCAST);
	
		this.activityIsShowing = true;		
		// Pending new posts trigger the ACTION broadcast and a pull-down refresh with a loading
		// dialog.
		if(haveNewBroadcast) {
			Intent intent = new Intent(ACTION);
			sendBroadcast(intent);
			haveNewBroadcast = false;
			
			//下拉刷新
			getNewBroadcast(true, true);
		}
		if(needRefresh) {
			getFeedDataFromDb(false);
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			needRefresh = false ;
		}
		// Applies a photo change that arrived while the screen was paused.
		if(faceIconChange) {
			onFaceThumbnailChange(faceChangeId) ;
			faceIconChange = false ;
		}		
		mPhotoLoader.resume();
		super.onResume();
	}	
	@Override
	public void onBackPressed() {
		backToHome();
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Photo loading pauses during a fling and resumes when scrolling is idle or touch-driven.
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
			mPhotoLoader.pause();
		}else {
			mPhotoLoader.resume();
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	
	private View.OnClickListener getMoreBroadcastListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {		
			getNewBroadcast(true, false);
		}
		
	};
	
	@Override
	public void onResult(int what, Response response) {
		if (what == 21) {
			if (response != null
					&& response.getResponseCode() == Response.ResponseCode.Succeed) {
				
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) response.getObj();
				// Both values are unboxed from Integer, so a missing key throws
				// NullPointerException.
				int isRefresh = (Integer) map.get("is_refresh");
				int feedSize = (Integer) map.get("feed_size");
				
				// A full page of 25 newer posts reloads only the first 25. A load-more returning
				// fewer than 25, such as 10, reloads all posts and drops the footer because no
				// older posts remain. Every other case reloads all posts.
				if(feedSize >= 25 && isRefresh == 0) {
					getFeedDataFromDb(true);
				} else if(feedSize < 25 && isRefresh == 1) {
					getFeedDataFromDb(false);
					friendBroadcastList.removeFooterView(getMoreBroadcast);
				}else{
					getFeedDataFromDb(false);
				}
				
				// After a refresh (0) the list scrolls to the top, once the adapter exists.
				if(isRefresh == 0) {
					if(adapter != null)
						friendBroadcastList.setSelection(0);
				}
			} else {
				showToast(getResources().getString(R.string.get_data_faild));
			}
		}else{
			super.onResult(what, response);
		}
	}

	/**
	 * Message 10003 triggers a silent refresh only while the screen is showing and is ignored
	 * otherwise. Other codes go to WoStatusHandler.
	 */
	private class MyHandler extends WoStatusHandler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10003:
				if(activityIsShowing){
					NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_BROADCAST);
					Intent intent = new Intent(ACTION);
					sendBroadcast(intent);
					haveNewBroadcast = false;
					
					//下拉刷新
					getNewBroadcast(false, true);
				}
				break;

			default:
				super.handleMessage(msg);

			}
		}
	}

	/**
	 * The status is mapped to a string and shown as a toast on the UI thread, whichever thread
	 * calls this.
	 */
	@Override
	public void notifyWeiboSend(BlogSendMsgManager.BlogSendStatus status) {
		final BlogSendMsgManager.BlogSendStatus blogSendStatus = status;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String strMessage = "";
				switch (blogSendStatus) {
				case SUCCESS:
					strMessage = BroadcastActivity.this.getString(R.string.synchronous_sina_success);
					break;
				case FAILD:
					strMessage = BroadcastActivity.this.getString(R.string.synchronous_sina_faild);
					break;
				case WEIBO_SAME:
					strMessage = BroadcastActivity.this.getString(R.string.blog_send_same);
					break;
				case WEIBO_PICTURE_SIZE:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_error_image_size);
					break;
				case WEIBO_ERROR_PICTURE_CODE:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_error_picture);
					break;
				case WEIBO_ERROR_CONTENT_NULL:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_error_content_isnull);
					break;
				case WEIBO_ERROR_IMAGETYPE:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_error_image_type);
					break;
				case WEIBO_ERROR_TEXT_LENGTH:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_error_content_isnull);
					break;
				case WEIBO_SUCCESS_ONE_IN_TWO:
					// The format arguments are the success count and the total, here 1 of 2.
					strMessage = BroadcastActivity.this.getString(R.string.weibo_warn_x_in_y_success,1,2);
					break;
				case WEIBO_SUCCESS_ONE_IN_THREE:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_warn_x_in_y_success,1,3);
					break;
				case WEIBO_SUCCESS_TWO_IN_THREE:
					strMessage = BroadcastActivity.this.getString(R.string.weibo_warn_x_in_y_success,2,3);
					break;
				default:
					strMessage = BroadcastActivity.this.getString(R.string.synchronous_sina_faild);
					break;
				}
				showToast(strMessage);
			}
		});
	}
	/**
	 * Passes the current list and maps to the adapter again, then redraws the list.
	 */
	protected void notifyDataSet() {
		if(adapter != null) {
			adapter.setData(feedList, contactInfoMap, originFeedMap, mPhotoLoader);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Drops the cached photo for that id and redraws, so the list reloads the image.
	 */
	protected void onFaceThumbnailChange(long id) {
		if(mPhotoLoader != null && adapter != null) {
			mPhotoLoader.clearByPhotoId(id) ;
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Listens for "com.lorremex.PHOTO_CLEAR". A missing woyou_id extra reads as -1 and is ignored.
	 * While paused, the id is kept for onResume.
	 */
	protected void registerFaceThumbnailBroadcast() {
		mFaceThumbnailObserver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long woYouId = intent.getLongExtra("woyou_id", -1);
				if (woYouId != -1) {
					if(!isPaused)
						onFaceThumbnailChange(woYouId) ;
					else {
						faceChangeId = woYouId ;
						faceIconChange = true ;
					}
				}
			}
		};
		registerReceiver(mFaceThumbnailObserver,
				new IntentFilter("com.lorremex.PHOTO_CLEAR"));
	}
}
