/*
 * Collects a short free-text reason with emoticons, capped at 50 characters, and returns it to the
 * calling activity. Confirm puts the text into the result Intent under OPERATE_RESULT with
 * RESULT_OK and finishes. The back button and the system back key finish without setting a result,
 * so the caller sees RESULT_CANCELED. The emoticon picker is a shared EmotionWindow bound to the
 * edit box: the expression button opens it, and tapping the box or stopping the activity closes
 * it.
 */
package com.evberia.woyou.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.RichEditText;
import com.evberia.woyou.ui.emotion.EmotionWindow;
import com.evberia.woyou.utils.Log;
import com.lorremex.R;

public class FriendHelperInputReasonActivity extends BasicActivity implements
        View.OnClickListener {

    /**
     * Tag for the debug log in the expression listener.
     */
    private static String TAG = "FriendHelperInputReasonActivity";
    private String mOperateResult = null;
    private Button mBackBtn;
    private Button mSureBtn;
    private ImageView mExpressionBtn;
    private RichEditText mEditText;
    /**
     * Extra key under which the caller reads the entered text from the result Intent.
     */
    public static String OPERATE_RESULT = "OPERATE_RESULT"; // 返回的结果；


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_helper_input_reason);
        initViews();
    }

    @Override
    protected void onStop() {
        // Closing here in onStop, before super, means the popup does not stay up once the screen
        // is no longer visible.
        EmotionWindow.getCurrInstance(FriendHelperInputReasonActivity.this)
                .closePopWindow();// 关闭表情框
        super.onStop();
    }

    private void initViews() {
        mBackBtn = (Button) this.findViewById(R.id.left_button);
        mBackBtn.setOnClickListener(mBackListener);
        mSureBtn = (Button) this.findViewById(R.id.right_button);
        mSureBtn.setOnClickListener(mSureListener);
        mExpressionBtn = (ImageView) this.findViewById(R.id.send_expression);
        mExpressionBtn.setOnClickListener(mExpressionListener);
        mEditText = (RichEditText) findViewById(R.id.send_content);
        // This 50-character cap is the limit that the expression button's threshold of 45 sits
        // below.
        mEditText.setMaxCharLength(50);
        // Focus goes to the edit box at start so typing can begin at once.
        mEditText.requestFocus();
        mEditText.setOnClickListener(this);
        mEditText.setOnLongClickListener(mEditLongClickListener);
        mEditText.setOnTouchListener(mEditOnTouchListener);
    }

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        public void onClick(View v) {
            FriendHelperInputReasonActivity.this.finish();
        }
    };

    private View.OnClickListener mSureListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The text is taken as it stands, so an empty box still returns an empty string with
            // RESULT_OK.
            mOperateResult = mEditText.getEditableText().toString();
            // TODO 对输入有效性的判断
            Intent intent = new Intent();
            intent.putExtra(OPERATE_RESULT, mOperateResult);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    private View.OnClickListener mExpressionListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.debug(TAG, "onClick---------->选择表情");
            // Example: with 44 characters the picker opens; with 45 or more a toast says the input
            // is full. The cut-off is five below the cap set in initViews.
            if (mEditText.getText() != null
                    && mEditText.getText().length() >= 45) {
                Toast.makeText(
                        getApplicationContext(),
                        getApplicationContext().getResources().getString(
                                R.string.friendmanager_input_reason_full),
                        Toast.LENGTH_SHORT).show();
            } else {
                // getInstance binds the picker to mEditText before it is shown; the soft keyboard
                // is then hidden so the picker and keyboard do not show together.
                EmotionWindow.getInstance(FriendHelperInputReasonActivity.this,
                        mEditText).showEmotionWindow(1);
                InputMethodManager imm = (InputMethodManager) getSystemService(FriendHelperInputReasonActivity.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    };

    private View.OnTouchListener editListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            mEditText.setFocusableInTouchMode(true);

            return false;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        FriendHelperInputReasonActivity.this.finish();
        super.onBackPressed();
    }

    // 点击消息输入框时，取消表情框
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_content:
                EmotionWindow
                        .getCurrInstance(FriendHelperInputReasonActivity.this)
                        .closePopWindow();
                break;
            default:
                break;
        }
    }
}
