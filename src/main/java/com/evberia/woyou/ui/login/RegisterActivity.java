/*
 * Runs a multi-step sign-up screen: agreement, then a phone number or email, then a verification
 * code, then nickname and password, then a success page. Each step is a layout that is shown or
 * hidden, and currentView records which step is showing. Next, Back and the hardware back key all
 * branch on currentView. Server calls go through UserManager.send with an action number, and
 * onResult switches on that same number to move to the next step or show an error. The mobile and
 * email fields set at the address step decide which requests later steps send. Two java.util.Timer
 * countdowns post to the UI thread: one limits verify code resends, and one returns to
 * LoginActivity after a successful registration.
 */
package com.evberia.woyou.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.MyPopupWindow;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BasicActivity implements View.OnClickListener {

	public String TAG = "RegisterActivity";
	/**
	 * Step ids held in currentView; Next, Back and the back key each branch on these values.
	 */
	private final int DEAL_REGISTER = 1;
	private final int INPUT_PHONE_OR_EMAIL = 2;
	private final int INPUT_REGISTER_INFO = 3;
	private final int INPUT_VERIFY_CODE = 4;
	private final int SUCCESS_REGISTER = 5;


	private final long DELAY = 1000; // Timer delay time
	/**
	 * Starts at 1, which is DEAL_REGISTER, so the agreement page is the first step shown.
	 */
	private int currentView = 1;
	private RelativeLayout mDealLayout;
	private ScrollView mAgreementScroll;
	private Button mAgreeButton;
	private LinearLayout mBoundLayout;
	private EditText mBoundInfoEdit;
	private LinearLayout mRegisterInfoLayout;
	private EditText mNickNameEdit;
	private EditText mPasswordEdit;


	private LinearLayout mVerifyCodeLayout;
	private TextView mGetMSISDNVerifyCodeText;
	private TextView mVerifyCodeInfo;
	private EditText mVerifyCodeEdit;
	private LinearLayout mSuccessLayout;
	private Button mLoginButton;
	private TextView accountText;
	private TextView successInfoText;
	private TextView delayInfoText;
	private Button mBackButton;
	private Button mNextButton;
	private CheckBox mShowPasswordBox;
	private LinearLayout mTitleLayout;
	private TextView mTitleText;
	private String nickName;
	private String password;
	private String account;
	/**
	 * Only one of mobile and email is non-empty after a valid address is entered; later steps test
	 * mobile first to choose between the phone and email requests.
	 */
	private String mobile;
	private String email;
	private String verifyCode;
	private String cred; // after verify code, return cred
	private ImageView passwordLowImg;
	private ImageView passwordInImg;
	private ImageView passwordHighImg;
	/**
	 * Replaced each time a validation or server message is shown; onTouchEvent dismisses whichever
	 * one is currently showing.
	 */
	private MyPopupWindow popupWindow;
	/**
	 * Shared by the resend countdown and the post-success countdown; getVerifyCodeSuccess starts a
	 * countdown only while this is null.
	 */
	private Timer timer = null;
	/**
	 * Seconds left before the success page returns to login on its own; decremented on each tick
	 * and never reset.
	 */
	private int second = 5;
	/**
	 * Seconds left before a verify code can be requested again; getVerifyCodeSuccess sets it back
	 * to 600 each time it starts a countdown.
	 */
	private int verifyCodeDelay = 600;
	/**
	 * Set to true once the server accepts the phone or email, then passed to LoginActivity with
	 * the account.
	 */
	private boolean isAgreeUploadContacts = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// The views must be looked up before anything else uses the fields, so initView runs right
		// after setContentView.
		initView();
		// Hide the soft keyboard
		View v = getCurrentFocus();
		// getCurrentFocus can be null before any view has focus; the keyboard is hidden only when
		// something is focused.
		if (v != null)
	        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
	          .hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Caches every step's views in fields, sets the title bar's first texts, and routes all
	 * clickable controls to the single onClick below.
	 */
	private void initView() {		
		mTitleLayout = (LinearLayout) findViewById(R.id.title_layout);

		mBackButton = (Button) findViewById(R.id.left_button);
		mNextButton = (Button) findViewById(R.id.right_button);
		mTitleText = (TextView) findViewById(R.id.title);

		mDealLayout = (RelativeLayout) findViewById(R.id.deal_layout);
		mAgreementScroll = (ScrollView) findViewById(R.id.agreement_info);
		mAgreeButton = (Button) findViewById(R.id.register_agree_button);
	
		mBoundLayout = (LinearLayout) findViewById(R.id.register_layout_bound);
		mBoundInfoEdit = (EditText) findViewById(R.id.register_phone_number);

		mRegisterInfoLayout = (LinearLayout) findViewById(R.id.register_layout_info);
		mNickNameEdit = (EditText) findViewById(R.id.register_nick_name);
		mPasswordEdit = (EditText) findViewById(R.id.register_password);

		mVerifyCodeLayout = (LinearLayout) findViewById(R.id.register_layout_verify_code);
		mVerifyCodeInfo = (TextView) findViewById(R.id.register_verify_code_info);
		mVerifyCodeEdit = (EditText) findViewById(R.id.register_verify_code);

		mSuccessLayout = (LinearLayout) findViewById(R.id.success_layout);
		mLoginButton = (Button) findViewById(R.id.register_login_button);
		accountText = (TextView) findViewById(R.id.register_account);
		successInfoText = (TextView) findViewById(R.id.register_success_info);
		delayInfoText = (TextView) findViewById(R.id.delay_login_info);
		mShowPasswordBox = (CheckBox) findViewById(R.id.show_password);
		mGetMSISDNVerifyCodeText = (TextView) findViewById(R.id.register_get_verify_code);

		// set layout content
		mBackButton.setText(getResources().getString(R.string.back));
		mTitleText.setText(getResources().getString(R.string.deal_title));

		passwordLowImg = (ImageView) findViewById(R.id.password_low);
		passwordInImg = (ImageView) findViewById(R.id.password_in);
		passwordHighImg = (ImageView) findViewById(R.id.password_high);

		mBackButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mAgreeButton.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mShowPasswordBox.setOnClickListener(this);
		mGetMSISDNVerifyCodeText.setOnClickListener(this);
		// Strength meter with three bars, updated on every keystroke in the password field.
		mPasswordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String password = s.toString().trim();
				// Trimmed text shorter than 6 characters clears all bars, the same minimum onClick
				// enforces before registering.
				if (password.length() < 6) {
					passwordLowImg.setImageResource(R.drawable.password_normal);
					passwordInImg.setImageResource(R.drawable.password_normal);
					passwordHighImg.setImageResource(R.drawable.password_normal);
				} else {
					// A result of 1, 2 or 3 lights that many bars from the left; any other value
					// leaves the bars as they were.
					int strong = StringUtil.checkStrong(password);
					if (strong == 1) {
						passwordLowImg.setImageResource(R.drawable.password_green);
						passwordInImg.setImageResource(R.drawable.password_normal);
						passwordHighImg.setImageResource(R.drawable.password_normal);
					} else if (strong == 2) {
						passwordLowImg.setImageResource(R.drawable.password_green);
						passwordInImg.setImageResource(R.drawable.password_green);
						passwordHighImg.setImageResource(R.drawable.password_normal);
					} else if (strong == 3) {
						passwordLowImg.setImageResource(R.drawable.password_green);
						passwordInImg.setImageResource(R.drawable.password_green);
						passwordHighImg.setImageResource(R.drawable.password_green);
					} 
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	 /**
     * Cancels the verify code countdown and restores the resend text.
     */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
		// Nulling the field is what lets getVerifyCodeSuccess start a new countdown later.
		timer = null;
		// Makes the resend link clickable again and restores its normal color and text after the
		// countdown text is removed.
		mGetMSISDNVerifyCodeText.setClickable(true);
		mGetMSISDNVerifyCodeText.setTextColor(getResources().getColorStateList(R.drawable.verifycode_bg));
		mGetMSISDNVerifyCodeText.setText(getResources().getString(R.string.register_fresh_code));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			// Left title button: from the agreement page it closes the screen; from later steps it
			// goes back one step.
			if (currentView == DEAL_REGISTER) {
				finish();
			} else if (currentView == 2) {
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
				}
				mDealLayout.setVisibility(View.VISIBLE);
				mAgreementScroll.setVisibility(View.VISIBLE);
				mBoundLayout.setVisibility(View.GONE);
				mNextButton.setVisibility(View.INVISIBLE);
				mTitleText.setText(getResources().getString(R.string.deal_title));
				currentView = DEAL_REGISTER;
			} else if (currentView == INPUT_REGISTER_INFO) {
				mTitleText.setText(getResources().getString(R.string.register_verify_code));
				mRegisterInfoLayout.setVisibility(View.GONE);
				mVerifyCodeLayout.setVisibility(View.VISIBLE);
				mNextButton.setText(R.string.next);
				currentView = INPUT_VERIFY_CODE;
			} else if (currentView == INPUT_VERIFY_CODE) {
				mTitleText.setText(getResources().getString(R.string.register_telormail_hint));
				mBoundLayout.setVisibility(View.VISIBLE);
				mVerifyCodeLayout.setVisibility(View.GONE);
				mNextButton.setText(R.string.next);
				currentView = INPUT_PHONE_OR_EMAIL;
			}
			break;
		case R.id.right_button:
			if (currentView == INPUT_PHONE_OR_EMAIL) {
				// Cleared on every Next press so an address typed earlier cannot leave a stale
				// phone or email in use.
				mobile = "";
				email = "";
				String boundInfo = mBoundInfoEdit.getText().toString().trim();
				if (StringUtil.isNullOrEmpty(boundInfo)) {
					popupWindow = new MyPopupWindow(this);
					popupWindow.show(mBoundInfoEdit, getResources().getString(R.string.mobile_or_email_not_null));
				} else {
					boolean bIsMobile = false;
					// Only input of 11 to 15 characters is checked as a phone number; anything
					// else goes on to the email test.
					if (boundInfo.length() >= 11 && boundInfo.length() <= 15) {
						bIsMobile = StringUtil.isMobile(boundInfo);
					}
					if (bIsMobile) {
						// Input longer than 12 characters keeps its last 11. For example, 13
						// characters drop the first 2 and 15 drop the first 4; input of 11 or 12
						// characters is kept whole.
						if (boundInfo.length() == 13) {
							mobile = boundInfo.substring(2);
						} else if (boundInfo.length() == 14) {
							mobile = boundInfo.substring(3);
						} else if (boundInfo.length() == 15) {
							mobile = boundInfo.substring(4);
						} else {
							mobile = boundInfo;
						}
		            	Map<String, Object> data = new HashMap<String, Object>();
						data.put("phone_number", mobile);
		            	// Request 23 carries only the phone number; its success handler in
		            	// onResult opens the code step and then asks for a code.
		            	new UserManager().send(RegisterActivity.this, RegisterActivity.this, 23, (HashMap<String, Object>) data);
					} else {
						if (StringUtil.isEmail(boundInfo)) {
							email = boundInfo;
							Map<String, Object> data = new HashMap<String, Object>();
							data.put("email", email);
							data.put("oper_type", "0");
			            	// Request 38 is sent both here and from the resend link; its handler
			            	// opens the code step only if that step is not already showing.
			            	new UserManager().send(RegisterActivity.this, RegisterActivity.this, 38, (HashMap<String, Object>) data);
			            } else {
							popupWindow = new MyPopupWindow(this);
							popupWindow.show(mBoundInfoEdit, getResources().getString(R.string.input_right_mobile_or_email));
			            }
					}
				}
			} else if (currentView == INPUT_VERIFY_CODE) {
				verifyCode = mVerifyCodeEdit.getText().toString().trim();
				// The code must be at least 6 characters after trimming before it is sent.
				if (StringUtil.isNullOrEmpty(verifyCode) || verifyCode.length() < 6) {
					popupWindow = new MyPopupWindow(this);
					popupWindow.show(mVerifyCodeEdit, getResources().getString(R.string.verify_code_length));
				} else {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("verifyCode", verifyCode);
					// Request 36 checks a code sent to a phone and request 39 one sent to an
					// email; both store cred on success.
					if (!StringUtil.isNullOrEmpty(mobile)) {
						data.put("phone_number", mobile);
						new UserManager().send(RegisterActivity.this, RegisterActivity.this, 36, (HashMap<String, Object>) data);
					} else {
						data.put("email", email);
						new UserManager().send(RegisterActivity.this, RegisterActivity.this, 39, (HashMap<String, Object>) data);
					}
				}
			} else if (currentView == INPUT_REGISTER_INFO) {
				String nickNameStr = mNickNameEdit.getText().toString().trim();
				// Not trimmed, unlike the nickname and the strength meter, so spaces count toward
				// the 6-character minimum here.
				String passwordStr = mPasswordEdit.getText().toString();
				if (StringUtil.isNullOrEmpty(nickNameStr)) {
					popupWindow = new MyPopupWindow(this);
					popupWindow.show(mNickNameEdit, getResources().getString(R.string.nick_name_not_null));
				} else if (StringUtil.isNullOrEmpty(passwordStr)) {
					popupWindow = new MyPopupWindow(this);
					popupWindow.show(mPasswordEdit, getResources().getString(R.string.password_not_null));
				} else if (passwordStr.length() < 6) {
					popupWindow = new MyPopupWindow(this);
					popupWindow.show(mPasswordEdit, getResources().getString(R.string.password_length));
				} else {
					nickName = nickNameStr;
					password = passwordStr;
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("nickName", nickName);
					data.put("passWord", password);
					// cred comes from the code check in onResult; it stays null if that check
					// never succeeded.
					data.put("cred", cred);
					if (!StringUtil.isNullOrEmpty(mobile)) {
						data.put("phone_number", mobile);					
					} else {
						data.put("email", email);	
					}
					// Request 1 is the registration itself; its success handler shows the success
					// page.
					new UserManager().send(RegisterActivity.this, RegisterActivity.this, 1, (HashMap<String, Object>) data);
				}
			}
			break;
		case R.id.show_password:
			if (mShowPasswordBox.isChecked()) {
				mPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				mPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Swapping the transformation method can move the caret, so it is put back after the
			// last character.
			String tempString = mPasswordEdit.getText().toString();
			if (!TextUtils.isEmpty(tempString)) {
				int length = tempString.length();
				mPasswordEdit.setSelection(length);
			}
			break;
		// Accepting the agreement moves to the address step: it shows Next, focuses the address
		// field and opens the keyboard.
		case R.id.register_agree_button:
			mDealLayout.setVisibility(View.GONE);
			mAgreementScroll.setVisibility(View.GONE);
			mBoundLayout.setVisibility(View.VISIBLE);
			mTitleText.setText(getResources().getString(R.string.register_telormail_hint));
			mNextButton.setText(R.string.next);
			mNextButton.setVisibility(View.VISIBLE);
			mBoundInfoEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mBoundInfoEdit, 0);
			currentView = INPUT_PHONE_OR_EMAIL;
			break;
		// Resend link: asks for a new code on the same channel the address step chose, with
		// request 5 for a phone and request 38 for an email.
		case R.id.register_get_verify_code:
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("oper_type", "0");
			if (!StringUtil.isNullOrEmpty(mobile)) {
				data.put("phone_number", mobile);	
				new UserManager().send(RegisterActivity.this, RegisterActivity.this, 5, (HashMap<String, Object>) data);
			} else {
				data.put("email", email);	
				new UserManager().send(RegisterActivity.this, RegisterActivity.this, 38, (HashMap<String, Object>) data);
			}
			break;
		case R.id.register_login_button:
			// Stops the success countdown first, otherwise its tick could call setResult and
			// finish a second time.
			if (timer != null) {
				timer.cancel();
			}
			Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("account", account);
			bundle.putString("passWord", password);
			bundle.putBoolean("agree_upload_contacts", isAgreeUploadContacts);
			// register_type is 0 for a phone and 1 for an email; it is left out if both are empty.
			if (!StringUtil.isNullOrEmpty(mobile)) {
				bundle.putInt("register_type", 0);	
			} else if (!StringUtil.isNullOrEmpty(email)) {
				bundle.putInt("register_type", 1);	
			}
			intent.putExtras(bundle);
			// Result code 1 with the account, password and contacts flag goes back to the activity
			// that started this one.
			setResult(1,intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the once-a-second resend countdown unless one is already running, so repeated
	 * successes never stack timers.
	 */
	private void getVerifyCodeSuccess() {
		if (timer == null) {
			verifyCodeDelay = 600;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mGetMSISDNVerifyCodeText.setText(getResources().getString(R.string.register_fresh_code) + "("
									+ verifyCodeDelay + "\u79d2)");
							mGetMSISDNVerifyCodeText.setTextColor(getResources().getColor(R.color.agray));
							mGetMSISDNVerifyCodeText.setClickable(false);
							// At 0, cancelTimer replaces the text just set with the plain resend
							// text. The first tick comes after DELAY, so the lock lasts about 601
							// seconds.
							if (verifyCodeDelay <= 0) {
								cancelTimer();
							}
							// Decrements after the check, so the displayed values run 600, 599 and
							// so on down to 0.
							--verifyCodeDelay;
						}
					});
				}
			}, DELAY, DELAY);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the left title button for each step and does nothing on the success
		// page; super.onKeyDown is not called for it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentView == DEAL_REGISTER) {
				finish();
			} else if (currentView == INPUT_PHONE_OR_EMAIL) {
				View view = getCurrentFocus();
				if (view != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
				}
				mDealLayout.setVisibility(View.VISIBLE);
				mAgreementScroll.setVisibility(View.VISIBLE);
				mBoundLayout.setVisibility(View.GONE);
				mNextButton.setVisibility(View.INVISIBLE);
				mTitleText.setText(getResources().getString(R.string.deal_title));
				currentView = DEAL_REGISTER;
			} else if (currentView == INPUT_REGISTER_INFO) {
				mTitleText.setText(getResources().getString(R.string.register_verify_code));
				mRegisterInfoLayout.setVisibility(View.GONE);
				mVerifyCodeLayout.setVisibility(View.VISIBLE);
				mNextButton.setText(R.string.next);
				currentView = INPUT_VERIFY_CODE;
			} else if (currentView == INPUT_VERIFY_CODE) {
				mTitleText.setText(getResources().getString(R.string.register_telormail_hint));
				mBoundLayout.setVisibility(View.VISIBLE);
				mVerifyCodeLayout.setVisibility(View.GONE);
				mNextButton.setText(R.string.next);
				currentView = INPUT_PHONE_OR_EMAIL;
			}
			// Returns false for the back key in every step, including after calling finish on the
			// agreement page.
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity closes a popup that is still open.
		if (null != popupWindow && popupWindow.isShow()) {
			popupWindow.dismiss();
		}
		return super.onTouchEvent(event);
	}


	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	protected void showError() {
		
	}
	
	@Override
	public void onResult(int action, Response response) {
		// Responses that arrive after the user has cancelled the progress dialog are dropped.
		if (getProgressIsCanceled()) {
			return;
		}
		// Null or failed responses go to the base class, so the branches below see only successful
		// ones.
		if (response == null || response.getResponseCode() != Response.ResponseCode.Succeed) {
			super.onResult(action, response);
			return;
		}
		// ret_code "0" means success; any other code leads to a toast chosen by the code, or to a
		// generic failure toast.
		if (action == 1) { //Register result
			if (response.getObj() != null) {
				 Map<String, Object> userInfo = (Map<String, Object>)response.getObj();
				 String ret_code = (String)userInfo.get("ret_code");
				 if (StringUtil.equals(ret_code, "0")) {
					mSuccessLayout.setVisibility(View.VISIBLE);
					mTitleLayout.setVisibility(View.GONE);
					mRegisterInfoLayout.setVisibility(View.GONE);

					// The account value shown and passed to LoginActivity comes from the server
					// reply, not from what the user typed.
					account = (String) userInfo.get("account");
					accountText.setText(account);
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);				
					}
					
					if (!StringUtil.isNullOrEmpty(mobile)) {
						successInfoText.setText(getResources().getString(R.string.mobile_register_success_info));		
					} else {
						if (!StringUtil.isNullOrEmpty(email)) {
							successInfoText.setText(getResources().getString(R.string.email_register_success_info));	
						}
					}
					// The success page counts down from 5 and returns to login without a tap.
					// Ticks show 5, 4, 3, 2, 1, 0, and on the sixth tick, about 6 seconds in, the
					// screen finishes.
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() { //countdown
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									delayInfoText.setText(second + RegisterActivity.this.getResources().getString(R.string.delay_login));
									// The timer is cancelled before finishing so no further ticks
									// run against the closed screen.
									if(second <= 0){
										if(timer != null){
											timer.cancel();
										}
										Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
										Bundle bundle = new Bundle();
										bundle.putCharSequence("account",account);
										bundle.putCharSequence("passWord",password);
										bundle.putBoolean("agree_upload_contacts", isAgreeUploadContacts);
										if (!StringUtil.isNullOrEmpty(mobile)) {
											bundle.putInt("register_type", 0);	
										} else if (!StringUtil.isNullOrEmpty(email)) {
											bundle.putInt("register_type", 1);	
										}
										intent.putExtras(bundle);
										setResult(1,intent);
										finish();
									} 
									// Runs even on the finishing tick, after finish has been
									// called.
									--second;
								}
							});
						} //run
					}, DELAY, DELAY); //timer
					
					currentView = SUCCESS_REGISTER;
	 				// FLAG_ALT_FOCUSABLE_IM keeps the soft keyboard from opening over the success
	 				// page.
	 				getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				 } else { // error
					 // These ret_code values map to specific messages; any other code gives the
					 // generic register failure toast.
					 if (StringUtil.equals(ret_code, "209001008")) {
						showToast(R.string.error_code_209005015);
					 } else if (StringUtil.equals(ret_code, "209001011")) {
						showToast(R.string.verify_code_faild);
					 } else if (StringUtil.equals(ret_code, "209001009")) {
						showToast(R.string.error_code_209001009);
					 } else if (StringUtil.equals(ret_code, "209001006")) {
						showToast(R.string.error_code_209001006);
					 } else if (StringUtil.equals(ret_code, "209001001")) {
						showToast(R.string.error_code_209001001);
					 } else {
						 showToast(R.string.register_faild);
					 }
					 
				 }
			 }
		} else if (action == 5) { //VerifyCode
			// Result of a request for a new code by SMS: success shows a toast and starts the
			// resend countdown.
			Map<String, Object> result = (Map<String, Object>) response.getObj();
			if (result != null) {
				String retCode = (String)result.get("ret_code");
				if (StringUtil.equals(retCode, "0")) {
					showToast(R.string.send_verify_code);
					getVerifyCodeSuccess();
				}else{
					showToast(R.string.get_verify_code_faild);
				}
			}
		} else if (action == 36) { //VerifyCode Mobile
			// Phone code accepted: stores cred, shows the nickname and password step, focuses the
			// nickname and relabels Next as finish.
			Map<String, Object> result = (Map<String, Object>) response.getObj();
			if (result != null) {
				String retCode = (String)result.get("ret_code");
				if (StringUtil.equals(retCode, "0")) {
					cred = (String)result.get("cred");
					mTitleText.setText(getResources().getString(R.string.register_write_msg));
					mVerifyCodeLayout.setVisibility(View.GONE);
					mRegisterInfoLayout.setVisibility(View.VISIBLE);
					if (!mNickNameEdit.hasFocus()) {
						mNickNameEdit.requestFocus();
					}
					mNextButton.setText(getResources().getString(R.string.finish));
					currentView = INPUT_REGISTER_INFO;
				} else {
					try {
						popupWindow = new MyPopupWindow(this);
						popupWindow.show(mVerifyCodeEdit, getResources().getString(R.string.verify_code_faild));
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (action == 23) {
			// Phone number accepted: opens the code step, then sends request 5 to get the first
			// SMS code.
			Map<String, Object> result = (Map<String, Object>) response.getObj();
			if (result != null) {
				String ret_code = (String)result.get("ret_code");
				if (StringUtil.equals(ret_code, "0")) {
					// Clears any countdown left from an earlier address so the resend link starts
					// clickable for the new one.
					cancelTimer();
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("phone_number", mobile);
					data.put("oper_type", "0");
					// Set here and in the email branch, only after the server accepts the address.
					isAgreeUploadContacts = true;
					// To show verify code information
					mTitleText.setText(getResources().getString(R.string.register_verify_code));
					mBoundLayout.setVisibility(View.GONE);
					mVerifyCodeLayout.setVisibility(View.VISIBLE);
					mVerifyCodeInfo.setText(getResources().getString(R.string.register_bound_msg));
					mVerifyCodeEdit.setText("");
					if (!mVerifyCodeEdit.hasFocus()) {
						mVerifyCodeEdit.requestFocus();
					}
					currentView = INPUT_VERIFY_CODE;
					// This request passes null where the other calls pass the activity.
					new UserManager().send(RegisterActivity.this, null, 5, (HashMap<String, Object>) data);
				} else if (StringUtil.equals(ret_code, "209009002")) {
					try {
						popupWindow = new MyPopupWindow(this);
						popupWindow.show(mBoundInfoEdit, getResources().getString(R.string.mobile_is_register));
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				} else {
					showToast(R.string.error_code_209009001);
				}
			}
		} else if (action == 38) {
			// Email code sent: this handles both the first send from the address step and later
			// resends.
			Map<String, Object> result = (Map<String, Object>) response.getObj();
			if (result != null) {
				String ret_code = (String)result.get("ret_code");
				if (StringUtil.equals(ret_code, "0")) {
					// Only the first send changes screens; a resend from the code step just shows
					// the toast and restarts the countdown.
					if (currentView != INPUT_VERIFY_CODE) {
						cancelTimer();
						isAgreeUploadContacts = true;
						// To show verify code information
						mTitleText.setText(getResources().getString(R.string.register_verify_code));
						mBoundLayout.setVisibility(View.GONE);
						mVerifyCodeLayout.setVisibility(View.VISIBLE);
						mVerifyCodeInfo.setText(getResources().getString(R.string.register_bound_email_msg));
						mVerifyCodeEdit.setText("");
						if (!mVerifyCodeEdit.hasFocus()) {
							mVerifyCodeEdit.requestFocus();
						}
						currentView = INPUT_VERIFY_CODE;
					}
					showToast(R.string.send_email_verify_code);
					// Skipped if a countdown is already running, so a resend during the lock does
					// not reset it.
					getVerifyCodeSuccess();
				} else if (StringUtil.equals(ret_code, "209015002")) {
					showToast(R.string.error_code_209015002);
				} else if (StringUtil.equals(ret_code, "209015003")) {
					try {
						popupWindow = new MyPopupWindow(this);
						popupWindow.show(mBoundInfoEdit, getResources().getString(R.string.email_is_register));
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				} else if (StringUtil.equals(ret_code, "209015004")) {
					showToast(R.string.error_code_209005015);
				} else if (StringUtil.equals(ret_code, "209001000")) {
					showToast(R.string.error_code_209001000);
				} else {
					showToast(R.string.error_code_209009001);
				}
			}
		} else if (action == 39) {
			// Email code check: same flow as the phone check above, but with the email-specific
			// error message.
			Map<String, Object> result = (Map<String, Object>) response.getObj();
			if (result != null) {
				String ret_code = (String)result.get("ret_code");
				if (StringUtil.equals(ret_code, "0")) {
					cred = (String)result.get("cred");
					mTitleText.setText(getResources().getString(R.string.register_write_msg));
					mVerifyCodeLayout.setVisibility(View.GONE);
					mRegisterInfoLayout.setVisibility(View.VISIBLE);
					if (!mNickNameEdit.hasFocus()) {
						mNickNameEdit.requestFocus();
					}
					mNextButton.setText(getResources().getString(R.string.finish));
					currentView = INPUT_REGISTER_INFO;
				} else {
					try {
						popupWindow = new MyPopupWindow(this);
						popupWindow.show(mVerifyCodeEdit, getResources().getString(R.string.check_email_verify_code_faild));
					} catch (WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			// Any other action number goes to the base class handler.
			super.onResult(action, response);
		}
		
	}

}
