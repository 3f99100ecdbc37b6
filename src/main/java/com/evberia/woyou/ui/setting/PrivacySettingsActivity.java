package com.evberia.woyou.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

import java.util.HashMap;

/**
 * 隐私设置。
 * <p>
 * Two entries: the add-friend policy, edited in AuthenticationActivity and shown here from the
 * FriendPrivacy / AutoConfirmFriend values it returns; and the stranger switch, the common
 * setting autoConfirm ("1" a stranger who writes first is added as a friend, "0" not), sent with
 * UserManager action 41 and kept in UserConfig under the same key once the server accepts it.
 */
public class PrivacySettingsActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "PrivacySettingsActivity";

	/** 打开加好友验证设置 */
	private static final int REQUEST_AUTHENTICATION = 1;

	/** FriendPrivacy：1 允许任何人，2 只允许常用联系人，3 不允许任何人 */
	private static final String ALLOW_ALL = "1";
	private static final String ALLOW_FRIENDS = "2";
	private static final String ALLOW_NONE = "3";
	/** AutoConfirmFriend：1 需要验证 */
	private static final String NEED_CONFIRM = "1";

	private TextView mAuthenticationTv;
	private CheckedTextView mStrangerCtv;

	/** 已发给服务器、等待结果的 autoConfirm 值 */
	private String mPendingAutoConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_privacy_new);

		((TextView) findViewById(R.id.title)).setText(R.string.privacy_settings);
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.authentication_rl).setOnClickListener(this);
		mAuthenticationTv = (TextView) findViewById(R.id.authentication_tv);
		mStrangerCtv = (CheckedTextView) findViewById(R.id.stranger_auto_confirm_ctv);
		mStrangerCtv.setOnClickListener(this);

		setData();
	}

	/**
	 * With no stored values the policy reads as AuthenticationActivity shows it at first
	 * (everyone, with confirmation) and the stranger switch is off.
	 */
	private void setData() {
		UserConfigModel friendPrivacy = configQueryByKey("FriendPrivacy");
		UserConfigModel autoConfirmFriend = configQueryByKey("AutoConfirmFriend");
		setAuthentication(friendPrivacy == null ? ALLOW_ALL : friendPrivacy.getValue(),
				autoConfirmFriend == null ? NEED_CONFIRM : autoConfirmFriend.getValue());

		UserConfigModel autoConfirm = configQueryByKey(UserManager.AUTO_CONFIM);
		mStrangerCtv.setChecked(autoConfirm != null
				&& Constants.SettingStrangerType.AUTO_CONFIRM_STRANGER.equals(autoConfirm.getValue()));
	}

	/**
	 * Shows the policy with the texts of AuthenticationActivity's four options: FriendPrivacy 1
	 * splits on the confirm flag, 2 and 3 ignore it.
	 */
	private void setAuthentication(String friendPrivacy, String autoConfirmFriend) {
		int textId;
		if (ALLOW_FRIENDS.equals(friendPrivacy)) {
			textId = R.string.policy_add_friends_allow_friends;
		} else if (ALLOW_NONE.equals(friendPrivacy)) {
			textId = R.string.policy_add_friends_allow_none;
		} else if (NEED_CONFIRM.equals(autoConfirmFriend)) {
			textId = R.string.policy_add_friends_need_confirm;
		} else {
			textId = R.string.policy_add_friends_allow_all;
		}
		mAuthenticationTv.setText(textId);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.authentication_rl:
			startActivityForResult(new Intent(this, AuthenticationActivity.class),
					REQUEST_AUTHENTICATION);
			break;
		case R.id.stranger_auto_confirm_ctv:
			// The switch moves only when the server has accepted the new value.
			mPendingAutoConfirm = mStrangerCtv.isChecked()
					? Constants.SettingStrangerType.UN_AUTO_CONFIRM_STRANGER
					: Constants.SettingStrangerType.AUTO_CONFIRM_STRANGER;
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put(UserManager.AUTO_CONFIM, mPendingAutoConfirm);
			new UserManager(this).send(this, this, UserManager.SET_COMCNFG, params);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// AuthenticationActivity always returns the values stored after its save, or the old ones.
		if (requestCode == REQUEST_AUTHENTICATION && data != null) {
			setAuthentication(data.getStringExtra(Constants.SettingType.ADD_FRIENDS),
					data.getStringExtra(Constants.SettingType.AUTOCONFIRM));
		}
	}

	@Override
	protected void onSucceedResult(int action, Response response) {
		if (action == UserManager.SET_COMCNFG) {
			// The result is the server's resultCode, or -1 when its answer could not be read.
			Integer resultCode = (Integer) response.getObj();
			Log.debug(TAG, "set autoConfirm " + mPendingAutoConfirm + ", resultCode = " + resultCode);
			if (resultCode != null && resultCode == 0) {
				saveConfig(UserManager.AUTO_CONFIM, mPendingAutoConfirm);
				mStrangerCtv.setChecked(Constants.SettingStrangerType.AUTO_CONFIRM_STRANGER
						.equals(mPendingAutoConfirm));
			} else {
				showToast(R.string.set_failed);
			}
		}
	}

	private UserConfigModel configQueryByKey(String key) {
		return UserConfigDbAdapter.getInstance(this).queryByKey(Config.getInstance().getUserid(), key);
	}

	/**
	 * 插入或更新当前用户的一项设置
	 */
	private void saveConfig(String key, String value) {
		String userId = Config.getInstance().getUserid();
		UserConfigModel config = new UserConfigModel();
		config.setKey(key);
		config.setValue(value);
		UserConfigDbAdapter configDbAdapter = UserConfigDbAdapter.getInstance(this);
		if (configDbAdapter.queryByKey(userId, key) == null) {
			configDbAdapter.insertUserConfig(userId, config);
		} else {
			configDbAdapter.updateByKey(userId, key, config);
		}
	}
}
