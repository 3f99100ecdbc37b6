/*
 * Shows the current user's group-sent SMS records in a list, with a placeholder logo when there
 * are none, and gives each row time, recipient count, names and content plus a resend button.
 * initView must run before initData, because initData hands the adapter to the list view and
 * resetView toggles views that initView looked up. initData loads the rows once, builds the
 * adapter and registers a content observer for the user's URI. After that, refreshData re-queries
 * and re-binds on every onResume and on each observer change that arrives while the activity is
 * not paused. A long press opens an operation dialog for share, copy or delete, and onDestroy
 * unregisters the observer and cancels any open dialog.
 */
package com.evberia.woyou.ui.sm;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.adapter.MultiSendMessageDbAdapter;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.logic.model.MultiSendMessageModel;
import com.evberia.woyou.logic.model.ShareMessageModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.List;

/**
 * 短信小助手主界面
 *
 */
public class SmsListActivity extends BasicActivity implements
		View.OnClickListener {
	private String TAG = "SMListActivity";
	private ListView mListView;
	private SMListAdapter mSMListAdapter;
	private LinearLayout smLogoLayout;
	// DB
	private MultiSendMessageDbAdapter mMulitSendMessageDbAdapter;
	// dialog
	private AlertDialog mOperationDlg;
	
	/**
	 * Positions of the entries in the message_opt_text array; the dialog's `which` index is
	 * compared against these three values, so any entry past index 2 does nothing.
	 */
	private final int SHARE_ITEM = 0;
	private final int COPY_ITEM = 1;
	private final int DELETE_ITEM = 2;
	/**
	 * Rows for the current user as last queried; the long-click handler indexes into this list by
	 * position, so it must stay the same list the adapter was given.
	 */
	private List<MultiSendMessageModel> modelList = null;
	/**
	 * Non-null only while registered; used as the guard against registering twice and
	 * unregistering twice.
	 */
	private ContentObserver mObserver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_list);
		
		initView();
		initData();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so edits made in the settings or create screens show
		// up even if no change notification arrived.
		refreshData();
	}
	
	@Override
	protected void onDestroy() {
		// Unregisters before the activity goes away so the observer no longer calls refreshData on
		// a destroyed activity.
		unRegisterContentObserver();
		if (mOperationDlg != null) {
			mOperationDlg.cancel();
		}
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.right_button:
			Intent setIntent = new Intent(this, SmsSettingsActivity.class);
			startActivity(setIntent);
			break;
		case R.id.bottom_button:
			Intent intent = new Intent(this, SmsChooseActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		
		((TextView) findViewById(R.id.title)).setText(R.string.sm_title);
		Button mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setText(R.string.sm_back);
		mBackBtn.setOnClickListener(this);
		
		Button mSetBtn = (Button) findViewById(R.id.right_button);
		mSetBtn.setVisibility(View.VISIBLE);
		mSetBtn.setText(R.string.sm_set);
		mSetBtn.setOnClickListener(this);
		
		Button mBottomBtn = (Button) findViewById(R.id.bottom_button);
		mBottomBtn.setBackgroundResource(R.drawable.btn_yellow);
		mBottomBtn.setText(R.string.sm_new_sm);
		mBottomBtn.setOnClickListener(this);
		
		smLogoLayout = (LinearLayout) findViewById(R.id.sm_logo_layout);
		mListView = (ListView) findViewById(R.id.sm_lstView);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
					long l) {
				// The position comes straight from the list view and is looked up in modelList,
				// which refreshData keeps in step with the adapter's data.
				showDialog(modelList.get(position));
				return false;
			}
		});
		
	}
	/**
	 * 显示dialog
	 */
	private void showDialog(final MultiSendMessageModel msg) {
		// Closes a dialog still on screen so only one operation dialog exists at a time.
		if (mOperationDlg != null && mOperationDlg.isShowing()) {
			mOperationDlg.cancel();
		}
		// Only message types 4 and 1 get a menu; for any other type a long press does nothing.
		if (msg.getMsgType() == 4 
				|| msg.getMsgType() == 1) {
			 
			int mMsgOptArrId = R.array.message_opt_text; 

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(mMsgOptArrId,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.debug(TAG, "DialogInterface.OnClickListener, which: " + which);
					switch (which) {
					case SHARE_ITEM:
						// Sharing wraps just the text: a fresh MessageModel carrying the content
						// with type 0 and source 0, so no other field of the group-sent record is
						// passed on.
						ShareMessageModel shareMessageModel = new ShareMessageModel();
						MessageModel model = new MessageModel();
						model.setMsgContent(msg.getMsgContent());
						model.setMsgType(0);
						shareMessageModel.setmFrom(0);
						shareMessageModel.setCommonMessageModel(model);
						Intent intent = ShareContentActivity.getIntent(SmsListActivity.this, shareMessageModel);
						startActivity(intent);
						break;
					case COPY_ITEM:
						// The toast appears only when copyMessage returns true, that is when the
						// content was non-empty.
						if (copyMessage(msg)) {
							showToast(R.string.text_has_setted_to_clipboard);
						}
						break;
					case DELETE_ITEM:
						delteMessage(msg);
						break;
					default:
						break;
					}
				}
			});
			mOperationDlg = builder.create();
			mOperationDlg.show();
		}
		
	}
	
	/**
	 * 复制短信内容到粘贴板
	 */
	private boolean copyMessage(MultiSendMessageModel msg) {
		// Returns false on a null message or empty content; nothing is written to the clipboard in
		// those cases.
		boolean flag = false;
		if (msg == null) {
			Log.warn(TAG, "CopyMessage failed, message is null.");
		} else if (StringUtil.isNullOrEmpty(msg
				.getMsgContent())) {
			Log.warn(TAG, "CopyMessage failed, msgContent is null.");
		} else {
			ClipboardManager cbMgr = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cbMgr.setText(msg.getMsgContent());
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 删除短信
	 */
	private void delteMessage(MultiSendMessageModel msg) {
		// Deletes by user id and message id; this method does not refresh the list itself.
		mMulitSendMessageDbAdapter.deleteByMsgId(getUserId_2(), msg.getMsgId());
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		mMulitSendMessageDbAdapter = MultiSendMessageDbAdapter.getInstance(this);
		modelList = mMulitSendMessageDbAdapter.queryAll(getUserId_2());
		mSMListAdapter = new SMListAdapter(modelList, this);
		mListView.setAdapter(mSMListAdapter);
		resetView(modelList);
		// Registers the observer on the base multi-send URI with the user id appended, so it is
		// tied to the user present at creation time.
		registerContentObserver(getUserId_2());
	}
	/**
	 * 短信内容为空时显示图标
	 */
	private void resetView(List<MultiSendMessageModel> list) {
		// Reads the modelList field rather than the parameter; callers pass that same field, so
		// the two agree.
		if(modelList != null && modelList.size() > 0) {
			// Passes the row count as the selection position so the list moves to its end.
			mListView.setSelection(modelList.size());
			mListView.setVisibility(View.VISIBLE);
			smLogoLayout.setVisibility(View.GONE);
		} else {
			smLogoLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 重新刷新数据
	 */
	private void refreshData() {
		Log.debug(TAG, "刷新数据.....");
		// Re-queries the whole table for the user and swaps the adapter's list, then notifies it
		// so the visible rows are rebuilt.
		modelList = mMulitSendMessageDbAdapter.queryAll(getUserId_2());
		resetView(modelList);
		mSMListAdapter.setData(modelList);
		mSMListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * SM Message监听
	 */
	private class SMMessageObserver extends ContentObserver {

		public SMMessageObserver(Handler handler) {
			// The Handler is created on the thread that calls registerContentObserver (the UI
			// thread from onCreate), so onChange and refreshData run there.
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.debug(TAG, "群发(短信小助手)表发生变化，通知刷新.....");
			// Skips refreshing while the activity is paused; onResume then refreshes anyway.
			if (!isPaused) {
				refreshData();
			}
		}
	}

	/**
	 * 注册内容监听器
	 */
	private void registerContentObserver(String userSysId) {
		Log.debug(TAG, "registerContentObserver...");
		if (mObserver == null) {
			mObserver = new SMMessageObserver(new Handler());
			ContentResolver cr = getContentResolver();
			// notifyForDescendants is false, so only notifications on exactly this user URI
			// trigger onChange.
			cr.registerContentObserver(Uri.withAppendedPath(
					URIField.MULTISEND_MESSAGE_ALL_URI, userSysId), false, mObserver);
		}
	}
	
	/**
	 * 反注册内容监听器
	 */
	private void unRegisterContentObserver() {
		ContentResolver cr = getContentResolver();
		if (mObserver != null) {
			cr.unregisterContentObserver(mObserver);
			mObserver = null;
		}
	}
	
	/**
	 * 获取当前用户的ID
	 */
	private String getUserId_2() {
		return Config.getInstance().getUserid();
	}
	
	
	/**
	 * 短信小助手列表适配器
	 *
	 */
	private class SMListAdapter extends BaseAdapter {
		private List<MultiSendMessageModel> mListMessage;
		private Context mContext;
		
		public SMListAdapter(List<MultiSendMessageModel> listMessage, Context context) {
			this.mListMessage = listMessage;
			mContext = context;
		}
		
		public void setData(List<MultiSendMessageModel> lists) {
			mListMessage = lists;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows, so the list renders empty instead of failing.
			return mListMessage == null ? 0 : mListMessage.size();
		}

		@Override
		public Object getItem(int position) {
			return mListMessage == null ? null : mListMessage.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the row position as the id, so ids are not stable across refreshes.
			return mListMessage == null ? 0 : position;
		}
 
		/** (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// View-holder pattern: child views are looked up once per inflated row and cached in
			// the tag; recycled rows reuse the cached references.
			if (convertView ==  null) {
				Log.debug(TAG, "getView, convertView == null....");
				convertView = LinearLayout.inflate(SmsListActivity.this,
						R.layout.sm_list_row, null);
				viewHolder = new ViewHolder();
				viewHolder.smTimeTxt = (TextView) convertView.findViewById(R.id.sm_time_txt);
				viewHolder.smReceiverLayout = convertView.findViewById(R.id.sm_receiver_layout);
				
				viewHolder.smReceiverCountTxt = (TextView) convertView.findViewById(R.id.sm_receiver_count_btn);
				viewHolder.smReceriverNameTxt = (TextView) convertView.findViewById(R.id.sm_receiver_names_txt);
				viewHolder.smPointerImgView = (ImageView) convertView.findViewById(R.id.sm_show_pointer_imgView);
				viewHolder.smContentTxt = (TextView) convertView.findViewById(R.id.sm_content_txt);
				viewHolder.smAgainSendBtn = (Button) convertView.findViewById(R.id.sm_again_send_btn);
				convertView.setTag(viewHolder);
				convertView.setBackgroundResource(R.drawable.list_item_bg_xml);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			 
			MultiSendMessageModel multiSendMessageModel = mListMessage.get(position);
			String msgId = multiSendMessageModel.getMsgId();
			
			// An empty or null formatted time is shown as an empty string so a recycled row never
			// keeps a previous row's time.
			String differTime = MessageUtils.getFormatTime(mContext, multiSendMessageModel.getMsgTime());
			if (!StringUtil.isNullOrEmpty(differTime)) {
				viewHolder.smTimeTxt.setText(differTime);
			} else {
				viewHolder.smTimeTxt.setText("");
			}
			
			//接收人数量
			viewHolder.smReceiverCountTxt.setText(
					String.format(getString(R.string.sm_receivers_count), 
					multiSendMessageModel.getRecvNumber()));
			//接收人姓名列表（用分号来连接）
			TextView nameTxt = viewHolder.smReceriverNameTxt ;
			// Adds a space after each separator for display, e.g. "Ann;Bob" becomes "Ann; Bob".
			String tempReceiverNames = multiSendMessageModel.getReceiversName().replaceAll(";", "; ");
			nameTxt.setText((tempReceiverNames));
			
			//消息文本
			viewHolder.smContentTxt.setText(multiSendMessageModel.getMsgContent());
			
			//再发一条按钮
			viewHolder.smAgainSendBtn.setOnClickListener(new ListViewItemOnClickListener(msgId));
			//接受人姓名列表点击事件
			viewHolder.smReceiverLayout
					.setOnClickListener(new ListViewItemOnClickListener(nameTxt, viewHolder.smPointerImgView));
			return convertView;
		}
		
		/**
		 * 列表项点击事件(箭头：展开/还原)
		 * 
		 *
		 */
		private class ListViewItemOnClickListener implements View.OnClickListener {
			/**
			 * Each instance fills only one role: the text and image fields for the recipient-row
			 * toggle, or mMsgId for the resend button; onClick selects the role by the clicked
			 * view's id.
			 */
			private TextView mTxt;
			private ImageView mImgView;
			private String mMsgId;
			
			/**
			 * Toggle state lives in the listener, which is replaced each time the row is bound, so
			 * it starts at true again after every getView.
			 */
			private boolean isPointerDown = true;
			
			public ListViewItemOnClickListener(TextView txt, ImageView imgView) {
				mTxt = txt;
				mImgView = imgView;
			}
			
			public ListViewItemOnClickListener(String msgId) {
				mMsgId = msgId;
			}
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.sm_receiver_layout:
					isExpansePointer(mTxt, mImgView);
					break;
				case R.id.sm_again_send_btn:
					Log.debug(TAG, "=====跳转到发送短信界面-----");	
					Intent intent = new Intent(mContext, SmsCreatActivity.class);
					// The create screen receives the message id under the "msgid" extra.
					intent.putExtra("msgid", mMsgId);
					mContext.startActivity(intent);
				}
			}
			
			/**
			 * Alternates between multi-line names with the pointer_down image and single-line
			 * names with the pointer image, flipping isPointerDown on each tap.
			 */
			private void isExpansePointer(TextView txt, ImageView imgView) {
				if (isPointerDown) {
					txt.setSingleLine(false);
					imgView.setBackgroundResource(R.drawable.pointer_down);
					isPointerDown = false;
				} else {
					txt.setSingleLine(true);
					imgView.setBackgroundResource(R.drawable.pointer);
					isPointerDown = true;
				}
			}
		}
	}
	
	private class ViewHolder {
		private TextView smTimeTxt;
		private View smReceiverLayout;
		private TextView smReceiverCountTxt;
		private TextView smReceriverNameTxt;
		private ImageView smPointerImgView;
		private TextView smContentTxt;
		private Button smAgainSendBtn;
	}
}
