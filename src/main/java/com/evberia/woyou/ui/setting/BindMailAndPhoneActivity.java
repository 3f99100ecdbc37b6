/*
 * Lets the user bind or unbind a mobile number or email address, chosen by the "bind_type" extra
 * (1 for phone, else email) and the "user_profile" model from the launching Intent. Button taps
 * build a parameter map and send it through UserManager with an action number, and onSucceedResult
 * switches on that number to advance the flow. Phone flows request a code with action 5, then
 * submit it with action 2 to bind or 4 to unbind; email flows send action 3 or 4, then show a
 * waiting screen. The needVerify, bound and mContent fields carry state between steps, and finish
 * returns the model to the caller.
 */
package com.evberia.woyou.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.MyPopupWindow;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.HashMap;

/**
 * Passes itself to UserManager.send and handles each reply in onSucceedResult, keyed by the same
 * action number used for the request.
 */
public class BindMailAndPhoneActivity extends BasicActivity implements
        View.OnClickListener {

    private TextView mTitle;
    private TextView mInfo;
    private EditText edit;
    private TextView details;
    private Button commit;
    private Button rightBtn;
    private ImageView boundImage;
    private TextView checkText;
    private RelativeLayout editLayout;

    private ContactInfoModel mUser;
    /**
     * Read once from the "bind_type" extra with default 0, so a missing extra takes the email
     * path; it is also handed back in finish.
     */
    private int mBindType; // 1-手机，其他-邮箱
    /**
     * Last value taken from the edit box: a phone number, an email address or a typed code. In the
     * verify states the commit handler reuses it instead of re-reading the box, so a resend acts
     * on the value entered earlier.
     */
    private String mContent;

    /**
     * Set only by setInputCodeView and setCheckVerifyMail and never cleared; once true, commit no
     * longer re-reads the box, skips the phone format check and skips the confirm dialogs.
     */
    private boolean needVerify; // 判断是否是验证码界面/邮箱验证界面
    /**
     * Fixed in setPhoneView or setEmailView from whether the model's primary value is non-empty,
     * and not changed afterwards on this screen.
     */
    private boolean bound; // 判断为绑定还是解绑； true-已绑定，则为解绑操作
    /**
     * Minimum length a typed code must have before the right button sends it.
     */
    private final int codeLength = 6;
    private Handler handler;
    /**
     * Countdown runnable rebuilt by each verify screen; it reposts itself on handler about once a
     * second until the 60-second window has passed.
     */
    private Runnable ticker;
    /**
     * Elapsed time comes from the wall clock, while ticks are scheduled on uptime.
     */
    private long startTime; // 验证码倒计时的开始时间

    private final String unbindsts = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_phone_and_email_binding);

        // findView must run first, because every view setter reached from setData writes into the
        // widgets it looks up.
        findView();
        setData();
    }

    private void findView() {
        mTitle = (TextView) findViewById(R.id.title);
        mInfo = (TextView) findViewById(R.id.bind_input_info);
        edit = (EditText) findViewById(R.id.bind_input_edit);
        details = (TextView) findViewById(R.id.bind_input_details);
        commit = (Button) findViewById(R.id.bind_commit);

        // Only the back and commit buttons are wired here; the right button gets its listener when
        // a verify screen opens, so its branch in onClick cannot run before that.
        findViewById(R.id.left_button).setOnClickListener(this);
        commit.setOnClickListener(this);

        boundImage = (ImageView) findViewById(R.id.bound);
        checkText = (TextView) findViewById(R.id.check);

        editLayout = (RelativeLayout) findViewById(R.id.write_edit);
    }

    private void setData() {
        mBindType = getIntent().getIntExtra("bind_type", 0);
        // The profile must be present: every setup method reads mUser without a null check.
        mUser = (ContactInfoModel) getIntent().getSerializableExtra(
                "user_profile");

        if (mBindType == 1) {
            setPhoneView();
        } else {
            setEmailView();
        }
    }

    private void setPhoneView() {
        // 设置绑定的状态
        bound = !StringUtil.isNullOrEmpty(mUser.getPrimaryMobile());

        // A non-empty primary mobile means the number is already bound, so the screen offers
        // unbinding instead.
        if (bound) {
            setUnbindPhoneView();
        } else {
            setbindPhoneView();
        }
    }

    private void setEmailView() {
        // 设置绑定的状态
        bound = !StringUtil.isNullOrEmpty(mUser.getPrimaryEmail());

        // Same choice as for the phone, based on the primary email.
        if (bound) {
            setUnbindEmailView();
        } else {
            setbindEmailView();
        }
    }

    /**
     * 
     * 方法名称：setbindPhoneView 功能描述：绑定手机界面
     */
    private void setbindPhoneView() {
        mTitle.setText(R.string.bind_phone_title);
        mInfo.setText(R.string.bind_phone_input_info);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        edit.setHint(R.string.bind_phone_input_hint);
        // Prefills a number still waiting to be bound, so a user who left partway through sees it
        // again.
        edit.setText(mUser.getToBeBindPrimaryMobile());

        // The "unbound" marker appears only when such a pending number exists.
        if (!StringUtil.isNullOrEmpty(mUser.getToBeBindPrimaryMobile())) {
            boundImage.setBackgroundResource(R.drawable.add_face_bg);
            boundImage.setVisibility(View.VISIBLE);
            checkText.setText(R.string.unbound);
            checkText.setVisibility(View.VISIBLE);
        }

        details.setText(R.string.bind_phone_input_details);
        // Commit on this screen requests a code (action 5) after a confirm dialog.
        commit.setText(R.string.send_verify_msg);
    }

    /**
     * 
     * 方法名称：setUnbindPhoneView 功能描述：解绑手机界面
     */
    private void setUnbindPhoneView() {
        mTitle.setText(R.string.unbind_phone_title);
        mInfo.setText(R.string.unbind_phone_input_info);
        edit.setInputType(InputType.TYPE_CLASS_PHONE);
        // The box is read-only here, but commit still reads the primary number back from it as
        // mContent.
        edit.setEnabled(false);
        edit.setFocusable(false);
        edit.setText(mUser.getPrimaryMobile());

        boundImage.setBackgroundResource(R.drawable.on_line);
        boundImage.setVisibility(View.VISIBLE);
        checkText.setText(R.string.bound);
        checkText.setVisibility(View.VISIBLE);

        details.setVisibility(View.GONE);
        commit.setText(R.string.unbind_commit);
    }

    /**
     * 
     * 方法名称：setInputCodeView 功能描述：输入验证码界面
     */
    private void setInputCodeView() {
        // Marks the code-entry stage: from now on commit means "request the code again" and the
        // right button submits the typed code.
        needVerify = true;

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.verify_code);

        rightBtn = (Button) findViewById(R.id.right_button);
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setText(R.string.confirm);
        rightBtn.setOnClickListener(this);

        boundImage.setVisibility(View.GONE);
        checkText.setVisibility(View.GONE);

        mInfo.setText(R.string.verify_code_input_info);

        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setEnabled(true);
        edit.setFocusable(true);
        edit.setFocusableInTouchMode(true);
        // Clears the number so the user types only the code; the phone number itself is taken from
        // the model when a request is built.
        edit.setText(null);
        edit.setHint("");

        // Commit stays disabled until the ticker sees the 60-second window end.
        commit.setEnabled(false);

        // 开始计算验证码倒计时
        startTime = System.currentTimeMillis(); // 记录倒计时的开始时间
        // A fresh Handler and ticker are made on every entry, such as after a resend; the old
        // ticker has already stopped by then, since resend can only be clicked once sub went
        // negative.
        handler = new Handler();
        ticker = new Runnable() {

            @Override
            public void run() {

                // Whole seconds left: after 59.5 s elapsed, 59 whole seconds give 1; at 60.2 s it
                // shows 0; from 61 s on sub is -1 and the resend state takes over.
                long sub = 60 - (System.currentTimeMillis() - startTime) / 1000;
                if (sub < 0) {
                    commit.setText(R.string.resend_verify_code);
                    commit.setEnabled(true);
                } else {
                    // sub is between 0 and 60 in this branch, so turning it into an int through
                    // its decimal string cannot overflow.
                    String text = getResources().getString(
                            R.string.verify_code_input_details,
                            Integer.parseInt(Long.toString(sub)));

                    commit.setText(text);

                    long now = SystemClock.uptimeMillis();
                    // Aligns the next tick to the next whole second of uptime: now 12345 gives
                    // 12345 + 655 = 13000, and an exact 13000 gives 14000.
                    long next = now + (1000 - now % 1000);
                    // postAtTime expects an uptimeMillis timestamp, which is why uptime rather
                    // than the wall clock is used for scheduling.
                    handler.postAtTime(ticker, next);
                }
            }
        };

        // The first call runs at once, so the label shows 60 immediately instead of after a
        // second.
        ticker.run();
    }

    /**
     * 
     * 方法名称：setbindEmailView 功能描述：绑定邮箱
     */
    private void setbindEmailView() {
        mTitle.setText(R.string.bind_email_title);
        mInfo.setText(R.string.bind_email_input_info);
        edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        edit.setHint(R.string.bind_email_input_hint);

        // With no pending email only the button label is set; otherwise the pending address is
        // prefilled with the resend label and the unbound marker.
        if (StringUtil.isNullOrEmpty(mUser.getToBeBindPrimaryEmail())) {
            commit.setText(R.string.send_verify_email);
        } else {
            details.setText(R.string.bind_email_input_details);
            commit.setText(R.string.resend_verify_email);
            edit.setText(mUser.getToBeBindPrimaryEmail());

            if (!StringUtil.isNullOrEmpty(mUser.getToBeBindPrimaryEmail())) {
                boundImage.setBackgroundResource(R.drawable.add_face_bg);
                boundImage.setVisibility(View.VISIBLE);
                checkText.setText(R.string.unbound);
                checkText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 
     * 方法名称：setUnbindEmailView 功能描述：解绑邮箱
     */
    private void setUnbindEmailView() {
        mTitle.setText(R.string.unbind_email_title);
        mInfo.setText(R.string.unbind_email_input_info);
        edit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Read-only like the phone unbind screen; commit reads the primary email back from the
        // box.
        edit.setEnabled(false);
        edit.setFocusable(false);
        edit.setText(mUser.getPrimaryEmail());

        boundImage.setBackgroundResource(R.drawable.on_line);
        boundImage.setVisibility(View.VISIBLE);
        checkText.setText(R.string.bound);
        checkText.setVisibility(View.VISIBLE);

        details.setVisibility(View.GONE);
        commit.setText(R.string.unbind_commit);
    }

    /**
     * 
     * 方法名称：setCheckVerifyMail
     * 功能描述：检测验证邮件
     */
    private void setCheckVerifyMail() {
        // Mail-waiting stage, reached after action 3 or a successful email action 4; the right
        // button here only closes the screen.
        needVerify = true;

        findViewById(R.id.right_button).setVisibility(View.VISIBLE);
        findViewById(R.id.right_button).setOnClickListener(this);

        // mContent is the address typed for binding, or the primary email read from the disabled
        // box when unbinding.
        String text = getResources().getString(R.string.bound_mail, mContent);
        // For a focusable window this flag stops it from interacting with the input method, which
        // fits the edit layout being hidden below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // 如果为解绑状态 则调用解绑邮件显示
        if (bound) {
            text = getResources().getString(R.string.unbound_mail, mContent);
        }
        mInfo.setText(text);
        details.setText(R.string.re_check);
        details.setTextSize(16);
        details.setTextColor(Color.BLACK);
        editLayout.setVisibility(View.GONE);

        // When the countdown ends commit shows the re-send label, and clicking it repeats the send
        // step using the saved mContent.
        commit.setEnabled(false);

        // 开始计算验证码倒计时
        startTime = System.currentTimeMillis(); // 记录开始的邮箱验证码倒计时
        handler = new Handler();
        ticker = new Runnable() {

            @Override
            public void run() {

                // Same 60-second window and whole-second alignment as the code countdown, with an
                // email-specific label.
                long sub = 60 - (System.currentTimeMillis() - startTime) / 1000;
                if (sub < 0) {
                    commit.setText(R.string.re_mail);
                    commit.setEnabled(true);
                } else {
                    String text = getResources().getString(
                            R.string.verify_code_input_details_email,
                            Integer.parseInt(Long.toString(sub)));

                    commit.setText(text);

                    long now = SystemClock.uptimeMillis();
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(ticker, next);
                }
            }
        };

        ticker.run();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_button: {
            finish(); // 直接返回，没有任何处理；确认按钮有进行处理
            break;
        }
        case R.id.right_button: {
            // For phone the right button submits the typed code; for email it only closes the
            // screen.
            if (mBindType == 1) {
                mContent = edit.getText().toString();
                // A code shorter than 6 characters gets a popup anchored to the edit box, and
                // nothing is sent.
                if (mContent.length() < codeLength) {
                    MyPopupWindow myPopupWindow = new MyPopupWindow(this);
                    myPopupWindow.show(edit, getResources().getString(
                            R.string.code_length));
                } else if (!StringUtil.isNullOrEmpty(mContent)) {
                    HashMap<String, Object> sendData = new HashMap<String, Object>();
                    UserManager manager = new UserManager(this);

                    // Binding sends action 2 with the pending number as held in the model plus the
                    // code; unbinding sends action 4 with oper_type "0" and the code, without a
                    // number.
                    if (!bound) {
                        sendData.put(
                                "phone_number",
                                mUser.getToBeBindPrimaryMobile());
                        sendData.put("verifyCode", mContent);
                        manager.send(this, this, 2,
                                sendData);
                    } else {
                        sendData.put(
                                "oper_type",
                                "0");
                        sendData.put("verifyCode", mContent);
                        manager.send(this, this, 4,
                                sendData);
                    }
                }
            } else {
                // 邮箱
                finish();
            }
            break;
        }

        case R.id.bind_commit: {
            // Before verification the box holds the number or address to act on; afterwards it is
            // cleared or hidden, so the saved mContent is used.
            if (!needVerify) {
                mContent = edit.getText().toString().trim();
            }
            // An empty value makes commit do nothing.
            if (!StringUtil.isNullOrEmpty(mContent)) {
                final HashMap<String, Object> sendData = new HashMap<String, Object>();

                if (mBindType == 1) {
                    // id and tel pick the confirm message and the number shown in it: the pending
                    // number when binding, the primary one when unbinding.
                    int id = R.string.sure_bound;
                    String tel = mUser.getToBeBindPrimaryMobile();
                    if (!bound) {
                        if (!needVerify) {
                            // An invalid number shows a prompt and the break leaves the switch, so
                            // nothing is sent; a valid one becomes the pending number.
                            if (!StringUtil.isMobile(mContent)) {
                                showPromptDialog(R.string.input_right_mobile);
                                break;
                            } else {
                                mUser.setToBeBindPrimaryMobile(mContent);
                            }
                        }

                        // Re-read after the valid input may have just been stored as the pending
                        // number.
                        tel = mUser.getToBeBindPrimaryMobile();
                        // Action 5 asks for a code: binding sends the normalized pending number
                        // with oper_type "0", unbinding the normalized primary number with
                        // oper_type "1".
                        sendData.put(
                                "phone_number",
                                StringUtil.fixPortalPhoneNumber(mUser
                                        .getToBeBindPrimaryMobile()));
                        sendData.put(
                                "oper_type",
                                "0");
                    } else {
                        id = R.string.unbound_tel;
                        tel = mUser.getPrimaryMobile();
                        sendData.put("phone_number",
                                StringUtil.fixPortalPhoneNumber(tel));
                        sendData.put(
                                "oper_type",
                                "1");
                    }

                    // The first request goes through a confirm dialog; a resend after the
                    // countdown is sent at once.
                    if (!needVerify) {
                        String text = getResources().getString(id, tel);
                        // Locates the number in the formatted message and colors it orange: for
                        // tel "123" in "Bind 123?" index is 5 and the span covers characters 5 to
                        // 8.
                        int index = text.indexOf(tel);
                        SpannableString titles = new SpannableString(text);
                        ForegroundColorSpan colorspan = new ForegroundColorSpan(
                                getResources().getColor(R.color.orange));
                        titles.setSpan(colorspan, index, index + tel.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // sendData is final so the dialog callback can send it after the user
                        // confirms; cancel sends nothing.
                        showDialog(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                UserManager manager = new UserManager(
                                        BindMailAndPhoneActivity.this);
                                manager.send(BindMailAndPhoneActivity.this,
                                        BindMailAndPhoneActivity.this,
                                        5,
                                        sendData);
                            }
                        });
                    } else {
                        UserManager manager = new UserManager(this);
                        manager.send(BindMailAndPhoneActivity.this,
                                BindMailAndPhoneActivity.this,
                                5, sendData);
                    }
                } else {
                    // Email binding shows no dialog: a valid address becomes the pending email and
                    // action 3 carries it with the nickname. Unlike the phone path, the address is
                    // checked again on a resend.
                    if (!bound) {
                        if (!StringUtil.isEmail(mContent)) {
                            showPromptDialog(R.string.input_right_email);
                            break;
                        } else {
                            mUser.setToBeBindPrimaryEmail(mContent);
                        }

                        sendData.put("email", mContent);
                        sendData.put("nickName", mUser.getNickName());

                        UserManager manager = new UserManager(this);
                        manager.send(BindMailAndPhoneActivity.this,
                                BindMailAndPhoneActivity.this,
                                3, sendData);
                    } else {
                        // Email unbinding sends action 4 with oper_type "1", behind the generic
                        // confirm_unbind dialog the first time and directly after the countdown.
                        if (!needVerify) {
                            showDialog(null,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            sendData.put(
                                                    "oper_type",
                                                    "1");
                                            UserManager manager = new UserManager(
                                                    BindMailAndPhoneActivity.this);
                                            manager.send(
                                                    BindMailAndPhoneActivity.this,
                                                    BindMailAndPhoneActivity.this,
                                                    4,
                                                    sendData);
                                        }
                                    });
                        } else {
                            sendData.put("oper_type",
                                    "1");
                            UserManager manager = new UserManager(this);
                            manager.send(BindMailAndPhoneActivity.this,
                                    BindMailAndPhoneActivity.this,
                                    4, sendData);
                        }
                    }
                }
            }
            break;
        }
        }
    }

    /**
     * A null title falls back to the generic confirm_unbind text; the negative button has no
     * listener, so it only closes the dialog.
     */
    private void showDialog(SpannableString title, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                BindMailAndPhoneActivity.this);
        if (null != title) {
            builder.setMessage(title);
        } else {
            builder.setMessage(R.string.confirm_unbind);
        }
        builder.setPositiveButton(R.string.confirm,
                listener)
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    public void onSucceedResult(int action, Response response) {
        // Every reply is assumed to carry a String map with a "ret_code" entry, where "0" means
        // success for each action.
        HashMap<String, String> map = (HashMap<String, String>) response
                .getObj();
        String retCode = map.get("ret_code");
        Log.debug("BindMailAndPhoneActivity", "retCode---------->" + retCode);

        // Known non-zero codes get a short toast from the string resource named after the code;
        // any other code goes to a prompt dialog with ErrorCodeUtil's text.
        switch (action) {
        case 2: { // 发送验证码和手机号码
            if ("0".equals(retCode)) {
                Log.verbose("BindMailAndPhoneActivity", "UserManager.BIND_PHONE");
                // A confirmed bind moves the pending number to primary, clears the pending one and
                // deletes the current user's "TogetherSendSmAbility" config entry before closing.
                mUser.setPrimaryMobile(mUser.getToBeBindPrimaryMobile());
                mUser.setToBeBindPrimaryMobile(null);
                UserConfigDbAdapter configDBAdapter = UserConfigDbAdapter
                        .getInstance(this);
                configDBAdapter.deleteByKey(Config.getInstance().getUserid(),
                        "TogetherSendSmAbility");
                finish();
            } else if ("209003004".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209003004),
                                Toast.LENGTH_SHORT).show();
            } else if ("209003005".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209003005),
                                Toast.LENGTH_SHORT).show();
            } else if ("209003006".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209003006),
                                Toast.LENGTH_SHORT).show();
            } else {
                showPromptDialog(ErrorCodeUtil.getErrorInfo(retCode));
            }
            break;
        }
        case 3: { // 发送绑定邮件请求
            if ("0".equals(retCode)) {
                // Success opens the mail-waiting screen; the address stays only as the pending
                // email in the model.
                setCheckVerifyMail();
            } else if ("209004008".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209004008),
                                Toast.LENGTH_SHORT).show();
            } else if ("210000000".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_210000000),
                                Toast.LENGTH_SHORT).show();
            } else if ("209004003".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209004003),
                                Toast.LENGTH_SHORT).show();
            } else {
                showPromptDialog(ErrorCodeUtil.getErrorInfo(retCode));
            }
            break;
        }
        case 4: { // 解绑请求
            if ("0".equals(retCode)) {
                // For phone the unbind is final: the primary mobile is cleared, the same config
                // entry is removed and the screen closes. For email, success only opens the
                // waiting screen and the primary email is left as it was.
                if (mBindType == 1) {
                    mUser.setPrimaryMobile(null);
                    UserConfigDbAdapter configDBAdapter = UserConfigDbAdapter
                            .getInstance(this);
                    configDBAdapter.deleteByKey(Config.getInstance()
                            .getUserid(),
                            "TogetherSendSmAbility");
                    finish();
                } else {
                    setCheckVerifyMail();
                }
            } else if ("209012006".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209012006),
                                Toast.LENGTH_SHORT).show();
            } else if ("209012007".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209012007),
                                Toast.LENGTH_SHORT).show();
            } else if ("209012008".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209012008),
                                Toast.LENGTH_SHORT).show();
            } else if ("209012009".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209012009),
                                Toast.LENGTH_SHORT).show();
            } else if ("209012010".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209012010),
                                Toast.LENGTH_SHORT).show();
            } else {
                showPromptDialog(ErrorCodeUtil.getErrorInfo(retCode));
            }
            break;
        }
        case 5: {
            // Reply to the code request sent from commit; success opens, or reopens with a fresh
            // countdown, the code-entry screen.
            if ("0".equals(retCode)) {
                setInputCodeView();
               
            } else if ("209010003".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209010003),
                                Toast.LENGTH_SHORT).show();
            } else if ("209010004".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209010004),
                                Toast.LENGTH_SHORT).show();
            } else if ("209010005".equals(retCode)) {
                Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.error_code_209010005),
                                Toast.LENGTH_SHORT).show();
            } else if ("209001000".equals(retCode)) {
                // The message depends on the box: a well-formed mobile number gets
                // error_code_phone, anything else, such as a typed code after a resend, gets the
                // generic text.
                mContent = edit.getText().toString();
                if (StringUtil.isMobile(mContent)) {
                    showPromptDialog(getResources().getString(
                            R.string.error_code_phone));
                } else {
                    showPromptDialog(getResources().getString(
                            R.string.error_code_209001000));
                }
            } else {
                showPromptDialog(ErrorCodeUtil.getErrorInfo(retCode));
            }
            break;
        }
        }
    }

    @Override
    public void finish() {
        // Every exit, the back button included, returns RESULT_OK with the model and bind type, so
        // the caller receives any changes to mUser, pending values too, even if no request
        // succeeded.
        Intent intent = new Intent();
        intent.putExtra("user_profile", mUser);
        intent.putExtra("bind_type", mBindType);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }
}
