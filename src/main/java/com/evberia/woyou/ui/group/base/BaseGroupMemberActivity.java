/*
 * Base for group member list screens. onCreate reads the group id and mode from the intent, loads
 * the current user's record for that group to set isOwner, and registers a member-removal
 * broadcast receiver, which onDestroy unregisters. The receiver closes the screen when the
 * broadcast names this group and otherwise may show a refusal toast. initView wires the back and
 * refresh buttons, but only back is handled here. GroupListener responses with a non-zero status
 * are shown as error toasts on the UI thread.
 */
package com.evberia.woyou.ui.group.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UIUtil;
import com.lorremex.R;

/**
 * 群成员列表基类，抽取
 *
 */
public class BaseGroupMemberActivity extends BasicActivity implements
		View.OnClickListener, GroupListener {
	protected int page_id;

	protected Button mBackBtn;
	protected Button mRefreshBtn;
	protected TextView mTitleText;
	
	protected ContentObserver mContentObserver;
	
	protected Context mContext;
	protected String mUserSysId;
	protected String mGroupId;
	
	private BroadcastReceiver mBroadcastReceiver;
	
	protected String TAG = "BaseGroupActivity";
	protected boolean mAllowRefresh = false;
	protected GroupInfoModel mGroupInfoModel;
	protected GroupManager mGroupManager;
	protected GroupMemberDbAdapter mGroupMemberDbAdapter;
	/**
	 * Stays false when the user has no local record for the group.
	 */
	protected boolean isOwner;
	protected int mModel;
	
	/**
	 * Values for the "group_mode" extra; MODEL_GROUP is used when the extra is absent.
	 */
	public static final int MODEL_GROUP = 0x01;
	public static final int MODEL_CHATBAR = 0x02;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The launching intent must carry "group_id", because the receiver calls equals on this
		// field.
		mGroupId = getIntent().getStringExtra("group_id");
		mModel = getIntent().getIntExtra("group_mode", MODEL_GROUP);
		mContext = this;
		mUserSysId = Config.getInstance().getUserid();
		// Returns null when the user has no local record, which leaves mGroupInfoModel and isOwner
		// unset.
		mGroupInfoModel = GroupInfoDbAdapter.getInstance(this).queryByGroupIdNoUnion(mUserSysId, mGroupId);
		if(mGroupInfoModel != null){
			isOwner =GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(mGroupInfoModel.getAffiliation());
		}
		
		mGroupManager = GroupManager.getInstance();
		
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A match on "woyou_id" means the user was removed from this group.
				if(mGroupId.equals(intent.getStringExtra("woyou_id"))){
					Log.debug(TAG,"=======被踢出该群组=====");
					// While visible, a non-cancelable dialog appears, and its confirm deletes the
					// group's conversation record and finishes. While paused, the screen finishes
					// without the dialog or the deletion.
					if(!isPaused){
						AlertDialog dialog = UIUtil.getNoResponseAlertDialog(mContext, intent.getStringExtra("tips"));
						dialog.setCancelable(false);
						dialog.setButton(getString(R.string.confirm),new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								ConversationDbAdapter.getInstance(mContext).deleteByConversationId(Config.getInstance().getUserid(),mGroupId,10);
								finish();
							}
							
						});
						dialog.show();
					}else{
						finish();
					}
				}else{
					// Broadcasts for other groups only show their optional "refuse" text.
					if(!StringUtil.isNullOrEmpty(intent.getStringExtra("refuse"))){
						showToast(intent.getStringExtra("refuse"));
					}
				}
			}
		};
		// Registered here and unregistered in onDestroy. The fields the receiver reads are all set
		// before this point.
		registerReceiver(mBroadcastReceiver,new IntentFilter("com.lorremex.REMOVE_MEMBER"));
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Call after setContentView, because the title bar views must exist. The refresh button is
	 * made visible here.
	 */
	protected void initView() {
		mBackBtn = (Button) findViewById(R.id.left_button);
		mRefreshBtn = (Button) findViewById(R.id.right_button);
		mRefreshBtn.setVisibility(View.VISIBLE);
		mRefreshBtn.setText(R.string.menu_refresh);
		mTitleText = (TextView) findViewById(R.id.title);

		mBackBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
	}

	/**
	 * Refresh clicks are not handled here, so subclasses override onClick to handle them.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		}
	}

	@Override
	public void onResponse(Action action, final int statusCode,
			final Object data) {
		// Responses may arrive off the UI thread, so the toast is posted with runOnUiThread.
		// Status 0 shows nothing, and a non-zero status with no mapped message also shows nothing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				if (statusCode != 0) {
					msg = ErrorCodeUtil.getXmppErrInfo(String.valueOf(statusCode));
				}

				if(msg != null){
					showToast(msg);
				}
			}
		});
	}
	
	/**
	 * Public and static so that subclass adapters can hold member row views in it.
	 */
	public static class ViewHolder {
		public ImageView headImg;
		public TextView nameText;
		public TextView memberOwner;
		public TextView adminFlag;
		public View memberGroup;
		public View addView;
		public ImageView deleteMember;
		public TextView signature;

	}
}
