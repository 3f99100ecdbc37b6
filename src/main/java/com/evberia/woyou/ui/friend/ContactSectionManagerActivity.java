/*
 * Shows the management screen for one contact section, with its name and entries to rename it, add
 * or remove members, send one message to all members, or delete the section. The section and the
 * contact list arrive through static fields that startContactSectionManagerActivity sets just
 * before starting the screen. That call must therefore come before the activity opens, and
 * onCreate closes the screen at once if no section was set. A successful server response, or
 * RESULT_OK from a child screen started with request code 0, flags MyFriendsActivity for refresh
 * and closes this screen.
 */
package com.evberia.woyou.ui.friend;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.friend.ContactSectionManager;
import com.evberia.woyou.logic.im.TogetherSendManager;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录分组管理界面
 *
 */
public class ContactSectionManagerActivity extends BasicActivity implements
		View.OnClickListener {
	
    private static final String TAG = "ContactSectionManagerActivity";
    /**
     * Static so startContactSectionManagerActivity can hand the section to the instance it
     * launches; the value stays set after this screen closes until the next start call replaces
     * it.
     */
    private static ContactSectionModel mContactSection = null;
    /**
     * The contact list handed over with the section, which the start method's doc allows to be
     * empty; only the add-member chooser uses it.
     */
    private static List<ContactInfoModel> mContactInfoList;
    
    /**
     * Holds the activity so the delete dialog's anonymous listener can build the
     * ContactSectionManager, where `this` would be the listener.
     */
    private Context mContext;
    
    @Override
    public void onSucceedResult(int action, Response response) {
    	
    	// The action code is not checked, so any successful request made from this screen (here
    	// only the section delete) refreshes the friends list and closes.
    	MyFriendsActivity.setNeedFresh(true);
    	finish();
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_button:
			//点击返回
			onBackPressed();
			break;
		case R.id.edit_contact_section_name:
			//点击修改分组名称
			Log.debug(TAG, "edit contact section name");
			// Request code 0 here is the one onActivityResult checks, so a successful rename also
			// closes this screen.
			ContactSectionNameActivity.startContactSectionNameActivity(
    				ContactSectionManagerActivity.this,
    				mContactSection,
    				null ,0);
			break;
		case R.id.add_member:
			//点击添加成员
			Log.debug(TAG, "add member");
			// Adding members passes the full contact list, while removing passes only the
			// section's current friends; the boolean after the type tells the chooser which mode
			// it is in.
			ChooseMemberActivity.startChooseMemberActivity(
            		ContactSectionManagerActivity.this, 
            		null,
            		mContactSection, 
            		mContactInfoList,// members 
            		ChooseMemberActivity.TYPE_CONTACT_SECTION,
            		true, 0, 0, false, null ,0);
    		break;
    	case R.id.remove_member:
    		//点击删除成员
    		Log.debug(TAG, "remove member");
    		// Removing needs at least one member: a null section, a null friend list or an empty
    		// one shows a toast instead of opening the chooser.
    		if((mContactSection != null) && (mContactSection.getFriendList() != null) && (mContactSection.getFriendList().size() > 0)){
	    		ChooseMemberActivity.startChooseMemberActivity(
	            		ContactSectionManagerActivity.this, 
	            		null,
	            		mContactSection, 
	            		mContactSection.getFriendList(),// members 
	            		ChooseMemberActivity.TYPE_CONTACT_SECTION,
	            		false, 0, 0, false, null ,0);
    		}else{
    			Toast.makeText(this, R.string.prompt_no_friend_in_section, Toast.LENGTH_LONG).show();
    		}
    		break;
    	case R.id.fan_out_message:
    		//点击群发消息
    		Log.debug(TAG, "fan out message");
    		if((mContactSection != null) && (mContactSection.getFriendList() != null) && (mContactSection.getFriendList().size() > 0)){
	    		// Each section member is copied into a new ContactFriendCommon with type 1, the
	    		// element type the group-send manager takes; the section's own list is left as it
	    		// is.
	    		List<ContactFriendCommon> friendList = new ArrayList<ContactFriendCommon>();
	            for (ContactInfoModel friend : mContactSection.getFriendList()) {
	                ContactFriendCommon common = new ContactFriendCommon();
	                common.setType(1);
	                common.setFriendUserId(friend.getFriendUserId());
	                common.setDisplayName(friend.getDisplayName());
	                common.setNameHeadLetter(friend.getNameHeadLetter());
	                common.setPhotoBytes(friend.getFaceBytes());
	                common.setSignature(friend.getSignature());
	                common.setSimplePinyin(friend.getSimplePinyin());
	                friendList.add(common);
	            }
	            TogetherSendManager.getAbilityAndStartActivity(this, ConstIM.ChatType.TYPE_TOGETHER_SEND, 
	    				friendList, null, 0);
    		}else{
    			Toast.makeText(this, R.string.prompt_no_friend_in_section, Toast.LENGTH_LONG).show();
    		}
    		break;
    	case R.id.delete_contact_section:
    		//点击删除分组
    		Log.debug(TAG, "delete contact section");
    		// Deletion runs only after the user confirms in the dialog; its success comes back
    		// through onSucceedResult.
    		showConfirmDialog(R.string.del_friendgroup_choose, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					Log.info(TAG, "确定删除");
					new ContactSectionManager(mContext).deleteContactSection(ContactSectionManagerActivity.this,
							ContactSectionManagerActivity.this, mContactSection);
	    		}
	    	});
    		break;
		}
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myfriend_contact_section_manager);
		
		mContext = this;
		
		getDataFromIntent();
		// Without a section handed over there is nothing to show, and initView would dereference
		// null, so the screen closes before building views.
		if (mContactSection == null) {
			finish();
			return;
		}
		initView();
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request code 0 counts; a cancelled or other child result leaves
		// this screen open.
		if(requestCode == 0
				&& resultCode == RESULT_OK){
			MyFriendsActivity.setNeedFresh(true);
			finish();
		}
	}

	private void getDataFromIntent(){
		
	}
    
    /**
     * 初始化界面
     */
    private void initView() {
    	TextView title = (TextView)findViewById(R.id.title);
		Button leftButton = (Button)findViewById(R.id.left_button);
		Button rightButton = (Button)findViewById(R.id.right_button);
		
		LinearLayout editContactSectionName = (LinearLayout)findViewById(R.id.edit_contact_section_name);
		TextView contactSectionName = (TextView)findViewById(R.id.contact_section_name);
		LinearLayout addMember = (LinearLayout)findViewById(R.id.add_member);
		LinearLayout removeMember = (LinearLayout)findViewById(R.id.remove_member);
		LinearLayout fanOutMessage = (LinearLayout)findViewById(R.id.fan_out_message);
		Button deleteContactSection = (Button)findViewById(R.id.delete_contact_section);
		
		// onCreate closes this screen when mContactSection is not set, so it is non-null
		// here.
		title.setText(mContactSection.getName());
		// The shared title bar's right button has no use on this screen, so it is hidden while
		// keeping its space.
		rightButton.setVisibility(View.INVISIBLE);
		
		contactSectionName.setText(mContactSection.getName());
		
		leftButton.setOnClickListener(this);
		editContactSectionName.setOnClickListener(this);
		addMember.setOnClickListener(this);
		removeMember.setOnClickListener(this);
		fanOutMessage.setOnClickListener(this);
		deleteContactSection.setOnClickListener(this);
    }
    
    /**
     * 跳转到分组管理界面
     * 
     * @param context	本页面的上下文
     * @param contactSection 通讯录分组
     * @param contactInfoList 通讯录分组成员（可为空）
     */
    public static void startContactSectionManagerActivity(Activity context,
    		ContactSectionModel contactSection,
    		List<ContactInfoModel> contactInfoList){
    	Intent intent = new Intent(context, ContactSectionManagerActivity.class);
    	
    	// The statics are set before startActivity so that onCreate of the new instance already
    	// sees them.
    	mContactSection = contactSection;
    	mContactInfoList = contactInfoList;
    	
    	context.startActivity(intent);
    }
}
