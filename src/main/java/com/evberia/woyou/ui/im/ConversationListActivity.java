/*
 * Shows the signed-in user's recent conversations as a list. The list is rebuilt from the
 * conversation table on each resume and, while the screen is not paused, three seconds after the
 * last change notice on the conversation URI. getDataFromDB reorders unread rows, moves unread
 * group-tip rows into groupTipsList for showGroupTips to show as dialogs, attaches each row's
 * contact or group object and sets the title's unread count. ConversationAdapter then draws each
 * row by its conversation type. Taps open a screen chosen by type, and long presses offer delete,
 * clear, quit or close actions behind a confirm dialog. The top-right button picks members either
 * to open a one-to-one chat or to create a group, whose creation result arrives in onResponse.
 */
package com.evberia.woyou.ui.im;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ConversationModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.email.EmailListActivity;
import com.evberia.woyou.ui.email.EmailManager;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.friend.FindFriendHelperActivity;
import com.evberia.woyou.ui.friend.FindFriendResultListActivity;
import com.evberia.woyou.ui.group.GroupSearchActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.evberia.woyou.ui.sm.SmsListActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UIUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.toast.ToastManager;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConversationListActivity extends BasicActivity implements View.OnClickListener, AdapterView.OnItemClickListener, GroupListener, HttpDataListener {
	/**
	 * Tag passed to every Log call in this class.
	 */
	private String TAG = "ConversationListActivity";
	/**
	 * Registered in onCreate on the conversation URI and unregistered in onDestroy.
	 */
	private ContentObserver mContentObserver;
	private ContentResolver mContentResolver;
	private ListView mListView;
	private ConversationAdapter mConversationAdapter;
	private Activity mContext;
	private TextView titleCount;
	/**
	 * Unread type-10 conversations that getDataFromDB takes out of the list; refilled on each call
	 * and read by showGroupTips.
	 */
	private List<ConversationModel> groupTipsList;
	/**
	 * Listens for the "group_join_getGroupList" action; each broadcast asks GroupManager to fetch
	 * the group list.
	 */
	private GetGroupListBroadcastReceiver groupBroadcastReceiver;
	/**
	 * Request code given to the member chooser; onActivityResult only acts on results that carry
	 * it.
	 */
	public static final int REQUEST_CODE = 1;
	public static final String MEMBER_ACCOUNT = "member_account";
	/**
	 * Message code for the delayed list reload sent by the content observer.
	 */
	private static final int REFRESH_UI = 10;
	/**
	 * One {JID, nickname} pair per chosen member, filled in onActivityResult and read in
	 * onResponse when the group has been created, so it must not change between those two calls.
	 */
	private List<String[]> memberAccounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run first because the observer and mContentResolver below rely on mContext,
		// which init sets.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_list);
		init();
		// Giving mRefreshUI to the observer makes onChange run on that handler's thread.
		mContentObserver = new ContentObserver(mRefreshUI) {
			@Override
			public void onChange(boolean selfChange) {
				// Changes made while paused are ignored here, because onResume reloads the list
				// anyway.
				if (!isPaused) {
					// Dropping the pending message before posting a new one debounces bursts:
					// changes at 0 s and 1 s give a single reload at 4 s.
					mRefreshUI.removeMessages(REFRESH_UI);
					mRefreshUI.sendEmptyMessageDelayed(REFRESH_UI, 3000);
				}
			}
		};
		mContentResolver = mContext.getContentResolver();
		// notifyForDescendants is false, so only notifications on this exact URI trigger a reload.
		mContentResolver.registerContentObserver(URIField.CONVERSATION_URI, false, mContentObserver);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("group_join_getGroupList");
		groupBroadcastReceiver = new GetGroupListBroadcastReceiver();
		registerReceiver(groupBroadcastReceiver, intentFilter);
	}

	private void init() {
		// Set before any other step, since the adapter and the observer setup use mContext.
		mContext = this;
		titleCount = (TextView) findViewById(R.id.title);
		findViewById(R.id.left_button).setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.conversation_list);
		findViewById(R.id.right_layout).setOnClickListener(this);
		// Needed for long presses on rows to reach onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(mListView);
		mConversationAdapter = new ConversationAdapter();
		mListView.setAdapter(mConversationAdapter);
		mListView.setOnItemClickListener(this);
	}

	private void initData() {
		// getDataFromDB also refreshes the title count and groupTipsList as side effects.
		mConversationAdapter.setData(getDataFromDB());
		mListView.setAdapter(mConversationAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The order matters: showGroupTips reads groupTipsList, which getDataFromDB refills.
		initData();
		showGroupTips();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the unread-mail result that EmailManager holds when this screen goes away.
		EmailManager.clearUnreadMailNumResult();
		if (mContentObserver != null) {
			mContentResolver.unregisterContentObserver(mContentObserver);
		}
		if (groupBroadcastReceiver != null) {
			unregisterReceiver(groupBroadcastReceiver);
		}
	}

	/**
	 * Built with the no-argument constructor while the activity is constructed, so it uses that
	 * thread's looper and reloads run there.
	 */
	private Handler mRefreshUI = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REFRESH_UI:
				initData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and non-null result data are needed before the chosen list is
		// read.
		if (requestCode == REQUEST_CODE && data != null) {
			List<ContactInfoModel> chatbarMemberList = (List<ContactInfoModel>) data.getExtras().getSerializable("EXTRA_FILTER_LIST");
			if (chatbarMemberList != null) {
				// A single chosen member opens a one-to-one chat directly and no group is created.
				if (chatbarMemberList.size() == 1) {
					Intent intent = ChatActivity.getConversationIntent(mContext, chatbarMemberList.get(0).getFriendUserId(), ConstIM.ChatType.TYPE_1TO1);
					startActivity(intent);
				} else if (chatbarMemberList.size() > 1) {
					// The list is reused but cleared, so members from an earlier pick do not leak
					// into this invite.
					if (memberAccounts == null) {
						memberAccounts = new ArrayList<String[]>();
					} else {
						memberAccounts.clear();
					}
					// Looks up the user's own profile (own id as both owner and friend id) so that
					// the user's nickname leads the group name.
					ContactInfoModel myDetailsInfo = ContactInfoDbAdapter.getInstance(this).queryByFriendSysIdWithPrivate(
							Config.getInstance().getUserid(), Config.getInstance().getUserid());
					StringBuilder charbarMemerName = new StringBuilder();
					if (myDetailsInfo != null) {
						charbarMemerName.append(myDetailsInfo.getNickName());
					}
					// Each member adds a {JID, nickname} pair for the invite and appends
					// ",nickname" to the name.
					for (ContactInfoModel model : chatbarMemberList) {
						memberAccounts.add(new String[] { UriUtil.buildXmppJidNoWo(model.getFriendUserId()), model.getNickName()});
						charbarMemerName.append(",").append(model.getNickName());
					}
					// The string resource prefix plus names such as "Me,Ann,Bob" is passed to
					// StringUtil.subString with 20 to bound the group name.
					String groupName = StringUtil.subString(getResources().getString(R.string.charbar_default_name) + charbarMemerName, 20);

					GroupInfoModel groupInfoModel = new GroupInfoModel();
					groupInfoModel.setGroupName(groupName);
					groupInfoModel.setGroupType(GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue);
					groupInfoModel.setGroupSort(0);
					// Creation runs asynchronously, and its outcome comes back to onResponse as
					// Action.CreateGroup.
					showProgressDialog(R.string.create_chatbar);
					GroupManager.getInstance().createGroup(groupInfoModel, this);
				}
			}

		}
	}

	/**
	 * 弹出删除确认对话框
	 * 
	 * @param conversationBean
	 */
	private void conversationDelete(final ConversationModel conversationBean) {
		// A null model opens no dialog.
		if (conversationBean != null) {
			int submitText = R.string.submit_delete;
			showConfirmDialog(submitText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Group-send rows (type 3) are removed by their last message id, not by
					// conversation id.
					if (conversationBean.getConversationType() == 3) {
						ConversationDbAdapter.getInstance(mContext).deleteByMsgId(Config.getInstance().getUserid(), conversationBean.getLastMsgId());
					} else {
						// 判断会话对方是否是非好友，如果非好友，则把非好友也清空
						if (ContactInfoDbAdapter.contactNoFriend(mContext, Config.getInstance().getUserid(), conversationBean.getConversationId())) {
							// For a non-friend counterpart only the contact record is deleted in
							// this branch; the conversation row is deleted by id only in the
							// friend branch.
							ContactInfoDbAdapter.getInstance(mContext).deleteByFriendUserId(Config.getInstance().getUserid(), conversationBean.getConversationId());
						} else {
							ConversationDbAdapter.getInstance(mContext).deleteByConversationId(Config.getInstance().getUserid(),
									conversationBean.getConversationId(), conversationBean.getConversationType());
						}

					}
					Log.info(TAG, "删除会话_conversationDelete==>");
				}
			});
		}
	}

	/**
	 * 退出聊吧
	 * 
	 * @param ginfon
	 */
	private void conversationQuitTalk(final GroupInfoModel ginfon) {
		// A group without an id returns silently, without a dialog.
		if (ginfon == null || ginfon.getGroupId() == null) {
			return;
		}
		int submitText = R.string.exit_chatbar_info;
		showConfirmDialog(submitText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The network is checked when the user confirms, not when the dialog opens;
				// offline shows a toast and sends nothing.
				if (!ConnectionChangedReceiver.isNet()) {
					ToastManager.showToast(R.string.quit_chatbar_fail_bynet);
				} else {
					// The reply goes to onResponse, which handles only Action.CreateGroup.
					GroupManager.getInstance().quitGroup(ginfon.getGroupId(), ConversationListActivity.this);
				}
				Log.debug(TAG, "退出聊吧_conversationQuitTalk==》");

			}
		});
	}

	/**
	 * 删除会话，并关闭聊吧
	 * 
	 * @param ginfon
	 */
	private void conversationDelAndClose(final GroupInfoModel ginfon) {
		// Same guard as for quitting: no group or no group id means no dialog.
		if (ginfon == null || ginfon.getGroupId() == null) {
			return;
		}

		int submitText = R.string.close_chatbar_info;

		showConfirmDialog(submitText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!ConnectionChangedReceiver.isNet()) {
					ToastManager.showToast(R.string.close_chatbar_fail_bynet);
				} else {
					// Sends the fixed reason "delete group" along with the group id.
					GroupManager.getInstance().deleteGroup(ginfon.getGroupId(), "delete group", ConversationListActivity.this);// 删除会话并关闭聊天室
				}
				Log.info(TAG, "删除会话并关闭聊吧_conversationDelAndClose==>");
			}
		});
	}

	/**
	 * Clears a group's local messages and blanks its conversation row while keeping the
	 * membership; there is no network check because both steps write only to the local database.
	 */
	private void conversationEmptyTalk(final GroupInfoModel ginfon) {
		if (ginfon == null || ginfon.getGroupId() == null) {
			return;
		}
		int submitText = R.string.empty_chatbar_info;
		showConfirmDialog(submitText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes the stored group messages for this user and group.
				GroupMessageDbAdapter.getInstance(ConversationListActivity.this).deleteByGroupId(Config.getInstance().getUserid(), ginfon.getGroupId());
				Map<String, Object> groupSessionMap = new HashMap<String, Object>();
				// These values blank the row's last message and unread count; msgType 1 makes
				// getView show the now empty content text instead of a type label.
				groupSessionMap.put("msgContent", "");
				groupSessionMap.put("msgId", "");
				groupSessionMap.put("msgSequence", "");
				groupSessionMap.put("lastMsgStatus", 5);
				groupSessionMap.put("msgType", 1);
				groupSessionMap.put("msgTime", "");
				groupSessionMap.put("unreadMsg", 0);
				int result = ConversationDbAdapter.getInstance(ConversationListActivity.this).updateByConversationId(Config.getInstance().getUserid(),
						ginfon.getGroupId(), groupSessionMap);// 更新群组会话
				Log.info(TAG, "清空聊吧信息_conversationEmptyTalk==>" + result);
			}
		});
	}

	/**
	 * Draws one row per ConversationModel from the data source that initData sets.
	 */
	private class ConversationAdapter extends BaseListAdapter {
		@Override
		public int getCount() {
			// A null data source is treated as zero rows.
			return getDataSrc() != null ? getDataSrc().size() : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row view is inflated only when there is no recycled one; its child views are
			// cached in a ViewHolder tag.
			if (convertView == null) {
				convertView = LinearLayout.inflate(mContext, R.layout.conversation_list_row, null);
				viewHolder = new ViewHolder();
				viewHolder.headImage = (ImageView) convertView.findViewById(R.id.conversation_head);
				viewHolder.unreadNumber = (TextView) convertView.findViewById(R.id.conversation_number);
				viewHolder.name = (TextView) convertView.findViewById(R.id.conversation_name);
				viewHolder.content = (TextView) convertView.findViewById(R.id.conversation_content);
				viewHolder.msgType = (TextView) convertView.findViewById(R.id.conversation_lastmessage_type);
				viewHolder.time = (TextView) convertView.findViewById(R.id.conversation_time);
				viewHolder.status = (TextView) convertView.findViewById(R.id.conversation_status);
				viewHolder.vip = (TextView) convertView.findViewById(R.id.conversation_vip_show); // 企业号标记
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.headImage.setTag(Integer.valueOf(position));
			// Reset on every bind because a recycled view may still show the mark from another
			// row.
			viewHolder.vip.setVisibility(View.GONE); // 企业号标记
			final ConversationModel cb = (ConversationModel) getDataSrc().get(position);
			int conversationType = cb.getConversationType();
			// Types 5, 6, 7 and 11 use a fixed label and icon and need no lookup.
			if (conversationType == 5) {
				viewHolder.name.setText(R.string.woyou_sec);
				viewHolder.headImage.setImageResource(R.drawable.icon_secretary);
			} else if (conversationType == 6) {
				viewHolder.name.setText(R.string.find_friend_sec);
				viewHolder.headImage.setImageResource(R.drawable.icon_find_friend);
			} else if (conversationType == 7) {
				viewHolder.name.setText(R.string.email_tile);
				viewHolder.headImage.setImageResource(R.drawable.icon_email);
			} else if (conversationType == 11) {
				viewHolder.name.setText(R.string.sm_sec);
				viewHolder.headImage.setImageResource(R.drawable.sm_helper);
			} else if (conversationType == 3) {
				// Example: receivers ["Ann","Bob"] give the group_send text plus ":Ann,Bob" once
				// the trailing comma is removed; with no names only the text and the colon remain.
				StringBuffer stringBuffer = new StringBuffer(getResources().getString(R.string.group_send)).append(":");
				List<String> names = cb.getReceiversName();
				if (names != null && !names.isEmpty()) {
					for (String str : names) {
						stringBuffer.append(str).append(",");
					}
					stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				}
				viewHolder.name.setText(stringBuffer.toString());
				viewHolder.headImage.setImageResource(R.drawable.icon_1vn);
			} else if (conversationType == 8) { // 入口小助手
				int resId = R.string.init_tips_find_group;
				int drawbleId = R.drawable.icon_app;
				if ("-1".equals(cb.getConversationId())) {
					resId = R.string.init_tips_be_found;
					drawbleId = R.drawable.icon_contact;
				} else if ("-2".equals(cb.getConversationId())) {
					resId = R.string.init_tips_find_friend;
					drawbleId = R.drawable.icon_find_friend;
				}
				viewHolder.name.setText(resId);
				viewHolder.headImage.setImageResource(drawbleId);
			} else {
				// Other types use the object attached in getDataFromDB; name and icon are reset
				// first because the view may be recycled.
				Object model = cb.getObj();
				viewHolder.name.setText("");
				viewHolder.headImage.setImageResource(R.drawable.default_contact_icon);
				// With no local data, a contact query with action 20 is sent on every bind until a
				// reload finds the contact that onResult stores.
				if (model == null) { // 本地没有对方信息，向服务器查询
					HashMap<String, Object> sendData = new HashMap<String, Object>();
					List<String> ids = new ArrayList<String>();
					ids.add(cb.getConversationId());
					sendData.put("list", ids);
					sendData.put("contactType", 3);
					new ContactInfoManager().send(ConversationListActivity.this, null, 20, sendData, false);
				} else if (model instanceof ContactInfoModel) {
					ContactInfoModel cim = (ContactInfoModel) model;
					viewHolder.name.setText(cim.getDisplayName());
					// The key joins the section id and the face URL, so a new face URL gives a new
					// cache entry.
					String cacheKey = "conversationlist_" + ((ContactInfoModel) model).getContactSectionId() + "_"
							+ ((ContactInfoModel) model).getFaceUrl();
					new ImageLoader(viewHolder.headImage, mListView).load(mContext, model, Cache.TYPE.CONVERSATION_LIST_ACTIVITY, cacheKey,
							ImageLoader.TYPE.DEFAULT);
				} else if (model instanceof GroupInfoModel) {
					viewHolder.headImage.setImageResource(R.drawable.default_group_head_icon);
					GroupInfoModel gim = (GroupInfoModel) model;
					viewHolder.name.setText(gim.getGroupName());
					// Session groups first load an image keyed on the concatenated group ids and
					// face URLs of their members, which getDataFromDB attached.
					if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(gim.getGroupTypeString())) {
						StringBuffer cacheKey = new StringBuffer();
						if (gim.getGroupMembers() != null) {
							for (GroupMemberModel temp : gim.getGroupMembers()) {
								cacheKey.append(temp.getGroupId()).append(temp.getMemberFaceUrl());
							}
						}
						new ImageLoader(viewHolder.headImage, mListView).load(mContext, model, Cache.TYPE.CONVERSATION_LIST_ACTIVITY, !"".equals(cacheKey) ? cacheKey
								.toString() : "", ImageLoader.TYPE.DEFAULT);
					}
					// System and tree groups also show the vip mark; both branches load the group
					// face keyed on group id and face URL.
					if (gim.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue || gim.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue) {
						viewHolder.vip.setVisibility(View.VISIBLE);
						String cacheKey = "conversationlist_" + ((GroupInfoModel) model).getGroupId() + "_" + ((GroupInfoModel) model).getFaceUrl();
						new ImageLoader(viewHolder.headImage, mListView).load(mContext, model, Cache.TYPE.CONVERSATION_LIST_ACTIVITY, cacheKey, ImageLoader.TYPE.DEFAULT);
					} else {
						String cacheKey = "conversationlist_" + ((GroupInfoModel) model).getGroupId() + "_" + ((GroupInfoModel) model).getFaceUrl();
						new ImageLoader(viewHolder.headImage, mListView).load(mContext, model, Cache.TYPE.CONVERSATION_LIST_ACTIVITY, cacheKey, ImageLoader.TYPE.DEFAULT);
					}
				}
			}
			// The unread badge is shown only for a count above zero.
			if (cb.getUnReadmsg() > 0) {
				viewHolder.unreadNumber.setVisibility(View.VISIBLE);
				viewHolder.unreadNumber.setText(String.valueOf(cb.getUnReadmsg()));
			} else {
				viewHolder.unreadNumber.setVisibility(View.GONE);
			}
			// Time and status text come from MessageUtils for every row type.
			viewHolder.time.setText(MessageUtils.getFormatTime(mContext, cb.getLastTime()));
			String statusStr = MessageUtils.getTypeString(mContext, cb.getLastMsgType(), cb.getLastMsgStatus());
			viewHolder.status.setText(statusStr);
			// Types 1, 3, 4 and 6 show the content text, 99 shows a fixed unknown label, and any
			// other type shows the label that getDataFromDB stored with setMsgType.
			if (cb.getLastMsgType() == 1 || cb.getLastMsgType() == 3
					|| cb.getLastMsgType() == 4 || cb.getLastMsgType() == 6) {
				viewHolder.content.setVisibility(View.VISIBLE);
				viewHolder.msgType.setVisibility(View.GONE);
				viewHolder.content.setText(cb.getLastMsgContent());
			} else if (cb.getLastMsgType() == 99) {
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.msgType.setVisibility(View.VISIBLE);
				viewHolder.msgType.setText(R.string.unknown_type);
			} else {
				viewHolder.content.setVisibility(View.GONE);
				viewHolder.msgType.setVisibility(View.VISIBLE);
				viewHolder.msgType.setText(cb.getMsgType());
			}
			return convertView;
		}

		/**
		 * Caches the row's child views so that recycled rows skip findViewById.
		 */
		private class ViewHolder {
			private ImageView headImage;
			private TextView unreadNumber;
			private TextView name;
			private TextView msgType;
			private TextView content;
			private TextView time;
			private TextView status;
			private TextView vip;
		}
	}

	@Override
	public void onBackPressed() {
		// Back calls backToHome instead of the default back handling.
		backToHome();
	}

	/**
	 * 获取db中所有最近聊天者的数据
	 * 
	 * @return
	 */
	private List<ConversationModel> getDataFromDB() {
		// Created on first use and cleared on every call, so tips from an earlier load are not
		// kept.
		if (groupTipsList == null) {
			groupTipsList = new ArrayList<ConversationModel>();
		}
		groupTipsList.clear();
		// Loads all conversations for the current user id.
		List<ConversationModel> list = ConversationDbAdapter.getInstance(mContext).queryAllConversation(Config.getInstance().getUserid());
		int total = 0;
		List<ConversationModel> highPriorityList = new ArrayList<ConversationModel>();
		if (list != null && list.size() > 0) {

			int size = list.size();
			ConversationModel cb = null;
			// Walking backward keeps list.remove(i) from shifting indices not yet visited.
			for (int i = size - 1; i >= 0; i--) {
				cb = list.get(i);
				int unreadMsg = cb.getUnReadmsg();
				// Only rows with unread messages are moved; the others stay in place.
				if (unreadMsg > 0) {
					int conversationType = cb.getConversationType();
					// 首先把申请入群消息和被拉入群消息排序在前面
					if (conversationType == 5) {
						// Example: unread type 5 at indices 2 and 7 and type 6 at 3 and 8 give
						// [5@2, 5@7, 6@8, 6@3]; type 5 keeps its order at the front and type 6 is
						// reversed.
						highPriorityList.add(0, cb);
						list.remove(i);
					} else if (conversationType == 6) {
						highPriorityList.add(cb);
						list.remove(i);
					} else if (conversationType == 10) {
						groupTipsList.add(cb);
						list.remove(i);
						// Unread group tips leave the list and do not count toward the title
						// total.
						unreadMsg = 0;
					}
				}
				// The total includes the moved type 5 and 6 rows.
				total = total + unreadMsg;
			}

			// Moved rows go to the top of the list.
			list.addAll(0, highPriorityList);

			for (ConversationModel temp : list) {

				int itemConversationType = temp.getConversationType();
				// These types are drawn from fixed resources in getView; other types get their
				// contact or group object here.
				switch (itemConversationType) {
					case 3:
					case 5:
					case 6:
					case 7:
					case 8:
					case 11:
						break;
					default:
						Object obj = MessageUtils.getContactInfoByJID(mContext, temp.getConversationId(), temp.getConversationType());
						if (obj != null && obj instanceof GroupInfoModel) {// 单独处理归整的会话数据
							GroupInfoModel gi = (GroupInfoModel) obj;
							// Session groups also get their member list, which getView uses for
							// the image cache key.
							if (GroupInfoModel.GroupType.GROUP_TYPE_SESSION.codeName.equals(gi.getGroupTypeString())) {
								List<GroupMemberModel> gmms = GroupMemberDbAdapter.getInstance(mContext).queryByGroupId(Config.getInstance().getUserid(),
										gi.getGroupId());
								((GroupInfoModel) obj).setGroupMembers(gmms);
							}
						}
						temp.setObj(obj);
						break;
				}
				int lastMsgType = temp.getLastMsgType();
				// These types match getView's content or unknown cases; any other type gets a
				// label looked up by last message id.
				switch (lastMsgType) {
					case 1:
					case 3:
					case 4:
					case 6:
					case 99:
						break;
					default:
						String msgType = MessageUtils.getMessageTypeString(mContext, temp.getLastMsgId());
						temp.setMsgType(msgType);
						break;
				}
			}

		}

		// Shows the count-formatted title when total is above zero, otherwise the plain tab label.
		if (total > 0) {
			titleCount.setText(String.format(getResources().getString(R.string.conversation_count), total));
		} else {
			titleCount.setText(getResources().getString(R.string.tab_talkLabel));
		}

		return list;
	}

	/**
	 * 显示群的提示信息
	 */
	private void showGroupTips() {
		// Local to this call and keyed by conversation id, so duplicate ids in the list open only
		// one dialog.
		final HashMap<String, String> showingTips = new HashMap<String, String>();
		if (groupTipsList != null && groupTipsList.size() > 0) {
			for (final ConversationModel cm : groupTipsList) {
				if (!showingTips.containsKey(cm.getConversationId())) {
					showingTips.put(cm.getConversationId(), cm.getConversationId());
					AlertDialog dialog = UIUtil.getNoResponseAlertDialog(mContext, cm.getLastMsgContent());
					// The dialog cannot be cancelled; confirming deletes the conversation row,
					// which fires the observer and reloads the list.
					dialog.setCancelable(false);
					dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							ConversationDbAdapter.getInstance(mContext).deleteByConversationId(Config.getInstance().getUserid(), cm.getConversationId(),
									cm.getConversationType());
							showingTips.remove(cm.getConversationId());
						}
					});
					dialog.show();
				}
			}
		}
	}

	// 创建聊吧
	@Override
	public void onClick(View v) {
		// Opens the member chooser with all contacts in A–Z order; its result returns through
		// onActivityResult with REQUEST_CODE.
		if (v.getId() == R.id.right_layout) {
			ChooseMemberActivity.startChooseMemberActivity(this, null, null,
					ContactInfoDbAdapter.getInstance(this).queryAllWithAZ(Config.getInstance().getUserid()), ChooseMemberActivity.TYPE_CONVERSATION_CREATE_CHATBAR, true,
					REQUEST_CODE, 0, false, null, 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes straight into the adapter's current data source.
		ConversationModel cb = (ConversationModel) (mConversationAdapter.getDataSrc().get(position));
		Intent intent;
		String conversationId = cb.getConversationId();
		int conversationType = cb.getConversationType();
		if (conversationType == 6) {// 跳转到找朋友小助手
			Log.debug(TAG, "=====跳转到找朋友小助手页面=======");
			intent = new Intent(this, FindFriendHelperActivity.class);
			startActivity(intent);
		} else if (conversationType == 3) {// 群发消息
			Log.debug(TAG, "=====跳转到群发页面=========");
			// Group-send rows open by last message id, and the extra marks the send as an existing
			// one.
			intent = TogetherSendChatActivity.getConversationIntent(mContext, cb.getLastMsgId(), ConstIM.ChatType.TYPE_TOGETHER_SEND);
			intent.putExtra("isNewTogetherSend", false);
			startActivity(intent);
		} else if (conversationType == 7) {// 超邮
			Log.debug(TAG, "=== 跳转到超邮小助手页面=====");
			intent = new Intent(this, EmailListActivity.class);
			startActivity(intent);
		} else if (conversationType == 11) {
			Log.debug(TAG, "===跳转到短信小助手页面====");
			intent = new Intent(this, SmsListActivity.class);
			startActivity(intent);
		} else if (conversationType == 8) {// CTW入口小助手
			Log.debug(TAG, "====使用向导=========");
			intent = new Intent();
			// Ids "-1", "-2" and "-3" pick settings, friend search results or group search.
			if ("-1".equals(conversationId)) {// 被找到
				intent.setClass(mContext, SettingsActivity.class);
			} else if ("-2".equals(conversationId)) {// 勾搭
				intent.setClass(mContext, FindFriendResultListActivity.class);
				intent.putExtra("result_mode", 0);
			} else if ("-3".equals(conversationId)) {// 进圈子
				intent.setClass(mContext, GroupSearchActivity.class);
				intent.putExtra("search_mode", 2);
			}
			startActivity(intent);

			// The guide row is deleted once its screen is opened, so it is shown only until first
			// use.
			ConversationDbAdapter.getInstance(mContext).deleteByMsgId(Config.getInstance().getUserid(), cb.getLastMsgId());// 删除此会话向导记录

		} else {
			Log.debug(TAG, "=====跳转到聊天页面=========");
			// chatType stays 0 for types other than 1 and 2, and Bulletin stays empty unless set
			// below.
			int chatType = 0;
			String Bulletin = "";
			if (conversationType == 2) {// 聊吧
				GroupInfoModel model = GroupInfoDbAdapter.getInstance(mContext).queryByGroupId(Config.getInstance().getUserid(), conversationId);
				if (model != null) {
					// An NVN group maps to chat type 2 and any other group type to 1; a group not
					// found locally also gets 2.
					if (GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue == model.getGroupType()) {// 1:N
						chatType = 2;
					} else {
						chatType = 1;// 折叠聊吧
					}
					// Refresh is needed for type-1 chats and for system groups with no stored
					// bulletin.
					boolean needUpdate = ((chatType == 1) || (GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue == model.getGroupType() && StringUtil
							.isNullOrEmpty(model.getGroupBulletin())));
					// If any unread message comes from a sender missing from the local member ids,
					// page 1 of the member list is requested.
					if (needUpdate && cb.getUnReadmsg() > 0) {// 1/3聊吧 点击未读消息记录请求群成员,可能会遗漏无法下载头像
						List<GroupMessageModel> unReadList = GroupMessageDbAdapter.getInstance(mContext).queryAllUnreadMessageByGroupId(
								Config.getInstance().getUserid(), conversationId);
						if (unReadList != null && unReadList.size() > 0) {
							boolean updateGroupInfo = false;
							List<String> membetIdList = GroupMemberDbAdapter.getInstance(mContext).queryMemberIdListByGroupIdNoUnion(
									Config.getInstance().getUserid(), conversationId);
							if (membetIdList != null) {
								for (GroupMessageModel groupMessageModel : unReadList) {
									if (!membetIdList.contains(groupMessageModel.getMemberUserId())) {
										updateGroupInfo = true;
										break;
									}
								}
							}
							if (updateGroupInfo) {

								GroupManager.getInstance().getMemberList(conversationId, 1, Var.GROUP_PAGE_SIZE, null);

							}
							// An unread last message of type 6 supplies the notice text.
							if (cb.getLastMsgType() == 6 && cb.getUnReadmsg() > 0) {
								Bulletin = cb.getLastMsgContent();
							}
						}
					} else {
						Log.info(TAG, "No updateGroupInfo");
						// Without a refresh, a system group's stored bulletin is passed as the
						// notice.
						if ((GroupInfoModel.GroupType.GROUPTYPE_SYSTEM.codeValue == model.getGroupType() && !StringUtil.isNullOrEmpty(model
								.getGroupBulletin()))) {
							Bulletin = model.getGroupBulletin();
						}
					}
				} else {
					chatType = 2;
				}

			} else if (conversationType == 1) {// 单人聊天
				ContactInfoModel infoModel = ContactInfoDbAdapter.getInstance(mContext).queryByFriendUserIdNoUnion(Config.getInstance().getUserid(),
						conversationId);
				if (infoModel != null) {
					// Friend type 2, or no local contact at all, opens the chat with type 5;
					// onResult stores fetched unknown contacts as type 2.
					if (infoModel.getFriendType() == 2) {// 陌生人
						chatType = 5;
					}
				} else {
					chatType = 5;
				}
			}

			intent = ChatActivity.getConversationIntent(mContext, conversationId, chatType);
			// The notice extra is added only when there is text.
			if (!StringUtil.isNullOrEmpty(Bulletin)) {
				intent.putExtra("NoticeString", Bulletin);
				Log.info(TAG, "!StringUtil.isNullOrEmpty(bulletin)");
			}
			startActivity(intent);
		}

	}

	@Override
	public void onResponse(Action action, int statusCode, Object obj) {
		// Only group creation results are handled; other actions are ignored.
		if (action == Action.CreateGroup) {
			if (statusCode == 0) {
				GroupInfoModel groupInfo = (GroupInfoModel) obj;
				// Own profile supplies the inviter's nickname and face URL, or empty strings if it
				// is not found.
				ContactInfoModel cim = ContactInfoDbAdapter.getInstance(mContext).queryByFriendSysIdWithPrivate(Config.getInstance().getUserid(),
						Config.getInstance().getUserid());

				int result = GroupManager.getInstance().inviteMember(groupInfo.getGroupId(), cim != null ? cim.getNickName() : "",
						cim != null ? cim.getFaceUrl() : "", memberAccounts, getResources().getString(R.string.group_invite_reason), this);
				// Opens the new group with chat type 2, the same type onItemClick uses for NVN
				// groups.
				if (result == 0) {
					Intent intent = ChatActivity.getConversationIntent(this, groupInfo.getGroupId(), 2);
					startActivity(intent);
				} else {
					ToastManager.showToast(R.string.create_chatbar_faild);
				}
			} else {
				// A nonzero status is turned into a message by ErrorCodeUtil and shown as a toast.
				String errInfo = ErrorCodeUtil.getXmppErrInfo(String.valueOf(statusCode));
				ToastManager.showToast(errInfo);
			}
		}
	}

	private class GetGroupListBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refetches the group list on every matching broadcast, whatever the intent carries.
			GroupManager.getInstance().getGroupList();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.debug(TAG,"===onCreateContextMenu=====");
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info;
		// Menu info that is not adapter info leaves the menu empty.
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		ConversationModel cm = (ConversationModel) mConversationAdapter.getItem(info.position);
		if (cm != null) {
			menu.setHeaderTitle(R.string.operation);
			MenuInflater inflater = getMenuInflater();
			// In an NVN group the owner gets the close menu and other members the quit menu; other
			// group types get the general menu, and a group missing locally gets only the header.
			if (2 == cm.getConversationType()) {
				// 群的操作 删除会话并关闭群聊(群创建者) 退群（非创建者）
				GroupInfoModel ginfon = GroupInfoDbAdapter.getInstance(this).queryByGroupId(Config.getInstance().getUserid(), cm.getConversationId());
				if (ginfon != null) {
					if (ginfon.getGroupType() == GroupInfoModel.GroupType.GROUPTYPE_NVN.codeValue) {
						if (ginfon.getAffiliation().equals(GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName)) {
							inflater.inflate(R.menu.conversation_chat_owner, menu);
						} else {
							inflater.inflate(R.menu.conversation_chat_other, menu);
						}
					} else {
						inflater.inflate(R.menu.conversation_item, menu);
					}
				}
			} else {
				inflater.inflate(R.menu.conversation_item, menu);
			}
		}
	}

	// 长按处理
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean dealed = false;
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return dealed;
		}
		// The position is checked against the current count because the list may have reloaded
		// after the menu opened.
		if (mConversationAdapter.getCount() > info.position) {
			ConversationModel cm = (ConversationModel) mConversationAdapter.getItem(info.position);
			if (cm != null) {
				// Looked up for every item; for non-group rows it is null, and the group actions
				// then return early on their null check.
				GroupInfoModel ginfon = GroupInfoDbAdapter.getInstance(ConversationListActivity.this).queryByGroupId(Config.getInstance().getUserid(),
						cm.getConversationId());
				switch (item.getItemId()) {
					case R.id.conversation_empty_talk:
						conversationEmptyTalk(ginfon);
						break;
					case R.id.conversation_quit_talk:
						conversationQuitTalk(ginfon);
						break;
					case R.id.conversation_delandclose_talk:
						conversationDelAndClose(ginfon);
						break;
					case R.id.conversation_delete:
						conversationDelete(cm);
						break;
					default:
						break;
				}
				// Any non-null row reports the item as handled, even when the id matches no case.
				dealed = true;
			}
		}
		return dealed;
	}

	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		// Action 20 answers the contact query that getView sends for rows with no local data.
		if (action == 20) {
			List<ContactInfoModel> list = (List<ContactInfoModel>) response.getObj();
			if (list != null && list.size() > 0) {
				ContactInfoModel contactInfoModel = list.get(0);
				if (contactInfoModel != null) {
					Log.debug(TAG, "contactInfoModel : " + contactInfoModel.toString());
					// Marked as friend type 2, which onItemClick opens as chat type 5.
					contactInfoModel.setFriendType(2);
					ContactInfoDbAdapter.getInstance(mContext).insertContactInfo(Config.getInstance().getUserid(), contactInfoModel);
				}
			}
		}
	}

}
