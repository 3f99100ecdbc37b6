/*
 * Shows a group's notices (group messages of type 6) in a list, lets owners, admins or a flagged
 * sender post new ones, and lets any viewer delete one from a long-press menu. onCreate reads the
 * group id and sender flag from the intent, loads the group info to decide whether the input area
 * is shown, fills the adapter from the database and clears the stored bulletin state. A
 * ContentObserver on the group's message-history URI reloads the list and clears the bulletin
 * again on every change, and finish unregisters it. Posting goes through TreeGroupManager as
 * action 4, which onResult handles.
 */
package com.evberia.woyou.ui.group;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.group.TreeGroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.setting.BulletinSettingActivity;
import com.evberia.woyou.ui.util.NotificationUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class GroupNoticeActivity extends BasicActivity implements android.view.View.OnClickListener {

	private ListView mlistView;
	
	private NoticeAdapter mNoticeAdapter;
	
	private Context mContext;
	
	private String mGroupId;
	
	private ContentObserver mHistoryObserver;
	
	private RichEditText editText;
	
	private static final int MENU_DELETE_NOTICE = 0;
	
	/**
	 * Five minutes in milliseconds, 300000; needShowTimeline compares it against a message's
	 * absolute epoch time, not against the previous message's time.
	 */
	private static final int TIMELINE_DIFFER_MILLIS = 5 * 60 * 1000;
	
	/**
	 * 是否是发送群通告人
	 */
	public static final String NOTICE_SENDER = "notice_sender";
	
	/**
	 * Read from the NOTICE_SENDER extra, defaulting to false; together with isOwners it enables
	 * the input area, and on its own it decides whether onResult stores a local copy of a sent
	 * notice.
	 */
	private boolean isSender;
	
	/**
	 * Holds the trimmed text from send() so that onResult can write the same text into the locally
	 * stored message once the request returns.
	 */
	String sendText;
	
	/**
	 * Loaded once in onCreate; if the group has no local row this stays null and isOwners returns
	 * false.
	 */
	private GroupInfoModel mGroupInfo;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mContext = this;
	    mGroupId = getIntent().getStringExtra("GROUP_ID");
	    isSender = getIntent().getBooleanExtra(GroupNoticeActivity.NOTICE_SENDER, false);
	    // Must be loaded before the isOwners call below and before initView, since both read it.
	    mGroupInfo = GroupInfoDbAdapter.getInstance(mContext)
				.queryByGroupId(Config.getInstance().getUserid(), mGroupId);
	    setContentView(R.layout.group_notice);

		// Users who can post get the keyboard shown with the layout resized; everyone else has it
		// hidden, matching the input area that initView shows or removes.
		if (isOwners() || isSender) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
					| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		} else {
			// 隐藏输入法
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	    // initView assigns mlistView and registers the observer, so it has to run before the
	    // adapter is set on the list.
	    initView();	    
	    mNoticeAdapter = new NoticeAdapter();
	    mNoticeAdapter.setListData(getDataFromDB(mGroupId));
	    mlistView.setAdapter(mNoticeAdapter);
	    //清空群公告信息
	    clearGroupBulletin();	    
    }

	/**
	 * True only when group info exists and its affiliation differs from both the member and none
	 * code names; any other value, including a null affiliation, counts as an owner role here.
	 */
	private boolean isOwners(){
		return mGroupInfo != null && !GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName.equals(mGroupInfo.getAffiliation()) &&
				!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(mGroupInfo.getAffiliation());
	}
    /**
     * 清空本地存储的群公告状态
     */
    private void clearGroupBulletin() {
    	//1.清空群表里群公告状态
    	GroupInfoModel groupInfo = GroupInfoDbAdapter.getInstance(mContext)
    			                    .queryByGroupId(Config.getInstance().getUserid(), mGroupId);
    	// The bulletin is reset to an empty string only when the group row exists; a missing row
    	// is skipped silently.
    	if (groupInfo != null) {
    		groupInfo.setGroupBulletin("");
	    	GroupInfoDbAdapter.getInstance(mContext)
	    			.updateByGroupId(Config.getInstance().getUserid(), mGroupId, groupInfo);
    	}
    	//2.清空群消息表消息状态
    	int result = GroupMessageDbAdapter.getInstance(this).updateMsgStatus(
    			Config.getInstance().getUserid(), mGroupId, 11, 13);
    	// The unread-message notification is cancelled only when the status update changed at
    	// least one row, so opening a group with nothing pending leaves other notifications alone.
    	if (result > 0 ) {
    		NotificationUtils.cancel(NotificationUtils.ID.NTF_ID_UNREAD_MSG);
    	}
	}
	/**
	 * Keeps only messages of type 6 from the group's history, preserving query order; if the query
	 * returns null the result is an empty list, never null.
	 */
	private  ArrayList<GroupMessageModel> getDataFromDB(String groupId) {
		
		ArrayList<GroupMessageModel> newGroupMsgList = new ArrayList<GroupMessageModel>();
		ArrayList<GroupMessageModel> mGroupMsgList = (ArrayList<GroupMessageModel>) GroupMessageDbAdapter.getInstance(this)
								.queryByGroupId(Config.getInstance().getUserid(), groupId);
		if (null != mGroupMsgList) {
			
			for (GroupMessageModel msgModel : mGroupMsgList) {
				if (msgModel.getMsgType() == 6) {
					newGroupMsgList.add(msgModel);
				}
			}
			
			return newGroupMsgList;
		}		
		
		return newGroupMsgList;
		
	}
	
	/**
	 * Wires the title bar, the optional input area and the list, and registers the history
	 * observer whose URI depends on mGroupId being set already.
	 */
	private void initView() {
		Button ringthBtn = (Button) findViewById(R.id.right_button);
		if (isOwners() || isSender) {
			ringthBtn.setVisibility(View.VISIBLE);
			ringthBtn.setText(R.string.setting);
			ringthBtn.setOnClickListener(this);

			// editText is assigned only in this branch, and the send button that leads to send()
			// is wired only here, so non-posters never reach code that reads editText.
			View view = findViewById(R.id.send_notice_text);
			editText = (RichEditText) view.findViewById(R.id.chatText);
			editText.setMaxCharLength(getResources().getInteger(R.integer.notice_max_length));
			editText.setOnClickListener(this);
			Button sendBtn = (Button) view.findViewById(R.id.send);
			sendBtn.setOnClickListener(this);
		} else {
			// Non-posters lose the input area entirely, while the right button is made INVISIBLE
			// rather than GONE so the title bar keeps its layout.
			findViewById(R.id.send_notice_text).setVisibility(View.GONE);
			ringthBtn.setVisibility(View.INVISIBLE);
		}
		
		((TextView) findViewById(R.id.title)).setText(R.string.notice_title_text);
		mlistView = (ListView) findViewById(R.id.group_notice_listView);		
		//列表长按弹出上下文菜单
		mlistView.setLongClickable(true);
		// Long presses on list rows open the menu built in onCreateContextMenu.
		registerForContextMenu(mlistView);
		findViewById(R.id.left_button).setOnClickListener(this);
		// 注册群消息数据源观察者
		ContentResolver cr = getContentResolver();
		mHistoryObserver = new MessageHistoryObserver(new Handler());
		Uri url = Uri.withAppendedPath(URIField.GROUPMESSAGE_HISTORY_URI, mGroupId);
		// notifyForDescendants is false, so only changes reported on exactly this group's URI
		// trigger a reload.
		cr.registerContentObserver(url, false, mHistoryObserver);
	}
	
	/**
	 * 根据是否需要时间线，返回时间线的时间，<br/>
	 * 如果为null则不显示时间线
	 * 
	 * @param msgModel1
	 * @return
	 */
	private Date needShowTimeline(GroupMessageModel msgModel1) {

		// Returns the parsed time when the row should show a timeline and null otherwise; a parse
		// failure returns null because the assignment never completes.
		Date currentTimeStamp = null;
		String currentTimestampStr = msgModel1.getMsgTime();
		try {
			currentTimeStamp = Constants.MyDateFormat.TIMESTAMP_DF.parse(currentTimestampStr);

		} catch (Exception e) {
			return currentTimeStamp;
		}

		// Any parsed time more than five minutes after the epoch passes, so in practice every
		// valid timestamp shows its timeline and only unparsable or near-epoch values hide it.
		if (currentTimeStamp != null && currentTimeStamp.getTime() > TIMELINE_DIFFER_MILLIS) {
			return currentTimeStamp;
		}

		return null;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    menu.setHeaderTitle(R.string.operation);  
	    menu.add(0, MENU_DELETE_NOTICE, 0, R.string.delete_group_notice);
	    super.onCreateContextMenu(menu, v, menuInfo);
	}	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// Menus opened from a view that does not supply adapter menu info fail this cast, and
			// the item is then reported as not handled.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}
		
		if (item.getItemId() == MENU_DELETE_NOTICE) {
			// info.position indexes the adapter's current list, so the row deleted is the one that
			// was long-pressed, captured before the dialog opens.
			final GroupMessageModel messageModel = (GroupMessageModel) mNoticeAdapter.getItem(info.position);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.submit_delete) 
			   .setIcon(android.R.drawable.ic_dialog_alert)
			   .setMessage(R.string.submit_delete)
			   .setNegativeButton(android.R.string.cancel, null) 
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long result = GroupMessageDbAdapter.getInstance(mContext)
								.deleteByMsgId(Config.getInstance().getUserid(), 
												messageModel.getMsgId(), 
												messageModel.getMsgType(), 
												messageModel.getGroupId());
						// A result of -1 is treated as failure; any other value counts as success
						// and the list is reloaded from the database.
						if (result == -1) {
							Toast.makeText(mContext, getResources().getString(
									R.string.delete_fail), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(mContext, getResources().getString(
									R.string.delete_success), Toast.LENGTH_SHORT).show();
							mNoticeAdapter.setListData(getDataFromDB(mGroupId));
							mNoticeAdapter.notifyDataSetChanged();
						}	
					}}).show();
		}
		
		// The superclass result is returned even after the delete dialog is shown.
		return super.onContextItemSelected(item);
	}


	@Override
	public void finish() {
		// Nulling the field after unregistering keeps a second finish call from unregistering the
		// same observer again.
		if (mHistoryObserver != null) {
			ContentResolver cr = getContentResolver();
			cr.unregisterContentObserver(mHistoryObserver);
			mHistoryObserver = null;
		}
		super.finish();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button: { // 群通告设置
			Intent intent = new Intent(this, BulletinSettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.send:
			send();
			break;
		default:
			break;
		}
	}

	/**
	 * Empty or whitespace-only text stops with a toast before any request is built.
	 */
	private void send() {
		sendText = editText.getText().toString().trim();
		if (StringUtil.isNullOrEmpty(sendText)) {
			showToast(R.string.msgcontent_is_empty);
			return;
		}
		String userId = Config.getInstance().getUserid();
		HashMap<String, Object> params = new HashMap<String, Object>();
		UserConfigModel queryByKey = UserConfigDbAdapter.getInstance(mContext).queryByKey(userId , "Announcement2sms");
		// SMS forwarding defaults to "1" and is overridden only by a non-empty stored
		// Announcement2sms value for this user.
		String ifSMS = "1";
		if (queryByKey != null && !StringUtil.isNullOrEmpty(queryByKey.getValue())) {
			ifSMS = queryByKey.getValue();
		}
		params.put("account", Config.getInstance().getUserAccount());
		params.put("accounts", mGroupId);
		params.put("relation_id", "");
		ContactInfoModel contactInfoModel = ContactInfoDbAdapter.getInstance(this).queryMyProfile(Config.getInstance().getUserid());
		// The nickname comes from the user's own profile, falling back to the account name when no
		// profile row exists.
		if (contactInfoModel != null) {
			params.put("memberNick", contactInfoModel.getNickName());
		} else {
			params.put("memberNick", Config.getInstance().getUserAccount());
		}
		params.put("notice", sendText);
		params.put("Announcement2sms", ifSMS);
		// Action 4 is the code that onResult handles to report the outcome of this request.
		new TreeGroupManager().send(this, this, 4, params);
	}
	
	@Override
	public void onResult(int action, Response response) {
		super.onResult(action, response);
		switch (action) {
		case 4: {
			TreeGroupData.Result result = (TreeGroupData.Result) response.getObj();
			// Success requires a non-null result with retcode 0; a null result or any other code
			// shows the failure toast.
			if (result != null && result.getRetcode() == 0) {
				showToast(R.string.together_send_success);
				if (isSender) {
					//添加群公告消息
					GroupMessageModel  msgModel = new GroupMessageModel();
					msgModel.setMsgId(MessageUtils.generateMsgId());
					msgModel.setGroupId(mGroupId);
					// The local copy gets type 6 so that getDataFromDB's filter includes it on the
					// next reload.
					msgModel.setMsgSendOrRecv(1);
					msgModel.setMsgStatus(13);
					msgModel.setMsgTime(Constants.MyDateFormat.TIMESTAMP_DF.format(new Date()));
					msgModel.setMsgType(6);
					msgModel.setMsgContent(sendText);
					GroupMessageDbAdapter.getInstance(mContext).insertGroupMsg(Config.getInstance().getUserid(), 2, msgModel);
				}
			} else {
				showToast(R.string.status_send_fail);
			}
			// The input is cleared after both success and failure.
			editText.setText("");
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Runs on the Handler created in initView; each change reloads notices, scrolls to the end of
	 * the list and clears the bulletin state again.
	 */
	private class MessageHistoryObserver extends ContentObserver {
		public MessageHistoryObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			mNoticeAdapter.setListData(getDataFromDB(mGroupId));
			mNoticeAdapter.notifyDataSetChanged();
			mlistView.setSelection(mNoticeAdapter.getCount());
			//清空群公告信息
			clearGroupBulletin();
		}
	}
	
	/**
	 * Holds a reference to the list given in setListData; getCount tolerates a null list, but
	 * getItem and getView expect the list to be set.
	 */
	private class NoticeAdapter extends BaseAdapter {
		private ArrayList<GroupMessageModel> groupMesList;
		
		public void setListData(ArrayList<GroupMessageModel> groupMesList) {
			this.groupMesList = groupMesList;
		}

		@Override
		public int getCount() {
			return groupMesList != null ? groupMesList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return groupMesList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GroupMessageModel msgModel = groupMesList.get(position);
			// A new row is inflated only when no view is recycled; its ViewHolder is stored in the
			// tag so recycled rows skip the findViewById calls.
			if (null == convertView) {
				convertView = LinearLayout.inflate(mContext, R.layout.group_notice_item, null);
				
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.content = (TextView) convertView.findViewById(R.id.notice_text);
				// 设置行间距
				viewHolder.content.setLineSpacing(3.4f, 1.0f);
				viewHolder.timeline = convertView.findViewById(R.id.notice_time_line);
				viewHolder.timeline.setVisibility(View.GONE);
				viewHolder.timelineText = (TextView) convertView.findViewById(R.id.notice_time_text);
				convertView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			setTimeline(holder, msgModel);
			// Content text is set only when non-null; a null content leaves whatever text the view
			// already held.
			if (null != msgModel.getMsgContent()) {
				holder.content.setText(msgModel.getMsgContent());
			}
			return convertView;
		}

		private void setTimeline(ViewHolder holder, GroupMessageModel msgModel1) {

			Date currentTimeStamp = needShowTimeline(msgModel1);
			// The timeline is made visible and filled only when needShowTimeline returns a date.
			if (currentTimeStamp != null) {
				holder.timeline.setVisibility(View.VISIBLE);
				holder.timelineText.setText(StringUtil.getString(MessageUtils
						.getFormatTime(GroupNoticeActivity.this, currentTimeStamp)));
			}
		}
	}
	
	/**
	 * Static, so holders keep no reference to the activity; each one caches one row's views.
	 */
	private static class ViewHolder {
		/**
		 * 通告内容
		 */
		private TextView content;
		
		// 时间线
		private View timeline;
		
		private TextView timelineText;
		
	}
}
