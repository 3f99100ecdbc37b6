/*
 * Lets the user type a contact section name, either to create a new section when no section was
 * handed over or to rename the one that was. startContactSectionNameActivity passes the section
 * and contact list through static fields and starts the screen for a result. onCreate loads and
 * sorts all groups of the current user for a duplicate check. On confirm, the trimmed name is
 * rejected if empty or if another group has it ignoring case. Create mode then opens
 * ChooseMemberActivity with the name, and rename mode sends updateSection.
 */
package com.evberia.woyou.ui.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.friend.ContactSectionManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.ui.basic.BaseContactGroupComparator;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.Collections;
import java.util.List;

/**
 * 创建/修改通讯录分组名称界面
 * 
 *
 */
public class ContactSectionNameActivity extends BasicActivity implements
		View.OnClickListener {
	
    private final static String TAG = "CreateContactSectionActivity";
    /**
     * Null means create mode; set by the start method and left in place after this screen closes.
     */
    private static ContactSectionModel mContactSection = null;
    private static List<ContactInfoModel> mContactInfoList;
    /**
     * All groups of the logged-in user, loaded once in onCreate and used only for the
     * duplicate-name check.
     */
    private List<ContactGroup> mContactSectionList;
    private EditText mInputSectionName;
    
    @Override
    public void onSucceedResult(int action, Response response) {
    	// Only a success for action 1 reports RESULT_OK, which lets a caller such as
    	// ContactSectionManagerActivity close as well.
    	if(action == 1){
    		setResult(RESULT_OK);
    		finish();
    	}
    }

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.left_button){
			//点击返回
			onBackPressed();
		}else if(v.getId() == R.id.right_button){
			//点击下一步或完成
			String inputSectionName = mInputSectionName.getText().toString();
			inputSectionName = inputSectionName.trim();
			if (StringUtil.isNullOrEmpty(inputSectionName)) {
				// Clears input that held only spaces so the field is empty again when the prompt
				// appears.
				mInputSectionName.setText(null);
				Toast.makeText(this, R.string.input_section_name_prompt,
						Toast.LENGTH_LONG).show();
				return;
			} 
			if (mContactSectionList != null) {
				for (ContactGroup contactSection : mContactSectionList) {
					String compName = contactSection.getName().trim();
					// Example: with a group named "Work", typing "work" in create mode shows the
					// duplicate toast; renaming "Work" to "work" also does, since the exact equals
					// fails. Only the unchanged name itself passes.
					if (inputSectionName.equalsIgnoreCase(compName)) {
						if (mContactSection == null
								|| !inputSectionName.equals(mContactSection
										.getName())) {
							Toast.makeText(this, R.string.same_section_exist,
									Toast.LENGTH_LONG).show();
							return;
						} else {
							finish();
						}
					}
				}
			}
			
			// Create mode stops here and hands the new name to the member chooser; the section is
			// made later from that screen.
			if(mContactSection == null){
				//进入下一步
				Log.debug(TAG, "enter add member ui.");
				ChooseMemberActivity.startChooseMemberActivity(
	            		ContactSectionNameActivity.this, 
	            		inputSectionName,
	            		null, 
	            		mContactInfoList,// members 
	            		ChooseMemberActivity.TYPE_CONTACT_SECTION,
	            		true, 0, 0, false, null ,0);
			}else{
				//点击修改后点击完成按钮
				Log.debug(TAG, "click 'finish' when edit contact section name.");
				// 发送更新联系人分组的请求
				new ContactSectionManager(this).updateSection(this, this,
						mContactSection.getContactSectionId(),
						inputSectionName, mContactSection.getFriendList());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.debug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.myfriend_create_contact_section);

		getDataFromIntent();
		initView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK for request code 0 flags the friends list for refresh and closes this screen
		// too.
		if(requestCode == 0
				&& resultCode == RESULT_OK){
			MyFriendsActivity.setNeedFresh(true);
			finish();
		}
	}

	/**
	 * 查询当前用户的所有分组并排序
	 */
	private void getDataFromIntent(){
		// The list is queried from the local database for the id in Config; any exception from
		// sorting is swallowed, leaving the list in query order.
		mContactSectionList = ContactSectionDbAdapter.getInstance(this)
				.queryAllContactGroup(Config.getInstance().getUserid());
		BaseContactGroupComparator comAcc = new BaseContactGroupComparator();
		try {
			Collections.sort(mContactSectionList, comAcc);
		} catch (Exception e) {
		}
	}
    
    /**
     * 初始化界面
     */
    private void initView() {
		mInputSectionName = (EditText)findViewById(R.id.input_section_name);
		
		TextView title = (TextView)findViewById(R.id.title);
		Button titleLeftBtn = (Button)findViewById(R.id.left_button);
		Button titleRightBtn = (Button)findViewById(R.id.right_button);
		titleRightBtn.setVisibility(View.VISIBLE);
		
		if(mContactSection == null){
			//创建分组
			title.setText(R.string.add_contact_section);
			titleRightBtn.setText(R.string.next);
		}else{
			//修改分组名称
			title.setText(R.string.edit_contact_section_name);
			titleRightBtn.setText(R.string.finish);
			mInputSectionName.setText(mContactSection.getName());
		}
		
		titleLeftBtn.setOnClickListener(this);
		titleRightBtn.setOnClickListener(this);
    }
    
    /**
     * 跳转到修改分组名称界面
     * 
     * @param context	本页面的上下文
     * @param contactSection 通讯录分组（可为空）
     * @param contactInfoList 通讯录分组成员（可为空）
     * @param requestCode 请求码
     */
    public static void startContactSectionNameActivity(Activity context,
    		ContactSectionModel contactSection,List<ContactInfoModel> contactInfoList,
    		int requestCode){
    	Intent editNameIntent = new Intent(context, ContactSectionNameActivity.class);
    	
    	// Both statics are written before the activity starts so onCreate and initView read this
    	// call's values.
    	mContactInfoList = contactInfoList;
    	mContactSection = contactSection;
    	
    	context.startActivityForResult(editNameIntent, requestCode);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {  
    	//禁用输入框回车键
        switch (event.getKeyCode()) {  
        // Every Enter key event is consumed before it reaches any view, so the single-line name
        // field never gets a line break.
        case  KeyEvent.KEYCODE_ENTER:  
            return true;  
        }  
        return super.dispatchKeyEvent(event);  
    }  
}
