/*
 * Runs the login screen. It prefills the form from the last passport in shared preferences and
 * from the saved accounts table, checks the input, and passes the credentials to
 * LoginLogic.doLogin. Login outcomes arrive as Message codes at LoginHandler, which onResume
 * registers with the base class. The handler clears the progress state, shows errors, reveals a
 * verify-code area for certain server codes, or on success saves the account and opens the next
 * screen. Verify-code images are fetched with LoginManager request 771 and answered in onResult.
 * An account returned by RegisterActivity is logged in at once, and autoLoginData lets the success
 * path recognise it.
 */
package com.evberia.woyou.ui.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.login.LoginLogic;
import com.evberia.woyou.logic.login.LoginManager;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.DecodeUtil;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends BasicActivity implements View.OnClickListener {
	private String TAG = "LoginActivity";
	private Button mLoginButton;
	private Button mFindpwdButton;
	private Button mRegeisterButton;
	private CheckBox mLoginAutoCheckBox;

	private EditText mstrInputPassportText;
	private EditText mstrInputPasswordText;
	/**
	 * login() reads these fields, not the EditTexts. They are set when the login button is
	 * clicked, when a saved account matches the typed passport, or from the register result.
	 */
	private String passport;
	private String password;

	/**
	 * An EditText used as an inline status line. Case 103 of the handler compares its current text
	 * to decide whether to hide a network warning.
	 */
	private EditText mLoginResultText;
	/**
	 * The saved account matching the current passport, or null when none matches.
	 */
	private AccountModel account;

	private EditText verifyCode;
	private View verifyCodeArea;
	private ImageView verifyCodeImage;

	// 记录注册时的数据以便在后续注册成功后进行自动登录
	private Intent autoLoginData;

	/**
	 * Saved accounts keyed by login account, filled once in setData. If two rows share a login
	 * account, the later one in the query wins.
	 */
	private HashMap<String, AccountModel> accountMap = new HashMap<String, AccountModel>();

	/**
	 * Registered through setHandler in onResume, so login messages reach this handler while the
	 * screen is in front.
	 */
	private BasicActivity.WoStatusHandler woHandler = new LoginHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSharedPreferences().edit().putString("errorCode", null).commit();

		// findByView must run before setData, because setData writes into the views and attaches
		// the text watcher.
		findByView();
		setData();
	}

	private void setData() {
		// Looks up the passport that updateAccount saved on the last successful login. On a first
		// run this is null and the form stays empty.
		account = AccountDbAdapter.getInstance(this).queryByLoginAccount(
				getSharedPreferences().getString("passport", null));
		List<AccountModel> list = AccountDbAdapter.getInstance(this)
				.queryAllAccounts();
		if (list != null) {
			for (AccountModel account : list) {
				accountMap.put(account.getLoginAccount(), account);
			}
		}
		if (account != null) {
			passport = account.getLoginAccount();
			mstrInputPassportText.setText(passport);
			// The password is prefilled only when auto login is on, a stored password exists, and
			// the screen was not opened with isLogout. The checkbox mirrors the saved flag in
			// every case.
			if (account.getAutoLogin() == 1
					&& !StringUtil.isNullOrEmpty(account.getPassword())
					&& !getIntent().getBooleanExtra("isLogout", false)) {
				password = DecodeUtil.decrypt(passport, account.getPassword());
				mstrInputPasswordText.setText(password);
			}
			mLoginAutoCheckBox.setChecked(account.getAutoLogin() == 1);
		}

		mstrInputPassportText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit looks up the exact text in accountMap. For example, typing "abc" one
				// character at a time: "a" and "ab" find no match and clear the password, then
				// "abc" matches and refills it if auto login is on.
				account = accountMap.get(s.toString());
				if (account != null) {
					passport = account.getLoginAccount();
					if (account.getAutoLogin() == 1
							&& !StringUtil.isNullOrEmpty(account.getPassword())) {
						password = DecodeUtil.decrypt(passport,
								account.getPassword());
						mstrInputPasswordText.setText(password);
					} else {
						mstrInputPasswordText.setText(null);
					}
					mLoginAutoCheckBox.setChecked(account.getAutoLogin() == 1);
				} else {
					mstrInputPasswordText.setText(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		super.setHandler(woHandler);
		// Auto login runs on each resume when a password is loaded, the box is ticked, isLogout is
		// absent and hasErrorShow is false. Because setData only loads a password under the
		// auto-login rules, a remembered account logs in with no tap.
		if (!StringUtil.isNullOrEmpty(password) && mLoginAutoCheckBox.isChecked()
				&& !getIntent().getBooleanExtra("isLogout", false)
				&& !hasErrorShow) {
			login();
		}
	}

	/**
	 * Returns doLogin's result only when every check passes; otherwise it returns false and shows
	 * a message. The checks run in order: the checknet statuses 114 and 102, empty passport, empty
	 * password, then the verify code only if its area is visible.
	 */
	private boolean login() {
		boolean isLoginSuccess = false;
		int net_status = ConnectionChangedReceiver.checknet(this);
		String strVerifyCode = verifyCode.getText().toString();
		if (114 == net_status) {
			xmppStatus = Constants.XmppConnectStatus.WAP_APN;
			mLoginResultText.setText(R.string.check_wap_apn);
			mLoginResultText.setVisibility(View.VISIBLE);
		} else if (102 == net_status) {
			xmppStatus = Constants.XmppConnectStatus.DISABLE_NETWORK;
			mLoginResultText.setText(R.string.check_network);
			mLoginResultText.setVisibility(View.VISIBLE);
		} else if (StringUtil.isNullOrEmpty(passport)) {
			mLoginResultText.setText(R.string.warn_input_user_name);
			mLoginResultText.setVisibility(View.VISIBLE);
			mstrInputPassportText.requestFocus();
		} else if (StringUtil.isNullOrEmpty(password)) {
			mLoginResultText.setText(R.string.warn_input_pass_word);
			mLoginResultText.setVisibility(View.VISIBLE);
			mstrInputPasswordText.requestFocus();
		} else if (verifyCodeArea.getVisibility() == View.VISIBLE
				&& StringUtil.isNullOrEmpty(strVerifyCode)) {
			mLoginResultText.setText(R.string.warn_input_verify_code);
			mLoginResultText.setVisibility(View.VISIBLE);
			verifyCode.requestFocus();
		} else {
			// Removing isLogout lets later resumes auto login again. Disabling the controls and
			// setting logining before doLogin blocks a second submit until the handler or the
			// dialog cancel re-enables them.
			getIntent().removeExtra("isLogout");
			mstrInputPassportText.clearFocus();
			mstrInputPasswordText.clearFocus();
			verifyCode.clearFocus();
			mLoginButton.clearFocus();
			setItemsEnabled(false);
			mLoginResultText.setVisibility(View.GONE);
			onProgress(true);
			logining = true;
			isLoginSuccess = LoginLogic.getInstance().doLogin(passport,
					password, strVerifyCode, 0L);

		}
		return isLoginSuccess;

	}

	/**
	 * Makes this activity the click listener for the buttons, the checkbox, the result text and
	 * the verify image. The verify-code EditText and its area get no listener.
	 */
	private void findByView() {
		mstrInputPassportText = (EditText) findViewById(R.id.login_username);
		mstrInputPasswordText = (EditText) findViewById(R.id.login_password);
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);
		mLoginAutoCheckBox = (CheckBox) findViewById(R.id.check_remember);
		mLoginAutoCheckBox.setOnClickListener(this);

		mFindpwdButton = (Button) findViewById(R.id.findpwd_button);
		mFindpwdButton.setOnClickListener(this);
		mRegeisterButton = (Button) findViewById(R.id.regeister_button);
		mRegeisterButton.setOnClickListener(this);
		mLoginResultText = (EditText) findViewById(R.id.login_result);
		mLoginResultText.setOnClickListener(this);

		verifyCode = (EditText) findViewById(R.id.login_verify_code);
		verifyCodeImage = (ImageView) findViewById(R.id.login_verify_code_image);
		verifyCodeImage.setOnClickListener(this);
		verifyCodeArea = findViewById(R.id.login_verify_area);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.findpwd_button:
				Log.info(TAG, "onclick findpwd");
				Intent findpwdintent = new Intent();
				findpwdintent.setClass(this, ResetPasswordActivity.class);
				startActivity(findpwdintent);
				break;

			case R.id.regeister_button:
				Log.info(TAG, "onclick regeister");
				Intent regeisterintent = new Intent();
				regeisterintent.setClass(this, RegisterActivity.class);
				startActivityForResult(regeisterintent, 1);
				break;
			case R.id.login_verify_code_image:
				// 刷新验证码图片
				requestVerifyCodeImage();
				break;
			case R.id.login_button:
				// The passport is trimmed but the password is taken as typed, so spaces in a
				// password are kept.
				passport = mstrInputPassportText.getText().toString().trim();
				password = mstrInputPasswordText.getText().toString();
				login();
				break;
		}
		// Hides the keyboard after any click on a non-EditText view, and also on mLoginResultText,
		// which is an EditText used as a label.
		if (!(v instanceof EditText) || v == mLoginResultText) {
			hideInputWindow(v);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that no child view consumes hides the keyboard for whichever view holds focus.
		hideInputWindow(getCurrentFocus());
		return super.onTouchEvent(event);
	}

	private void requestVerifyCodeImage() {
		// 获取验证码时设置无效防止反复点击
		setItemsEnabled(false);

		HashMap<String, Object> sendData = new HashMap<String, Object>();
		// The username sent with request 771 is the trimmed passport text normalised by
		// StringUtil.fixAasPhoneNumber. The controls stay disabled until onResult runs.
		sendData.put("username", StringUtil
				.fixAasPhoneNumber(mstrInputPassportText.getText().toString()
						.trim()));

		LoginManager manager = new LoginManager();
		manager.send(this, this, 771, sendData);
	}

	@Override
	public void onResult(int syncId, Response responseMessage) {
		// Re-enables the controls first, so a failed image fetch does not leave the form locked.
		setItemsEnabled(true);
		// Only a successful reply to request 771 with a null object is decoded as an image from
		// its byte data. Any other result shows the error_verify_code drawable.
		if (responseMessage.getResponseCode() == Response.ResponseCode.Succeed
				&& 771 == syncId
				&& responseMessage.getObj() == null) {
			// 请求成功时刷新验证码图片
			byte[] data = responseMessage.getByteData();
			verifyCodeImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0,
					data.length));
		} else {
			verifyCodeImage.setImageResource(R.drawable.error_verify_code);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the register launch; a register screen closed without data is
		// ignored. The verify area is hidden so the login() check skips it, and the intent is kept
		// for the success case.
		if (requestCode == 1 && data != null) {
			passport = data.getExtras().getString("account");
			password = data.getExtras().getString("passWord");
			mstrInputPassportText.setText(passport);
			mstrInputPasswordText.setText(password);
			verifyCode.setText(null);
			verifyCodeArea.setVisibility(View.GONE);
			autoLoginData = data;
			login();
		}
	}

	@Override
	protected void showError() {
	}

	public class LoginHandler extends WoStatusHandler {
		@Override
		public void handleMessage(Message inMessage) {
			// Every message except what 6 ends the progress indicator and clears logining; 6
			// leaves the login in progress.
			if (6 != inMessage.what) {
				onProgress(false);
				logining = false;
			}

			switch (inMessage.what) {
				case 114:
					xmppStatus = Constants.XmppConnectStatus.WAP_APN;
					mLoginResultText.setText(R.string.check_wap_apn);
					mLoginResultText.setVisibility(View.VISIBLE);
					break;

				case 102:
					xmppStatus = Constants.XmppConnectStatus.DISABLE_NETWORK;
					mLoginResultText.setText(R.string.check_network);
					mLoginResultText.setVisibility(View.VISIBLE);
					break;

				// Resets xmppStatus only from the two network-failure states. It hides the result
				// line only if it still shows one of those two warnings, so other errors stay
				// visible.
				case 103:
					if (Constants.XmppConnectStatus.DISABLE_NETWORK == xmppStatus
							|| Constants.XmppConnectStatus.WAP_APN == xmppStatus) {
						xmppStatus = Constants.XmppConnectStatus.NONE;
					}
					String netStr = mLoginResultText.getText().toString();
					if (netStr.equals(getResources().getString(
							R.string.check_wap_apn))
							|| netStr
							.equals(getResources()
									.getString(R.string.check_network))) {
						mLoginResultText.setVisibility(View.GONE);
					}
					break;

				// obj carries the error code string. Empty or non-numeric codes go to a prompt
				// dialog; numeric codes are shown inline.
				case 101:
				case 400:
					setItemsEnabled(true);
					String error = (String) inMessage.obj;
					String info = ErrorCodeUtil.getLoginErrorInfo(error);
					if (!StringUtil.isNullOrEmpty(error)
							&& StringUtil.isNumeric(error)) {
						// 判断是否需要显示验证码
						if (8 == verifyCodeArea.getVisibility()
								&& ("200059504".equals(error)
								|| "200049441".equals(error)
								|| "200049442".equals(error)
								|| "200049443".equals(error)
								|| "200049444".equals(error))) {
							verifyCodeArea.setVisibility(View.VISIBLE);
							requestVerifyCodeImage();
							break;
						} else if (("200049441".equals(error)
								|| "200049432".equals(error))
								&& verifyCodeArea.getVisibility() == View.VISIBLE) {
							requestVerifyCodeImage();
							if ("200049441".equals(error)) {
								verifyCode.requestFocus();
								verifyCode.selectAll();
							}
						}

						mLoginResultText.setText(info);
						mLoginResultText.setVisibility(View.VISIBLE);
					} else {
						showPromptDialog(info);
					}
					break;
				case 1:
					xmppStatus = Constants.XmppConnectStatus.CONNECTED;
					// Success is acted on only when passport is null, obj is null, or passport
					// ends with obj normalised by fixPortalPhoneNumber. Any other success message
					// is ignored.
					if (passport == null
							|| inMessage.obj == null
							|| passport.endsWith(StringUtil
							.fixPortalPhoneNumber(inMessage.obj
									.toString()))) {
						try {
							WoYouApp.getContext().setConfig();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						GroupManager.getInstance().updateUserAccount();

						// updateAccount must run before the destination is chosen, because its
						// return value picks the welcome screen over MainTabActivity.
						boolean isFirstLogin = updateAccount();
						boolean isHavePhoneNo = false;

						Intent intent = new Intent();
						// A login with the account just registered always opens the welcome screen
						// and counts as a first login. isHavePhoneNo is true only for
						// register_type 0, where the default is 1. The contacts-upload choice is
						// stored, with true as its default.
						if (autoLoginData != null
								&& autoLoginData.getExtras()
								.getString("account")
								.equals(passport)) {
							intent.setClass(LoginActivity.this,
									FeaturesActivity.class);
							intent.putExtra("layout id",
									R.layout.features_welcome);
							if (autoLoginData.getIntExtra("register_type", 1) == 0) {
								isHavePhoneNo = true;
							} else {
								isHavePhoneNo = false;
							}
							getSharedPreferences()
									.edit()
									.putBoolean(
											"agree_upload_contacts",
											autoLoginData.getBooleanExtra(
													"agree_upload_contacts",
													true)).commit();

							isFirstLogin = true;
						} else if (isFirstLogin) {
							intent.setClass(LoginActivity.this,
									FeaturesActivity.class);
							intent.putExtra("layout id",
									R.layout.features_welcome);
						} else {
							intent.setClass(LoginActivity.this,
									MainTabActivity.class);
						}
						// finish only schedules the activity's destruction, so afterLogin and the
						// isLogin and isQuit preference writes after it still run.
						startActivity(intent);
						finish();
						new LoginLogic(LoginActivity.this)
								.afterLogin(isFirstLogin,
										isHavePhoneNo);
						SharedPreferences sp = getSharedPreferences();
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("isLogin", true);
						editor.putBoolean("isQuit", false);
						editor.commit();
					}
					break;
				case 100:
					Log.info(TAG,
							"登录就被踢！！！！！！！！！！！");

					// If this activity is the current entry, it handles the notice itself.
					// Otherwise the message is forwarded to the current entry's handler.
					if (WoYouApp.getActivityEntry() == LoginActivity.this) {
						handleNotifyMessage(inMessage.what,
								(String) inMessage.obj, LoginActivity.this);
					} else {
						// 给别页面发送消息，代理实现
						WoYouApp.getActivityEntry().getHandler()
								.handleMessage(inMessage);
					}
					break;

				// Consumes 514 with no action, so it does not fall through to the base handler.
				case 514:
					break;

				default:
					// Any other code goes to WoStatusHandler.
					super.handleMessage(inMessage);
					break;
			}
		}

	}

	/**
	 * The verify controls change only while their area is visible. The register and find-password
	 * buttons are never disabled here.
	 */
	private void setItemsEnabled(boolean enabled) {
		mstrInputPassportText.setEnabled(enabled);
		mstrInputPasswordText.setEnabled(enabled);
		mLoginAutoCheckBox.setEnabled(enabled);
		mLoginButton.setEnabled(enabled);
		if (verifyCodeArea.getVisibility() == View.VISIBLE) {
			verifyCode.setEnabled(enabled);
			verifyCodeImage.setEnabled(enabled);
		}
	}

	@Override
	public void showProgressDialog(ProgressDialog proDialog) {
		// Cancelling the progress dialog calls doLogout and re-enables the form, so the user can
		// retry.
		proDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				LoginLogic.getInstance().doLogout();
				setItemsEnabled(true);
			}
		});
		super.showProgressDialog(proDialog);
	}

	private boolean updateAccount() {
		boolean isFirstLogin = false;
		// Saves the passport to preferences so the next setData can prefill it.
		getSharedPreferences().edit().putString("passport", passport).commit();
		// Finds the row by Config's user account, not by passport. If none exists, a new model is
		// created and later inserted instead of updated.
		AccountModel tempAccount = AccountDbAdapter.getInstance(this)
				.queryByUserId(Config.getInstance().getUserAccount());
		if (tempAccount == null) {
			account = new AccountModel();
			account.setUserId(Config.getInstance().getUserAccount());
		} else {
			account = tempAccount;
		}
		account.setUserSysId(Config.getInstance().getUserid());
		account.setLoginAccount(passport);
		// The password is encrypted with DecodeUtil.encrypt keyed by passport and stored whether
		// or not auto login is ticked. The autoLogin flag alone decides whether setData restores
		// it.
		password = DecodeUtil.encrypt(passport, password);
		account.setPassword(password);

		if (mLoginAutoCheckBox.isChecked()) {
			account.setAutoLogin(1);
		} else {
			account.setAutoLogin(0);
		}

		account.setTimestamp(Constants.MyDateFormat.TIMESTAMP_DF
				.format(new Date()));

		if (tempAccount == null) {
			AccountDbAdapter.getInstance(this).insertAccount(account);
		} else {
			AccountDbAdapter.getInstance(this).updateByUserId(
					Config.getInstance().getUserAccount(), account);
		}
		Log.debug(TAG, "model: " + tempAccount);

		// Counts as a first login when no row existed or Var.isUpgrade is set. Clearing isUpgrade
		// means only the first login after it is treated this way.
		if (tempAccount == null || Var.isUpgrade) {
			isFirstLogin = true;
		}
		Var.isUpgrade = false;

		return isFirstLogin;
	}

}
