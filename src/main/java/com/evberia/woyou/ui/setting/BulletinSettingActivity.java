/*
 * Shows one checkable option whose state is stored per user under the "Announcement2sms" key in
 * the user config database. The state is loaded when the screen opens, toggled in memory on each
 * tap, and written back only in onDestroy, inserting a record if none exists and updating it only
 * when the value changed.
 */
package com.evberia.woyou.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.lorremex.R;

public class BulletinSettingActivity extends BasicActivity implements View.OnClickListener  {
    private String setValue;
    private CheckedTextView setCheck;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.offline_bulletin_setting);
        initView();
        setData();
    }
    
    private void setData(){
        String loginName = Config.getInstance().getUserid();
        UserConfigModel setParam = new UserConfigModel();
        setParam = UserConfigDbAdapter.getInstance(this).queryByKey(loginName, "Announcement2sms");
        // No stored record counts as enabled, so a new user sees the option checked; any value
        // other than "1" leaves it unchecked.
        if (setParam == null || "1".equals(setParam.getValue())) {
            setCheck.setChecked(true);
            setValue = "1";
        } else {
            setCheck.setChecked(false);
        }
    }
    
    private void initView(){
        findViewById(R.id.left_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        ((TextView) findViewById(R.id.title)).setText(R.string.bulletin_setting);
        setCheck = (CheckedTextView) findViewById(R.id.setting_bulletin_view);
        setCheck.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Only the view changes here; nothing is saved until the activity is destroyed.
                setCheck.toggle();
            }
        });
    }
    
    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String loginName = Config.getInstance().getUserid();
        // Recomputed from the view, so the saved value is "1" or "0" whatever setData left in
        // setValue.
        setValue = setCheck.isChecked() ? "1" : "0";
        UserConfigModel mModel = UserConfigDbAdapter.getInstance(this).queryByKey(
                loginName, "Announcement2sms");
        // A missing record is created; an existing one is rewritten only if its value differs, so
        // leaving without changes writes nothing.
        if (null == mModel) {
            UserConfigModel userConfig = new UserConfigModel();
            userConfig.setKey("Announcement2sms");
            userConfig.setValue(setValue);
            UserConfigDbAdapter.getInstance(this).insertUserConfig(loginName, userConfig);
        } else if (!setValue.equals(mModel.getValue())) {
            mModel.setValue(setValue);
            UserConfigDbAdapter.getInstance(this).updateByKey(loginName, "Announcement2sms",
                    mModel);
        }
    }
    
}
