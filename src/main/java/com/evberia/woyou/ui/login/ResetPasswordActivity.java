package com.evberia.woyou.ui.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;

/**
 * Resets a forgotten password on the portal with UserManager action 6 (resetPasswdServlet), in
 * two steps: the phone number or e-mail alone asks the portal to send a verification code there;
 * the same address with the code and a new password (at least 6 characters) sets the password.
 * Result "0" is success; the screen then closes back to the login screen.
 */
public class ResetPasswordActivity extends BasicActivity implements View.OnClickListener {

	private static final String TAG = "ResetPasswordActivity";

	/** 用户类型：手机号码 */
	public static final String USER_TYPE_MOBILE = "0";

	/** 用户类型：邮箱 */
	public static final String USER_TYPE_EMAIL = "1";

	private static final int MIN_PASSWORD_LENGTH = 6;

	private EditText mUserEdit;

	private EditText mVerifyCodeEdit;

	private EditText mPasswordEdit;

	/** true while the request with code and new password is out */
	private boolean mResetting;

	private String mUserType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		((TextView) findViewById(R.id.title)).setText(R.string.reset_password_title);
		Button backButton = (Button) findViewById(R.id.left_button);
		backButton.setText(R.string.back);
		backButton.setOnClickListener(this);
		mUserEdit = (EditText) findViewById(R.id.reset_user);
		mVerifyCodeEdit = (EditText) findViewById(R.id.reset_verify_code);
		mPasswordEdit = (EditText) findViewById(R.id.reset_new_password);
		findViewById(R.id.get_verifycode).setOnClickListener(this);
		findViewById(R.id.reset_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.get_verifycode:
			if (checkUser()) {
				send(null, null);
			}
			break;
		case R.id.reset_submit:
			String verifyCode = mVerifyCodeEdit.getText().toString().trim();
			String password = mPasswordEdit.getText().toString();
			if (!checkUser()) {
				break;
			} else if (StringUtil.isNullOrEmpty(verifyCode)) {
				showToast(R.string.verify_code_length);
				mVerifyCodeEdit.requestFocus();
			} else if (password.length() < MIN_PASSWORD_LENGTH) {
				showToast(R.string.password_length);
				mPasswordEdit.requestFocus();
			} else {
				send(verifyCode, password);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Takes the typed address as a phone number or an e-mail.
	 *
	 * @return false (with a message) when it is neither
	 */
	private boolean checkUser() {
		String user = mUserEdit.getText().toString().trim();
		if (StringUtil.isNullOrEmpty(user)) {
			showToast(R.string.mobile_or_email_not_null);
		} else if (StringUtil.isMobile(user)) {
			mUserType = USER_TYPE_MOBILE;
			return true;
		} else if (StringUtil.isEmail(user)) {
			mUserType = USER_TYPE_EMAIL;
			return true;
		} else {
			showToast(R.string.input_right_mobile_or_email);
		}
		mUserEdit.requestFocus();
		return false;
	}

	/**
	 * Sends action 6; without code and password it asks for a verification code.
	 */
	private void send(String verifyCode, String password) {
		mResetting = verifyCode != null;
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put(UserManager.USER_INFO, mUserEdit.getText().toString().trim());
		data.put(UserManager.USER_TYPE, mUserType);
		if (mResetting) {
			data.put(UserManager.VERIFY_CODE, verifyCode);
			data.put(UserManager.NEW_PASSWORD, password);
		}
		new UserManager().send(this, this, UserManager.RESET_PASSWORD, data);
	}

	@Override
	public void onResult(int action, Response response) {
		if (response == null || response.getResponseCode() != Response.ResponseCode.Succeed
				|| action != UserManager.RESET_PASSWORD) {
			super.onResult(action, response);
			return;
		}
		String retCode = (String) response.getObj();
		Log.debug(TAG, "reset password step " + (mResetting ? 2 : 1) + " retCode " + retCode);
		if (mResetting) {
			if ("0".equals(retCode)) {
				showToast(R.string.reset_password_success);
				finish();
			} else {
				showToast(R.string.reset_password_faild);
			}
		} else if ("0".equals(retCode)) {
			showToast(USER_TYPE_MOBILE.equals(mUserType) ? R.string.send_verify_code
					: R.string.send_email_verify_code);
			mVerifyCodeEdit.requestFocus();
		} else {
			showToast(R.string.get_verify_code_faild);
		}
	}
}
