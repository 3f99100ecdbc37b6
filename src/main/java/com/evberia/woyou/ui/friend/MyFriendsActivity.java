package com.evberia.woyou.ui.friend;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.SystemPlugin;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.ui.basic.SafeViewFlipper;
import com.evberia.woyou.ui.blog.SelectBlogActivity;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.email.EmailListActivity;
import com.evberia.woyou.ui.im.ChatActivity;
import com.evberia.woyou.ui.sm.SmsListActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的好友: the friends tab of FriendTabActivity. The friends are shown either as an A-Z list
 * (with search row and letter bar) or grouped by their contact sections, as the preference
 * "myfriends_is_shown_by_AZ" says; FriendTabActivity switches between the two through the
 * ChangeViewHandler registered with WoYouApp.
 * <p>
 * The list comes from ContactInfoManager (GET_FRIEND_LIST): first what the database holds, then
 * the server's answer. Other screens ask for a refresh with setNeedFresh (from the server) or
 * setNeedFreshFromDb (from the database only), which is done the next time this screen shows;
 * a change to the stored friends (a friend request accepted) is read from the database too.
 * Above the friends, under "系统工具", the A-Z list shows the fixed rows (SystemPlugin), each
 * opening its helper.
 */
public class MyFriendsActivity extends QuickActivity implements View.OnClickListener,
		PhotoLoader.ContactPhotoLoaderListener {

	private static final String TAG = "MyFriendsActivity";

	/** 默认分组（我的好友）的ID, which cannot be managed */
	private static final String DEFAULT_SECTION_ID = "0";

	/** 创建分组的请求码 */
	private static final int REQUEST_CREATE_SECTION = 0;

	/** 列表页与分组页在 ViewFlipper 中的位置 */
	private static final int PAGE_AZ = 0;
	private static final int PAGE_SECTION = 1;

	/** 下次显示时联网刷新好友列表 */
	private static boolean sNeedFresh = false;

	/** 下次显示时从数据库重新读取好友列表 */
	private static boolean sNeedFreshFromDb = false;

	private SafeViewFlipper mViewFlipper;

	private ExpandableListView mSectionListView;

	private FriendListAdapter mFriendListAdapter = new FriendListAdapter();

	private SectionAdapter mSectionAdapter = new SectionAdapter();

	private PhotoLoader mPhotoLoader;

	private ChangeViewHandler mChangeViewHandler;

	private boolean mIsShownByAZ = true;

	private Handler mHandler = new Handler();

	/**
	 * 好友表有变化（如好友请求被对方接受后存入的好友）: re-read the database shortly after, at once
	 * while shown, else the next time this screen shows.
	 */
	private ContentObserver mFriendsObserver = new ContentObserver(mHandler) {

		@Override
		public void onChange(boolean selfChange) {
			// Set first, so a change seen while paused is still read in onResume. Removing the
			// pending run before posting merges a burst of changes into one read, one second after
			// the last.
			sNeedFreshFromDb = true;
			mHandler.removeCallbacks(mRefreshFromDb);
			if (!isPaused) {
				mHandler.postDelayed(mRefreshFromDb, 1000);
			}
		}
	};

	private Runnable mRefreshFromDb = new Runnable() {

		@Override
		public void run() {
			// Cleared here so the next onResume does not read the database again.
			sNeedFreshFromDb = false;
			showSections(new ContactInfoManager(MyFriendsActivity.this).getContactSectionModelDataFromDb());
		}
	};

	/** 所有分组（含各自的好友） */
	private List<ContactSectionModel> mSections = new ArrayList<ContactSectionModel>();

	/** 所有好友 */
	private List<ContactInfoModel> mFriends = new ArrayList<ContactInfoModel>();

	/** 系统工具: type, text and picture of each fixed row, in the order shown */
	private static final int[][] PLUGINS = {
			{ SystemPlugin.TYPE_WOYOU_SEC, R.string.woyou_sec, R.drawable.icon_secretary },
			{ SystemPlugin.TYPE_FIND_FRIEND_SEC, R.string.find_friend_sec, R.drawable.icon_find_friend },
			{ SystemPlugin.TYPE_FRIEND_COMMEND, R.string.friend_maybe_konwn, R.drawable.maybe_known },
			{ SystemPlugin.TYPE_BLOG_SEC, R.string.blog_sec, R.drawable.icon_sina },
			{ SystemPlugin.TYPE_EMAIL_SEC, R.string.email_tile, R.drawable.icon_email },
			{ SystemPlugin.TYPE_SM_SEC, R.string.sm_sec, R.drawable.sm_helper } };

	private List<SystemPlugin> mPlugins = new ArrayList<SystemPlugin>();

	/**
	 * 设置下次显示时是否联网刷新好友列表
	 */
	public static void setNeedFresh(boolean needFresh) {
		// The flag is static, so it can be set while this screen does not exist. onResume reads
		// and clears it.
		sNeedFresh = needFresh;
	}

	/**
	 * 设置下次显示时是否从数据库重新读取好友列表
	 */
	public static void setNeedFreshFromDb(boolean needFreshFromDb) {
		sNeedFreshFromDb = needFreshFromDb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfriends);

		mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52,
				PhotoLoader.SOURCE_TYPE_FRIEND, this);
		// Each PLUGINS row is {type, text, picture}. The display name is the text, which is what
		// the search matches.
		for (int[] plugin : PLUGINS) {
			SystemPlugin row = new SystemPlugin(plugin[0], plugin[1], plugin[2]);
			row.setDisplayName(getString(plugin[1]));
			mPlugins.add(row);
		}

		initView();

		mChangeViewHandler = new ChangeViewHandler();
		((WoYouApp) getApplication()).setHandler(mChangeViewHandler);

		// The database's list shows first, the server's follows.
		sNeedFresh = false;
		// Both flags are cleared because requestFriendList already answers from the database and
		// then the server; a flag left set would reload again in the onResume that follows.
		sNeedFreshFromDb = false;
		requestFriendList();
		// Registered after the first request. onDestroy removes it together with any pending
		// refresh.
		getContentResolver().registerContentObserver(URIField.CONTACTINFO_URI, false, mFriendsObserver);
	}

	private void initView() {
		mViewFlipper = (SafeViewFlipper) findViewById(R.id.flipper);

		mListView = (ListView) findViewById(R.id.listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows that are neither a friend nor a plugin, such as the 系统工具 header, do nothing
				// on click.
				Object obj = mFriendListAdapter.getItem(position);
				if (obj instanceof ContactInfoModel) {
					showFriendDetails((ContactInfoModel) obj);
				} else if (obj instanceof SystemPlugin) {
					openPlugin((SystemPlugin) obj);
				}
			}
		});

		mSectionListView = (ExpandableListView) findViewById(R.id.group_list);
		mSectionListView.setAdapter(mSectionAdapter);
		mSectionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				showFriendDetails(mSectionAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		// The section list pauses photo loading while it flings.
		mSectionListView.setOnScrollListener(this);

		findViewById(R.id.add_contact_section).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The preference decides the page on each resume; ChangeViewHandler only switches it while
		// this instance is the app's handler.
		mIsShownByAZ = isShownByAZ();
		updateViewWhenSwitch();
		if (sNeedFresh) {
			Log.debug(TAG, "联网刷新好友列表");
			sNeedFresh = false;
			// A server request answers from the database first, so it also covers a pending
			// database refresh.
			sNeedFreshFromDb = false;
			requestFriendList();
		} else if (sNeedFreshFromDb) {
			Log.debug(TAG, "从数据库刷新好友列表");
			sNeedFreshFromDb = false;
			showSections(new ContactInfoManager(this).getContactSectionModelDataFromDb());
		}
		// Photo loading runs only while shown; onPause pauses it.
		mPhotoLoader.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mPhotoLoader.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mFriendsObserver);
		mHandler.removeCallbacks(mRefreshFromDb);
		mPhotoLoader.stop();
		WoYouApp app = (WoYouApp) getApplication();
		// Clears the app's handler only if it is still this one, so a newer instance's handler
		// stays.
		if (app.getHandler() == mChangeViewHandler) {
			app.setHandler(null);
		}
	}

	@Override
	public void onBackPressed() {
		backToHome();
	}

	/**
	 * 获取好友列表: the cached sections are answered first, then the server's.
	 */
	private void requestFriendList() {
		new ContactInfoManager(this).send(this, null, ContactInfoManager.GET_FRIEND_LIST, null, true);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSucceedResult(int action, Response response) {
		// Called once for the cached sections and again for the server's. A null object keeps the
		// current list.
		if (action == ContactInfoManager.GET_FRIEND_LIST && response.getObj() != null) {
			showSections((List<ContactSectionModel>) response.getObj());
		}
	}

	/**
	 * 显示分组及好友
	 */
	private void showSections(List<ContactSectionModel> sections) {
		// Null counts as no sections. mFriends flattens all sections in order: sections of 3 and 2
		// friends give 5 entries, and a section with a null list adds none.
		mSections = sections != null ? sections : new ArrayList<ContactSectionModel>();
		mFriends = new ArrayList<ContactInfoModel>();
		for (ContactSectionModel section : mSections) {
			if (section.getFriendList() != null) {
				mFriends.addAll(section.getFriendList());
			}
		}
		Log.debug(TAG, "sections: " + mSections.size() + ", friends: " + mFriends.size());
		// Both pages are refreshed from the same data: updateView for the A-Z list, notify for the
		// sections.
		updateView(mFriends);
		mSectionAdapter.notifyDataSetChanged();
	}

	private boolean isShownByAZ() {
		return getSharedPreferences().getBoolean(FriendTabActivity.KEY_VIEW_TYPE, true);
	}

	private void updateViewWhenSwitch() {
		mViewFlipper.setDisplayedChild(mIsShownByAZ ? PAGE_AZ : PAGE_SECTION);
	}

	/**
	 * 查看好友详情; a blacklisted friend opens in blacklist mode.
	 */
	private void showFriendDetails(ContactInfoModel friend) {
		boolean isBlack = new ContactInfoManager(this).checkIsBlack(friend.getFriendUserId());
		Intent intent = new Intent(this, ContactDetailsActivity.class);
		intent.putExtra(ContactDetailsActivity.BUNDLE_FRIEND_WOYOU_ID, friend.getFriendUserId());
		intent.putExtra(ContactDetailsActivity.BUNDLE_CONTACT_MODE, isBlack ? 4 : 2);
		startActivity(intent);
	}

	/**
	 * 打开系统工具: the secretary's chat, the find-friend helper, people you may know, the weibo
	 * home, the e-mail helper or the SMS helper.
	 */
	private void openPlugin(SystemPlugin plugin) {
		Intent intent;
		switch (plugin.getType()) {
		case SystemPlugin.TYPE_WOYOU_SEC:
			intent = ChatActivity.getConversationIntent(this, Constants.CommonJid.WOYOU_SECRETARY, ConstIM.ChatType.TYPE_1TO1);
			break;
		case SystemPlugin.TYPE_FIND_FRIEND_SEC:
			intent = new Intent(this, FindFriendHelperActivity.class);
			break;
		case SystemPlugin.TYPE_FRIEND_COMMEND:
			intent = new Intent(this, FindFriendResultListActivity.class);
			intent.putExtra(FindFriendResultListActivity.BUNDLE_MODE, FindFriendResultListActivity.MODE_MAYBE_KNOWN);
			break;
		case SystemPlugin.TYPE_BLOG_SEC:
			intent = new Intent(this, SelectBlogActivity.class);
			break;
		case SystemPlugin.TYPE_EMAIL_SEC:
			intent = new Intent(this, EmailListActivity.class);
			break;
		// Any type not listed above, TYPE_SM_SEC among them, opens the SMS helper.
		default:
			intent = new Intent(this, SmsListActivity.class);
			break;
		}
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_contact_section:
			// 创建分组: name first, then the members chosen from all friends.
			ContactSectionNameActivity.startContactSectionNameActivity(this, null, mFriends,
					REQUEST_CREATE_SECTION);
			break;
		default:
			break;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Photos are not loaded during a fling; any other scroll state resumes loading.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			mPhotoLoader.pause();
		} else {
			mPhotoLoader.resume();
		}
	}

	@Override
	public void onPhotoLoaded() {
	}

	@Override
	protected QuickAdapter getQuickAdapter() {
		return mFriendListAdapter;
	}

	/** 系统工具 and its rows first, then the friends A-Z. */
	@Override
	protected List<Object> generateDisplayList(List<? extends BaseContactModel> list) {
		// Order: the 系统工具 header, the fixed rows in PLUGINS order, then the friends as
		// BaseContactUtil arranges them.
		List<Object> display = new ArrayList<Object>();
		display.add(getString(R.string.system_tools));
		display.addAll(mPlugins);
		display.addAll(BaseContactUtil.contactListForDisplay(list));
		return display;
	}

	@Override
	protected String[] getLetterArray() {
		// Copied into an ArrayList because the list from Arrays.asList cannot grow. The 系统工具 entry
		// goes in at position 1, after the base array's first entry.
		List<String> letters = new ArrayList<String>(Arrays.asList(super.getLetterArray()));
		letters.add(1, getString(R.string.system_tools));
		return letters.toArray(new String[letters.size()]);
	}

	/**
	 * 好友行: photo, name, signature and, for a friend of the home region (reachable by the SMS
	 * helper), the SMS mark.
	 */
	private View getFriendItemView(BaseContactModel item, View convertView) {
		ContactInfoViewHolder holder;
		// A recycled view without a ContactInfoViewHolder tag is inflated anew rather than reused.
		if (convertView == null || !(convertView.getTag() instanceof ContactInfoViewHolder)) {
			convertView = LinearLayout.inflate(this, R.layout.myfriend_friend_items, null);
			holder = new ContactInfoViewHolder();
			holder.mItemView = convertView.findViewById(R.id.item);
			holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);
			holder.mDisplayName = (TextView) convertView.findViewById(R.id.display_name);
			holder.mSignature = (TextView) convertView.findViewById(R.id.friend_signature);
			holder.mChoose = (ImageView) convertView.findViewById(R.id.friend_choose);
			holder.mIdItemView = convertView.findViewById(R.id.friend_item);
			holder.mSms = (ImageView) convertView.findViewById(R.id.sms);
			convertView.setTag(holder);
		} else {
			holder = (ContactInfoViewHolder) convertView.getTag();
		}
		holder.mDisplayName.setText(item.getDisplayName());
		// Every field is set on each bind, since a recycled view may have shown another row.
		holder.mChoose.setVisibility(View.GONE);
		holder.mIdItemView.setVisibility(View.GONE);
		if (item instanceof SystemPlugin) {
			holder.mSignature.setText(null);
			holder.mSms.setVisibility(View.GONE);
			// The loader is called with 0 for this photo first; the plugin's picture is set after
			// that call.
			mPhotoLoader.loadPhoto(holder.mPhoto, 0);
			holder.mPhoto.setImageResource(((SystemPlugin) item).getPicResId());
			return convertView;
		}
		ContactInfoModel friend = (ContactInfoModel) item;
		holder.mSignature.setText(friend.getSignature());
		// homeLocation 1 shows the SMS mark; any other value hides it.
		holder.mSms.setVisibility(friend.getHomeLocation() == 1 ? View.VISIBLE : View.GONE);
		// The loader takes the id as a long. A non-numeric friendUserId shows the default picture
		// instead.
		try {
			holder.mPhoto.setTag(PhotoLoader.SOURCE_TYPE_FRIEND);
			mPhotoLoader.loadPhoto(holder.mPhoto, Long.parseLong(friend.getFriendUserId()));
		} catch (NumberFormatException e) {
			Log.warn(TAG, "friendUserId not numeric: " + friend.getFriendUserId());
			holder.mPhoto.setImageResource(R.drawable.default_contact_icon);
		}
		return convertView;
	}

	/**
	 * 切换好友列表的显示方式 (FriendTabActivity.CHANGEDLIST / CHANGEDEXPAND)
	 */
	public class ChangeViewHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FriendTabActivity.CHANGEDLIST:
				mIsShownByAZ = true;
				updateViewWhenSwitch();
				break;
			case FriendTabActivity.CHANGEDEXPAND:
				mIsShownByAZ = false;
				updateViewWhenSwitch();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * Views of one friend row (myfriend_friend_items), shared with the choosing lists.
	 */
	public static class ContactInfoViewHolder {

		public View mItemView;

		public ImageView mPhoto;

		public TextView mDisplayName;

		public TextView mSignature;

		public ImageView mChoose;

		public View mIdItemView;

		public ImageView mSms;
	}

	/**
	 * A-Z 好友列表
	 */
	private class FriendListAdapter extends QuickAdapter {

		@Override
		public View getItemView(int position, View convertView, ViewGroup parent) {
			return getFriendItemView((BaseContactModel) getDisplayList().get(position), convertView);
		}

		@Override
		public boolean isMatched(Object item, String key) {
			// A friend matches on any of its names, its signature or its id, and a plugin only on
			// its display name. Anything else, such as a header, never matches.
			if (item instanceof ContactInfoModel) {
				ContactInfoModel friend = (ContactInfoModel) item;
				return Match.match(key
						, friend.getDisplayName()
						, friend.getSignature()
						, friend.getNickName()
						, friend.getFriendUserId()
						, friend.getSpellName()
						, friend.getInitialName()
						, friend.getDisplaySpellName());
			}
			return item instanceof SystemPlugin && Match.match(key, ((SystemPlugin) item).getDisplayName());
		}
	}

	/**
	 * 分组好友列表
	 */
	private class SectionAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return mSections.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A section with a null list has no children, so getChild is only asked for lists that
			// exist.
			List<ContactInfoModel> friends = mSections.get(groupPosition).getFriendList();
			return friends != null ? friends.size() : 0;
		}

		@Override
		public ContactSectionModel getGroup(int groupPosition) {
			return mSections.get(groupPosition);
		}

		@Override
		public ContactInfoModel getChild(int groupPosition, int childPosition) {
			return mSections.get(groupPosition).getFriendList().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, which change when showSections replaces the data.
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Group rows are reused, so every view below is set again on each bind, the manage
			// listener included.
			if (convertView == null) {
				convertView = LinearLayout.inflate(MyFriendsActivity.this,
						R.layout.myfriend_grouping_item, null);
			}
			final ContactSectionModel section = getGroup(groupPosition);
			ImageView indicator = (ImageView) convertView.findViewById(R.id.indicator);
			TextView name = (TextView) convertView.findViewById(R.id.friend_grouping_name);
			TextView count = (TextView) convertView.findViewById(R.id.friend_count);
			ImageView manage = (ImageView) convertView.findViewById(R.id.friend_grouping_manage);

			indicator.setImageResource(isExpanded ? R.drawable.myfriend_group_down_arrow_click
					: R.drawable.myfriend_group_right_arrow_click);
			name.setText(section.getName());
			// Uses getChildrenCount, so a section with a null list shows 0.
			count.setText(getString(R.string.count, getChildrenCount(groupPosition)));
			// The default section cannot be managed and shows no manage button.
			if (DEFAULT_SECTION_ID.equals(section.getContactSectionId())) {
				manage.setVisibility(View.GONE);
			} else {
				manage.setVisibility(View.VISIBLE);
				manage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 分组管理: rename, members, group message, delete.
						ContactSectionManagerActivity.startContactSectionManagerActivity(
								MyFriendsActivity.this, section, mFriends);
					}
				});
			}
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			return getFriendItemView(getChild(groupPosition, childPosition), convertView);
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
