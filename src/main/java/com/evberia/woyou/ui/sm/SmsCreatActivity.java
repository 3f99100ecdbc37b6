/*
 * Composes one text message for several recipients, stores it locally and hands it to a background
 * service to send. Recipients come either from a contact list passed in the intent or, for a
 * resend, from a stored message whose recipients are filtered down to those still among local
 * contacts. Names are joined with ";" and ids with ","; a ";" inside a name is replaced by the
 * user id plus "-" and turned back only for display. Sending inserts a record with status 1 and
 * then watches that record's URI with a ContentObserver, which closes the screen when the status
 * reads 2 and reports failure on any other change.
 */
package com.evberia.woyou.ui.sm;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.MultiSendMessageModel;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.im.BaseChatActivity;
import com.evberia.woyou.ui.im.MessageUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsCreatActivity extends BaseChatActivity implements
		View.OnClickListener {
	
	private final String TAG = "CreatSMActivity";
	
	private RichEditText smMessageContent;
	private TextView smReceiverTxt;
	
	
	private MultiSendMessageModel messageModel;		//判断是否是重发的多人消息
	
	
	private String smReceiverNameSet;				//传过来的收发联系人的姓名，用分号分割
	private String smReceiverIdSet;					//传过来的收发联系人的userid,用逗号分割
	private List<ContactGroup> listSmContacts = new ArrayList<ContactGroup>();
	/**
	 * Starts as the resend id from the intent and is overwritten with each new message id on send;
	 * the observer reads this field, so it is assigned before the observer is registered.
	 */
	private String msgId = "";

	private ContentObserver mObserver;         //注册监听数据的变化
	
	/**
	 * Empty starting values keep the later replace, split and substring calls off null when the
	 * intent carries neither contacts nor a message id.
	 */
	public SmsCreatActivity() {
		super();
		smReceiverNameSet = "";
		smReceiverIdSet = "";
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_create);
		initCreateSmView();
		
		initData();
		
		
	}
	
	@Override
	protected void onDestroy() {
		// The observer is dropped before the superclass teardown, so store changes no longer reach
		// this screen once it is gone.
		unRegisterContentObserver();
		super.onDestroy();
	}

	
	private void initCreateSmView() {
		Button mBackBtn = (Button) findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);
		
		//隐藏掉表情笑脸
		findViewById(R.id.pick_custom_face).setVisibility(View.GONE);
		
		Button sendSmBtn = (Button) findViewById(R.id.send);
		sendSmBtn.setOnClickListener(this);
		smMessageContent = (RichEditText) findViewById(R.id.chatText);
        smMessageContent.setMaxCharLength(getResources().getInteger(R.integer.text_max_length));

        smMessageContent.setOnLongClickListener(mEditLongClickListener);
        smMessageContent.setOnTouchListener(mEditOnTouchListener);
		smReceiverTxt = (TextView) findViewById(R.id.sm_receivers_txt);
		((TextView) findViewById(R.id.title)).setText(R.string.sm_new_sm);
	}


	private void initData() {
		//初始化
		setCurrentChatType(4);
		
		//来自联系人选择界面跳转加信息
		listSmContacts = (List<ContactGroup>)getIntent().getSerializableExtra("SMS_EXTRA_FILTER_LIST");
		//来自未发送成功的多人短信消息
		msgId = getIntent().getStringExtra("msgid");
		
		// A non-empty contact list takes priority; a message id passed alongside it is then
		// ignored.
		if(listSmContacts != null  && listSmContacts.size() > 0){
			//联系人选择界面跳转
			StringBuilder receiverNameset = new StringBuilder();
			StringBuilder receiveridSet = new StringBuilder();
			int size = listSmContacts.size();
			for (int i = 0; i < size; i++) {
				String displayName = listSmContacts.get(i).getDisplayName();
				// Escaping keeps names splittable on ";": with user id "u1", the name "A;B"
				// becomes "Au1-B".
				if(displayName.contains(";")){
					displayName = displayName.replace(";", getUserId_2()+"-");
				}
				receiverNameset.append(displayName+";");
				receiveridSet.append(listSmContacts.get(i).getFriendUserId()+",");
			}
			smReceiverNameSet = receiverNameset.toString();
			smReceiverIdSet = receiveridSet.toString();
			if(!StringUtil.isNullOrEmpty(smReceiverNameSet)){
				smReceiverNameSet = smReceiverNameSet.substring(0, smReceiverNameSet.length()-1);
			}
			if(!StringUtil.isNullOrEmpty(smReceiverIdSet)){
				smReceiverIdSet = smReceiverIdSet.substring(0, smReceiverIdSet.length());
			}
			// Display example: "Au1-B;C" becomes "Au1-B; C" and then "A;B; C".
			smReceiverTxt.setText(smReceiverNameSet.replaceAll(";", "; ").replaceAll(getUserId_2()+"-", ";"));
		}else if(!StringUtil.isNullOrEmpty(msgId)){
			//显示传过来的原收发人
			messageModel = getMultiSendMessageDbAdapter().queryByMsgId(Config.getInstance().getUserid(), msgId);
			if(messageModel != null){
				filterLocalContact(messageModel);
				// When no stored recipient survives filtering, the user is told who could not be
				// reached and the screen closes.
				if(StringUtil.isNullOrEmpty(smReceiverIdSet)){
					if(messageModel.getReceiversName() != null){
						String format = getString(R.string.sm_send_no_served);
						String strMessage = String.format(format, messageModel.getReceiversName()); 
						showToast(strMessage);
					}else{
						showToast(R.string.sm_no_send);
					}
					finish();
				}else{
					smReceiverTxt.setText(smReceiverNameSet.replaceAll(";", "; ").replaceAll(getUserId_2()+"-", ";"));
				}
			}
		}
	}
	
	
	/**
	 * 由于传过来的收发人可能改变，所以过滤一下本地没有的联系人
	 */
	private void filterLocalContact(MultiSendMessageModel mMessageModel){
		String oldReceiverName = mMessageModel.getReceiversName();
		String oldReceiverId = mMessageModel.getRecvAddressList();
		
		// Names and ids are matched by position, so the i-th name belongs to the i-th id; stored
		// names still carry the escaped form.
		String[] oldReceiverNameArray = oldReceiverName.split(";");
		String[] oldReceiverIdArray = oldReceiverId.split(",");

		List<ContactInfoModel> contactInfoList = new ArrayList<ContactInfoModel>();
		contactInfoList.addAll(ContactInfoDbAdapter.getInstance(this)
				.queryLocalContactInfoMap(getUserId_2()).values());
		
		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder receiverIdSet = new StringBuilder();
		StringBuilder receiverNameSet = new StringBuilder();
		StringBuilder unReceiverNameSet = new StringBuilder();
		// Local contact ids are joined into one comma string that serves as the membership test
		// below.
		for(ContactInfoModel model : contactInfoList){
			stringBuilder.append(model.getFriendUserId() + ",");
		}
		String strId = stringBuilder.toString();
		int size = oldReceiverIdArray.length;
		for (int i = 0; i < size; i++) {
			String id = oldReceiverIdArray[i];
			// An id is kept when it occurs as text in the local id string; its current display
			// name is looked up and escaped the same way initData does.
			if(strId.contains(id)){
				receiverIdSet.append(id+",");
				ContactInfoModel newModel = ContactInfoDbAdapter.getInstance(this).queryByFriendUserIdNoUnion(getUserId_2(), id);
				if(newModel != null){
					String displayName = newModel.getDisplayName();
					if(displayName.contains(";")){
						displayName = displayName.replaceAll(";" , getUserId_2()+"-");
					}
					receiverNameSet.append(displayName+";");
				}else{
					// Falls back to the stored name, which is already in escaped form.
					receiverNameSet.append(oldReceiverNameArray[i]+";");
				}
			}else{
				// Dropped names only go into a toast, so the escape is undone here.
				String displayName = oldReceiverNameArray[i];
				if(displayName.contains(getUserId_2()+"-")){
					displayName = displayName.replaceAll(getUserId_2()+"-", ";");
				}
				unReceiverNameSet.append(displayName+";");
			}
		}
		
		smReceiverNameSet = receiverNameSet.toString();
		smReceiverIdSet = receiverIdSet.toString();
		// Each kept id always adds a name entry, so a non-empty name set means the id set is
		// non-empty too and both trailing separators can be cut.
		if(!StringUtil.isNullOrEmpty(smReceiverNameSet)){
			smReceiverNameSet = smReceiverNameSet.substring(0, smReceiverNameSet.length()-1);
			smReceiverIdSet = smReceiverIdSet.substring(0, smReceiverIdSet.length()-1);
		}
		
		if(!StringUtil.isNullOrEmpty(unReceiverNameSet.toString())){
			String unRec = unReceiverNameSet.toString();
			// Example: "A;B;" becomes "A;B" before it is put into the message.
			String temp = unRec.substring(0, unRec.length()-1);
			String format = getString(R.string.sm_send_no_served);
			String strMessage = String.format(format, temp);
			showToast(strMessage);
		}
		Log.info(TAG, "smReceiverNameSet is :" + smReceiverNameSet );
		Log.info(TAG, "smReceiverIdSet is " + smReceiverIdSet);
		Log.info(TAG, "unReceiverNameSet is" + unReceiverNameSet.toString());
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.send:
			// Trimming means a message of only spaces counts as empty.
			String content = smMessageContent.getText().toString().trim();
			if(StringUtil.isNullOrEmpty(content)){
				showToast(R.string.sm_content_null);
				break;
			}
			String messageId = MessageUtils.generateMsgId();
			long result = insertMultiMessage(content, messageId);
			// The field takes the new id even when the insert fails.
			msgId = messageId;
			if(result != -1){
				//插入一条消息成功
				showProgressDialog(R.string.sm_sending);
				// Registering before posting means a status change made by the service cannot
				// arrive before anyone is listening.
				registerContentObserver(getUserId_2(), messageId);
				// Without a network the record stays inserted and the observer stays registered.
				if (ConnectionChangedReceiver.isNet()) {
					postToService(messageId);
				}else{
					closeProgressDialog();
					showToast(R.string.check_network);
				}
				
			}else{
				//插入失败，提示发送失败
				closeProgressDialog();
				showToast(R.string.sm_send_fail);
			}
			break;
		}
	}
	
	
	/**
	 * 插入一条多人短信消息，返回数据库插入结果
	 */
	private long insertMultiMessage(String content, String messageId){
		Log.info(TAG, "==插入新的sm消息=====");
		String smMsgId = messageId;
		String msgTime = Constants.MyDateFormat.TIMESTAMP_DF.format(new Date());
		MultiSendMessageModel model = new MultiSendMessageModel();
		model.setMsgId(smMsgId);
		model.setMsgTime(msgTime);
		model.setMsgType(4);
		model.setReceiversName(smReceiverNameSet);
		model.setRecvAddressList(smReceiverIdSet);
		// String.split drops trailing empty strings, so "7,9" and "7,9," both give 2.
		model.setRecvNumber(smReceiverIdSet.split(",").length);
		model.setMsgContent(content);
		// Status 1 is written here; the observer treats only 2 as success.
		model.setMsgStatus(1);
		long result = getMultiSendMessageDbAdapter().insert(Config.getInstance().getUserid(), model);
		return result;
	}
	
	/**
	 * 注册回调监听sm数据库中消息发送状态变化
	 */
	private void registerContentObserver(String userSysId, String messageId){
		Log.debug(TAG, "registerContentObserver...");
		// Any earlier observer is dropped first, so only the latest send is watched. Its URI is
		// built from the message id passed on that call.
		unRegisterContentObserver();
		// The call above always leaves this null, so a new observer is built each time; a Handler
		// made on the UI thread delivers onChange there, where the toast and finish calls run.
		if(mObserver == null){
			mObserver = new SMMessageObserver(new Handler());
			ContentResolver cr = getContentResolver();
			// With notifyForDescendants false, only this exact user and message URI triggers the
			// callback.
			cr.registerContentObserver(
					Uri.withAppendedPath(URIField.MULTISEND_MESSAGE_MSGID_URI, userSysId + "/" + messageId), 
					false, mObserver);
		}
	}
	
	
	
	/**
	 * 
	 * 回调
	 * 
	 */
	private class SMMessageObserver extends ContentObserver {

		public SMMessageObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.debug(TAG, "SMMessageObserver#onChange, boolean: " + selfChange);
			// A missing record or any status other than 2 closes the dialog and reports failure,
			// but the screen stays open and the observer stays registered.
			MultiSendMessageModel info = getMultiSendMessageDbAdapter().queryByMsgId(getUserId_2(), msgId);
			if(info != null && info.getMsgStatus() == 2){
				showToast(R.string.sm_send_success);
				finish();
			}else{
				closeProgressDialog();
				showToast(R.string.sm_send_fail);
			}
		}	
	}
	
	private void unRegisterContentObserver(){
		ContentResolver cr = getContentResolver();
        if (mObserver != null){
            cr.unregisterContentObserver(mObserver);
            // Clearing the field lets registerContentObserver build a fresh observer and makes
            // repeated calls harmless.
            mObserver = null;
        }
	}

}
