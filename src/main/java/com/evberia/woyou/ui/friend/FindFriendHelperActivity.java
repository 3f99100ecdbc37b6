/*
 * Shows the current user's friend and group request records as a list, loaded from the
 * friend-manager table and kept current by a content observer. onCreate inflates the layout,
 * registers the observer, builds the adapter from a database query and zeroes the unread count of
 * the helper conversation, which onStop repeats. Every table change schedules a delayed reload
 * through a handler, so a burst of changes collapses into one requery. getView sets icons, labels,
 * status text, colours and visible child views from each record's subservice type and status. Taps
 * open group or contact details, and a long press offers deletion after a confirmation dialog.
 */
package com.evberia.woyou.ui.friend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.group.GroupDetailActivity;
import com.evberia.woyou.ui.im.ChatTextParser;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.lorremex.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as both the click listener for the two title-bar buttons and the item-click listener for
 * the list, so both callbacks dispatch here on view id or list position.
 */
public class FindFriendHelperActivity extends BasicActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "FindFriendHelperActivity";
	private static final int MENU_DELETE_RECORD = 0;
	/**
	 * Output format for row times: getView parses the stored operate time with
	 * mCommonDateFormatter and reformats it with this pattern, which has no year.
	 */
	private SimpleDateFormat mDateFormatter = new SimpleDateFormat(
			"MM月dd日  HH:mm");
	/**
	 * Shared parser for the stored operate-time strings; its pattern comes from Constants.
	 */
	private SimpleDateFormat mCommonDateFormatter = Constants.MyDateFormat.TIMESTAMP_DF;

	private ListView mListView;
	private Button mMaybeKnowButton;
	private Button mBackButton;
	private TextView mTitle;
	/**
	 * Built in initView and rebuilt by the refresh handler if absent; the face callbacks started
	 * by getPhoto call notifyDataSetChanged on it.
	 */
	private FindFriendHelperAdapter mFriendManageAdapter;
	/**
	 * Set to this in initView, so onCreate must call initView before the database adapter lookup
	 * and clearUnReadMsg, which both read it.
	 */
	private Context mContext;
	/**
	 * Used only by the delete confirmation; obtained in onCreate after initView has set mContext.
	 */
	private FriendManagerDbAdapter mFriendManagerDbAdapter;

	/**
	 * The true flag also covers URIs below FRIENDMANAGER_URI, so a change to any of them reaches
	 * mObserver.onChange.
	 */
	private void registerObserver() {
		Log.debug(TAG, "registerObserver ----------->加朋友小助手 监听数据库表");
		getContentResolver().registerContentObserver(
				URIField.FRIENDMANAGER_URI, true, mObserver);
	}

	/**
	 * Called from onDestroy to balance the registration made in onCreate.
	 */
	private void unregisterObserver() {
		Log.debug(TAG, "unregisterObserver ---------->取消注册 加朋友小助手 监听数据库表");
		getContentResolver().unregisterContentObserver(mObserver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_friend_helper);
		// Registered before the first query, so a change made while the list loads still schedules
		// a reload.
		registerObserver();
		initView();
		mFriendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mContext);
		clearUnReadMsg();
	}

	/**
	 * Writes unreadMsg = 0 into the conversation row keyed by the current user id and the fixed id
	 * "007".
	 */
	public void clearUnReadMsg() {
		// 清除会话中，小助手相关的消息条数
		Log.debug(TAG, "clearUnReadMsg --------------->清空会话中，小助手相关的消息条数");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("unreadMsg", 0);
		ConversationDbAdapter
				.getInstance(mContext)
				.updateByConversationId(
						Config.getInstance().getUserid(),
						"007", params);
		Log.debug("Tagqz", "updateByConversationId==>17");
	}

	@Override
	protected void onStop() {
		// Clears again because records that arrive while this screen is visible can raise the
		// count after onCreate cleared it.
		clearUnReadMsg();
		super.onStop();
	}

	private void initView() {
		mContext = this;
		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(R.string.find_friend_helper);
		mBackButton = (Button) findViewById(R.id.left_button);
		mBackButton.setOnClickListener(this);
		mMaybeKnowButton = (Button) findViewById(R.id.right_button);
		mMaybeKnowButton.setText(getResources().getString(
				R.string.friend_maybe_konwn));
		mMaybeKnowButton.setVisibility(View.VISIBLE);
		mMaybeKnowButton.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.find_friend_helper_list);
		// The adapter must exist before getDataFromDB runs, because getPhoto's download callbacks
		// call notifyDataSetChanged on it.
		mFriendManageAdapter = new FindFriendHelperAdapter();
		mFriendManageAdapter.setData(getDataFromDB());
		mListView.setAdapter(mFriendManageAdapter);
		mListView.setOnItemClickListener(this);
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mListView);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After this, table changes no longer schedule reloads for this activity.
		unregisterObserver();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The left title button closes the screen; the right one opens
		// FindFriendResultListActivity with result_mode 0.
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			Intent intent = new Intent(this, FindFriendResultListActivity.class);
			intent.putExtra("result_mode", 0);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	// 从数据库中获取数据
	private ArrayList<FriendManagerModel> getDataFromDB() {
		// Returns the records stored for the current user id; getPhoto and getCount both accept a
		// null result.
		ArrayList<FriendManagerModel> friendHelperList = FriendManagerDbAdapter
				.getInstance(this)
				.queryAll(Config.getInstance().getUserid());
		// Downloads start before the list is returned, so rows appear first with default heads and
		// are redrawn as images arrive.
		getPhoto(friendHelperList);
		return friendHelperList;
	}

	/**
	 * Fetches a head image only for a record whose face URL is non-empty, is not a built-in system
	 * face and has no bytes yet, so records that already carry bytes are skipped.
	 */
	private void getPhoto(
			ArrayList<FriendManagerModel> friendHelperList) {
		if (friendHelperList != null) {
			for (final FriendManagerModel friendManager : friendHelperList) {
				String faceUrl = friendManager.getFaceUrl();
				if ((!StringUtil.isNullOrEmpty(faceUrl))
						&& !SystemFacesUtil.isSystemFaceUrl(faceUrl)
						&& friendManager.getFaceBytes() == null) {
					// One FaceManager per record. The listener captures that record, stores the
					// downloaded bytes in it on success and redraws the list. A failed response
					// leaves the record without bytes, so its default head stays.
					new FaceManager(this).getFace(new HttpDataListener() {
						@Override
						public void onResult(int action, Response response) {
							if (response.getResponseCode() == Response.ResponseCode.Succeed) {
								friendManager.setFaceBytes(response
										.getByteData());
								mFriendManageAdapter.notifyDataSetChanged();
							}
						}
					}, friendManager.getFriendUserId(), faceUrl, true);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.info(TAG, "onItemClick arg2" + position + "arg3" + id);
		FriendManagerModel fmm = (FriendManagerModel) mFriendManageAdapter
				.getItem(position);
		// Routing by subservice: own group applications open group details with the subservice
		// passed along. Received invitations and joined-group records also open group details.
		// Every other type opens contact details.
		if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue == fmm
				.getSubService()) {
			Intent groupIntent = new Intent();
			groupIntent.putExtra("group_id", fmm.getGroupId());
			groupIntent
					.putExtra(
							"friendhelp_subservice",
							FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue);
			groupIntent.setClass(this, GroupDetailActivity.class);
			startActivity(groupIntent);
		} else if ((FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue == fmm
				.getSubService())
				|| (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_JOINED.codeValue == fmm
						.getSubService())) {
			Intent groupIntent = new Intent();
			groupIntent.putExtra("group_id", fmm.getGroupId());
			groupIntent.setClass(this, GroupDetailActivity.class);
			// show_joinView is added only for an invitation whose status is 2; other invitations
			// and joined-group records open the plain group page.
			if ((FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue == fmm
					.getSubService()) && (fmm.getStatus() == 2)) {
				groupIntent.putExtra("show_joinView", true);
			}
			startActivity(groupIntent);
		} else {
			Intent intent = new Intent(this, ContactDetailsActivity.class);
			// contact_mode is 4 when checkIsBlack returns true for the friend and 1 otherwise.
			if (new ContactInfoManager().checkIsBlack(fmm.getFriendUserId())) {
				intent.putExtra("contact_mode", 4);
			} else {
				intent.putExtra("contact_mode", 1);
			}
			intent.putExtra("friend_woyou_id",
					fmm.getFriendUserId());
			intent.putExtra("group_id", fmm.getGroupId());
			intent.putExtra("friendhelp_subservice",
					fmm.getSubService());

			// Push-friend records pass their whole comma-separated reason, unparsed, as
			// push_contact_phone.
			if (FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue == fmm
					.getSubService()) {
				intent.putExtra(
						"push_contact_phone",
						fmm.getReason());
			}
			startActivity(intent);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		// The row position comes from the list's adapter menu info. Any other info type makes the
		// method return false without acting.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		switch (item.getItemId()) {
		case MENU_DELETE_RECORD:
			final FriendManagerModel friendManagerModel = (FriendManagerModel) mFriendManageAdapter
					.getItem(info.position);
			// Only records of this row's subservice type for this friend are deleted; the type is
			// passed as a one-element array.
			final int subservices[] = new int[] { friendManagerModel.getSubService() };
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.submit_delete)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.submit_delete)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// A return of -1 shows the failure toast, and any other value
									// counts as success. The list is not edited here; it changes
									// only when mObserver sees the table change and the delayed
									// reload runs.
									if (mFriendManagerDbAdapter
											.deleteByFriendUserId(
													Config.getInstance()
															.getUserid(),
													subservices,
													friendManagerModel
															.getFriendUserId()) == -1) {
										Toast.makeText(
												mContext,
												getResources()
														.getString(
																R.string.delete_fail),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												mContext,
												getResources()
														.getString(
																R.string.delete_success),
												Toast.LENGTH_SHORT).show();
									}
								}
							}).show();
			break;
		}
		// Returns the superclass result even after the delete item was handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.operation);
		// onContextItemSelected switches on this item id, MENU_DELETE_RECORD.
		menu.add(0, MENU_DELETE_RECORD, 0, R.string.delete_this_record);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Renders the helper records. It keeps the list by reference, so face bytes that getPhoto
	 * writes into a model show on the next notifyDataSetChanged without a new setData.
	 */
	private class FindFriendHelperAdapter extends BaseAdapter {

		private ArrayList<FriendManagerModel> conversationLists;

		public void setData(ArrayList<FriendManagerModel> lists) {
			// Keeps the reference as given; null is allowed and shows an empty list.
			conversationLists = lists;
		}

		@Override
		public int getCount() {
			return conversationLists != null ? conversationLists.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Expects a non-null list and a position below getCount.
			return conversationLists.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Every row reports id 0; the shown callers use the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Set true for the add-friend, be-added, common-friend and push-friend types; it picks
			// the contact or group default head at the end.
			boolean isPerson = false; 
			final FriendManagerModel friendHelperBean = conversationLists
					.get(position);
			ViewHolder viewHolder;
			// A row is inflated and its child views cached in a ViewHolder only on first use. A
			// recycled row reuses the holder, so any visibility, text or colour not reset below
			// keeps the previous row's value.
			if (convertView == null) {
				convertView = LinearLayout.inflate(mContext,
						R.layout.find_friend_helper_list_row, null);
				viewHolder = new ViewHolder();
				viewHolder.smalllogo = (ImageView) convertView
						.findViewById(R.id.small_logo_image);
				viewHolder.subservicetype = (TextView) convertView
						.findViewById(R.id.find_friend_helper_type);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.find_friend_helper_time);
				viewHolder.headImage = (ImageView) convertView
						.findViewById(R.id.find_friend_helper_image);
				viewHolder.nickName = (TextView) convertView
						.findViewById(R.id.find_friend_helper_nickname);
				viewHolder.status = (TextView) convertView
						.findViewById(R.id.find_friend_helper_status);
				viewHolder.groupname = (TextView) convertView
						.findViewById(R.id.find_friend_helper_groupname);
				viewHolder.helpergroup = (TextView) convertView
						.findViewById(R.id.find_friend_helper_group);
				viewHolder.add_again = (Button) convertView
						.findViewById(R.id.add_friend_again_btn);
				// The default re-add label is set only here, when the row is inflated.
				viewHolder.add_again
						.setText((R.string.friendmanager_add_again));
				viewHolder.reason = (TextView) convertView
						.findViewById(R.id.find_friend_helper_reason);
				viewHolder.group_name_below = (TextView) convertView
						.findViewById(R.id.find_friend_helper_groupname_below);
				viewHolder.group_vip=(TextView)convertView.findViewById(R.id.find_friend_vip_show);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
		// The VIP mark starts hidden on every bind and is shown below only for qualifying groups.
		viewHolder.group_vip.setVisibility(View.GONE);
			// The user id stands in for an empty nickname; for the two group-name views the group
			// id stands in for an empty group name.
			viewHolder
					.nickName
					.setText(StringUtil.isNullOrEmpty(friendHelperBean
							.getNickName()) ? friendHelperBean.getFriendUserId()
							: friendHelperBean.getNickName());
			viewHolder
					.groupname
					.setText(StringUtil.isNullOrEmpty(friendHelperBean
							.getGroupName()) ? friendHelperBean.getGroupId()
							: friendHelperBean.getGroupName());
			viewHolder.group_name_below
					.setText(StringUtil.isNullOrEmpty(friendHelperBean
							.getGroupName()) ? friendHelperBean.getGroupId()
							: friendHelperBean.getGroupName());
			// Looks up the group for every bound row that has a group id. The mark shows when the
			// stored group type is the system or tree type; the group-waiting and common-owner
			// branches hide it again.
			if(!StringUtil.isNullOrEmpty(friendHelperBean.getGroupId())){
				Log.info("Tagq", "StringUtil.isNullOrEmpty(friendHelperBean.getGroupId())");
				GroupInfoModel infoModel=GroupInfoDbAdapter.getInstance(mContext).queryByGroupId(Config.getInstance().getUserid(), friendHelperBean.getGroupId());
				if(infoModel!=null&&(infoModel.getGroupType()==GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue||infoModel.getGroupType()==GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue)){
					viewHolder.group_vip.setVisibility(View.VISIBLE);
				}
			}
			// Reparses the stored timestamp on every bind. A value that fails to parse only prints
			// the stack trace and leaves the time text unchanged.
			try {
				viewHolder.time.setText(mDateFormatter
						.format(mCommonDateFormatter
								.parse(friendHelperBean.getOperateTime())));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// 添加好友
			if (FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue == friendHelperBean
					.getSubService()) {
				isPerson = true;
				viewHolder.groupname.setVisibility(View.GONE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.subservicetype
						.setText(R.string.subservice_add_friend);
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_add_other);
				// 1.同意 2.拒绝 3、4、5.等待验证
				switch (friendHelperBean.getStatus()) {
				// An accepted request hides re-add and lets showOccasionView pick the text from
				// how the friend was added. A status outside 1 to 5 changes nothing in this
				// switch.
				case 1:
					viewHolder.add_again.setVisibility(View.GONE);
					showOccasionView(viewHolder, friendHelperBean);
					break;
				case 2:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_refuse);
					// Refused and waiting requests both offer re-add, handled by the click
					// listener set near the end of getView.
					viewHolder.add_again.setVisibility(View.VISIBLE);
					break;
				case 3:
				case 4:
				case 5:
					viewHolder.status
							.setText(R.string.friendmanager_add_wait);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.add_again.setVisibility(View.VISIBLE);
					viewHolder.status.setVisibility(View.VISIBLE);
					break;
				}
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue == friendHelperBean
					.getSubService()) {
				isPerson = true;
				viewHolder.groupname.setVisibility(View.GONE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_be_add);
				viewHolder.subservicetype.setText(R.string.subservice_be_add);
				// 1.同意 2.拒绝 3、4、5.等待验证
				switch (friendHelperBean.getStatus()) {
				case 1:
					viewHolder.reason.setVisibility(View.GONE);
					showOccasionView(viewHolder, friendHelperBean);
					break;
				case 2:
					viewHolder.reason.setVisibility(View.GONE);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_be_add_refuse);
					break;
				case 3:
				case 4:
				case 5:
					// With an empty reason only the generic request text shows. Otherwise the
					// reason is shown after passing through ChatTextParser.parseText.
					if (!StringUtil.isNullOrEmpty(friendHelperBean.getReason())) {
						viewHolder.reason.setVisibility(View.VISIBLE);
						viewHolder.reason.setText(ChatTextParser.parseText(
								friendHelperBean.getReason(), mContext));
						viewHolder.status
								.setText(R.string.friendmanager_auth_info);
					} else {
						viewHolder.reason.setVisibility(View.GONE);
						viewHolder.status
								.setText(R.string.friendmanager_apply_for_adding_friend);
					}
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					break;
				}
			}
			// 申请入群
			else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue == friendHelperBean
					.getSubService()) {
				// Status 3 shows re-add with its current label, while 4 and 5 show it relabelled
				// with add_group_again.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_add_group);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_apply);
				viewHolder.groupname.setVisibility(View.VISIBLE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				// 1。同意2。拒绝 3.等到验证
				switch (friendHelperBean.getStatus()) {
				case 1:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_agree_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_agree);
					viewHolder.add_again.setVisibility(View.GONE);
					break;
				case 2:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_refuse);
					viewHolder.add_again.setVisibility(View.GONE);

					break;
				case 3:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_wait);
					viewHolder.add_again.setVisibility(View.VISIBLE);

					break;
				case 4:
				case 5:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status.setText(R.string.status_waitting);
					viewHolder.add_again.setVisibility(View.VISIBLE);
					viewHolder.add_again.setText(R.string.add_group_again);
					break;
				}
			}
			// 等到入群
			else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue == friendHelperBean
					.getSubService()) {
				// Statuses 3 to 5 show the applicant's reason: status 3 passes it through
				// ChatTextParser, while 4 and 5 show it as plain text.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_be_add_group);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_waitting);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.groupname.setVisibility(View.VISIBLE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.helpergroup.setVisibility(View.VISIBLE);
				viewHolder.group_vip.setVisibility(View.GONE); 
				// 1。同意2。拒绝 3.等到验证
				switch (friendHelperBean.getStatus()) {
				case 1:
					viewHolder.reason.setVisibility(View.GONE);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_agree_color));
					viewHolder.status
							.setText(R.string.friendmanager_be_add_group_agree);
					break;
				case 2:
					viewHolder.reason.setVisibility(View.GONE);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_be_add_group_refuse);
					break;
				case 3:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status.setText(R.string.reason_be_add);
					viewHolder.reason.setVisibility(View.VISIBLE);
					viewHolder.reason.setText(ChatTextParser.parseText(
							friendHelperBean.getReason(), mContext));
					break;
				case 4:
				case 5:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status.setText(R.string.reason_be_add);
					viewHolder.reason.setVisibility(View.VISIBLE);
					viewHolder.reason.setText(friendHelperBean.getReason());
					break;
				}
			}
			// 群邀请
			else if (FriendManagerModel.SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue == friendHelperBean
					.getSubService()) {
				// Invitation rows never show re-add or the reason; only the status text and colour
				// follow the status.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_group_default);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_be_invite);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.groupname.setVisibility(View.VISIBLE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.status.setVisibility(View.VISIBLE);
				// 1.同意 2.拒绝 3、4、5.等待验证
				switch (friendHelperBean.getStatus()) {
				case 1:
					viewHolder.reason.setVisibility(View.GONE);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_agree_color));
					viewHolder.status
							.setText(R.string.friendmanager_invite_agree);
					break;
				case 2:
					viewHolder.reason.setVisibility(View.GONE);
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_invite_refuse);
					break;
				case 3:
				case 4:
				case 5:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status
							.setText(R.string.friendmanager_invite_wait);
					viewHolder.reason.setVisibility(View.GONE);
					break;
				}
			}
			// 群成员邀请
			else if (FriendManagerModel.SubserviceType.SUBSERVICE_INVITE_REGISTER.codeValue == friendHelperBean
					.getSubService()) {
				// 不显示处理界面
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_JOINED.codeValue == friendHelperBean
					.getSubService()) {
				// Laid out like the group-apply rows apart from the type label and the status-1
				// text. The re-add click listener has no branch for this type.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_add_group);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_already);
				viewHolder.groupname.setVisibility(View.VISIBLE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				// 1。同意2。拒绝 3.等到验证
				switch (friendHelperBean.getStatus()) {
				case 1:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_agree_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_sucess);
					viewHolder.add_again.setVisibility(View.GONE);
					break;
				case 2:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_refuse_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_refuse);
					viewHolder.add_again.setVisibility(View.GONE);

					break;
				case 3:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status
							.setText(R.string.friendmanager_add_group_wait);
					viewHolder.add_again.setVisibility(View.VISIBLE);

					break;
				case 4:
				case 5:
					viewHolder.status.setTextColor(getResources().getColor(
							R.color.status_waitting_color));
					viewHolder.status.setText(R.string.status_waitting);
					viewHolder.add_again.setVisibility(View.VISIBLE);
					viewHolder.add_again.setText(R.string.add_group_again);
					break;
				}
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_COMMON_OWNER.codeValue == friendHelperBean
					.getSubService()) {
				// Shows the group name below the nickname instead of in the title line, with fixed
				// success text in the agree colour whatever the status.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_group_default);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_common);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.groupname.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				viewHolder.status.setTextColor(getResources().getColor(
						R.color.status_agree_color));
				viewHolder.group_name_below.setVisibility(View.VISIBLE);
				viewHolder.group_vip.setVisibility(View.GONE);
				viewHolder.status
						.setText(mContext
								.getResources()
								.getString(
										R.string.friendmanager_message_group_add_success));
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_COMMON_SELF.codeValue == friendHelperBean
					.getSubService()) {
				// Like the owner variant, but the group name shows in the title line and the
				// nickname is hidden.
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_group_default);
				viewHolder.subservicetype
						.setText(R.string.subservice_group_common);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.groupname.setVisibility(View.VISIBLE);
				viewHolder.nickName.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				viewHolder.status.setTextColor(getResources().getColor(
						R.color.status_agree_color));
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.status
						.setText(mContext
								.getResources()
								.getString(
										R.string.friendmanager_message_group_add_success_self));
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue == friendHelperBean
					.getSubService()) {
				isPerson = true;
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.groupname.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				// Common-friend rows always go through showOccasionView, which sets their icon and
				// type label when the occasion code is "1" or empty.
				showOccasionView(viewHolder, friendHelperBean);
			} else if (FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue == friendHelperBean
					.getSubService()) {
				isPerson = true;
				// Set before the reason is parsed, so any status text chosen below shows in the
				// waiting colour.
				viewHolder.status.setTextColor(getResources().getColor(
						R.color.status_waitting_color));
				// The reason is a comma-separated record. A first field of 6 shows the contact
				// phone prefix followed by field 2, and a first field of 4 shows field 2 alone.
				// Both fall back to field 3 when field 2 is empty. For example "6,x,13800,y" shows
				// the phone prefix followed by 13800. Any other first field leaves the status text
				// as it was. A field the record lacks reads as empty.
				String[] reason = friendHelperBean.getReason().split(",");
				if (!StringUtil.isNullOrEmpty(reasonField(reason, 0))
						&& reasonField(reason, 0).equals("6")) {
					if (!StringUtil.isNullOrEmpty(reasonField(reason, 2))) {
						viewHolder.status
								.setText(mContext.getResources().getString(
										R.string.contact_phone)
										+ reasonField(reason, 2));
					} else {
						viewHolder.status.setText(reasonField(reason, 3));
					}
				} else if (!StringUtil.isNullOrEmpty(reasonField(reason, 0))
						&& reasonField(reason, 0).equals("4")) {
					if (!StringUtil.isNullOrEmpty(reasonField(reason, 2))) {
						viewHolder.status.setText(reasonField(reason, 2));
					} else {
						viewHolder.status.setText(reasonField(reason, 3));
					}
				}
				viewHolder.groupname.setVisibility(View.GONE);
				viewHolder.group_name_below.setVisibility(View.GONE);
				viewHolder.helpergroup.setVisibility(View.GONE);
				viewHolder.reason.setVisibility(View.GONE);
				viewHolder.add_again.setVisibility(View.GONE);
				viewHolder.nickName.setVisibility(View.VISIBLE);
				viewHolder.smalllogo
						.setBackgroundResource(R.drawable.ic_friend_default);
				viewHolder.subservicetype
						.setText(R.string.subservice_push_friend);
			}
			int defaultHeadImageID;
			if (isPerson) {
				defaultHeadImageID = R.drawable.default_contact_icon;
			} else {
				defaultHeadImageID = R.drawable.default_group_head_icon;
			}
			// A new listener is set on every bind, so a recycled button acts on the record now
			// shown, not on the one the row was inflated for. Only the add-friend and group-apply
			// types act on a click.
			viewHolder.add_again.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 加好友
					if (FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue == friendHelperBean
							.getSubService()) {
						Log.debug(TAG, "========再次加好友========");
						// Sends the request again to the same user id with the reason stored with
						// the earlier request.
						WoYouApp.getContext().doAddFriend(
								friendHelperBean.getFriendUserId(),
								friendHelperBean.getReason());
					} else if (FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue == friendHelperBean
							.getSubService()) {
						// 加群
						Log.debug(TAG, "========再次加入群========");
						final String userSysId = Config.getInstance()
								.getUserid();
						// Reads the current user's own contact record, with the user id as both
						// owner and friend id, for the description and display name the join call
						// needs.
						ContactInfoModel cim = ContactInfoDbAdapter
								.getInstance(mContext)
								.queryByFriendSysIdWithPrivate(userSysId,
										userSysId);
						GroupManager.getInstance().joinGroup(
								cim.getDescription(), cim.getDisplayName(),
								2,
								2,
								friendHelperBean.getReason(),
								friendHelperBean.getGroupId(), true, null);
					}
				}
			});
			// Hands showFace the record's URL, any bytes getPhoto has stored and the default image
			// chosen from isPerson.
			FaceManager.showFace(viewHolder.headImage,
					friendHelperBean.getFaceUrl(),
					friendHelperBean.getFaceBytes(), defaultHeadImageID, 42, 42);
			return convertView;
		}

		/**
		 * Example: "4,a,," splits into only two fields because String.split drops trailing empty
		 * strings, so indexes 2 and 3 both return "" instead of throwing.
		 */
		private String reasonField(String[] fields, int index) {
			return index < fields.length ? fields[index] : "";
		}

		/**
		 * Reads an occasion code from the record's group id field. "1" or empty gives the agreed
		 * text in the agree colour, plus the icon and label for common-friend records. "4", "3"
		 * and "2" set their own label, icon and success text. Any other code changes only the
		 * status colour, to nickname_color.
		 */
		private void showOccasionView(ViewHolder viewHolder,
				FriendManagerModel friendHelperBean) {
			String addFriendSuccessOccasion = friendHelperBean.getGroupId();
			if ("1".equals(addFriendSuccessOccasion)
					|| StringUtil.isNullOrEmpty(addFriendSuccessOccasion)) {
				if (FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue == friendHelperBean
						.getSubService()) {
					viewHolder.smalllogo
							.setBackgroundResource(R.drawable.ic_friend_default);
					viewHolder.subservicetype
							.setText(R.string.subservice_friend_common);
				}
				viewHolder.status.setTextColor(getResources().getColor(
						R.color.status_agree_color));
				viewHolder.status.setText(R.string.friendmanager_be_add_agree);
			} else {
				if ("4".equals(addFriendSuccessOccasion)) {
					viewHolder.subservicetype
							.setText(R.string.find_by_location_title);
					viewHolder.smalllogo
							.setBackgroundResource(R.drawable.ic_friend_add_by_location);
					viewHolder.status
							.setText(R.string.friendmanager_add_location_success);

				} else if ("3".equals(addFriendSuccessOccasion)) {
					// Code "3" sets the nickname again with the same fallback getView uses. It
					// formats the group name field into the success string, turning null or empty
					// into "".
					String s = StringUtil.isNullOrEmpty(friendHelperBean
							.getNickName()) ? friendHelperBean.getFriendUserId()
							: friendHelperBean.getNickName();
					viewHolder.nickName.setText(s);
					viewHolder.subservicetype
							.setText(R.string.find_by_contactfriend_title);
					viewHolder.smalllogo
							.setBackgroundResource(R.drawable.find_by_id);
					String contactName = friendHelperBean.getGroupName();
					if (StringUtil.isNullOrEmpty(contactName)) {
						contactName = "";
					}
					viewHolder.status
							.setText(getString(
									R.string.friendmanager_add_contact_success,
									contactName));

				} else if ("2".equals(addFriendSuccessOccasion)) {
					viewHolder.subservicetype
							.setText(R.string.find_by_sms_title);
					viewHolder.smalllogo
							.setBackgroundResource(R.drawable.ic_friend_add_by_sms);
					viewHolder.status
							.setText(R.string.friendmanager_add_sms_success);
				}
				viewHolder.status.setTextColor(getResources().getColor(
						R.color.nickname_color));
			}
		}
	}

	/**
	 * Holds one row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		/**
		 * 头像
		 */
		private ImageView headImage;

		/**
		 * 昵称
		 */
		private TextView nickName;

		/**
		 * 头像上的小图标
		 */
		private ImageView smalllogo;
		private TextView time;
		private TextView subservicetype;
		private TextView status;
		/***
		 * 群只显示群名称
		 */
		private TextView groupname;
		/***
		 * 申请入群
		 */
		private TextView helpergroup;
		private TextView group_name_below;
		private TextView group_vip;
		private Button add_again;
		private TextView reason;
	}

	/**
	 * Debounces reloads: each change cancels any pending REFRESH_UI and schedules a new one 3000
	 * ms later. Changes at 0 s, 1 s and 2 s therefore cause one reload at 5 s. The Handler is
	 * built during field initialisation, on the thread that creates the activity, and onChange
	 * runs on that handler.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			Log.debug(TAG, "onChange ---------> 小助手 数据库变化,更新界面");
			mFindFriendRefreshUI.removeMessages(REFRESH_UI);
			mFindFriendRefreshUI.sendEmptyMessageDelayed(REFRESH_UI, 3 * 1000);
		};
	};

	/**
	 * Message code shared by mObserver and mFindFriendRefreshUI.
	 */
	private static final int REFRESH_UI = 10;

	/**
	 * Requeries the table, which also restarts face downloads for records without bytes. It then
	 * swaps the new list into the adapter and sets the adapter on the list again.
	 */
	private Handler mFindFriendRefreshUI = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_UI:
				if (mFriendManageAdapter == null) {
					mFriendManageAdapter = new FindFriendHelperAdapter();
				}
				mFriendManageAdapter.setData(getDataFromDB());
				mFriendManageAdapter.notifyDataSetChanged();
				mListView.setAdapter(mFriendManageAdapter);
				break;
			}
		};
	};
}
