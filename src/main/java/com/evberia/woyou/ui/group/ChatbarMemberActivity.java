/*
 * Shows the members of one group in a grid and lets the owner rename the group, invite and remove
 * members, or close the group, while other members can only leave it. Member rows are read from
 * the local database by user and group id, sorted by GroupUtils and handed to the inner adapter. A
 * content observer on the member table repeats that load, or sets the inherited needUpdate flag
 * while the screen is paused so that onResume reloads once. Network actions go through the group
 * manager with this activity as listener, and onResponse turns each action and status code into a
 * toast, a reload or a finish on the UI thread. The inherited isOwner flag decides which controls
 * are shown and whether the grid gets an extra trailing add tile.
 */
package com.evberia.woyou.ui.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.group.base.BaseGroupMemberActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MyPopupWindow;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TextWatcher only to watch the name field; afterTextChanged does the work and the
 * other two callbacks are empty.
 */
public class ChatbarMemberActivity extends BaseGroupMemberActivity implements TextWatcher {
	private String TAG = "ChatbarMemberActivity";
	private ChatbarMemberAdapter adapter;
	private GridView memberGridView;
	private EditText nameEdit;
	/**
	 * True while the name field has focus; it switches the edit/save button between entering edit
	 * mode and submitting, and gates the length warning in afterTextChanged.
	 */
	private boolean isEditing;
	private final int SUCCESS = 0;

	private GroupMemberDbAdapter mGroupMemberDbAdapter;

	/**
	 * Kept in a field so the same instance registered in onCreate can be unregistered in
	 * onDestroy.
	 */
	private ContentObserver mContentObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chatbar_member);
		// The views must exist before setValue fills the title and name field, and before the
		// adapter is attached to memberGridView.
		intiView();
		setValue();

		adapter = new ChatbarMemberAdapter();
		memberGridView.setAdapter(adapter);

		mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(this);

		// The Handler is created here on the main thread, so onChange runs there and getDataFromDB
		// can touch the adapter; while paused it only marks needUpdate instead of reloading a grid
		// that is not visible.
		mContentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				Log.debug(TAG, "群组成员表发生改变");
				if (!isPaused) {
					getDataFromDB();
				} else {
					needUpdate = true;
				}

			}
		};

		// notifyForDescendants is false, so only notifications for exactly GROUPMEMBER_URI trigger
		// onChange, not those for URIs below it.
		getContentResolver().registerContentObserver(URIField.GROUPMEMBER_URI, false, mContentObserver);

		// Initial load; later loads come from the observer, onResume or a successful member list
		// refresh.
		getDataFromDB();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Consumes a change that arrived while paused, so several changes during one pause cause a
		// single reload.
		if (needUpdate) {
			getDataFromDB();
			needUpdate = false;
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops the observer from reloading into a destroyed
		// activity.
		getContentResolver().unregisterContentObserver(mContentObserver);
		super.onDestroy();
	}

	/**
	 * Reloads from the local table for the current user and group: the list is sorted in place,
	 * given to the adapter, and the adapter is set on the grid again so it redraws from the new
	 * data.
	 */
	private void getDataFromDB() {
		List<GroupMemberModel> list = mGroupMemberDbAdapter.queryByGroupId(mUserSysId, mGroupId);
		Log.debug(TAG, "list :" + (list == null ? 0 : list.size()));
		GroupUtils.sortMember(list);
		adapter.setData(list);
		memberGridView.setAdapter(adapter);
	}

	/**
	 * Owners see the rename row and a close button; others get an exit button and the rename row
	 * is hidden.
	 */
	protected void intiView() {
		super.initView();
		View edit_row = findViewById(R.id.edit_name_row);

		nameEdit = (EditText) findViewById(R.id.chatbar_name);
		nameEdit.addTextChangedListener(this);
		Button editOrSaveBtn = (Button) findViewById(R.id.edit_or_save);
		memberGridView = (GridView) findViewById(R.id.members);
		Button exitChatBarBtn = (Button) findViewById(R.id.bottom_button);

		if (isOwner) {
			exitChatBarBtn.setText(R.string.chatbar_close);
		} else {
			exitChatBarBtn.setText(R.string.chatbar_exit);
			edit_row.setVisibility(View.GONE);
		}

		// Focus drives edit mode: gaining focus sets isEditing and turns the button into a yellow
		// save button, losing focus clears it and restores the edit icon.
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					isEditing = false;
					editOrSaveBtn.setText(null);
					editOrSaveBtn.setBackgroundResource(R.drawable.icon_edit);
				} else {
					isEditing = true;
					editOrSaveBtn.setText(R.string.default_save);
					editOrSaveBtn.setBackgroundResource(R.drawable.btn_yellow);
				}

			}
		});

		// Both buttons route to this activity's onClick, which passes every click to the base
		// class first.
		editOrSaveBtn.setOnClickListener(this);
		exitChatBarBtn.setOnClickListener(this);
	}

	/**
	 * Only owners get the name copied into the field, since the rename row is hidden for others;
	 * nothing happens when mGroupInfoModel is null.
	 */
	private void setValue() {
		if(mGroupInfoModel != null) {
			mTitleText.setText(mGroupInfoModel.getGroupName());
			if (isOwner) {
				nameEdit.setText(mGroupInfoModel.getGroupName());
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// mAllowRefresh works as an in-flight guard: set here and cleared in onResponse for
		// GetMemberList, so repeated taps during a refresh send one request.
		case R.id.right_button:
			if (!mAllowRefresh) {
				Log.info(TAG, "允许");
				mAllowRefresh = true;
				mGroupManager.getMemberList(mGroupId, page_id, Var.GROUP_PAGE_SIZE, this);
			}
			break;
		case R.id.edit_or_save:
			// The first tap focuses the field, which sets isEditing through the focus listener;
			// the next tap submits.
			if (!isEditing) {
				nameEdit.requestFocus();
			} else {
				// 提交数据
				if (!StringUtil.isNullOrEmpty(nameEdit.getText().toString())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
					mGroupInfoModel.setGroupName(nameEdit.getText().toString());
					int result = GroupManager.getInstance().submitConfigInfo(mGroupInfoModel, this);
					Log.debug(TAG, "RESULT = " + result);
				} else {
					showToast(R.string.chatbar_name_no_empty);
				}
				// Clearing focus in both branches ends edit mode through the focus listener.
				nameEdit.clearFocus();
			}
			break;
		case R.id.bottom_button:
			// Owners close the group with deleteGroup and others leave with quitGroup; without
			// network only a toast is shown. Either way the dialog then sets
			// GROUP_RESULT_CODE_EXIT and finishes.
			showConfirmDialog(isOwner ? R.string.close_chatbar_info : R.string.exit_chatbar_info,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!isOwner) {
								if (!ConnectionChangedReceiver.isNet()) {
									showToast(R.string.quit_chatbar_fail_bynet);
								} else {
									GroupManager.getInstance().quitGroup(mGroupId, ChatbarMemberActivity.this);
								}
							} else {
								if (!ConnectionChangedReceiver.isNet()) {
									showToast(R.string.close_chatbar_fail_bynet);
								} else {
									GroupManager.getInstance().deleteGroup(mGroupId, "delete group",
											ChatbarMemberActivity.this);
								}
							}
							setResult(Constants.GROUP_RESULT_CODE_EXIT);
							finish();
						}
					});
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches no child view consumed reach here, so tapping empty space drops focus from the
		// name field and ends edit mode.
		nameEdit.clearFocus();

		return super.onTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with data is handled; the chosen contacts arrive as a serializable
		// list under EXTRA_FILTER_LIST.
		if (requestCode == 1 && data != null) {
			List<ContactInfoModel> contactInfos = (List<ContactInfoModel>) data.getExtras().getSerializable(
					"EXTRA_FILTER_LIST");

			if (contactInfos != null && !contactInfos.isEmpty()) {// 判断好友的列表
				// Each contact becomes a two-element array of its id built by
				// UriUtil.buildXmppJidNoWo and its nickname; two chosen contacts give two arrays
				// sent in one invite.
				List<String[]> accounts = new ArrayList<String[]>();
				for (ContactInfoModel model : contactInfos) {
					accounts.add(new String[] { UriUtil.buildXmppJidNoWo(model.getFriendUserId()), model.getNickName() });
				}
				// 邀请多人入群
				ContactInfoModel cim = ContactInfoDbAdapter.getInstance(this).queryByFriendSysIdWithPrivate(
						mUserSysId, mUserSysId);
				mGroupManager.inviteMember(mGroupId,
						cim != null ? cim.getNickName() : "", cim != null ? cim.getFaceUrl() : "", accounts,
						getResources().getString(R.string.group_invite_reason), this);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResponse(final GroupListener.Action action, final int statusCode, final Object obj) {

		// Handling is posted with runOnUiThread so it can touch views whichever thread the manager
		// calls back on.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// -1 means no toast; the successful QuitGroup branch leaves it so and only
				// finishes with result 202 and an exit extra.
				int strId = -1;
				switch (action) {
				case RemoveMember:
					if (statusCode == 0) {
						strId = R.string.remove_success;
					} else {
						strId = R.string.remove_failed;
					}
					break;
				case GetMemberList:
					if (statusCode == 0) {
						getDataFromDB();
						strId = R.string.refresh_success;
					} else {
						strId = R.string.refresh_failed;
					}
					// Cleared on both outcomes so the refresh button can send a request again.
					mAllowRefresh = false;
					break;
				case SubmitConfigInfo:
					if (statusCode == 0) {
						strId = R.string.chatbar_submit_success;
						// On success setValue reapplies the name already stored in mGroupInfoModel
						// to the title and field.
						setValue();
					} else {
						strId = R.string.chatbar_submit_failed;
					}
					break;
				case QuitGroup:
					if (statusCode == 0) {
						Intent intent = new Intent();
						intent.putExtra("exit", true);
						setResult(202, intent);
						finish();
					} else {
						strId = R.string.exit_chatbar_faild;
					}
					break;
				default:
					if (statusCode == 0) {
						strId = R.string.request_success;
					} else {
						strId = R.string.request_fail;
					}
					break;
				}

				if (strId != -1) {
					showToast(strId);
				}
			}
		});

	}

	/**
	 * For owners getCount adds one trailing slot: with 5 members there are 6 cells and position 5
	 * is the add tile; non-owners see exactly the members.
	 */
	public class ChatbarMemberAdapter extends BaseListAdapter {

		@Override
		public int getCount() {
			return isOwner ? super.getCount() + 1 : super.getCount();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells keep their ViewHolder in the tag, so both branches below set every
			// visibility explicitly; a cell reused from the add tile would otherwise keep member
			// parts hidden.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.chatbar_member_item, null);
				holder.memberGroup = convertView.findViewById(R.id.charbar_member_group);
				holder.headImg = (ImageView) convertView.findViewById(R.id.member_head);
				holder.deleteMember = (ImageView) convertView.findViewById(R.id.member_delete);
				holder.memberOwner = (TextView) convertView.findViewById(R.id.member_owner);
				holder.addView = convertView.findViewById(R.id.chatbar_add_member);
				holder.nameText = (TextView) convertView.findViewById(R.id.member_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (isOwner && position == (getCount() - 1)) {
				holder.memberGroup.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.INVISIBLE);
				holder.addView.setVisibility(View.VISIBLE);
				holder.addView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!ConnectionChangedReceiver.isNet()) {
							showToast(R.string.add_member_fail_bynet);
						} else {
							// Current members go through GroupUtils.filterContact to build the
							// list handed to the chooser, together with getCount(), which includes
							// the add tile.
							List<ContactInfoModel> contactInfoList = GroupUtils.filterContact(ChatbarMemberActivity.this,
									(List<GroupMemberModel>) adapter.getDataSrc());
							ChooseMemberActivity.startChooseMemberActivity(ChatbarMemberActivity.this, null, null,
									contactInfoList, ChooseMemberActivity.TYPE_GROUP_MEMBER_FROM_MEMBER, true, 1, 0, false, null, getCount());
						}
					}
				});
			} else {
				final GroupMemberModel gmm = (GroupMemberModel) getItem(position);
				holder.memberGroup.setVisibility(View.VISIBLE);
				holder.addView.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.nameText.setText(gmm.getMemberNick());

				if (isOwner) {
					holder.deleteMember.setVisibility(View.VISIBLE);
					holder.deleteMember.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showConfirmDialog(R.string.delete_member, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Removal is sent as a one-element batch with affiliation
									// none, after the network check.
									String[] acounts = new String[] { gmm.getMemberId() };
									if (!ConnectionChangedReceiver.isNet()) {
										showToast(R.string.delete_member_fail_bynet);
									} else {
										mGroupManager.removeMemberByBatch(acounts, getResources().getString(
												R.string.group_remove_reason), mGroupId,
												GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName,
												ChatbarMemberActivity.this);
									}
								}
							});
						}
					});
				} else {
					holder.deleteMember.setVisibility(View.GONE);
				}

				// Runs after the delete setup above, so the owner's cell shows the owner label and
				// hides the delete icon even in the owner's own view.
				if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(gmm.getAffiliation())) {
					holder.memberOwner.setVisibility(View.VISIBLE);
					holder.deleteMember.setVisibility(View.GONE);
				} else {
					holder.memberOwner.setVisibility(View.GONE);
				}

				// The key joins user id and face URL, so a changed avatar URL gets a new cache
				// entry instead of the old image.
				final String cacheKey = "chatbar_member_" + gmm.getMemberUserId() + "_"
						+ gmm.getMemberFaceUrl();
				new ImageLoader(holder.headImg).load(ChatbarMemberActivity.this, gmm,
						Cache.TYPE.CHATBAR_MEMBER_ACTIVITY, cacheKey, ImageLoader.TYPE.DEFAULT);
				holder.headImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChatbarMemberActivity.this,
								ContactDetailsActivity.class);
						// Blacklisted members open the details screen with contact_mode 4, others
						// with 1.
						if(new ContactInfoManager().checkIsBlack(gmm.getMemberUserId())) {
							intent.putExtra("contact_mode", 4);
						} else {
							intent.putExtra("contact_mode", 1);
						}
						intent.putExtra("friend_woyou_id", gmm.getMemberUserId());
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Checks only while isEditing, so text set by setValue does not trigger it. The test is
	 * equality, so the popup shows when the length from StringUtil.getCharLeng is exactly 20;
	 * exceptions from that helper are printed and ignored.
	 */
	@Override
	public void afterTextChanged(Editable arg0) {
		String chatbarName = arg0.toString();
		if (isEditing) {
			try{
				if(StringUtil.getCharLeng(chatbarName) == 20) {
					showPopupWindow(getString(R.string.no_allow_input));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	private MyPopupWindow popupWindow;
	/**
	 * Reuses one popup: it is created on first use, an open one is dismissed before new content is
	 * shown, and it is anchored to nameEdit.
	 */
	private void showPopupWindow(String content) {
		if (popupWindow != null) {
			if (popupWindow.isShow()) {
				popupWindow.dismiss();
			}
		}else{
			popupWindow = new MyPopupWindow(this);
		}
		popupWindow.show(nameEdit, content);
	}

	/**
	 * Required by TextWatcher; nothing is needed before or during a change.
	 */
	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
}
