/*
 * Builds and sends an invitation to the phone contacts picked on the list screen. initData reads
 * the serialized contact list from the launching intent. It shows each contact as a
 * "name(number);" entry in a collapsible text view and joins the numbers with commas for the
 * request. It also prefills the signature field with the user's own nickname, or the user id when
 * that is empty. Send posts the numbers and the signature through UserManager with tag 40.
 * onResult answers that tag by returning INVITE_RESULT_CODE with a true INVITE_RESULT_TAG extra
 * and finishing.
 */
package com.evberia.woyou.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.setting.UserManager;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.ContactTextView;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * create invite phone contact
 */
public class InviteContactCreatActivity extends BasicActivity implements View.OnClickListener, ContactTextView.TextListener {

    private String TAG = "InviteContactCreatActivity";

    /**
     * Separates the "name(number)" entries in the displayed text; a separator is left after the
     * last entry as well.
     */
    private static final String INVITE_PHONE_SPLIT = ";";// split string

    /**
     * Separates numbers in the phone_number request value; initData trims the trailing one.
     */
    private static final String INVITE_PHONE_NUMBER_SPLIT = ",";// phone number split string

    private ContactTextView mInviteContent;

    private ImageView mInvitePointer;

    private LimitedEditText mInviteSignature;

    /**
     * Comma-joined mobile numbers of the chosen contacts; stays null when the intent carried no
     * contacts.
     */
    private String invitePhones;

    // check invite request has response
    public static final String INVITE_RESULT_TAG = "invite_result_ok";

    /**
     * InviteContactListActivity checks this code together with INVITE_RESULT_TAG before closing
     * itself.
     */
    public static final int INVITE_RESULT_CODE = 200;

    // invite contact textview collapsed line count, three lines
    private static final int MAX_LINES = 3;

    /**
     * Line cap used while the contact block is expanded, replacing MAX_LINES.
     */
    private static final int MAX_MAX_LINES = 100;

    private List<ContactFriendCommon> listContacts = new ArrayList<ContactFriendCommon>();

    /**
     * True while the contact text is collapsed to MAX_LINES; only isExpansePointer flips it.
     */
    private boolean isPointerDown = true;// invite contact textview direction when be click

    private View mInviteContactLayout;

    private Button mSendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up views and initData fills them.
        setContentView(R.layout.invite_conatct_creat);
        init();
        initData();
    }

    /** init something */
    private void init() {
        // back to previous view
        Button mComeBack = (Button)findViewById(R.id.left_button);
        mComeBack.setOnClickListener(this);
        // defined title
        TextView mTitle = (TextView)findViewById(R.id.title);
        mTitle.setText(R.string.invite_contact_creat_send);
        // send invite
        mSendBtn = (Button)findViewById(R.id.right_button);
        mSendBtn.setOnClickListener(this);
        mSendBtn.setVisibility(View.VISIBLE);
        mSendBtn.setText(R.string.send);
        // invite contacts detail
        mInviteContent = (ContactTextView)findViewById(R.id.invite_contact_creat_content);
        mInviteContent.addTextListener(this, MAX_LINES);
        // invite contacts right pointer
        mInvitePointer = (ImageView)findViewById(R.id.invite_contact_creat_pointer);
        mInvitePointer.setOnClickListener(this);
        // nickname, defaults to the user's own nickname or user id
        mInviteSignature = (LimitedEditText)findViewById(R.id.invite_contact_creat_signature);
        mInviteSignature.setMaxCharLength(20);
        // contacts detail and pointer will change when click it
        mInviteContactLayout = findViewById(R.id.invite_contact_creat_content_layout);
        mInviteContactLayout.setOnClickListener(this);
    }

    /** init send msg data */
    @SuppressWarnings("unchecked")
    private void initData() {
        // receive invite contact list
        listContacts = (List<ContactFriendCommon>)getIntent().getSerializableExtra(
                InviteContactListActivity.EXTRA_FILTER_LIST);
        // set default nickname and default message
        String sysId = Config.getInstance().getUserid();
        // Passes the user's own id as both arguments to load the user's own record; the nickname
        // fallback below requires this record to exist.
        ContactInfoModel contact = ContactInfoDbAdapter.getInstance(InviteContactCreatActivity.this)
                .queryByFriendSysIdNoUnion(sysId, sysId);
        StringBuffer content = new StringBuffer();
        StringBuffer tempPhones = new StringBuffer();
        if (listContacts != null) {
            for (ContactFriendCommon temp : listContacts) {
                content.append(temp.getDisplayName()).append("(").append(temp.getMobileNum()).append(")").append(
                        INVITE_PHONE_SPLIT);
                tempPhones.append(temp.getMobileNum()).append(INVITE_PHONE_NUMBER_SPLIT);
            }
        }
        if (tempPhones.length() > 0) {
            // Example: numbers 111 and 222 build "111,222,", and cutting at the last comma gives
            // "111,222".
            invitePhones = tempPhones.toString().substring(0, tempPhones.lastIndexOf(INVITE_PHONE_NUMBER_SPLIT));
        }
        // With no contacts, the text view keeps whatever the layout gave it.
        if (content.length() > 0) {
            mInviteContent.setText(content.toString());
        }
        if (!StringUtil.isNullOrEmpty(contact.getNickName())) {
            mInviteSignature.setText(contact.getNickName());
        } else {
            mInviteSignature.setText(contact.getFriendUserId());
        }
        // Moves the cursor to the end of the prefilled name so typing appends to it.
        mInviteSignature.setSelection(mInviteSignature.getText().toString().length());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                onBackPressed();
                break;
            case R.id.right_button:
                String displayName = mInviteSignature.getText().toString();
                // An empty signature stops the send with a toast; the phone list itself is not
                // checked here.
                if (!StringUtil.isNullOrEmpty(displayName)) {

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("phone_number", invitePhones);
                    params.put("displayName", displayName);
                    // Tag 40 is how onResult recognises the reply to this request.
                    new UserManager().send(this, InviteContactCreatActivity.this, 40,
                            (HashMap<String, Object>)params);
                } else {
                    showToast(R.string.invite_contact_nickname_null);
                }
                break;
            case R.id.invite_contact_creat_content_layout:
                // is open allset
                isExpansePointer(mInviteContent, mInvitePointer);
                break;
        }
    }

    /** show/hide invite contact detail */
    private void isExpansePointer(ContactTextView txt, ImageView imgView) {
        // The first tap expands to MAX_MAX_LINES with the down pointer; the next tap restores
        // three lines and the normal pointer.
        if (isPointerDown) {
            txt.setMaxLines(MAX_MAX_LINES);
            imgView.setBackgroundResource(R.drawable.pointer_down);
            isPointerDown = false;
        } else {
            txt.setMaxLines(MAX_LINES);
            imgView.setBackgroundResource(R.drawable.pointer);
            isPointerDown = true;
        }
    }

    @Override
    public void onResult(int tag, Response result) {
        if (result.getResponseCode() == Response.ResponseCode.Succeed) {
            // A successful reply with any other tag only reaches super.onResult.
            if (tag == 40) {
                showToast(R.string.invite_success);
                Intent inviteIntent = new Intent();
                inviteIntent.setClass(InviteContactCreatActivity.this, InviteContactCreatActivity.class);
                inviteIntent.putExtra(INVITE_RESULT_TAG, true);
                // The caller reads the boolean extra from this intent, not its component.
                setResult(INVITE_RESULT_CODE, inviteIntent);
                finish();
            }
        } else {
            showToast(R.string.error_code_network_error);
        }
        // Runs after the local handling for every tag, on success and on failure.
        super.onResult(tag, result);
    }

    @Override
    public void onTextLines(int lines) {
        Log.i(TAG, "max_lines = " + lines);
        // The pointer and the click target only appear when the text needs more than three lines,
        // so short lists cannot be toggled.
        if (lines > MAX_LINES) {
            mInviteContactLayout.setClickable(true);
            mInvitePointer.setVisibility(View.VISIBLE);
        } else {
            mInviteContactLayout.setClickable(false);
            mInvitePointer.setVisibility(View.GONE);
        }
    }
}
