/*
 * Password change screen that checks input locally before sending a request. Tapping finish hides
 * the keyboard and checks the two fields in order. The first failing field gets a popup anchored
 * to it and is remembered in inputCaller. When the popup is dismissed, a delayed handler message
 * refocuses that field and shows the keyboard. Valid input goes to UserManager under action code
 * 7. onSucceedResult handles the reply: on "0" it re-encrypts the new password into the local
 * account row and closes; other codes show a toast.
 */
package com.evberia.woyou.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MyPopupWindow;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;
import java.util.Map;

public class ModifyPasswordActivity extends BasicActivity implements
		View.OnClickListener, PopupWindow.OnDismissListener {

	private final String tag = "ModifyPasswordActivity";

	private Button backButton;
	private Button completeButton;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private TextView titleText;
	private ImageView passwordLowImg;
	private ImageView passwordInImg;
	private ImageView passwordHighImg;
	private CheckBox showPasswordBox;
	private MyPopupWindow popupWindow;
	private AccountModel mAccount = new AccountModel();
	/**
	 * Read once when the activity is constructed; used as the key for both the account lookup and
	 * the update after a successful change.
	 */
	private String mUserAccount = Config.getInstance().getUserAccount();
	private static final int SHOW_SOFTINPUT_CODE = 1;
	/**
	 * Set each time a validation popup is shown, so onDismiss knows which field should get focus
	 * and the keyboard back.
	 */
	private View inputCaller;
	/**
	 * Kept in a field because onSucceedResult runs later and needs the submitted value to
	 * re-encrypt it.
	 */
	private String newPassword;
	private String oldPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		initView();
	}

	private void initView() {
		backButton = (Button) findViewById(R.id.left_button);
		titleText = (TextView) findViewById(R.id.title);
		completeButton = (Button) findViewById(R.id.right_button);
		oldPasswordEdit = (EditText) findViewById(R.id.old_password);
		newPasswordEdit = (EditText) findViewById(R.id.new_password);
		showPasswordBox = (CheckBox) findViewById(R.id.show_password);
		// The box starts checked and both fields start as plain text, so the box and the fields
		// agree before the first toggle.
		showPasswordBox.setChecked(true);
		oldPasswordEdit
				.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
		newPasswordEdit
				.setTransformationMethod(HideReturnsTransformationMethod
						.getInstance());
		titleText.setText(getResources().getString(R.string.set_password));
		completeButton.setVisibility(View.VISIBLE);
		completeButton.setText(getResources().getString(R.string.finish));
		backButton.setText(getResources().getString(R.string.back));
		passwordLowImg = (ImageView) findViewById(R.id.password_low);
		passwordInImg = (ImageView) findViewById(R.id.password_in);
		passwordHighImg = (ImageView) findViewById(R.id.password_high);

		backButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		showPasswordBox.setOnClickListener(this);
		newPasswordEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Trimmed text under 6 characters greys all three bars. Otherwise checkStrong's
				// result of 1, 2 or 3 lights that many bars from low to high. For example,
				// "abcdef1" with a result of 2 lights low and in. Any other result leaves the bars
				// as they were.
				String password = s.toString().trim();
				if (password.length() < 6) {
					passwordLowImg
							.setImageResource(R.drawable.password_normal);
					passwordInImg
							.setImageResource(R.drawable.password_normal);
					passwordHighImg
							.setImageResource(R.drawable.password_normal);
				} else {
					int strong = StringUtil.checkStrong(password);
					if (strong == 1) {
						passwordLowImg
								.setImageResource(R.drawable.password_green);
						passwordInImg
								.setImageResource(R.drawable.password_normal);
						passwordHighImg
								.setImageResource(R.drawable.password_normal);
					} else if (strong == 2) {
						passwordLowImg
								.setImageResource(R.drawable.password_green);
						passwordInImg
								.setImageResource(R.drawable.password_green);
						passwordHighImg
								.setImageResource(R.drawable.password_normal);
					} else if (strong == 3) {
						passwordLowImg
								.setImageResource(R.drawable.password_green);
						passwordInImg
								.setImageResource(R.drawable.password_green);
						passwordHighImg
								.setImageResource(R.drawable.password_green);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			this.finish();
			break;
		case R.id.right_button:
			// The keyboard is hidden before any popup appears; onDismiss brings it back for the
			// field that failed.
			hideKeyboard();
			oldPassword = oldPasswordEdit.getText().toString().trim();
			newPassword = newPasswordEdit.getText().toString().trim();
			// Checks run in this order and only the first failure is shown: empty old, empty new,
			// new shorter than 6 after trimming, new equal to old. For example, old "abc123" with
			// new "abc" shows the length message.
			if (StringUtil.isNullOrEmpty(oldPassword)) {
				popupWindow = new MyPopupWindow(this);
				popupWindow.setOnDismissListener(this);
				popupWindow.show(
						oldPasswordEdit,
						getResources().getString(
								R.string.input_old_password_not_null));
				inputCaller = oldPasswordEdit;
			} else if (StringUtil.isNullOrEmpty(newPassword)) {
				popupWindow = new MyPopupWindow(this);
				popupWindow.setOnDismissListener(this);
				popupWindow
						.show(newPasswordEdit, getResources().getString(
								R.string.password_not_null));
				inputCaller = newPasswordEdit;
			} else if (newPassword.length() < 6) {
				popupWindow = new MyPopupWindow(this);
				popupWindow.setOnDismissListener(this);
				popupWindow.show(newPasswordEdit, getResources().getString(
						R.string.password_length));
				inputCaller = newPasswordEdit;
			} else if (StringUtil.equals(oldPassword, newPassword)) {
				popupWindow = new MyPopupWindow(this);
				popupWindow.setOnDismissListener(this);
				popupWindow
						.show(newPasswordEdit, getResources().getString(
								R.string.modify_password_not_equals));
				inputCaller = newPasswordEdit;
			} else {
				// Action code 7 tags this request; onSucceedResult reacts only to the same code.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("passWord", oldPassword);
				params.put("new_password", newPassword);
				UserManager userManager = new UserManager();
				userManager.send(this, this, 7, (HashMap) params);
			}
			break;
		case R.id.show_password:
			// A CheckBox has already toggled when onClick runs, so isChecked gives the new state:
			// checked shows plain text, unchecked masks both fields.
			if (showPasswordBox.isChecked()) {
				oldPasswordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				newPasswordEdit
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
			} else {
				oldPasswordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				newPasswordEdit
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
			}
			break;
		}
	}

	public void onSucceedResult(int action, Response response) {
		if (action == 7) {
			// The server result code arrives as a String in the response object.
			String retCode = (String) response.getObj();
			if (StringUtil.equals(retCode, "0")) {
				mAccount = new AccountModel();
				// The fresh AccountModel is replaced at once by the query result, which may be
				// null when no row matches mUserAccount.
				mAccount = AccountDbAdapter.getInstance(this).queryByUserId(
						mUserAccount);
				if (mAccount != null) {
					Log.debug(tag, "update Account DB");
					// The password is encrypted with the row's login account and the newPassword
					// captured at click time, then written back under mUserAccount.
					mAccount.setPassword(DecodeUtil.encrypt(
							mAccount.getLoginAccount(), newPassword));
					AccountDbAdapter.getInstance(this).updateByUserId(
							mUserAccount, mAccount);
				} else {
					Log.error(tag, "modify password update DB failed");
				}
				// Reached on "0" whether or not the local row was found; a missing row is only
				// logged.
				finish();
			} else if (StringUtil.equals(retCode, "209006004")) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.error_code_209006004),
						Toast.LENGTH_SHORT).show();
			} else if (StringUtil.equals(retCode, "209006005")) {
				Toast.makeText(
						this,
						getResources()
								.getString(R.string.error_code_209006005),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(
						this,
						getResources().getString(
								R.string.modify_password_faild),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity
	 * and handles SHOW_SOFTINPUT_CODE there.
	 */
	Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_SOFTINPUT_CODE:
				showKeyboard(inputCaller);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onDismiss() {
		// Runs for every validation popup; the keyboard is requested 200 ms later through
		// mUiHandler instead of inside this callback.
		mUiHandler.sendEmptyMessageDelayed(SHOW_SOFTINPUT_CODE, 200);
	}

	private void hideKeyboard() {
		// The window token comes from the focused view; with nothing focused, no hide request is
		// made.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void showKeyboard(View view) {
		// inputCaller is null until a popup has been shown, and in that case nothing happens.
		if (view != null) {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

}
