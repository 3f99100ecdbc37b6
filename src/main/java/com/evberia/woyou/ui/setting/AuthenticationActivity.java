/*
 * Lets the user pick one of four add-friend policies, shown as CheckedTextViews that act as one
 * choice group, and maps each choice onto two stored settings: FriendPrivacy (1 anyone, 2 friends,
 * 3 nobody) and AutoConfirmFriend (1 or 2). On create, both values are read from the local
 * user-config database for the current user and the matching option is checked. Pressing back
 * turns the checked option into the two values and sends both through UserManager only when either
 * differs from the database or is missing there. Every exit goes through finish, which rereads the
 * database and returns those values to the caller.
 */
package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.util.HashMap;

public class AuthenticationActivity extends BasicActivity implements View.OnClickListener {
    
    private final String tag = "AuthenticationActivity";
    private Button leftButton;
    /**
     * The four options behave as one group: onClick checks the tapped one and unchecks the other
     * three, and setFriendPrivacy checks one from the loaded values.
     */
    private CheckedTextView allowEveryoneCtv;//允许他人直接添加
    private CheckedTextView needConfirmCtv;//需要验证消息
    
    private CheckedTextView allowContactsCtv;//只允许常用联系人添加
    private CheckedTextView allowNoneCtv;//不允许任何人添加
    
    /**
     * FriendPrivacy codes, kept and compared as decimal strings ("1", "2", "3") in the config rows
     * and the request map.
     */
    private final int allowAll = 1;
    private final int allowFriends = 2;
    private final int allowNone = 3;
    
    /**
     * AutoConfirmFriend codes; needConfirm is only produced together with allowAll, by the second
     * option.
     */
    private final int needConfirm = 1;
    private final int unneedConfirm = 2;
    
    /**
     * Current values as strings: setData loads them, onClick overwrites them from the checked
     * option, and finish overwrites them from the database.
     */
    private String mAutoConfirmFriendStr;
    private String mFriendPrivacyStr;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_privacy_material_new);
        
        // initView must run first, because setFriendPrivacy dereferences the CheckedTextView
        // fields it assigns.
        initView();
        
        setData();

    }
    
    private void initView() {
        ((TextView) findViewById(R.id.privacy_material_desc)).setVisibility(View.GONE);//隐藏隐私资料的描述
        ((TextView) findViewById(R.id.tip)).setVisibility(View.GONE);//隐藏提示信息
        allowEveryoneCtv = (CheckedTextView) findViewById(R.id.privacy_material_cb_one);
        needConfirmCtv = (CheckedTextView) findViewById(R.id.privacy_material_cb_two);
        allowContactsCtv = (CheckedTextView) findViewById(R.id.privacy_material_cb_three);
        allowNoneCtv = (CheckedTextView) findViewById(R.id.privacy_material_cb_four);
        
        allowEveryoneCtv.setOnClickListener(this);
        needConfirmCtv.setOnClickListener(this);
        allowContactsCtv.setOnClickListener(this);
        allowNoneCtv.setOnClickListener(this);
        
        leftButton = (Button) findViewById(R.id.left_button);
        leftButton.setText(R.string.back);
        leftButton.setOnClickListener(this);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.authentication_title);
    }

    /**
     * 从数据库中获取加好友策略设置的用户选项值
     */
    private void setData() {
        // A missing row comes back as null and falls back to allowAll with needConfirm. So for a
        // new user, ("1", "1") reaches the allowAll case, matches needConfirm, and checks the
        // second option.
        UserConfigModel friendPrivacyModel = configQueryByKey("FriendPrivacy");
        UserConfigModel autoConfirmFriemdModel = configQueryByKey("AutoConfirmFriend");
        
        //设置默认值，好友策略为允许任何人,需要确认好友请求
        mFriendPrivacyStr = (friendPrivacyModel == null) ? String.valueOf(allowAll) : friendPrivacyModel.getValue();
        mAutoConfirmFriendStr = (autoConfirmFriemdModel == null) ? String.valueOf(needConfirm) : autoConfirmFriemdModel.getValue();
        setFriendPrivacy();// 给对应设置
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                
                // Mapping: option one gives (1, 2), two gives (1, 1), three gives (2, 2), four
                // gives (3, 2). If no option is checked, the values loaded by setData are kept.
                if(allowEveryoneCtv.isChecked()) {
                    mFriendPrivacyStr = String.valueOf(allowAll);
                    mAutoConfirmFriendStr = String.valueOf(unneedConfirm);
                } else if(needConfirmCtv.isChecked()) {
                    mFriendPrivacyStr = String.valueOf(allowAll);
                    mAutoConfirmFriendStr = String.valueOf(needConfirm);
                } else if(allowContactsCtv.isChecked()) {
                    mFriendPrivacyStr = String.valueOf(allowFriends);
                    mAutoConfirmFriendStr = String.valueOf(unneedConfirm);
                } else if(allowNoneCtv.isChecked()) {
                    mFriendPrivacyStr = String.valueOf(allowNone);
                    mAutoConfirmFriendStr = String.valueOf(unneedConfirm);
                }
                
                //有改动时发送到服务器，否则直接退出当前的activity
                int count = 0;
                
                // Compares against the rows stored now. count ends between 0 and 2, and a missing
                // row counts as a change, so the first save for a user always sends.
                UserConfigModel model = configQueryByKey("FriendPrivacy");

                UserConfigModel autoConfirmModel = configQueryByKey("AutoConfirmFriend");
                if (model == null) {
                    count ++;
                } else if (!mFriendPrivacyStr.equals(model.getValue())) {
                    count ++;
                }

                if (autoConfirmModel == null) {
                    count ++;
                } else if (!mAutoConfirmFriendStr.equals(autoConfirmModel.getValue())) {
                    count ++;
                }
                
                // Both keys are sent even when only one of them changed.
                HashMap<String, Object> map = new HashMap<String, Object>();
                if (count != 0) {
                    map.put("AutoConfirmFriend", mAutoConfirmFriendStr);
                    map.put("FriendPrivacy", mFriendPrivacyStr);
                    // 16 is the action code that onResult matches to close the screen, so the
                    // activity stays open until that reply arrives.
                    new UserManager(this).send(this, this, 16, map);
                } else {
                    // Nothing changed, so the screen closes at once, and finish still returns the
                    // stored values.
                    finish();
                }
                
                break;
                
            case R.id.privacy_material_cb_one:// 允许任何人
                allowEveryoneCtv.setChecked(true);
                needConfirmCtv.setChecked(false);
                allowContactsCtv.setChecked(false);
                allowNoneCtv.setChecked(false);

                break;
            case R.id.privacy_material_cb_two:// 需要确认好友
                allowEveryoneCtv.setChecked(false);
                needConfirmCtv.setChecked(true);
                allowContactsCtv.setChecked(false);
                allowNoneCtv.setChecked(false);

                break;
            case R.id.privacy_material_cb_three:// 只允许常用联系人添加
                allowEveryoneCtv.setChecked(false);
                needConfirmCtv.setChecked(false);
                allowContactsCtv.setChecked(true);
                allowNoneCtv.setChecked(false);

                break;
            case R.id.privacy_material_cb_four:// 不允许任何人添加
                allowEveryoneCtv.setChecked(false);
                needConfirmCtv.setChecked(false);
                allowContactsCtv.setChecked(false);
                allowNoneCtv.setChecked(true);

                break;
            default:
                
                break;
        }
    }
    
    /**
     * 使用key查询对应的UserConfigModel
     */
    private UserConfigModel configQueryByKey(String key) {
        // Rows are looked up by the current user id from Config plus the key; callers treat null
        // as an unset value.
        UserConfigModel model = UserConfigDbAdapter.getInstance(this).queryByKey(Config.getInstance().getUserid(), key);
        return model;
    }
    
    // 退出时把数据库中保存的选项作为结果返回
    @Override
    public void finish () {
        
        // The result comes from the database, not from the fields or checkboxes. A missing
        // AutoConfirmFriend row is reported as unneedConfirm ("2").
        UserConfigModel model = configQueryByKey("FriendPrivacy");
        UserConfigModel autoConfirmModel = configQueryByKey("AutoConfirmFriend");
        mFriendPrivacyStr = (model == null) ? String.valueOf(allowAll) : model.getValue();
        mAutoConfirmFriendStr = (autoConfirmModel == null) ? String.valueOf(unneedConfirm) : autoConfirmModel.getValue();

        Intent intent = new Intent();
        intent.putExtra("Add_friends", mFriendPrivacyStr);
        intent.putExtra("Autoconfirm", mAutoConfirmFriendStr);
        
        setResult(RESULT_OK, intent);
        // setResult is called before super.finish so the extras reach the caller.
        super.finish();
    }
    
    // 加好友策略动态给选项对应设置值
    private void setFriendPrivacy() {
        // Replaces the layout's option labels with the add-friend policy texts; initView has
        // already hidden the layout's description and tip.
        allowEveryoneCtv.setText(R.string.policy_add_friends_allow_all);
        needConfirmCtv.setText(R.string.policy_add_friends_need_confirm);

        allowContactsCtv.setText(R.string.policy_add_friends_allow_friends);
        allowNoneCtv.setText(R.string.policy_add_friends_allow_none);
        
        // A non-numeric stored value makes Integer.parseInt throw NumberFormatException. A number
        // outside 1–3 falls to the default branch and checks nothing.
        switch (Integer.parseInt(mFriendPrivacyStr)) {
            case allowAll:
                // Under allowAll, only "1" selects the confirmation option; any other auto-confirm
                // value, such as "2", selects option one.
                if (String.valueOf(needConfirm).equals(mAutoConfirmFriendStr)) {
                    Log.error(tag, "111mAutoConfirmFriendStr = "+mAutoConfirmFriendStr);
                    allowEveryoneCtv.setChecked(false);
                    needConfirmCtv.setChecked(true);
                    allowContactsCtv.setChecked(false);
                    allowNoneCtv.setChecked(false);
                } else {
                    allowEveryoneCtv.setChecked(true);
                    needConfirmCtv.setChecked(false);
                    allowContactsCtv.setChecked(false);
                    allowNoneCtv.setChecked(false);
                }
                break;

            // For the friends and nobody policies, the auto-confirm value does not affect which
            // option is shown.
            case allowFriends:
                allowEveryoneCtv.setChecked(false);
                needConfirmCtv.setChecked(false);
                allowContactsCtv.setChecked(true);
                allowNoneCtv.setChecked(false);

                break;

            case allowNone:
                allowEveryoneCtv.setChecked(false);
                needConfirmCtv.setChecked(false);
                allowContactsCtv.setChecked(false);
                allowNoneCtv.setChecked(true);

                break;

            default:
                Log.error(tag, "setFriendPrivacy do not satisfy the value");
                break;
        }
    }

    @Override
    public void onResult(int action, Response res) {
        // For action 16, success and failure both end in finish, which returns whatever the
        // database holds at that point.
        if( res.getResponseCode() == Response.ResponseCode.Succeed)  {
            // 成功
            switch(action) {
                case 16:
                    
                    // 保存成功 关闭 当前窗口 
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            // 失败
            switch(action) {
                case 16:
                    // On failure a toast reports the response through the UPDATE_MYPROFILE error
                    // action before the screen closes.
                    GlobalErrorShowerUtil.getInstance().showToast(this, res, GlobalErrorShowerUtil.ErrorToastAction.UPDATE_MYPROFILE);
                    finish(); // 设置失败 退出当前窗口
                    break;

                default:
                    break;
            }
        }
    }

    
}
