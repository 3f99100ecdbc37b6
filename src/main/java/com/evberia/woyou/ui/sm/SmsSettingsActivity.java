/*
 * Settings screen for group-sent SMS: opens the new-message flow, clears all of the user's records
 * after confirmation, and toggles whether contacts are made available to the PC side. The toggle
 * state is kept locally under the user config key "PCGetContactFlag" ("1" on, "0" off). Each tap
 * sends the requested value to the server as action 16 and records it in pcContactFlag. onResult
 * then either commits the checkbox and stored config to that value or puts the checkbox back to
 * its previous state.
 */
package com.evberia.woyou.ui.sm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.MultiSendMessageDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

import java.util.HashMap;

/**
 * 短信群发设置界面
 *
 */
public class SmsSettingsActivity extends BasicActivity implements View.OnClickListener{
	/**
	 * Last value requested from the server (1 on, 0 off); onResult reads it to decide which state
	 * to commit or roll back.
	 */
	private int pcContactFlag = 0;
	private CheckedTextView syncPCCheckBox;
	private UserConfigDbAdapter mUserConfigDbAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sm_settings);
		
		initView();
		mUserConfigDbAdapter = UserConfigDbAdapter.getInstance(this);

	}

    @Override
    protected void onResume() {

    	UserConfigModel mUserConfigModel = new UserConfigModel();
    	mUserConfigModel.setKey("PCGetContactFlag");
    	mUserConfigModel.setValue("0");
    	
    	// A result of -1 means no stored row exists yet, so a "0" row is inserted and the box
    	// shows unchecked; 1 and 0 mirror the stored value.
    	int i = pcContactFlag();
    	if (i == 1) {
    		syncPCCheckBox.setChecked(true);
    	} else if (i == 0){  
    		syncPCCheckBox.setChecked(false);
    	} else {
    		syncPCCheckBox.setChecked(false);
    		UserConfigDbAdapter.getInstance(this).
			insertUserConfig(Config.getInstance().getUserid(), mUserConfigModel);
    	}
        super.onResume();
    }

    /**
     * Returns 1 only when the stored value is exactly "1", 0 for any other stored value, and -1
     * when queryByKey returns null.
     */
    private int pcContactFlag(){
        int flag = -1;
        UserConfigModel mUserConfigModel = mUserConfigDbAdapter.
                queryByKey(Config.getInstance().getUserid(),
                        "PCGetContactFlag");
        if (mUserConfigModel != null) {
            if (mUserConfigModel.getKey().equals("PCGetContactFlag") &&
                    mUserConfigModel.getValue().equals("1")) {
                flag = 1;
            } else {
                flag = 0;
            }
        }
        return flag;
    }

	/**
	 * 初始化
	 */
	private void initView() {
		((TextView)findViewById(R.id.title)).setText(R.string.sm_set);
		View createSMView =  findViewById(R.id.sm_set_new_layout);
		createSMView.setOnClickListener(this);
		View clearAllSMView = findViewById(R.id.sm_set_clear_layout);
		clearAllSMView.setOnClickListener(this);
		View syncToPCView = findViewById(R.id.sm_set_sync_pc_layout);
		syncToPCView.setOnClickListener(this);
		Button mBackBtn = (Button)findViewById(R.id.left_button);
		mBackBtn.setOnClickListener(this);

		syncPCCheckBox = (CheckedTextView)findViewById(R.id.sm_set_sync_pc_cb);
	}
	
	/**
	 * 显示删除所有Dialog
	 */
	private void showDelAllSmDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setMessage(getString(R.string.sm_delete_all));
		dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i){
				MultiSendMessageDbAdapter dbAdapter = MultiSendMessageDbAdapter.getInstance(SmsSettingsActivity.this);
				
				int deleteSum = dbAdapter.deleteAll(Config.getInstance().getUserid());
				// Only -1 is treated as failure; any other count, including 0 rows removed, shows
				// the success toast.
				if (deleteSum != -1) {
					showToast(R.string.remove_success);
				} else {
					showToast(R.string.remove_failed);
				}
				
			}
		});
		dialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
			}
		});
		
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.sm_set_new_layout: //点击新短信
			Intent intent = new Intent(this, SmsChooseActivity.class);
			startActivity(intent);
			break;
		case R.id.sm_set_clear_layout: //点击全部清除
			showDelAllSmDialog();
			break;
		case R.id.sm_set_sync_pc_layout: { //点击同步电脑端
			boolean isCheck = syncPCCheckBox.isChecked();
			// The unchecked-to-checked path shows a progress dialog while the upload runs; the
			// checked-to-unchecked path sends "0" without one.
			if (!isCheck) {
				if (!ConnectionChangedReceiver.isNet()) {
					showToast(R.string.check_network);
					return ;
				}
				onProgress(false);
				showProgressDialog(R.string.sm_upload_contact_waitting);
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("PCGetContactFlag", "1");
				// Action code 16 is passed here and matched in onResult; the checkbox itself is
				// not changed until the response arrives.
				new UserManager(this).send(this, null, 16, params);
				pcContactFlag = 1;
			} else {
				if (!ConnectionChangedReceiver.isNet()) {
					showToast(R.string.check_network);
					return ;
				}
				
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("PCGetContactFlag", "0");
				new UserManager(this).send(this, null, 16, params);
				pcContactFlag = 0;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onResult(int action, Response response) {
		if (response.getResponseCode() == Response.ResponseCode.Succeed) {
			if (action == 16) {
				UserConfigModel mUserConfigModel = new UserConfigModel();
				mUserConfigModel.setKey("PCGetContactFlag");
				mUserConfigModel.setValue("0");
				
				UserConfigModel userConfigModel = new UserConfigModel();
				userConfigModel.setKey("PCGetContactFlag");
				userConfigModel.setValue("1");
				
				// On success the checkbox and the stored config are both set to the requested
				// value, e.g. a request of 1 checks the box and stores "1".
				if (pcContactFlag == 1) {
					syncPCCheckBox.setChecked(true);
					closeProgressDialog();
					showToast(R.string.sm_upload_contact_success);
					UserConfigDbAdapter.getInstance(this).
						updateByKey(Config.getInstance().getUserid(), "PCGetContactFlag", userConfigModel);
				} else if (pcContactFlag == 0){
					syncPCCheckBox.setChecked(false);
					closeProgressDialog();
					showToast(R.string.sm_unupload_contact);
					UserConfigDbAdapter.getInstance(this).
						updateByKey(Config.getInstance().getUserid(), "PCGetContactFlag", mUserConfigModel);
				}
			}
		} else {
			// On failure the checkbox is set opposite to the requested value, restoring its
			// previous state, e.g. a request of 0 from a checked box leaves it checked; stored
			// config is not touched.
			if (pcContactFlag == 0) {
				syncPCCheckBox.setChecked(true);
				closeProgressDialog();
			} else if (pcContactFlag == 1){
				syncPCCheckBox.setChecked(false);
				closeProgressDialog();
			}
		}
	}
	
}
