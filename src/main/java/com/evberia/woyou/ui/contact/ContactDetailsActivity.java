/*
 * Shows the profile of one other user in one of two layouts chosen in onCreate: a phone-book
 * contact passed in the Intent, or an account identified by woyouId. For an account, it first
 * renders cached rows from ContactInfoDbAdapter and FriendManagerDbAdapter, then requests a fresh
 * profile whose reply arrives in onResult and re-renders through setContentViewValue. That method
 * picks the friend, pending-request or stranger button groups from database state on every call,
 * so a ContentObserver, the say-hi return path and onResume call it again when that state may have
 * changed. onClick turns taps into calls, messages, friend requests, section moves and blacklist
 * changes, and onActivityResult and onResult finish those flows and update local tables.
 * mContactInfoModel, mFriendManagerModel and contactType are shared by all these paths and are
 * reassigned along the way.
 */
package com.evberia.woyou.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.friend.ContactSectionManager;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.PhoneContactIndexModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.ui.basic.BaseContactGroupComparator;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.PhotoActivity;
import com.evberia.woyou.ui.friend.EditFriendActivity;
import com.evberia.woyou.ui.friend.FriendDetailsActiivity;
import com.evberia.woyou.ui.friend.FriendHelperInputReasonActivity;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.evberia.woyou.ui.im.ChatActivity;
import com.evberia.woyou.ui.im.ChatTextParser;
import com.evberia.woyou.ui.setting.PrivateProfileSettingsActivity;
import com.evberia.woyou.ui.voip.BaseCallActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.GlobalErrorShowerUtil;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UIUtil;
import com.evberia.woyou.utils.lang.RegexUtils;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友详细资料界面
 * 
 */
public class ContactDetailsActivity extends BasicActivity implements View.OnClickListener {
    private static final String TAG = "ContactDetailsActivity";

    /** Intent中传递参数对应的key */
    public static final String BUNDLE_FRIEND_WOYOU_ID = "friend_woyou_id"; //好友沃友ID
    
    /**
     * Read into contactType, defaulting to 1 when absent. 0 selects the phone-book layout, 3 and 4
     * change which buttons and fields appear, and 4 also turns the blacklist button into removal.
     */
    public static final String BUNDLE_CONTACT_MODE = "contact_mode"; // 联系人类型
    public static final String BUNDLE_FRIEND_LOCAL_ID = "friend_local_id"; // 好友（用户）在该终端的ID，终端本地表ID
    /**
     * Read into groupId, which keys the group-join lookups in hasBeDone and
     * isInFriendHelperApplying.
     */
    public static final String BUNDLE_GROUP_ID = "group_id";
    /**
     * Read into mFriendhelpSubserviceType for account profiles, defaulting to the
     * SUBSERVICE_BE_ADD code. The SUBSERVICE_GROUP_WAITTING code switches the pending-request
     * checks to group joins.
     */
    public static final String BUNDLE_FRIENDHELPER_SUBSERVICE = "friendhelp_subservice";
    
    /**
     * A non-empty value is shown on the contact line, and it also makes the add-friend click
     * delete any SUBSERVICE_PUSH_FRIEND row for this user.
     */
    public static final String PUSH_CONTACT_PHONE = "push_contact_phone";
    
    /**
     * Name of the calling screen. It is compared with "InviteBlogFriendsActivity" to change the
     * contact line, and with "BlackListActivity" to decide whether blacklist removal returns a
     * result.
     */
    public static final String BUNDLE_CURRENT_ACTIVITY = "current_activity";

    /** 取大图 */
    public static final String PHOTO_LARGE = "photo_large";
    /** 取大图url */
    public static final String PHOTO_LARGE_URL = "photo_large_url";

    /** 修改 **/
    public static final int EDIT_REQUEST_CODE = 1;

    /** 不修改 **/
    public static final int EDIT_REQUEST_NOCHANGE = 4;

    /** 输入验证信息的请求码 **/
    public static final int REQ_FOR_INPUT_REASON = 100;

    /** 对方沃友ID **/
    private String woyouId;

    /**
     * Group id from the Intent; it is null when the extra was not supplied.
     */
    private String groupId;

    /**
     * Formats the operateTime written into friend-manager rows when a friend request is sent.
     */
    private SimpleDateFormat mDateFormatter = Constants.MyDateFormat.TIMESTAMP_DF;

    /**
     * Request row for this user, reassigned by willBeFriend, hasBeDone and
     * isInFriendHelperApplying. The agree and refuse clicks read whatever the last of those
     * queries stored.
     */
    private FriendManagerModel mFriendManagerModel;

    /**
     * Sub-service code used to look up the request row. It is set to SUBSERVICE_ADD_FRIEND after
     * this screen sends a friend request, so later lookups find the row just written.
     */
    private int mFriendhelpSubserviceType;

    /**
     * Rows whose visibility setContentViewValue toggles. Several are bound to onClick in
     * initContentView, and they stay null on the phone-book layout.
     */
    private View friendDetails, editButton, manageDetails, notFriendDetails, moveSection, refuseButton,
            talkLayout, delButton, inviteFriend, mBackupGroup, talkLayoutbar, sayHiLayout, mEmailLine,
            mPhoneLine;

    /**
     * Back button of both layouts. It is not bound when the screen redirects to the user's own
     * settings.
     */
    private Button backButton;

    /** 好友信息View **/
    private View friendButtonGroup, friendPhoneLayout, friendManageButtonGroup, notFriendButtonGroup,
            addButtonGroup, agreeButton, mWoyouIdGroup, phoneDivider, mContactPhoneLayout,
            memoLayout, memophoneLayout, memoemailLayout, memoPhoneDivider,mfreeTalkLayout;

    /**
     * Container for the inflated phone and email rows of a phone-book contact.
     */
    private LinearLayout contentView;

    private ImageView mHeadImage, mSexImage, friendPhonecall, friendPhonesms, friendmemoPhonecall,
            friendmemoPhonesms;

    /**
     * title shows woyouId until setCommonViewValue replaces it with the nickname.
     */
    private TextView title, mFriendName, mWoyouId, friendselfreason, mBackupName, mEmailAdd,
            mPhoneNumber, friendMemophone, friendMemoemail, mContactPhone,mContactViewTitle;
    
    /** 地区和签名  **/
    private TextView mCountry, mSelfSignature;

    /**
     * Phone-book contact from the "bundle_contact_bean" extra. It is set only when contactType is
     * 0, and the invite click reads it.
     */
    private PhoneContactIndexModel mPhoneContactIndexModel;

    /**
     * Loads the phone-book photo at 90 by 90. It is created only for contactType 0 and stopped in
     * onDestroy.
     */
    private PhotoLoader mPhotoLoader;

    /**
     * Profile of the other user. It starts as the local row (kept only for friendType 0 or 3), is
     * replaced by the fetched profile in onResult, and may be read again before editing. Most
     * click handlers log and do nothing while it is null.
     */
    private ContactInfoModel mContactInfoModel;

    /**
     * Shared adapter for the friend-request table, used by the three request checks and by the
     * add-friend writes.
     */
    private FriendManagerDbAdapter mFriendManagerDbAdapter;

    /**
     * Label and action switch between adding to and removing from the blacklist, depending on
     * contactType.
     */
    private Button mAddBlackListButton;

    private int contactType;

    /**
     * Operation code sent with the blacklist request (action 23): 1 by default, and 3 when the
     * screen is in blacklist mode (contactType 4).
     */
    public int oprType = 1;

    private Context mContext;

    /**
     * Registered only in initContentView, so it stays null on the phone-book and own-profile
     * paths.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Registered together with the receiver and left null on the same paths.
     */
    private ContentObserver mContentObserver;

    /**
     * Section picked in the move dialog. It is copied into mContactInfoModel only when the move
     * reply (action 5) succeeds.
     */
    private String tmpSectionId;

    private String push_contact_phone;

    // 是否需要在onResume时重设界面
    private boolean needReset = false;

    /**
     * Set once the friend layout has been shown; onResume then closes the screen if the friendship
     * is gone.
     */
    private boolean maybeFinish = false;

    private String mCurrentActivity;

    /**
     * True from onCreate until setContentViewValue shows the friend layout or say-hi is tapped.
     * While it is true, onResume skips its re-checks.
     */
    private boolean firstEnter = false;

    /**
     * Reads the Intent extras, then either redirects to the user's own settings or builds one of
     * the two layouts. For an account, the cached profile is shown first, and
     * updateContactInfoList asks for a fresh one that arrives through onResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        firstEnter = true;
        contactType = getIntent().getIntExtra(BUNDLE_CONTACT_MODE, 1);
        woyouId = getIntent().getStringExtra(BUNDLE_FRIEND_WOYOU_ID);
        groupId = getIntent().getStringExtra(BUNDLE_GROUP_ID);
        push_contact_phone = getIntent().getStringExtra(PUSH_CONTACT_PHONE);
        mCurrentActivity = getIntent().getStringExtra(BUNDLE_CURRENT_ACTIVITY);

        // For the user's own account, PrivateProfileSettingsActivity opens instead and this screen
        // finishes without a layout. No views, receiver or observer are created, which is why
        // onDestroy checks each one for null.
        if (!StringUtil.isNullOrEmpty(woyouId) && woyouId.equals(Config.getInstance().getUserAccount())) {
            Intent intent = new Intent(this,PrivateProfileSettingsActivity.class);
            intent.putExtra("from_set", false);
            startActivity(intent);
            finish();
        }else{
            Log.debug(TAG, "========woyouID=======" + woyouId);
    
            // Loaded before either branch, so setLocalViewValue can hide the invite button for a
            // known account and the account layout can show memos at once.
            mContactInfoModel = queryContactWithFriendUserId();
            mFriendManagerDbAdapter = FriendManagerDbAdapter.getInstance(this);
    
            if (contactType == 0) {
                setContentView(R.layout.contact_woyou_local);
                // 得到本地联系人信息并展示
                mPhoneContactIndexModel = (PhoneContactIndexModel) getIntent().getSerializableExtra(
                        "bundle_contact_bean");
                mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 90, 90,
                        1, null);
                // The extra is dereferenced here, so the phone-book path requires
                // "bundle_contact_bean" to be present.
                Log.debug("mPhoneContactIndexModel", mPhoneContactIndexModel.toString());
                initContactLoaclDetails();
                setLocalViewValue();
            } else {
                // 好友可能是好友新手助手过来的用户
                mFriendhelpSubserviceType = getIntent().getIntExtra(BUNDLE_FRIENDHELPER_SUBSERVICE,
                        FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue);
                setContentView(R.layout.contact_woyou);
                initContentView();
                // Memo fields come from the local row, so they can appear before the network reply
                // arrives.
                if (mContactInfoModel != null) {
                    updateFriendMemoView();
                }
                // Runs before the first onResume. If it finds a friend, firstEnter is already
                // false by the time onResume runs.
                setContentViewValue();
                // 获取个人资料信息
                updateContactInfoList();
            }
    
            // Both layouts supply R.id.left_button, so this binding serves either branch.
            backButton = (Button) findViewById(R.id.left_button);
            backButton.setOnClickListener(this);
        }

    }

    /**
     * Returns the local row for woyouId under the current user, but only when its friendType is 0
     * or 3. Any other type yields null; for example, a row with friendType 2, as written by
     * say-hi, gives null.
     */
    private ContactInfoModel queryContactWithFriendUserId() {
        ContactInfoDbAdapter contactDb = ContactInfoDbAdapter.getInstance(this);
        ContactInfoModel contactInfoModel = contactDb.queryByFriendUserIdWithPrivate(Config.getInstance().getUserid(), woyouId);
        if (contactInfoModel != null
                && (contactInfoModel.getFriendType() != 0)
                && (contactInfoModel.getFriendType() != 3)) {
            contactInfoModel = null;
        }
        return contactInfoModel;
    }

    /**
     * Binds every view of the account layout, registers the removal receiver and the request
     * observer, and applies blacklist mode. It must run after
     * setContentView(R.layout.contact_woyou) and before setContentViewValue, which uses these
     * views.
     */
    private void initContentView() {
        mAddBlackListButton = (Button) findViewById(R.id.add_blacklist);
        mAddBlackListButton.setOnClickListener(this);
        
        if ("10010".equals(woyouId)){
            mAddBlackListButton.setVisibility(View.GONE);
        }
        
        mContactPhone = (TextView) findViewById(R.id.contact_phone);
        mContactViewTitle= (TextView) findViewById(R.id.contact_view_name);
        mContactPhoneLayout = findViewById(R.id.contact_phone_layout);
        
        // Must come first, because it assigns mWoyouId, which is used a few lines below.
        ininHeadView();

        mSexImage = (ImageView) findViewById(R.id.sex_image);
        title = (TextView) findViewById(R.id.title);
        title.setText(woyouId);
        mWoyouId.setText(woyouId);

        friendselfreason = (TextView) findViewById(R.id.friend_self_reason);

        talkLayout = findViewById(R.id.friend_talk_layout);
        talkLayout.setOnClickListener(this);
        
        // 免费通话按钮点击响应
        mfreeTalkLayout = findViewById(R.id.friend_free_call);
        mfreeTalkLayout.setOnClickListener(this);

        talkLayoutbar = findViewById(R.id.talk_layout);
        sayHiLayout = findViewById(R.id.say_hi);
        sayHiLayout.setOnClickListener(this);
        // Stays hidden until setContentViewValue finds a stranger with contactType 3.
        sayHiLayout.setVisibility(View.GONE);

        friendButtonGroup = findViewById(R.id.friend_button_group);
        friendDetails = findViewById(R.id.friend_details_layout);
        editButton = findViewById(R.id.edit_friend_layout);

        moveSection = findViewById(R.id.move_section_layout);

        delButton = findViewById(R.id.del_friend_button);

        friendDetails.setOnClickListener(this);
        editButton.setOnClickListener(this);

        moveSection.setOnClickListener(this);

        delButton.setOnClickListener(this);

        notFriendButtonGroup = findViewById(R.id.not_friend_button_group);
        addButtonGroup = findViewById(R.id.add_button_group);
        notFriendDetails = findViewById(R.id.not_friend_details_layout);

        addButtonGroup.setOnClickListener(this);
        notFriendDetails.setOnClickListener(this);

        friendManageButtonGroup = findViewById(R.id.friend_manage_button_group);

        agreeButton = findViewById(R.id.agree_friend_layout);
        refuseButton = findViewById(R.id.refuse_friend_layout);
        manageDetails = findViewById(R.id.friend_manage_details_layout);

        agreeButton.setOnClickListener(this);
        refuseButton.setOnClickListener(this);
        manageDetails.setOnClickListener(this);

        friendPhoneLayout = findViewById(R.id.phone_email_layout);

        mPhoneLine = findViewById(R.id.phone_line);

        mPhoneNumber = (TextView) findViewById(R.id.phone_number);
        phoneDivider = findViewById(R.id.phone_number_divider);

        mEmailLine = findViewById(R.id.email_line);

        mEmailAdd = (TextView) findViewById(R.id.email_add);

        friendPhonecall = (ImageView) findViewById(R.id.friend_phone_call);
        friendPhonesms = (ImageView) findViewById(R.id.friend_phone_sms);

        friendPhonecall.setOnClickListener(this);
        friendPhonesms.setOnClickListener(this);

        mPhoneLine.setOnClickListener(this);
        mEmailLine.setOnClickListener(this);

        memoLayout = findViewById(R.id.memo_layout);
        memophoneLayout = findViewById(R.id.friend_memophone_layout);

        friendMemophone = (TextView) findViewById(R.id.friend_memophone);
        memoPhoneDivider = findViewById(R.id.memo_phone_number_divider);
        memoemailLayout = findViewById(R.id.friend_memoemail_layout);

        friendMemoemail = (TextView) findViewById(R.id.friend_memoemail);
        friendmemoPhonecall = (ImageView) findViewById(R.id.friendmemo_phone_call);
        friendmemoPhonesms = (ImageView) findViewById(R.id.friendmemo_phone_sms);

        friendmemoPhonecall.setOnClickListener(this);
        friendmemoPhonesms.setOnClickListener(this);

        memoemailLayout.setOnClickListener(this);

        mSelfSignature = (TextView) findViewById(R.id.friend_self_signature);
        mCountry = (TextView) findViewById(R.id.country);

        // Acts only when the broadcast's "woyou_id" extra matches this profile. While isPaused is
        // false, it shows a non-cancelable dialog with the "tips" text that finishes the screen on
        // confirm; otherwise it finishes at once.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String damangeWoyouId = intent.getStringExtra("woyou_id");
                if (woyouId.equals(damangeWoyouId)) {
                    Log.debug(TAG, "=======和该好友解除好友关系=====");

                    if (!isPaused) {

                        AlertDialog dialog = UIUtil.getNoResponseAlertDialog(ContactDetailsActivity.this.mContext, intent.getStringExtra("tips"));
                        dialog.setCancelable(false);
                        dialog.setButton(
                                ContactDetailsActivity.this.getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ContactDetailsActivity.this.finish();
                                    }
                                });
                        dialog.show();

                    } else {
                        ContactDetailsActivity.this.finish();
                    }
                }
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter("com.lorremex.FRIEND_REMOVED"));

        // new Handler() binds to the looper of the thread running onCreate, the main thread, so
        // onChange can update views. An accepted request (willBeFriend) triggers a new profile
        // fetch; any other change re-renders from the database.
        mContentObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                Log.debug(TAG, "=====小助手表发生变化======");
                if (willBeFriend()) {
                    updateContactInfoList();
                } else {
                    setContentViewValue();
                }
            }
        };
        // Only this user's URI is watched, and notifyForDescendants is false, so only changes
        // notified on exactly this URI reach the observer.
        Uri helpUri = Uri.withAppendedPath(URIField.FRIENDMANAGER_QUERY_BY_FRIENDUSERID_URI, woyouId);
        getContentResolver().registerContentObserver(helpUri, false, mContentObserver);

        // Blacklist mode: the button text becomes removal, oprType 3 is sent with the request, and
        // friendtype 0 is what onResult later writes back to the local row. The add-friend views
        // are hidden as well.
        if (contactType == 4) {
            mAddBlackListButton.setText(R.string.move_blacklist);
            oprType = 3;
            friendtype = 0;

            notFriendButtonGroup.setVisibility(View.GONE);
            addButtonGroup.setVisibility(View.GONE);
            notFriendDetails.setVisibility(View.GONE);
        }
    }

    // 判断用户名，邮箱，电话号码是否都为空
    private boolean isNameNumberEmailNull(ContactInfoModel mContactInfoModel) {
        // True when the memo name, the first memo phone and the first memo email are all null or
        // empty. Only the first list entry counts, so phones ["", "123"] still count as empty.
        boolean isNull = true;
        String name = null;
        String number = null;
        String email = null;

        name = mContactInfoModel.getMemoName() != null ? mContactInfoModel.getMemoName() : null;
        if (mContactInfoModel.getMemoPhones() != null) {
            number = mContactInfoModel.getMemoPhones().get(0);
        }
        if (mContactInfoModel.getMemoEmails() != null) {
            email = mContactInfoModel.getMemoEmails().get(0);
        }

        if (!StringUtil.isNullOrEmpty(name) || !StringUtil.isNullOrEmpty(number)
                || !StringUtil.isNullOrEmpty(email)) {
            isNull = false;
        }

        return isNull;
    }

    /**
     * Chooses the visible layout from database state on every call. A friend (isFriend) gets
     * friend buttons, contact rows and memos. Otherwise, a pending request shows agree and refuse
     * with its reason, and anything else shows the add buttons, plus say-hi when contactType is 3.
     */
    private void setContentViewValue() {

        if (isFriend()) {

            // 认为是好友
            contactType = 2;

            // contactType has just become 2, which changes later checks for 3 and 4 and the
            // contactType sent with the next profile request. maybeFinish lets onResume close the
            // screen if the friendship later disappears.
            maybeFinish = true;
            firstEnter = false;

            friendselfreason.setVisibility(View.GONE);

            notFriendButtonGroup.setVisibility(View.GONE);

            friendManageButtonGroup.setVisibility(View.GONE);

            friendPhoneLayout.setVisibility(View.VISIBLE);
            talkLayout.setVisibility(View.VISIBLE);
            friendButtonGroup.setVisibility(View.VISIBLE);

            
            // From the blog-invite screen, the raw push_contact_phone is shown under the
            // blog-friend title; elsewhere the line is hidden for friends.
            if ("InviteBlogFriendsActivity".equals(mCurrentActivity)){
                mContactPhoneLayout.setVisibility(View.VISIBLE);
                mContactViewTitle.setText(R.string.blog_friend);
                mContactPhone.setText(push_contact_phone);
            }else{
                mContactPhoneLayout.setVisibility(View.GONE);
            }
            
            talkLayoutbar.setVisibility(View.VISIBLE);
            sayHiLayout.setVisibility(View.GONE);

            if (mContactInfoModel != null) {
                setFriendViewValue();
                // Memo views are refreshed only when at least one memo field has a value; an empty
                // memo leaves them as they were.
                if (!isNameNumberEmailNull(mContactInfoModel)) {
                    updateFriendMemoView();
                }
            }
        } else {
            Log.debug(TAG, "=====不是好友关系，进行沃友和小助手判断======");
            // Outside the blog invite flow, push_contact_phone is treated as a comma-separated
            // record: fields 2 and 3 are shown joined by a space. For example, "a,b,Name,138..."
            // shows "Name 138...". A field that the string lacks shows as empty.
            if (!StringUtil.isNullOrEmpty(push_contact_phone)
                    && !"InviteBlogFriendsActivity".equals(mCurrentActivity)) {
                String[] arrayStrings = push_contact_phone.split(",");
                String contactName = arrayStrings.length > 2 ? arrayStrings[2] : "";
                String contact_ = arrayStrings.length > 3 ? arrayStrings[3] : "";
                mContactPhoneLayout.setVisibility(View.VISIBLE);
                mContactPhone.setText(contactName + " " + contact_);
            }
            
            // The split above skips this caller, so here the whole string is shown unparsed.
            if ("InviteBlogFriendsActivity".equals(mCurrentActivity)){
                mContactPhoneLayout.setVisibility(View.VISIBLE);
                mContactViewTitle.setText(R.string.blog_friend);
                mContactPhone.setText(push_contact_phone);
            }

            friendPhoneLayout.setVisibility(View.GONE);
            friendButtonGroup.setVisibility(View.GONE);

            talkLayout.setVisibility(View.GONE);
            talkLayoutbar.setVisibility(View.GONE);

            // Memo and backup-name rows keep their state only for a blacklisted account that has a
            // profile; every other non-friend hides them.
            if (contactType == 4) {
                if (mContactInfoModel == null) {
                    mBackupGroup.setVisibility(View.GONE);
                    memoLayout.setVisibility(View.GONE);
                }
            } else {
                mBackupGroup.setVisibility(View.GONE);
                memoLayout.setVisibility(View.GONE);
            }

            // This check also reloads mFriendManagerModel, which the next lines and the agree and
            // refuse clicks read.
            if (isInFriendHelperApplying()) {
                Log.debug(TAG, "=====在小助手中等待处理======");
                // 如果是正在申请中
                notFriendButtonGroup.setVisibility(View.GONE);
                friendManageButtonGroup.setVisibility(View.VISIBLE);

                if (!StringUtil.isNullOrEmpty(mFriendManagerModel.getReason())) {
                    friendselfreason.setVisibility(View.VISIBLE);
                    friendselfreason
                            .setText(ChatTextParser.parseText(mFriendManagerModel.getReason(), mContext));
                } else {
                    friendselfreason.setVisibility(View.GONE);
                }
            } else {

                // 如果不在申请中
                if (contactType == 3) {
                    sayHiLayout.setVisibility(View.VISIBLE);
                } else {
                    sayHiLayout.setVisibility(View.GONE);
                }
                Log.debug(TAG, "=====普通沃友关系资料查看======");
                friendManageButtonGroup.setVisibility(View.GONE);
                friendselfreason.setVisibility(View.GONE);
                notFriendButtonGroup.setVisibility(View.VISIBLE);
            }

            if (mContactInfoModel != null) {
                setFriendViewValue();
            }

        }
    }

    /**
     * Decides friendship from the local contact row, where friendType 0 means friend. For a
     * group-join request, the row counts only after hasBeDone finds the request handled. For
     * example, a join row with status 3 returns false even when friendType is 0.
     */
    private boolean isFriend() {
        boolean isfriend = false;
        ContactInfoDbAdapter contactInfoDbAdapter = ContactInfoDbAdapter.getInstance(this);
        ContactInfoModel cim = contactInfoDbAdapter.queryByFriendUserIdNoUnion(Config.getInstance().getUserid(),
                woyouId);

        if (mFriendhelpSubserviceType == FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue) {
            Log.debug(TAG, "=====申请加入群======");
            // 申请加入群的情况，需要先判断申请是否已处理
            if (!hasBeDone()) {
                Log.debug(TAG, "=====申请加入群====未处理==");
                isfriend = false;
            } else {
                if (cim != null && cim.getFriendType() == 0) {
                    Log.debug(TAG, "=====申请加入群==已处理，并且是好友==");
                    isfriend = true;
                } else {
                    isfriend = false;
                }
            }

        } else {
            Log.debug(TAG, "=====不是申请加入群======");
            if (cim != null && cim.getFriendType() == 0) {
                Log.debug(TAG, "=====已是好友关系======");
                isfriend = true;
            }
        }

        return isfriend;
    }

    /**
     * friendType written to the local row after a blacklist change succeeds: 3 when adding, and 0
     * when removing, as set in initContentView for contactType 4.
     */
    private int friendtype = 3;

    // 判断是否是好友
    private boolean isBlackListFriend() {
        // True when a local row exists with friendType 0 or 3. That is the condition for rewriting
        // the row's type after a blacklist change.
        boolean isfriend = false;
        ContactInfoDbAdapter contactInfoDbAdapter = ContactInfoDbAdapter.getInstance(this);
        ContactInfoModel cim = contactInfoDbAdapter.queryByFriendUserIdNoUnion(Config.getInstance().getUserid(),
                woyouId);

        if ((cim != null && (cim.getFriendType() == 0 || cim
                .getFriendType() == 3))) {
            isfriend = true;
            Log.debug(TAG, "=====是好友====");
        } else {
            isfriend = false;
        }

        return isfriend;
    }

    /**
     * Also reloads mFriendManagerModel. It returns true only when the row for
     * mFriendhelpSubserviceType has sub-service BE_ADD or ADD_FRIEND and status 1, which makes the
     * observer fetch the profile again.
     */
    private boolean willBeFriend() {
        boolean isfriend = false;
        mFriendManagerModel = mFriendManagerDbAdapter.queryBySubServiceAndFriendUserId(Config.getInstance()
                .getUserid(), mFriendhelpSubserviceType, woyouId);
        if (mFriendManagerModel != null
                && (mFriendManagerModel.getSubService() == FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue || mFriendManagerModel
                        .getSubService() == FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue)
                && mFriendManagerModel.getStatus() == 1) {
            Log.debug(TAG, "=====已经成为好友关系，但是还没有获取到数据======");
            isfriend = true;
        }
        return isfriend;
    }

    /**
     * Loads the group-join row for groupId and this user into mFriendManagerModel. A row with
     * status below 3 counts as handled; no row, or status 3 or more, means still waiting.
     */
    private boolean hasBeDone() {
        mFriendManagerModel = mFriendManagerDbAdapter.queryByGroupIdNoUnion(Config.getInstance().getUserid(),
                groupId, woyouId);
        if (mFriendManagerModel != null
                && mFriendManagerModel.getStatus() < 3) {
            return true;
        }
        return false;
    }

    // 在小助手中并且等待处理
    private boolean isInFriendHelperApplying() {
        // Loads the request row into mFriendManagerModel, by group id for group joins and by
        // sub-service otherwise. Pending means status 3 or more with sub-service BE_ADD or
        // GROUP_WAITTING, so an ADD_FRIEND row never shows agree and refuse.
        boolean isInFriendHelperApplying = false;
        if (mFriendhelpSubserviceType == FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue) {
            mFriendManagerModel = mFriendManagerDbAdapter.queryByGroupIdNoUnion(Config.getInstance()
                    .getUserid(), groupId, woyouId);
        } else {
            mFriendManagerModel = mFriendManagerDbAdapter.queryBySubServiceAndFriendUserId(Config.getInstance()
                    .getUserid(), mFriendhelpSubserviceType, woyouId);
        }

        if (mFriendManagerModel != null
                && (mFriendManagerModel.getStatus() >= 3)
                && ((mFriendManagerModel.getSubService() == FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue) || (mFriendManagerModel
                        .getSubService() == FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue))) {
            isInFriendHelperApplying = true;
        }
        return isInFriendHelperApplying;
    }

    /**
     * Requests the profile of woyouId from ContactInfoManager as action 20, together with the
     * current contactType. The reply arrives in onResult, which replaces mContactInfoModel and
     * re-renders.
     */
    private void updateContactInfoList() {
        Log.info(TAG, "updateContactInfoList");
        HashMap<String, Object> sendData = new HashMap<String, Object>();
        List<String> ids = new ArrayList<String>();
        ids.add(woyouId);
        sendData.put("list", ids);
        sendData.put("contactType", contactType);
        new ContactInfoManager(this).send(ContactDetailsActivity.this, null,
                20, sendData, false);
    }

    /**
     * Sets up the phone-book layout: header views, the id row when woyouId is present, the invite
     * button and the row container. The backup-name row is always hidden here.
     */
    private void initContactLoaclDetails() {
        ininHeadView();

        mBackupGroup.setVisibility(View.GONE);

        if (StringUtil.isNullOrEmpty(woyouId)) {
            mWoyouIdGroup.setVisibility(View.GONE);
        } else {
            mWoyouIdGroup.setVisibility(View.VISIBLE);
            mWoyouId.setText(woyouId);
        }
        inviteFriend = this.findViewById(R.id.invite_friends);
        inviteFriend.setOnClickListener(ContactDetailsActivity.this);
        contentView = (LinearLayout) this.findViewById(R.id.content_view);
    }

    /**
     * Fills the phone-book layout with the photo and name, one inflated row per phone number and
     * one per email. It then sets the row backgrounds, and shows the invite button only for a
     * contact with a phone number and no known account row.
     */
    private void setLocalViewValue() {
        mPhotoLoader.loadPhoto(mHeadImage, mPhoneContactIndexModel.getPhotoId());
        mFriendName.setText(mPhoneContactIndexModel.getDisplayName());

        List<String> list = new ArrayList<String>();

        list.addAll(mPhoneContactIndexModel.getPhoneNumbers());

        boolean hasPhoneNumber = false;
        if (list != null && list.size() > 0) {
            hasPhoneNumber = true;
            for (int i = 0; i < list.size(); i++) {
                LinearLayout l = (LinearLayout) View.inflate(this, R.layout.component_detail_number,
                        null);
                TextView numberTitle = (TextView) l.findViewById(R.id.number_title);
                String phoneTitle = getResources().getString(R.string.telphone);
                numberTitle.setText(phoneTitle);

                TextView number = (TextView) l.findViewById(R.id.number);
                ImageView phone = (ImageView) l.findViewById(R.id.phone_pointer);
                ImageView sms = (ImageView) l.findViewById(R.id.sms_pointer);
                final String phoneNumber = list.get(i);
                number.setText(phoneNumber);

                // phoneNumber is final within each iteration, so every row's listeners dial that
                // row's own number. Tapping the number text also calls.
                View.OnClickListener callListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        phoneCall(phoneNumber);
                    }
                };
                View.OnClickListener smsListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        phoneSMS(phoneNumber);
                    }
                };

                sms.setOnClickListener(smsListener);
                phone.setOnClickListener(callListener);
                number.setOnClickListener(callListener);

                contentView.addView(l);
            }
        }

        list = mPhoneContactIndexModel.getEmailAddrs();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                LinearLayout l = (LinearLayout) View.inflate(this, R.layout.component_detail_number,
                        null);
                TextView numberTitle = (TextView) l.findViewById(R.id.number_title);
                ImageView phone_pointer = (ImageView) l.findViewById(R.id.phone_pointer);
                ImageView sms_pointer = (ImageView) l.findViewById(R.id.sms_pointer);
                // Email rows reuse the number row layout: the SMS icon is hidden, the call icon
                // becomes a message icon, and tapping anywhere on the row opens mail.
                sms_pointer.setVisibility(View.GONE);

                String emailTitle = getResources().getString(R.string.email_add1);
                numberTitle.setText(emailTitle);
                TextView number = (TextView) l.findViewById(R.id.number);
                final String emailAdd = list.get(i);
                number.setText(emailAdd);
                phone_pointer.setImageResource(R.drawable.icon_massage);
                l.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        phoneEmail(emailAdd);
                    }
                });
                contentView.addView(l);
            }
        }

        // The backgrounds make the rows look like one grouped block. A single row gets the
        // all-round background; with 3 rows, row 0 gets top, row 1 mid and row 2 bottom. The last
        // row's divider is hidden in both cases.
        int count = contentView.getChildCount();
        if (count > 0) {
            contentView.setVisibility(View.VISIBLE);
            if (count == 1) {
                View view = contentView.getChildAt(0);
                view.setBackgroundResource(R.drawable.setting_item_bg_all);
                final View dividerView = view.findViewById(R.id.divider_image);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
            } else {
                contentView.getChildAt(0).setBackgroundResource(R.drawable.setting_item_bg_top);
                for (int i = 1; i < count - 1; i++) {
                    contentView.getChildAt(i).setBackgroundResource(R.drawable.setting_item_bg_mid);
                }
                View view = contentView.getChildAt(count - 1);
                view.setBackgroundResource(R.drawable.setting_item_bg_bottom);
                View dividerView = view.findViewById(R.id.divider_image);
                if (dividerView != null) {
                    dividerView.setVisibility(View.GONE);
                }
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        // mContactInfoModel here is the local row found by woyouId, so a friend or blacklisted
        // account hides the invite button.
        if (mContactInfoModel == null && hasPhoneNumber) {
            inviteFriend.setVisibility(View.VISIBLE);
        } else {
            inviteFriend.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the header views both layouts share. Tapping the head image opens the large photo, but
     * only for account profiles.
     */
    private void ininHeadView() {
        mHeadImage = (ImageView) findViewById(R.id.head_image);
        mFriendName = (TextView) findViewById(R.id.friend_name);

        mWoyouIdGroup = findViewById(R.id.woyou_id_group);
        mBackupGroup = findViewById(R.id.backup_group);
        mWoyouId = (TextView) findViewById(R.id.woyou_id);
        mBackupName = (TextView) findViewById(R.id.backup_name);

        mHeadImage.setOnClickListener(this);
    }

    /**
     * Fills name, gender icon, face, signature and location. Gender 0 hides the icon, 1 shows the
     * woman icon, and any other value shows the man icon. The face comes from the thumbnail table
     * when that row holds both URL and bytes; otherwise FaceManager fetches it.
     */
    private void setCommonViewValue() {
        title.setText(mContactInfoModel.getNickName());
        mFriendName.setText(mContactInfoModel.getNickName());

        int gender = mContactInfoModel.getGender();
        if (gender == 0) {
            mSexImage.setVisibility(View.GONE);
        } else {
            mSexImage.setVisibility(View.VISIBLE);
            if (gender == 1) {
                mSexImage.setImageResource(R.drawable.ic_blog_woman);
            } else {
                mSexImage.setImageResource(R.drawable.ic_blog_man);
            }
        }

        FaceThumbnailModel ftm = FaceThumbnailDbAdapter.getInstance(mContext).queryByFaceId(
                mContactInfoModel.getFriendUserId());
        if (ftm != null && ftm.getFaceUrl() != null && ftm.getFaceBytes() != null) {
            FaceManager.showFace(mHeadImage, ftm.getFaceUrl(), ftm.getFaceBytes(), R.drawable.default_contact_icon, 60, 60);
        } else {
            new FaceManager(this).getFace(new HttpDataListener() {
                @Override
                public void onResult(int action, Response response) {
                    // The callback reads the thumbnail table again rather than the response, and
                    // shows the face only when a row with a URL now exists.
                    FaceThumbnailModel ftm = FaceThumbnailDbAdapter.getInstance(mContext).queryByFaceId(mContactInfoModel.getFriendUserId());
                    if (ftm != null && ftm.getFaceUrl() != null) {
                        FaceManager.showFace(mHeadImage, ftm.getFaceUrl(), ftm.getFaceBytes(), R.drawable.default_contact_icon, 60, 60);
                    }
                }
            }, mContactInfoModel.getFriendUserId(), mContactInfoModel.getFaceUrl(), true);
        }

        mSelfSignature.setText(mContactInfoModel.getSignature());

        String country = mContactInfoModel.getCountry();
        String province = mContactInfoModel.getProvince();
        String city = mContactInfoModel.getCity();
        if (StringUtil.equalsIgnoreCase(country, "china")) { // 统一中国地区格式显示
            country = getString(R.string.setting_CHINA);
        }

        // A province replaces the country, then the city is appended. Country "China", province
        // "P" and city "C" give "P C". "China" with only city "C" gives the localized China name
        // followed directly by "C". All three empty show the localized China name.
        StringBuilder stringBuilder = new StringBuilder();
        if (!StringUtil.isNullOrEmpty(country)) {
            stringBuilder.append(country);
        }
        if (!StringUtil.isNullOrEmpty(province)) {
            stringBuilder.delete(0, stringBuilder.length());
            stringBuilder.append(province).append(" ");
        }
        if (!StringUtil.isNullOrEmpty(city)) {
            stringBuilder.append(city);
        }

        if (!StringUtil.isNullOrEmpty(stringBuilder.toString())) {
            mCountry.setText(stringBuilder.toString());
        } else {
            mCountry.setText(getString(R.string.setting_CHINA));
        }
    }

    /**
     * Fills the common fields, then the primary phone and email rows. The phone row is never shown
     * when contactType is 3. With both rows, they get top and bottom backgrounds; a single row
     * gets the all-round background and its divider is hidden.
     */
    private void setFriendViewValue() {
        setCommonViewValue();

        String phoneNumber = "";
        if (contactType != 3) {
            phoneNumber = mContactInfoModel.getPrimaryMobile();
        }

        String emailAddress = mContactInfoModel.getPrimaryEmail();

        if (StringUtil.isNullOrEmpty(phoneNumber) && StringUtil.isNullOrEmpty(emailAddress)) {
            friendPhoneLayout.setVisibility(View.GONE);
        } else {
            friendPhoneLayout.setVisibility(View.VISIBLE);
            boolean hasNumber = false;
            boolean hasEmail = false;

            if (!StringUtil.isNullOrEmpty(phoneNumber)) {
                mPhoneLine.setVisibility(View.VISIBLE);
                mPhoneNumber.setText(phoneNumber);
                hasNumber = true;
            } else {
                mPhoneLine.setVisibility(View.GONE);
            }

            if (!StringUtil.isNullOrEmpty(emailAddress)) {
                mEmailLine.setVisibility(View.VISIBLE);
                mEmailAdd.setText(emailAddress);
                hasEmail = true;
            } else {
                mEmailLine.setVisibility(View.GONE);
            }

            if (!hasNumber) {
                phoneDivider.setVisibility(View.GONE);
                mEmailLine.setBackgroundResource(R.drawable.setting_item_bg_all);
            } else {
                if (hasEmail) {
                    mPhoneLine.setBackgroundResource(R.drawable.setting_item_bg_top);
                    mEmailLine.setBackgroundResource(R.drawable.setting_item_bg_bottom);
                } else {
                    phoneDivider.setVisibility(View.GONE);
                    mPhoneLine.setBackgroundResource(R.drawable.setting_item_bg_all);
                }
            }

        }

    }

    /**
     * Each of these is created only on some paths through onCreate, hence the null checks before
     * releasing them.
     */
    @Override
    protected void onDestroy() {
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mPhotoLoader != null) {
            mPhotoLoader.stop();
        }

        super.onDestroy();
    }

    /**
     * Handles the replies to this screen's requests: action 20 is the profile, 3 the memo after
     * editing, 5 the section move and 23 the blacklist change, while action 40 only shows a toast.
     * Failures show an error toast per action. super.onResult runs at the end, except when the
     * blacklist limit code returns early.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onResult(int action, Response response) {// 网络请求的返回
        if (response.getResponseCode() == Response.ResponseCode.Succeed) {// 当网络请求成功后
            if (action == 20) {
                // Only result code 0 applies the profile; any other code leaves the screen as it
                // was.
                if (response.getResultCode() == 0) {
                    List<ContactInfoModel> list = (List<ContactInfoModel>) response.getObj();
                    ContactInfoModel contactInfoModel;
                    if (list != null && list.size() > 0) {
                        contactInfoModel = list.get(0);
                        if (contactInfoModel != null) {
                            Log.debug(TAG, "contactInfoModel : " + contactInfoModel.toString());
                            // The fetched model replaces the local one but keeps the local section
                            // id, section name and display name. The move dialog and the blacklist
                            // toasts read those fields.
                            if (mContactInfoModel != null) {
                                contactInfoModel.setContactSectionId(mContactInfoModel.getContactSectionId());
                                contactInfoModel.setContactSectionName(mContactInfoModel.getContactSectionName());
                                contactInfoModel.setDisplayName(mContactInfoModel.getDisplayName());
                            }
                            mContactInfoModel = contactInfoModel;
                        }
                    }

                    // A successful reply with an empty list keeps the earlier model, and the
                    // screen still re-renders when one exists.
                    if (mContactInfoModel != null) {
                        setContentViewValue();
                    }
                }
            } else if (action == 3) {
                // Only the three memo fields are copied; the rest of mContactInfoModel is kept.
                ContactInfoModel contactInfoModel = (ContactInfoModel) response.getObj();
                if (contactInfoModel != null) {
                    mContactInfoModel.setMemoName(contactInfoModel.getMemoName());
                    mContactInfoModel.setMemoPhones(contactInfoModel.getMemoPhones());
                    mContactInfoModel.setMemoEmails(contactInfoModel.getMemoEmails());
                    updateFriendMemoView();
                }
            } else if (action == 5) {
                // The section chosen in the dialog becomes current only here, so a failed move
                // leaves the old section preselected next time.
                mContactInfoModel.setContactSectionId(tmpSectionId);
                Toast.makeText(ContactDetailsActivity.this, R.string.move_section_success,
                        Toast.LENGTH_SHORT).show();
            } else if (action == 40) {
                showToast(R.string.invite_success);
            } else if (action == 23) {

                // The retCode element is read from the raw reply. A missing code or "0" counts as
                // success, and "203024103" shows the limit toast and returns. Any other code does
                // nothing further here, and the screen stays open.
                String retn = RegexUtils.match(response.getData(), "<retCode>(\\d+?)</retCode>", 1);
                if (StringUtil.isNullOrEmpty(retn) || "0".equals(retn)) {

                    String mUserId = Config.getInstance().getUserid();
                    UserConfigDbAdapter mUserConfigDbAdapter = UserConfigDbAdapter
                            .getInstance(ContactDetailsActivity.this);
                    // Removal from the blacklist. When opened from the blacklist screen, that
                    // screen receives the id and updates itself. Otherwise this code drops the id's
                    // entry from the comma-joined "Blacklist" config value.
                    if (contactType == 4) {
                        showToast(getString(R.string.makedsuccess_move_blacklist,
                                mContactInfoModel.getDisplayName()));
                        // 从BlackListActivity进来时把结果返回给它
                        if ("BlackListActivity".equals(mCurrentActivity)) {
                            Intent mBlackListIntent = new Intent();
                            mBlackListIntent.putExtra(BUNDLE_FRIEND_WOYOU_ID,
                                    mContactInfoModel.getFriendUserId());
                            setResult(Activity.RESULT_OK, mBlackListIntent);
                        } else {
                            // 新表的key为‘Blacklist’
                            UserConfigModel mUserConfigModel = mUserConfigDbAdapter.queryByKey(Config
                                    .getInstance().getUserid(), "Blacklist");
                            
                            if (mUserConfigModel != null){
                                // Every comma-separated entry equal to the id is dropped; the
                                // other entries keep their order.
                                StringBuilder keptIds = new StringBuilder();
                                // For example, "x,42,y" with friend id "42" becomes "x,y", and a
                                // stored value of just "42" becomes an empty string.
                                for (String savedId : mUserConfigModel.getValue().split(",")) {
                                    if (!savedId.equals(mContactInfoModel.getFriendUserId())) {
                                        if (keptIds.length() > 0) {
                                            keptIds.append(",");
                                        }
                                        keptIds.append(savedId);
                                    }
                                }
                                String mSaveBlackUserId = keptIds.toString();
                                // 重设对象
                                UserConfigModel userconfig = new UserConfigModel();
                                userconfig.setKey("Blacklist");
                                userconfig.setValue(mSaveBlackUserId);
                                Log.info(TAG, mSaveBlackUserId);
                                mUserConfigDbAdapter.updateByKey(mUserId,
                                        "Blacklist", userconfig);
                            }
                        }

                    } else {
                        // When adding, the conversation with this user is deleted and the id is
                        // put at the front of the stored list: "b,c" becomes "a,b,c" for id "a".
                        // With no stored entry, a new one holding just the id is inserted.
                        showToast(getString(R.string.makedsuccess_add_blacklist,
                                mContactInfoModel.getDisplayName()));

                        // 清除热聊天信息
                        ConversationDbAdapter.getInstance(ContactDetailsActivity.this).deleteByConversationId(
                                mUserId, woyouId, 1);

                        UserConfigModel userconfig = mUserConfigDbAdapter.queryByKey(mUserId,
                                "Blacklist");

                        if (userconfig != null) {
                            // 如果已经存在，那么更新
                            userconfig.setKey("Blacklist");
                            userconfig.setValue(mContactInfoModel.getFriendUserId() + ","
                                    + userconfig.getValue());
                            mUserConfigDbAdapter.updateByKey(mUserId,
                                    "Blacklist", userconfig);
                        } else {
                            // 不存在则插入
                            UserConfigModel userconfig1 = new UserConfigModel();
                            userconfig1.setKey("Blacklist");
                            userconfig1.setValue(mContactInfoModel.getFriendUserId());
                            mUserConfigDbAdapter.insertUserConfig(mUserId, userconfig1);
                        }

                    }

                    // 如果是好友，更新本地的好友类型
                    if (isBlackListFriend()) {
                        // Only a local row with friendType 0 or 3 is rewritten, to friendtype (3
                        // when adding, 0 when removing), and MyFriendsActivity is flagged to
                        // reload from the database. The screen finishes after every successful
                        // reply.
                        Log.verbose(TAG, "是好友类型：" + friendtype);
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("friendtype", friendtype);
                        ContactInfoDbAdapter contactDb = ContactInfoDbAdapter
                                .getInstance(ContactDetailsActivity.this);
						contactDb.updateFriendType(mUserId, mContactInfoModel.getFriendUserId(), params);
						//优先从数据库中提取数据
						MyFriendsActivity.setNeedFreshFromDb(true);
                    }
                    finish();
                } else if ("203024103".equals(retn)) {
                    showToast(R.string.more_than_the_max_value);
                    return;
                }
            }
        } else {
            // 网络请求失败后的信息提示
            switch (action) {
                case 20:// 当获取详细资料失败
                    GlobalErrorShowerUtil.getInstance().showToast(this, response,
                            GlobalErrorShowerUtil.ErrorToastAction.GET_FRIENDPROFILE);
                    break;
                case 3:// 当获取好友备注失败
                    GlobalErrorShowerUtil.getInstance().showToast(this, response,
                            GlobalErrorShowerUtil.ErrorToastAction.GET_FRIENDMEMO);
                    break;
                case 5: // 当更改分组失败
                    GlobalErrorShowerUtil.getInstance().showToast(this, response,
                            GlobalErrorShowerUtil.ErrorToastAction.MOVEOUT_FRIENDFROMGROUP);
                    break;
                case 23:
                    if (contactType == 4) {
                        showToast(R.string.makedfail_move_blacklist);
                    } else {
                        showToast(R.string.makedfail_add_blacklist);
                    }
                    break;
            }
        }
        super.onResult(action, response);
    }

    /**
     * A resultCode of EDIT_REQUEST_NOCHANGE ends here without calling super. After editing, the
     * memo is fetched again as action 3 by friendSysId. When the reason screen returns RESULT_OK
     * with data, the request row is written, the request is sent and the screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == ContactDetailsActivity.EDIT_REQUEST_NOCHANGE) {
            // 没有做修改的时候不做处理
        } else {
            // 修改备注名成功后刷新
            if (requestCode == EDIT_REQUEST_CODE) {
                if (mContactInfoModel != null) {
                    HashMap<String, Object> sendData = new HashMap<String, Object>();
                    sendData.put("sysId", mContactInfoModel.getFriendSysId());
                    new ContactInfoManager(this).send(this, null,
                            3, sendData);
                }
            } else if (requestCode == REQ_FOR_INPUT_REASON) {

                // Status 4 and SUBSERVICE_ADD_FRIEND mark a request sent by this user. The same
                // values go into both the insert model and the update map, because either may be
                // used below.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String sysUserId = Config.getInstance().getUserid();
                    String result = data.getStringExtra(FriendHelperInputReasonActivity.OPERATE_RESULT);
                    String operateDate = mDateFormatter.format(new Date(System.currentTimeMillis()));
                    HashMap<String, Object> params = new HashMap<String, Object>();

                    // 有可能mFriendManagerModel 为空，直接用mContactInfoModel里面的值来设置
                    params.put("status", 4);
                    params.put("reason", result);
                    params.put("operateTime", operateDate);
                    params.put("nickName", mContactInfoModel.getNickName());
                    params.put("signature", mContactInfoModel.getSignature());
                    params.put("subService", FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue);
                    params.put("friendSysId", mContactInfoModel.getFriendSysId());

                    FriendManagerModel model = new FriendManagerModel();
                    model.setFriendSysId(mContactInfoModel.getFriendSysId());
                    model.setFriendUserId(mContactInfoModel.getFriendUserId());
                    model.setStatus(4);
                    model.setSignature(mContactInfoModel.getSignature());
                    model.setNickName(mContactInfoModel.getNickName());
                    model.setOperateTime(operateDate);
                    model.setReason(result);
                    model.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue);

                    int[] subservices = new int[]{
                            FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                            FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                            FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue};

                    // If a row exists under any of the three sub-services, it is updated in place;
                    // otherwise a new row is inserted.
                    if (mFriendManagerDbAdapter.queryBySubServiceAndFriendUserId(sysUserId, subservices,
                     mContactInfoModel.getFriendUserId()) == null) {
                        mFriendManagerDbAdapter.insert(sysUserId, model, null, true);
                    } else {
                        mFriendManagerDbAdapter.updateByFriendUserId(sysUserId, subservices, mContactInfoModel.getFriendUserId(), params, null, true);
                    }
                    // From here on, lookups by sub-service find the row just written.
                    mFriendhelpSubserviceType = FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue;
                    WoYouApp.getContext().doAddFriend(woyouId, result);
                    finish();
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the memo name row when it is set, then the first memo phone and the first memo email.
     * With both, they get top and bottom backgrounds; a single row gets the all-round background
     * and its divider is hidden. With neither, the whole memo block is hidden.
     */
    private void updateFriendMemoView() {
        if (!StringUtil.isNullOrEmpty(mContactInfoModel.getMemoName())) {
            mBackupGroup.setVisibility(View.VISIBLE);
            mBackupName.setText(mContactInfoModel.getMemoName());
        } else {
            mBackupGroup.setVisibility(View.GONE);
        }

        String number = null;
        String email = null;

        if (mContactInfoModel.getMemoPhones() != null) {
            number = mContactInfoModel.getMemoPhones().get(0);
        }
        if (mContactInfoModel.getMemoEmails() != null) {
            email = mContactInfoModel.getMemoEmails().get(0);
        }

        if (StringUtil.isNullOrEmpty(number) && StringUtil.isNullOrEmpty(email)) {
            memoLayout.setVisibility(View.GONE);
        } else {
            memoLayout.setVisibility(View.VISIBLE);
            boolean hasNumber = false;
            boolean hasEmail = false;
            if (!StringUtil.isNullOrEmpty(number)) {
                memophoneLayout.setVisibility(View.VISIBLE);
                friendMemophone.setText(number);
                hasNumber = true;
            } else {
                memophoneLayout.setVisibility(View.GONE);
            }

            if (!StringUtil.isNullOrEmpty(email)) {
                memoemailLayout.setVisibility(View.VISIBLE);
                friendMemoemail.setText(email);
                hasEmail = true;
            } else {
                memoemailLayout.setVisibility(View.GONE);
            }

            if (!hasNumber) {
                memoPhoneDivider.setVisibility(View.GONE);
                memoemailLayout.setBackgroundResource(R.drawable.setting_item_bg_all);
            } else {
                if (hasEmail) {
                    memophoneLayout.setBackgroundResource(R.drawable.setting_item_bg_top);
                    memoemailLayout.setBackgroundResource(R.drawable.setting_item_bg_bottom);
                } else {
                    memoPhoneDivider.setVisibility(View.GONE);
                    memophoneLayout.setBackgroundResource(R.drawable.setting_item_bg_all);
                }
            }
        }

    }

    /**
     * Dispatches on the view id. Most profile actions log and stop while mContactInfoModel is
     * null, and several cases finish the screen after handing the work to WoYouApp or
     * GroupManager.
     */
    @Override
    public void onClick(View v) {
        String number = null;

        switch (v.getId()) {
            case R.id.left_button:
                Log.debug(TAG, "======返回=========");
                finish();
                break;
            case R.id.head_image:
                // Only account profiles open the large photo. The cached face bytes are added when
                // a thumbnail row exists, and the URL is always passed.
                if (contactType != 0 && mContactInfoModel != null) {
                    Log.debug(TAG, "展示大图");
                    FaceThumbnailModel ftm = FaceThumbnailDbAdapter.getInstance(mContext).queryByFaceId(
                            mContactInfoModel.getFriendUserId());
    
                    Intent intent = new Intent();
                    intent.setClass(this, PhotoActivity.class);
                    if (ftm != null) {
                        intent.putExtra(PHOTO_LARGE, ftm.getFaceBytes());
                    }
                    intent.putExtra(PHOTO_LARGE_URL, mContactInfoModel.getFaceUrl());
                    startActivity(intent);
                }
                break;
            case R.id.friend_details_layout:
            case R.id.friend_manage_details_layout:
            case R.id.not_friend_details_layout:
                if (mContactInfoModel == null) {
                    Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                } else {
                    Intent intent = new Intent(this, FriendDetailsActiivity.class);
                    intent.putExtra("contactnfo_model", mContactInfoModel);
                    startActivity(intent);
                }
                break;
            case R.id.edit_friend_layout:
                Log.debug(TAG, "=====编辑好友界面=========");
                if (mContactInfoModel == null) {
                    Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                } else {
                    // When the current model has no memo data, the local row is read again before
                    // the editor opens. The editor's result comes back under EDIT_REQUEST_CODE.
                    if (isNameNumberEmailNull(mContactInfoModel)) {
                        mContactInfoModel = queryContactWithFriendUserId();
                    }
                    Intent intent = new Intent(this, EditFriendActivity.class);
                    intent.putExtra("editfriend", mContactInfoModel);
                    startActivityForResult(intent, EDIT_REQUEST_CODE);
                }
                break;
            case R.id.move_section_layout:
                Log.debug(TAG, "====移动分组=====");
                if (mContactInfoModel == null) {
                    Log.error(TAG, "moveGroupContactInfoModel == null 数据未获取到");
                } else {
                    // Groups are sorted with BaseContactGroupComparator. A sort failure is only
                    // printed, and the list keeps its queried order.
                    final List<ContactGroup> list = ContactSectionDbAdapter.getInstance(this).queryAllContactGroup(Config.getInstance().getUserid());
                    BaseContactGroupComparator comparator = new BaseContactGroupComparator();

                    try {
                        Collections.sort(list, comparator);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (list != null && list.size() > 0) {

                        String[] sectionNames = new String[list.size()];
                        int tempIndex = 0;

                        // An empty section id is treated as "0", so the group with that id is
                        // preselected. If no group matches, the first entry is preselected.
                        if (StringUtil.isNullOrEmpty(mContactInfoModel.getContactSectionId())) {
                            mContactInfoModel.setContactSectionId("0");
                        }

                        for (int i = 0; i < list.size(); i++) {
                            sectionNames[i] = list.get(i).getName();
                            if (list.get(i).getContactSectionId()
                                    .equals(mContactInfoModel.getContactSectionId())) {
                                tempIndex = i;
                            }
                        }

                        final int checkIndex = tempIndex;

                        AlertDialog.Builder dialogBuiler = new AlertDialog.Builder(this)
                                .setTitle(R.string.move_section)
                                .setSingleChoiceItems(sectionNames, checkIndex,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Choosing the current section only closes the
                                                // dialog. Otherwise the move is sent as action 5
                                                // with source, destination and user id, and onResult
                                                // applies it.
                                                if (which != checkIndex) {
                                                    HashMap<String, Object> sendData = new HashMap<String, Object>();
                                                    tmpSectionId = list.get(which).getContactSectionId();// 将所选分组保存为临时对象，如果更换分组成功，则将此赋值到mContactInfoModel上
                                                    sendData.put("dest", tmpSectionId);
                                                    sendData.put("src",
                                                            mContactInfoModel.getContactSectionId());
                                                    sendData.put("id", woyouId);
                                                    if (!StringUtil
                                                            .isNullOrEmpty(mContactInfoModel
                                                                    .getContactSectionId())) {
                                                        new ContactSectionManager(mContext).send(
                                                                ContactDetailsActivity.this, null,
                                                                5,
                                                                sendData);
                                                    } else {
                                                        Toast.makeText(
                                                                ContactDetailsActivity.this,
                                                                R.string.move_section_failed,
                                                                Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                                dialog.dismiss();
                                            }
                                        });
                        dialogBuiler.create().show();

                    }
                }
                break;

            case R.id.del_friend_button:

                Log.debug(TAG, "=====删除好友=========");
                if (mContactInfoModel == null) {
                    Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                } else {
                    final String mfriendUserId = mContactInfoModel.getFriendUserId();

                    // Deleting is refused while BaseCallActivity.mAccountTo holds this friend's
                    // id. The toast uses the nickname, or the id when the nickname is null, and
                    // break leaves the switch.
                    if (!StringUtil.isNullOrEmpty(BaseCallActivity.mAccountTo)
                            && BaseCallActivity.mAccountTo.equals(mfriendUserId)) {

                        String toast = getString(R.string.voip_isbusy_deletefriend_fail,
                                mContactInfoModel.getNickName() != null ? mContactInfoModel
                                        .getNickName() : mfriendUserId);
                        showToast(toast);
                        break;
                    }
                    // After confirmation, WoYouApp deletes the friend, MyFriendsActivity is
                    // flagged to reload from the database, and the screen closes.
                    showConfirmDialog(R.string.del_friend_choose,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.info(TAG, "确定删除");
                                    WoYouApp.getContext().doDelete(mfriendUserId);
					//优先从数据库中提取数据
					MyFriendsActivity.setNeedFreshFromDb(true);
                                    finish();
                                }
                            });
                }
                break;

            case R.id.agree_friend_layout:
                Log.debug(TAG, "=====通过按钮=========");

                // Uses mFriendManagerModel as loaded by the last setContentViewValue. A group join
                // is accepted with member affiliation and the screen closes; a friend request is
                // authorized through doAuth and the screen stays open.
                if (mFriendhelpSubserviceType == FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue) {

					GroupManager.getInstance().acceptJoin(mFriendManagerModel.getGroupId(), 
							mFriendManagerModel.getFriendUserId(), 
							GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName);

					finish();

                } else {
                    WoYouApp.getContext().doAuth(mFriendManagerModel.getFriendUserId(),
                            mFriendManagerModel.getNickName(), true);
                }
                break;

            // These cases fall through. Each case replaces number only when the clicked id is its
            // own, so phone_line and friend_phone_call keep the profile number, while the memo ids
            // use the memo text. The SMS and email cases below follow the same pattern.
            case R.id.phone_line:
            case R.id.friend_phone_call:
                number = mPhoneNumber.getText().toString();
            case R.id.friendmemo_phone_call:
                number = v.getId() == R.id.friendmemo_phone_call ? friendMemophone.getText().toString() : number;
            case R.id.friend_memophone_layout:
                number = v.getId() == R.id.friend_memophone_layout ? friendMemophone.getText().toString() : number;
                phoneCall(number);
                break;
            case R.id.friend_phone_sms:
                number = mPhoneNumber.getText().toString();
            case R.id.friendmemo_phone_sms:
                number = v.getId() == R.id.friendmemo_phone_sms ? friendMemophone.getText().toString() : number;
                phoneSMS(number);
                break;
            case R.id.email_line:
                number = mEmailAdd.getText().toString();
            case R.id.friend_memoemail_layout:
                number = v.getId() == R.id.friend_memoemail_layout ? friendMemoemail.getText().toString() : number;
                phoneEmail(number);
                break;
            case R.id.refuse_friend_layout:
                Log.debug(TAG, "=====拒绝按钮=========");
                if (mContactInfoModel == null) {
                    Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                } else {
                    // Refuse closes the screen in both cases: a group join is declined through
                    // GroupManager, and a friend request is rejected through doAuth with false.
                    if (mFriendhelpSubserviceType == FriendManagerModel.SubserviceType.SUBSERVICE_GROUP_WAITTING.codeValue) {
	                       GroupManager groupManager = GroupManager.getInstance();
	                       groupManager.declineJoin(mFriendManagerModel.getGroupId(),
	                               mFriendManagerModel.getFriendUserId(), "decline join group", null);
					} else {
                        WoYouApp.getContext().doAuth(mFriendManagerModel.getFriendUserId(),
                                mFriendManagerModel.getNickName(), false);
                    }
                    finish();
                }
                break;

            case R.id.add_button_group:
                // The checks run in order: network, more than 500 local contacts, profile loaded,
                // already a friend, then privacy 3 or id "10010". Each failed check ends with a
                // toast.
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.chatbar_add_friend_fail_net);
                } else {
                    int count = ContactInfoDbAdapter.getInstance(this).queryCount(Config.getInstance().getUserid());
                    Log.debug(TAG, "已经添加好友的数量:" + count);
                    if (count > 500) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.add_friend_count),  Toast.LENGTH_SHORT).show();
                    } else {
                        Log.debug(TAG, "=====加沃友用户为好友=========");
                        if (mContactInfoModel == null) {
                            Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                        } else {
                            if (isFriend() == true) {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.is_friend_already), Toast.LENGTH_SHORT).show();
                                break;
                            }
                            if ((mContactInfoModel.getFriendPrivacy() == 3) || "10010".equals(mContactInfoModel.getFriendUserId())) {
                                Toast.makeText(mContext, mContext.getResources().getString(R.string.add_friend_not_allowed), Toast.LENGTH_SHORT).show();
                            } else {
                                String operateDate = mDateFormatter.format(new Date(System.currentTimeMillis()));
                                String friendUserId = mContactInfoModel.getFriendUserId();
                                String nickName = mContactInfoModel.getNickName();
                                String faceUrl = mContactInfoModel.getFaceUrl();
                                byte[] faceBytes = mContactInfoModel.getFaceBytes();
                                String signature = mContactInfoModel.getSignature();
                                String friendSysId = mContactInfoModel.getFriendSysId();
                                String userSysId = Config.getInstance().getUserid();
                                if (!StringUtil.isNullOrEmpty(push_contact_phone)) {
                                    // Only rows under SUBSERVICE_PUSH_FRIEND for this user are
                                    // deleted, and only when the query returns a list.
                                    int[] subservices_push = new int[] { FriendManagerModel.SubserviceType.SUBSERVICE_PUSH_FRIEND.codeValue };
                                    List<FriendManagerModel> manager = mFriendManagerDbAdapter.queryBySubServiceAndFriendUserId(
                                                userSysId, subservices_push, mContactInfoModel.getFriendUserId());
                                    if (manager != null) {
                                    	mFriendManagerDbAdapter.deleteByFriendUserId(Config.getInstance().getUserid(), subservices_push, mContactInfoModel.getFriendUserId());
                                    }
                                }
    
                                // autoConfirmFriend 2 skips the reason screen: the request row is
                                // written at once with status 4, the request is sent without a
                                // reason, and the view refreshes. Any other value opens
                                // FriendHelperInputReasonActivity, and onActivityResult then does
                                // the same write with the entered reason.
                                if (mContactInfoModel.getAutoConfirmFriend() == 2) {
                                    Log.info(TAG, "检测到对方设置为自动加为好友，无需显示输入验证信息");
                                    int[] subservices = new int[] {
                                            FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue,
                                            FriendManagerModel.SubserviceType.SUBSERVICE_BE_ADD.codeValue,
                                            FriendManagerModel.SubserviceType.SUBSERVICE_FRIEND_COMMON.codeValue };
    
                                    if (mFriendManagerDbAdapter.queryBySubServiceAndFriendUserId(
                                            userSysId, subservices, mContactInfoModel.getFriendUserId()) == null) {
                                        FriendManagerModel info = new FriendManagerModel();
                                        info.setOperateTime(operateDate);
                                        info.setFriendUserId(friendUserId);
                                        info.setNickName(nickName);
                                        info.setFaceUrl(faceUrl);
                                        info.setFaceBytes(faceBytes);
                                        info.setSignature(signature);
                                        info.setSubService(FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue);
                                        info.setFriendSysId(friendSysId);
                                        info.setStatus(4);
                                        mFriendManagerDbAdapter.insert(userSysId, info, null, true);
                                    } else {
                                        HashMap<String, Object> params = new HashMap<String, Object>();
                                        params.put("subService", FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue);
                                        params.put("status", 4);
                                        params.put("friendUserId", friendUserId);
                                        params.put("friendSysId", friendSysId);
                                        params.put("signature", signature);
                                        params.put("nickName", nickName);
                                        mFriendManagerDbAdapter.updateByFriendUserId(userSysId, subservices,
                                                mContactInfoModel.getFriendUserId(), params, null, true);
                                    }
    
                                    mFriendhelpSubserviceType = FriendManagerModel.SubserviceType.SUBSERVICE_ADD_FRIEND.codeValue;
    
                                    WoYouApp.getContext().doAddFriend(friendUserId, null);
                                    setContentViewValue();
                                } else {
                                    Intent intent = new Intent(this, FriendHelperInputReasonActivity.class);
                                    startActivityForResult(intent, REQ_FOR_INPUT_REASON);
                                }
                            }
                        }
                    }
                }
                break;
            case R.id.friend_talk_layout:
                Log.debug(TAG, "=====好友会话=========");
                if (mContactInfoModel == null) {
                    Log.error(TAG, "mContactInfoModel == null 数据未获取到");
                } else {
                    Intent intent = ChatActivity.getConversationIntent(this,
                            mContactInfoModel.getFriendUserId(), 0);
                    startActivity(intent);
                }
                break;
            case R.id.friend_free_call:
            	// Opens the chat with this user, starts a call through clickToVoipCall with
            	// argument 1, and closes this screen.
            	Intent intent = ChatActivity.getConversationIntent(this,
            			mContactInfoModel.getFriendUserId(), 0);
            	startActivity(intent);
                clickToVoipCall(woyouId, 1);
                finish();
                break;
            case R.id.say_hi:
                // needReset makes the next onResume re-render the layout once, after friendType 2
                // has been stored and the chat has opened with mode 5 carrying the model.
                if (mContactInfoModel != null) {
                    needReset = true; 
                    firstEnter = false;
                    // 当是陌生人第一次进入这个界面，那么对数据库里面的表更新一个属性，在热聊天中过滤，
                    // 在好友列表中显示。现在认为已操作，将friendType设置为2
                    mContactInfoModel.setFriendType(2);
                    ContactInfoDbAdapter.getInstance(mContext).insertContactInfo(
                            Config.getInstance().getUserid(), mContactInfoModel);
                    Intent strangerInent = ChatActivity.getConversationIntent(this,
                            mContactInfoModel.getFriendUserId(), 5);
                    strangerInent.putExtra("ContactInfoModel", mContactInfoModel);
                    startActivity(strangerInent);
                }
                break;
            case R.id.invite_friends:
                Log.debug(TAG, "invite friend");

                List<String> phoneNumber = new ArrayList<String>();
                // Runs on the phone-book path only. Every phone number of the contact is passed to
                // InviteUtil, and a missing display name becomes an empty string.
                phoneNumber.addAll(mPhoneContactIndexModel.getPhoneNumbers());

                String disPlayName = mPhoneContactIndexModel.getDisplayName();
                if (StringUtil.isNull(disPlayName)) {
                    disPlayName = "";
                }
                new InviteUtil().invite(this, disPlayName, phoneNumber, false, true);
                break;
            case R.id.add_blacklist:// 添加到黑名单或移出黑名单

                // The confirm title names the user and says add or remove according to
                // contactType. On confirm, the whole model goes in a one-item list with oprType as
                // action 23, which onResult handles.
                if (mContactInfoModel != null) {
                    String mTitle;
                    if (contactType == 4) {
                        mTitle = getString(R.string.make_move_blacklist,
                                mContactInfoModel.getDisplayName());
                    } else {
                        mTitle = getString(R.string.make_add_blacklist,
                                mContactInfoModel.getDisplayName());
                    }

                    showConfirmDialog(mTitle, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.info(TAG, "确定拉入黑名单?");
                            // 构建发送数据
                            HashMap<String, Object> sendData = new HashMap<String, Object>();
                            List<ContactInfoModel> ids = new ArrayList<ContactInfoModel>();
                            ids.add(mContactInfoModel);
                            sendData.put("list", ids);
                            sendData.put("oprType", oprType);
                            ContactInfoManager entityManager = new ContactInfoManager(mContext);
                            entityManager.send(ContactDetailsActivity.this, null,
                                    23, sendData);
                        }
                    });
                }
                break;
        }
    }

    /**
     * 调用邮件程序
     */
    private void phoneEmail(String phonenumber) {
        // Opens a mail composer through ACTION_SENDTO with a mailto URI. An empty or null address
        // does nothing, and a failed launch is only logged.
        Log.debug(TAG, "====发EMAIL======" + phonenumber);
        String number = phonenumber;
        if (!"".equals(number) && number != null) {

            Uri emailToUri = Uri.parse("mailto:" + number);
            Intent intent = new Intent(Intent.ACTION_SENDTO, emailToUri);
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                Log.error(TAG, "备注邮件 调用系统邮件失败 " + e.toString());
            }
        }
    }

    /**
     * 调用短信程序
     */
    private void phoneSMS(String phoneNumber) {
        // Opens the SMS composer with an empty body. Every plus sign is replaced with "00", so
        // "+44..." is sent as "0044...". An empty or null number does nothing, and launch errors
        // are logged.
        Log.debug(TAG, "====发短信======" + phoneNumber);
        String number = phoneNumber;
        if (!"".equals(number) && number != null) {
            Uri uri = Uri.parse("smsto:" + number.replace("+", "00"));
            Intent smsintent = new Intent(Intent.ACTION_SENDTO, uri);
            smsintent.putExtra("sms_body", "");
            try {
                startActivity(smsintent);
            } catch (Exception e) {
                Log.error(TAG, "调用系统法短信失败 " + e.toString());
            }
        }
    }

    /**
     * 调用拨号程序
     */
    private void phoneCall(String phoneNumber) {
        // ACTION_CALL places the call directly instead of showing the dialer. Plus signs are
        // handled as in phoneSMS, and launch errors are caught and logged.
        Log.debug(TAG, "====呼叫======" + phoneNumber);
        String number = phoneNumber;
        if (!"".equals(number) && number != null) {

            Uri uri = Uri.parse("tel:" + number.replace("+", "00"));
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            try {
                startActivity(intent);
            } catch (Exception e) {
                Log.error(TAG, "调用打电话系统失败 " + e.toString());
            }
        }
    }

    /**
     * Re-checks state when the user returns. Nothing happens while firstEnter is still true. After
     * say-hi, the layout is re-rendered once; otherwise, a screen that has shown a friend closes
     * if isFriend is now false.
     */
    @Override
    protected void onResume() {
        if (!firstEnter) {
            if (needReset) {
                needReset = false;
                setContentViewValue();
            } else if (maybeFinish && !isFriend()) {
                // 返回后发现不是好友关系了，立即退出界面
                finish();
            }
        }
        
        super.onResume();
    }
}
