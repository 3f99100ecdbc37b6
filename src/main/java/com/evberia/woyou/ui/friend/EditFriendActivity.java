/*
 * Edits a friend's memo name, phone and email, starting from a ContactInfoModel passed as a
 * Serializable extra under EDIT_FRIEND_INTENT. On save the trimmed fields are compared with the
 * stored values, and if nothing changed the screen closes with result 4 and no request. Otherwise
 * the phone and email are validated: an invalid value shows a popup beside its row that
 * WoStatusHandler dismisses three seconds later. If both pass, a map of the values is sent through
 * ContactInfoManager with action 4. A successful response flags MyFriendsActivity (and
 * BroadcastActivity if the name changed), sets result 1 and closes, while cancel and back set
 * result 4.
 */
package com.evberia.woyou.ui.friend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.broadcast.BroadcastActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MyPopupWindow;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;

/**
 * 修改好友的备注信息，如备注、电话、邮箱等
 *
 */
public class EditFriendActivity extends BasicActivity implements View.OnClickListener, View.OnFocusChangeListener {
	
	private final static String TAG = "EditFriendActivity";
	
	/**定义开启修改备注activity的intent的key*/
	public static final String EDIT_FRIEND_INTENT = "editfriend";
	/**
	 * Message codes WoStatusHandler uses to dismiss the phone or email popup 3000 ms after it is
	 * shown.
	 */
	private static final int DEF_MSGTYPE_DISMISS_PHONEPOPUPWINDOW = 901;
	private static final int DEF_MSGTYPE_DISMISS_EMAILPOPUPWINDOW = 902;

	private TextView mTitle;//标题
	private Button mBackButton;//返回按钮
	private Button mSaveButton;//保存按钮	
	
	private ContactInfoModel mContactInfoModel;	
	
	private TextView mFriendMemoName;//好友备注
	private View mFriendMemoNameLayout; // 备注布局
	private TextView mFriendMemoPhone;//备注电话
	private View mFriendMemoPhoneLayout; // 电话布局
	private TextView mFriendMemoEmail;//备注邮箱
	private View mFriendMemoEmailLayout; // 邮箱布局
	
	/** 电话提示框*/
	private MyPopupWindow mPhonePopupWindow;
	/** 邮箱提示框 */
	private MyPopupWindow mEmailPopupWindow;
	/**
	 * Created in onCreate before any view; it receives only the delayed dismiss messages.
	 */
	private Handler woMainHandler;
	
	/** 标识备注是否改变 */
	private boolean memoNameIsChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		woMainHandler = new WoStatusHandler();
		setContentView(R.layout.friend_edit_friend);
		mContactInfoModel = (ContactInfoModel)getIntent().getSerializableExtra(EDIT_FRIEND_INTENT);
		initView();
		updateView(mContactInfoModel);
	}
	
	@Override
	protected void onDestroy() {
		// Popups still on screen are dismissed before the activity is torn down.
		if(mPhonePopupWindow != null && mPhonePopupWindow.isShow()) {
			mPhonePopupWindow.dismiss();
		}
		if(mEmailPopupWindow != null && mEmailPopupWindow.isShow()) {
			mEmailPopupWindow.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Fills the three fields from the model; a null model, or a null memo list, leaves the
	 * matching field as the layout set it.
	 */
	private void updateView(ContactInfoModel mContactInfoModel) {
		if(mContactInfoModel != null){
			if (mContactInfoModel.getMemoName() != null) {
				mFriendMemoName.setText(mContactInfoModel.getMemoName());
			}
			//修改电话显示方式
			if(mContactInfoModel.getMemoPhones() != null){
				// Only the last stored phone is shown, matching the old value compared on save.
				String friendMemoPhone = "";
				for(int i = 0; i < mContactInfoModel.getMemoPhones().size(); i++){
					friendMemoPhone = mContactInfoModel.getMemoPhones().get(i);
				}
				mFriendMemoPhone.setText(friendMemoPhone);
			}
			//修改邮箱显示方式
			if(mContactInfoModel.getMemoEmails() != null){
				String friendMemoemails = "";
				for(int i = 0; i < mContactInfoModel.getMemoEmails().size(); i++){
					friendMemoemails = mContactInfoModel.getMemoEmails().get(i);
				}
				mFriendMemoEmail.setText(friendMemoemails);
			}
		}
	}

	/**
	 * 设置组件
	 */
	private void initView() {
		mTitle = (TextView)findViewById(R.id.title);
		mTitle.setText(R.string.friend_edit_memo);
		
		mBackButton = (Button)findViewById(R.id.left_button);
		mBackButton.setOnClickListener(this);
		mBackButton.setText(R.string.cancel);
		
		mSaveButton = (Button)findViewById(R.id.right_button);
		mSaveButton.setText(R.string.default_save);
		mSaveButton.setOnClickListener(this);
		mSaveButton.setVisibility(View.VISIBLE);
		
		mFriendMemoName = (TextView)findViewById(R.id.friend_memo_name);
		// Input types pick the soft keyboard: plain text for the name, the phone pad for the
		// phone.
		mFriendMemoName.setInputType(InputType.TYPE_CLASS_TEXT);
		mFriendMemoName.setOnFocusChangeListener(this);
		
		mFriendMemoPhone = (TextView)findViewById(R.id.friend_memo_phone);
		mFriendMemoPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		mFriendMemoPhone.setOnFocusChangeListener(this);
		
		mFriendMemoEmail = (TextView)findViewById(R.id.friend_memo_email);
		mFriendMemoEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		mFriendMemoEmail.setOnFocusChangeListener(this);
		
		mFriendMemoNameLayout = 	findViewById(R.id.friend_memo_name_layout);
		mFriendMemoNameLayout.setOnClickListener(this);
		mFriendMemoPhoneLayout = 	findViewById(R.id.friend_memo_phone_layout);
		mFriendMemoPhoneLayout.setOnClickListener(this);
		mFriendMemoEmailLayout = findViewById(R.id.friend_memo_email_layout);
		mFriendMemoEmailLayout.setOnClickListener(this);

	}
	
	/**
	 * 请求成功后的响应
	 * @param  action	请求的action
	 */
	@Override
	public void onSucceedResult(int action, Response response){		
		// The refresh flags are set before the action switch, so every successful action triggers
		// them.
		MyFriendsActivity.setNeedFresh(true);
		if (memoNameIsChanged) {
			BroadcastActivity.setNeedRefresh();
		}
		// Result 1 tells the caller to refresh; the cancel and unchanged paths set 4 instead.
		setResult(1);//标示要刷新
		switch (action) {
		// Only action 4, the save request sent from onClick, shows the saved toast.
		case 4:			
			Toast.makeText(EditFriendActivity.this, R.string.saving_sucessful, Toast.LENGTH_SHORT).show();
			break;		
		}
		finish();
	}
	
	/**
	 * 实现View.OnClickListener接口 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
			case R.id.left_button://返回按钮
				Log.debug(TAG, "======返回=========");
				setResultContent();
				finish();
				break;
			case R.id.right_button://保存按钮
				Log.debug(TAG, "======保存=========");
											
				// Fields are trimmed before both the change check and validation, so trailing
				// spaces alone never count as a change.
				String friendMemoName = mFriendMemoName.getText().toString().trim();
				String friendMemoPhone = mFriendMemoPhone.getText().toString().trim();
				String friendMemoEmail = mFriendMemoEmail.getText().toString().trim();
				
				// Only the last stored phone and email are kept as the old values, the same ones
				// that updateView shows.
				String friendMemoPhoneOld = "";
				String friendMemoEmailOld = "";
				if ( mContactInfoModel.getMemoPhones() != null) {	        			
        			for(int i=0;i<mContactInfoModel.getMemoPhones().size();i++){
        				friendMemoPhoneOld = mContactInfoModel.getMemoPhones().get(i);
        			}	        			
				}
				if ( mContactInfoModel.getMemoEmails() != null) {        				
					for(int i=0;i<mContactInfoModel.getMemoEmails().size();i++){
						friendMemoEmailOld = mContactInfoModel.getMemoEmails().get(i);
	    			}	        				
				}
								
				/*
				 * 如果备注名称、电话、邮箱都没有改变，不发请求
				 */
				if (StringUtil.equals(mContactInfoModel.getMemoName(), friendMemoName) 
						&& StringUtil.equals(friendMemoPhoneOld, friendMemoPhone)
						&& StringUtil.equals(friendMemoEmailOld, friendMemoEmail)) {
					setResultContent();
					finish();
					return;
				}
				Log.verbose("Syst", mContactInfoModel.getMemoName()+"memoname");

				if(!StringUtil.equals(mContactInfoModel.getMemoName(), friendMemoName)){
					memoNameIsChanged = true;
				}
				// Both checks always run, so an invalid phone and an invalid email show both
				// popups at once; empty values skip validation and are sent as empty.
				boolean success = true;
				//判断电话号码是否合法
				if (!StringUtil.isNullOrEmpty(friendMemoPhone) && !StringUtil.isMobile(friendMemoPhone)) {
					if(mPhonePopupWindow == null) {
						mPhonePopupWindow = new MyPopupWindow(this);
					}
					mPhonePopupWindow.show(mFriendMemoPhoneLayout, getResources().getString(R.string.care_phone));
					// The dismiss is posted 3000 ms later; nothing cancels a pending message if
					// the popup was already closed.
					woMainHandler.sendEmptyMessageDelayed(DEF_MSGTYPE_DISMISS_PHONEPOPUPWINDOW, 3000L);
					success = false;
				} 
				if(!StringUtil.isNullOrEmpty(friendMemoEmail) && !StringUtil.isEmail(friendMemoEmail)){
					//判断邮箱是否合法
					if(mEmailPopupWindow == null) {
						mEmailPopupWindow = new MyPopupWindow(this);
					}
					mEmailPopupWindow.show(mFriendMemoEmailLayout, getResources().getString(R.string.care_mail));
					woMainHandler.sendEmptyMessageDelayed(DEF_MSGTYPE_DISMISS_EMAILPOPUPWINDOW, 3000L);
					success = false;
				}
				
				if (success) {
					Log.info(TAG, new StringBuilder("friendMemoName:")
						.append(friendMemoName)
						.append("friendMemoPhone").append(friendMemoPhone)
						.append("friendMemoEmail").append(friendMemoEmail)
						.toString());
					// 保存修改的好友
					HashMap<String, Object> friendmaps = new HashMap<String, Object>();
					// The friend is identified by getFriendSysId here, not by its friend user id.
					friendmaps.put("frienduserid", mContactInfoModel.getFriendSysId());
					friendmaps.put("friendMemoName", friendMemoName);
					friendmaps.put("friendMemoPhone", friendMemoPhone);
					friendmaps.put("friendMemoEmail", friendMemoEmail);
					
					// Action 4 ties the request to the toast case in onSucceedResult.
					new ContactInfoManager(EditFriendActivity.this).send(
														EditFriendActivity.this,
														EditFriendActivity.this,
														4, friendmaps);
				}
				break;
		}
	}
	
	
	/**
	 * 焦点改变时校验电话和邮箱
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch(v.getId()){			
			case R.id.friend_memo_phone: //手机
				Log.info(TAG, "phone hasFocus:" + hasFocus);
				// Gaining focus hides a visible popup; losing focus re-validates the untrimmed
				// text, unlike the save path, which trims first.
				if(hasFocus && mPhonePopupWindow != null && mPhonePopupWindow.isShow()) {
					mPhonePopupWindow.dismiss();
				} else {
					if(!hasFocus ){
						String friendMemoPhone = mFriendMemoPhone.getText().toString();
						if (!StringUtil.isNullOrEmpty(friendMemoPhone) && !StringUtil.isMobile(friendMemoPhone)) {
							if(mPhonePopupWindow == null) {
								mPhonePopupWindow = new MyPopupWindow(this);
							}
							mPhonePopupWindow.show(mFriendMemoPhoneLayout, getResources().getString(R.string.care_phone));
							woMainHandler.sendEmptyMessageDelayed(DEF_MSGTYPE_DISMISS_PHONEPOPUPWINDOW, 3000L);
						} 
					}
				}
				break;
			case R.id.friend_memo_email: //邮箱
				Log.info(TAG, "email hasFocus:" + hasFocus);
				if(hasFocus && mEmailPopupWindow != null && mEmailPopupWindow.isShow()) {
					mEmailPopupWindow.dismiss();
				} else {
					if(!hasFocus){
						String friendMemoEmail = mFriendMemoEmail.getText().toString();
						if(!StringUtil.isNullOrEmpty(friendMemoEmail) && !StringUtil.isEmail(friendMemoEmail)){
							if(mEmailPopupWindow == null) {
								mEmailPopupWindow = new MyPopupWindow(this);
							}
							mEmailPopupWindow.show(mFriendMemoEmailLayout, getResources().getString(R.string.care_mail));
							woMainHandler.sendEmptyMessageDelayed(DEF_MSGTYPE_DISMISS_EMAILPOPUPWINDOW, 3000L);
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Result 4 marks a close without a saved change.
	 */
	private void setResultContent(){
		setResult(4);
	}	
	
	/**
	 * 返回键响应，与点击返回按钮相同
	 */
	@Override
	public void onBackPressed(){
		// The result is set before super so the back key returns the same code as the cancel
		// button.
		setResultContent();
		super.onBackPressed();
	}
	
	/**
	 * Inner class, so it reads the activity's popup fields; each dismiss runs only if that popup
	 * is still shown.
	 */
	public class WoStatusHandler extends Handler {
		@Override
		public void handleMessage(Message inMessage) {
			super.handleMessage(inMessage);
			switch (inMessage.what) {
				case DEF_MSGTYPE_DISMISS_PHONEPOPUPWINDOW: {
					if(mPhonePopupWindow != null && mPhonePopupWindow.isShow()) {
						mPhonePopupWindow.dismiss();
					}
					break;
				}
				case DEF_MSGTYPE_DISMISS_EMAILPOPUPWINDOW: {
					if(mEmailPopupWindow != null && mEmailPopupWindow.isShow()) {
						mEmailPopupWindow.dismiss();
					}
					break;
				}
			}
		}
	}
}
