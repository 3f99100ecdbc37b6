/*
 * Shows one chat group's details and lets the user act on it: apply to join, accept or decline an
 * invite, open the chat, edit settings as owner, change their group card, toggle message receipt,
 * transfer, quit or close the group. Input comes from intent extras, either tree-group data when
 * group_from is 1 or a GroupInfoModel, plus the local database. onCreate fetches the server config
 * on a background thread; onResponse writes results to the database, and a ContentObserver on the
 * group-info URI reloads the row and calls setViewValue again. setViewValue redraws all rows from
 * mGroupInfoModel or mTreeGroupInfo, so both fields must stay consistent. finish posts a result
 * for tree-group callers unless isExit is set.
 */
package com.evberia.woyou.ui.group;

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
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.framework.net.http.Response.ResponseCode;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.FaceThumbnailDbAdapter;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.group.FaceManager;
import com.evberia.woyou.logic.group.FaceManager.FaceType;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.group.TreeGroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.FaceThumbnailModel;
import com.evberia.woyou.logic.model.FriendManagerModel;
import com.evberia.woyou.logic.model.FriendManagerModel.SubserviceType;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel.GroupType;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.model.GroupMemberModel.AffiliationType;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.logic.xml.TreeGroupData.Result;
import com.evberia.woyou.ui.basic.BasicActivity;
import com.evberia.woyou.ui.basic.CustomTextView;
import com.evberia.woyou.ui.basic.HeadSettingBasicActivtiy;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.ui.im.ChatActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.ErrorCodeUtil;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.SystemFacesUtil;
import com.evberia.woyou.utils.UIUtil;
import com.evberia.woyou.utils.Var;
import com.evberia.woyou.utils.lang.Cloner;
import com.lorremex.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GroupDetailActivity extends BasicActivity implements View.OnClickListener, GroupListener {

    private ImageView groupLogoImg;

    private TextView groupNameText;

    private TextView groupIdText;

    private View groupTypeRow;

    private View groupTypePointer;

    private TextView groupTypeText;

    private View groupLabelRow;

    private View groupLabelPointer;

    private TextView groupLableText;

    private TextView groupOwnerText;

    private View groupValidateRow;

    private TextView groupValidateText;

    private View groupIntroductionRow;

    private View groupIntroductionPointer;

    private TextView groupIntroductionText;

    private View groupCardTextTotalRow;

    private TextView groupCardText;

    private View vipShow;

    private View groupCardTextRow;

    private TextView showNick;

    private View groupNickPointer;

    private View groupNoticeTextTotalRow;

    private View groupMemberTotalRow;

    private View groupMemberRow;

    private Button backBtn;

    private Button exitBtn;

    private CheckBox groupMessageReceive;

    private View groupMessageReceiveRow;

    private View applyJoinGroupBtn;

    private View alertView;

    private View joinConversationBtn;

    private View agreeOrRefuse;

    private View agreeBtn;

    private View refuseBtn;

    private GroupInfoDbAdapter mGroupInfoDbAdapter;

    private GroupInfoModel mGroupInfoModel;

    /**
     * Filled only when onCreate loads the model from the database. GetConfigInfo compares it with
     * the server-updated model to decide whether the database write can be skipped.
     */
    private GroupInfoModel mGroupInfoClone;// 最初从数据库查询到的群信息。

    private GroupMemberModel mGroupMemberModel;

    private GroupManager mGroupManager;

    private String mUserSysId;

    private FriendManagerModel mFriendManagerModel;

    private ContentObserver mContentObserver;

    private BroadcastReceiver mBroadcastReceiver;

    private Button assignmentBtn;

    private Context mContext;

    /**
     * Read from the is_sender extra when group_from is 1. When true, joining a tree group skips
     * the reason dialog and the notice row shows the "send notice" label.
     */
    private boolean isSender = false;

    /**
     * Read from the join_no_need_reason extra. Like isSender, it makes the tree-group join send an
     * empty reason without asking.
     */
    private boolean noReason = false;

    /**
     * Formats the operate time stored on join records built in generateJoinFriendModel.
     */
    private SimpleDateFormat mDateFormatter = Constants.MyDateFormat.TIMESTAMP_DF;

    /**
     * Set just before finishing after a quit, close or dissolve, so the overridden finish does not
     * replace the exit result with the tree-group result.
     */
    private boolean isExit = false;

    /**
     * Tree-group data, either from the intent or built in setViewValue for an unjoined tree-type
     * group found in the database. The observer clears it once the user is affiliated, which
     * switches rendering to mGroupInfoModel.
     */
    private TreeGroupData.GroupInfo mTreeGroupInfo;

    /**
     * Becomes true once the user's own member record is found. GetConfigInfo then skips the
     * database write when the server data equals mGroupInfoClone.
     */
    private boolean allowReload = false;

    /**
     * True when the group id came from tree data. setViewValue then drops mGroupInfoModel in the
     * unjoined branch so the tree layout is used.
     */
    private boolean isTreeFrom;

    /**
     * From the show_joinView extra. When true, the apply button stays hidden in the unjoined state
     * and slipt_show is shown in its place.
     */
    private boolean showJoinVIew = false;

    /**
     * Id of the displayed group. Resolved in onCreate and refilled from mTreeGroupInfo in the
     * observer and in finish if it is still null or empty.
     */
    private String groupId;

    /**
     * Resolves the group from the intent and database, starts the config fetch, renders, then
     * registers the observer and receiver. onDestroy removes both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail);

        mContext = this;
        // 业务处理
        mGroupManager = GroupManager.getInstance();
        // A value of 1 means the caller passed tree-group data and flags. Any other value,
        // including the default 0, expects a GroupInfoModel.
        int from = getIntent().getIntExtra("group_from", 0);
        if (from == 1) {
            mTreeGroupInfo = (TreeGroupData.GroupInfo) getIntent().getSerializableExtra("tree_group_model");
            isSender = getIntent().getBooleanExtra("is_sender", false);
            noReason = getIntent().getBooleanExtra("join_no_need_reason", false);
        } else {
            mGroupInfoModel = (GroupInfoModel) getIntent().getSerializableExtra("group_info_model");
        }
        showJoinVIew = getIntent().getBooleanExtra("show_joinView", false);
        mGroupInfoDbAdapter = GroupInfoDbAdapter.getInstance(this);
        mUserSysId = Config.getInstance().getUserid();
        // With no model in the intent, the id comes from the tree data or the group_id extra. The
        // model is then read from the database and may be null if the group is not stored locally.
        if (mGroupInfoModel == null) {
            groupId = mTreeGroupInfo != null ? mTreeGroupInfo.getGroupId() : getIntent().getStringExtra("group_id");
            isTreeFrom = mTreeGroupInfo != null;
            mGroupInfoModel = mGroupInfoDbAdapter.queryByGroupId(mUserSysId, groupId);
            mGroupInfoClone = new Cloner().copy(mGroupInfoModel);
        } else if (mTreeGroupInfo != null) {
            groupId = mTreeGroupInfo.getGroupId();
            isTreeFrom = true;
        } else {
            groupId = mGroupInfoModel.getGroupId();
        }
        // The config fetch runs only when a model exists, and off the main thread. The result
        // reaches onResponse as Action.GetConfigInfo because this activity is the listener.
        if (mGroupInfoModel != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mGroupManager.getConfigInfo(groupId, GroupDetailActivity.this);
                }
            }).start();
        }

        // initView must run first: setViewValue reads every view field it assigns.
        initView();
        setViewValue();

        // Each change removes any pending message and posts a new one delayed by 1000 ms, so a
        // burst of writes causes one reload. For example, writes at 0, 300 and 700 ms produce a
        // single reload at about 1700 ms.
        mContentObserver = new ContentObserver(new Handler()) {
            // Created while onCreate runs on the main thread, so handleMessage runs there and can
            // touch views.
            private Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (StringUtil.isNullOrEmpty(groupId) && mTreeGroupInfo != null) {
                        groupId = mTreeGroupInfo.getGroupId();
                    }
                    // If the row is gone, the previous model is kept rather than replaced with
                    // null.
                    GroupInfoModel gim = mGroupInfoDbAdapter.queryByGroupIdNoUnion(mUserSysId, groupId);
                    if (gim != null) {
                        mGroupInfoModel = gim;
                    }
                    // Once the user holds any affiliation other than none, tree data is dropped
                    // and the screen is redrawn from the model. On a tree-sourced screen without
                    // membership, the model is nulled so the tree layout stays, and no redraw
                    // happens.
                    if (mGroupInfoModel != null
                            && !GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(mGroupInfoModel
                                    .getAffiliation())) {
                        if (mTreeGroupInfo != null) {
                            mTreeGroupInfo = null;
                        }
                        setViewValue();
                    } else if (mTreeGroupInfo != null) {
                        mGroupInfoModel = null;
                    }
                }
            };

            @Override
            public void onChange(boolean selfChange) {
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, 1000);
                super.onChange(selfChange);
            }
        };

        Uri groupInfoUri = URIField.GROUPINFO_URI;
        // notifyForDescendants is false, so only changes reported on exactly this URI trigger the
        // observer.
        getContentResolver().registerContentObserver(groupInfoUri, false, mContentObserver);

        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are matched to this screen by comparing the woyou_id extra with
                // groupId.
                if (groupId.equals(intent.getStringExtra("woyou_id"))) {
                    String reason = intent.getStringExtra("delete_reason");
                    // A "destroyed" reason shows a non-cancelable dialog whose confirm removes the
                    // local conversation, sets the exit result and closes the screen. Any other
                    // reason just redraws so membership changes show.
                    if ("destroyed".equals(reason)) {
                        // 群已解散 .
                        AlertDialog dialog = UIUtil.getNoResponseAlertDialog(mContext,
                                intent.getStringExtra("tips"));
                        dialog.setCancelable(false);
                        dialog.setButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ConversationDbAdapter.getInstance(mContext).deleteByConversationId(
                                        Config.getInstance().getUserid(), groupId, 10);
                                setToResult();
                                isExit = true;
                                finish();
                            }
                        });
                        dialog.show();
                    } else {
                        setViewValue();
                    }
                }
            }
        };
        // The receiver listens only for the com.lorremex.REMOVE_MEMBER action.
        IntentFilter removeMember = new IntentFilter();
        removeMember.addAction("com.lorremex.REMOVE_MEMBER");
        registerReceiver(mBroadcastReceiver, removeMember);
    }

    /**
     * Handles two returns: the transfer screen reporting the exit code, which is passed on before
     * closing, and the head picker started with request code 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 转让群返回后
        if (requestCode == Constants.ASSIGNMENT_RESULT_CODE_EXIT && resultCode == Constants.GROUP_RESULT_CODE_EXIT) {
            // 刷新该界面.
            setResult(Constants.GROUP_RESULT_CODE_EXIT);
            finish();
        }
        // 选择群头像返回
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // head_mode defaults to 2. Mode 2 reads the chosen face from the "index" extra; any
            // other mode reads it from "url".
            int mode = data.getIntExtra("head_mode", 2);
            String faceUrl = null;
            if (mode == 2) {
                faceUrl = data.getStringExtra("index");
            } else {
                faceUrl = data.getStringExtra("url");
            }

            // Submits only when the face differs from the current one. The outcome arrives in
            // onResponse.
            if (!faceUrl.equals(mGroupInfoModel.getFaceUrl())) {
                mGroupInfoModel.setFaceUrl(faceUrl);
                GroupManager.getInstance().submitConfigInfo(mGroupInfoModel, this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Any exception while unregistering is ignored so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            getContentResolver().unregisterContentObserver(mContentObserver);
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            // DO NOTHING.
        }
        super.onDestroy();
    }

    /**
     * Binds every view field and routes all clickable rows and buttons to this activity's onClick,
     * which switches on the view id.
     */
    private void initView() {

        backBtn = (Button) findViewById(R.id.left_button);
        ((TextView) findViewById(R.id.title)).setText(R.string.group_detail);

        groupLogoImg = (ImageView) findViewById(R.id.group_image);
        // The name view is cast to CustomTextView but stored and used as a plain TextView.
        groupNameText = (CustomTextView) findViewById(R.id.group_name);
        groupIdText = (TextView) findViewById(R.id.group_id);
        groupTypeRow = findViewById(R.id.group_type_row);
        groupTypePointer = findViewById(R.id.group_type_pointer);
        groupTypeText = (TextView) findViewById(R.id.group_type);
        groupLabelRow = findViewById(R.id.group_label_row);
        groupLabelPointer = findViewById(R.id.group_label_pointer);
        groupLableText = (TextView) findViewById(R.id.group_label);
        groupOwnerText = (TextView) findViewById(R.id.group_owner);
        groupMessageReceive = (CheckBox) findViewById(R.id.group_choose_receive);
        groupMessageReceiveRow = findViewById(R.id.group_choose_receive_row);

        groupValidateRow = findViewById(R.id.group_validate_row);
        groupValidateText = (TextView) findViewById(R.id.group_validate);

        groupIntroductionRow = findViewById(R.id.group_introduction_row);
        groupIntroductionPointer = findViewById(R.id.group_introduction_pointer);
        groupIntroductionText = (TextView) findViewById(R.id.group_introduction);

        groupCardText = (TextView) findViewById(R.id.group_card);
        groupCardTextRow = findViewById(R.id.group_card_row);
        groupCardTextTotalRow = findViewById(R.id.group_card_total_row);
        groupNickPointer = findViewById(R.id.group_nick_pointer);
        showNick = (TextView) findViewById(R.id.group_card_text);

        groupNoticeTextTotalRow = findViewById(R.id.group_notice_total_row);

        groupMemberRow = findViewById(R.id.group_member_row);
        groupMemberTotalRow = findViewById(R.id.group_member_total_row);

        applyJoinGroupBtn = findViewById(R.id.add_button_group);
        joinConversationBtn = findViewById(R.id.join_conversation);
        agreeOrRefuse = findViewById(R.id.invite_manage_button_group);
        agreeBtn = findViewById(R.id.agree_friend_layout);
        refuseBtn = findViewById(R.id.refuse_friend_layout);

        assignmentBtn = (Button) findViewById(R.id.group_assignment_button);

        exitBtn = (Button) findViewById(R.id.group_exit_button);

        alertView = findViewById(R.id.group_member_alert);

        vipShow = findViewById(R.id.group_detail_vip_show);

        groupLogoImg.setOnClickListener(this);
        groupMessageReceive.setOnClickListener(this);
        groupCardTextRow.setOnClickListener(this);
        groupTypeRow.setOnClickListener(this);
        groupLabelRow.setOnClickListener(this);
        groupValidateRow.setOnClickListener(this);
        groupIntroductionRow.setOnClickListener(this);

        groupMemberRow.setOnClickListener(this);
        groupNoticeTextTotalRow.setOnClickListener(this);

        applyJoinGroupBtn.setOnClickListener(this);
        joinConversationBtn.setOnClickListener(this);
        agreeBtn.setOnClickListener(this);
        refuseBtn.setOnClickListener(this);

        backBtn.setOnClickListener(this);

        assignmentBtn.setOnClickListener(this);
        exitBtn.setOnClickListener(this);
    }

    /**
     * Reads the database each time instead of mGroupInfoModel. Joined means a row exists whose
     * affiliation is non-empty and not the "none" code. A null affiliation passes the first check
     * but then returns false.
     */
    private boolean hasJoined(String groupID) {
        GroupInfoModel gmm = GroupInfoDbAdapter.getInstance(this).queryByGroupIdNoUnion(mUserSysId, groupID);
        if (gmm != null && !GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(gmm.getAffiliation())) {
            if (StringUtil.isNullOrEmpty(gmm.getAffiliation())) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the found record in mFriendManagerModel; the refuse button later reads its friend sys
     * id. An invite counts only if its subservice is GET_GROUP_APPLY and its status is 3 or more.
     * The group id is passed for both id arguments.
     */
    private boolean hasBeInvited(String groupID) {
        mFriendManagerModel = FriendManagerDbAdapter.getInstance(this).queryByGroupIdNoUnion(mUserSysId, groupID,
                groupID);
        if (mFriendManagerModel != null
                && SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue == mFriendManagerModel.getSubService()
                && 3 <= mFriendManagerModel.getStatus()) {
            return true;
        }
        return false;
    }

    /**
     * Redraws the screen in two phases. First it sets row and button visibility by membership:
     * joined, invited, or neither. Then it fills texts from mGroupInfoModel, or from
     * mTreeGroupInfo when the model is null. It can null mGroupInfoModel and build mTreeGroupInfo,
     * so the second phase depends on what the first phase left in those fields.
     */
    private void setViewValue() {

        // 一次性给控件设置状态 .
        if (hasJoined(groupId)) {
            // The new-bulletin marker, driven by setNewView for business groups.
            View newView = findViewById(R.id.group_notice_row_new);
            applyJoinGroupBtn.setVisibility(View.GONE);
            agreeOrRefuse.setVisibility(View.GONE);
            joinConversationBtn.setVisibility(View.VISIBLE);
            groupCardTextTotalRow.setVisibility(View.VISIBLE);
            groupMemberTotalRow.setVisibility(View.VISIBLE);
            groupMessageReceiveRow.setVisibility(View.VISIBLE);

            // Business groups are system or tree type; only they show the notice row, VIP marker
            // and admin label.
            if (isBusiness()) {
                setNewView(newView);
                groupNoticeTextTotalRow.setVisibility(View.VISIBLE);
                vipShow.setVisibility(View.VISIBLE);

                groupValidateRow.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.group_owner_text)).setText(R.string.group_admin);

                // Owners and admins see the "send notice" label. Plain members see "view notice"
                // and lose the group card row.
                if (!GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName.equals(mGroupInfoModel
                        .getAffiliation())) {
                    ((TextView) findViewById(R.id.group_notice_text_view)).setText(R.string.view_group_notice_send);
                } else {
                    groupCardTextTotalRow.setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.group_notice_text_view)).setText(R.string.view_group_notice);
                }
                // System groups show the member alert and hide the nick arrow. Tree groups hide
                // the separators and the type, label and receive rows.
                if (mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_SYSTEM.codeValue) {
                    alertView.setVisibility(View.VISIBLE);
                    groupNickPointer.setVisibility(View.GONE);
                } else if (mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_TREE.codeValue) {
                    setSplitGone();
                    groupTypeRow.setVisibility(View.GONE);
                    groupLabelRow.setVisibility(View.GONE);
                    groupMessageReceiveRow.setVisibility(View.GONE);
                }
                assignmentBtn.setVisibility(View.GONE);
            } else {
                groupNoticeTextTotalRow.setVisibility(View.GONE);
                alertView.setVisibility(View.GONE);
                vipShow.setVisibility(View.GONE);
            }

            // Finds the user's own member entry by account. It feeds the card text and the
            // nickname edit dialog.
            mGroupMemberModel = GroupMemberDbAdapter.getInstance(this).queryByMemberUserIdNoUnion(mUserSysId, groupId,
                    Config.getInstance().getUserAccount());
            // Owners and admins get the "modify member card" label, and their own card text is
            // hidden, since tapping the row opens the member list.
            if (isAdmin()) {
                showNick.setText(R.string.modify_group_member_card);
                groupCardText.setVisibility(View.INVISIBLE);
                groupNickPointer.setVisibility(View.VISIBLE);
            }
            // If the member entry is missing, the first page of members is fetched (offset 0,
            // Var.GROUP_PAGE_SIZE). The lookup is retried in the callback, and tree groups never
            // show the card text.
            if (mGroupMemberModel != null) {
                allowReload = true;
                groupCardText.setText(mGroupMemberModel.getMemberNick());
            } else {
                GroupManager.getInstance().getMemberList(groupId, 0, Var.GROUP_PAGE_SIZE, new GroupListener() {

                    @Override
                    public void onResponse(Action action, int statusCode, Object obj) {
                        mGroupMemberModel = GroupMemberDbAdapter.getInstance(GroupDetailActivity.this)
                                .queryByMemberUserIdNoUnion(mUserSysId, groupId,
                                        Config.getInstance().getUserAccount());
                        if (mGroupMemberModel != null
                                && mGroupInfoModel.getGroupType() != GroupType.GROUPTYPE_TREE.codeValue) {
                            groupCardText.setText(mGroupMemberModel.getMemberNick());
                        }
                    }
                });
            }
            // 5 表示不接收群消息
            groupMessageReceive.setChecked(mGroupInfoModel.getRecvRolicy() != 5);
            // && binds tighter than ||, so exit is hidden for any system group, or for a tree
            // group whose join type is 0. A tree group with join type 1 keeps the button.
            if (mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_SYSTEM.codeValue
                    || mGroupInfoModel.getJoinType() == 0
                    && mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_TREE.codeValue) {

                exitBtn.setVisibility(View.GONE);
            } else {
                exitBtn.setVisibility(View.VISIBLE);
            }

        } else {

            // Not joined: limited and opened groups hide the notice row.
            if (mGroupInfoModel != null
                    && (mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_LIMITED.codeValue || mGroupInfoModel
                            .getGroupType() == GroupType.GROUPTYPE_OPENED.codeValue)) {
                groupNoticeTextTotalRow.setVisibility(View.GONE);
            }
            // An unjoined tree-type group loaded from the database is converted into tree data and
            // the model is nulled. The content phase below then uses the tree layout.
            if (mGroupInfoModel != null && mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_TREE.codeValue) {
                mTreeGroupInfo = new TreeGroupData.GroupInfo();
                mTreeGroupInfo.setGroupId(mGroupInfoModel.getGroupId());
                mTreeGroupInfo.setGroupName(mGroupInfoModel.getGroupName());
                mTreeGroupInfo.setGroupdesc(mGroupInfoModel.getGroupDesc());
                mTreeGroupInfo.setGroupLogo(mGroupInfoModel.getFaceUrl());
                mTreeGroupInfo.setAdminnick(mGroupInfoModel.getGroupOwnerNick());
                mTreeGroupInfo.setOwnerId(mGroupInfoModel.getGroupOwnerUserId());
                mGroupInfoModel = null;
            }
            // A tree-sourced screen always renders from tree data while unjoined, even when a
            // database row was found.
            if (isTreeFrom) {
                mGroupInfoModel = null;// 置为空
            }
            // A pending invite replaces the apply button with agree and refuse buttons.
            if (hasBeInvited(groupId)) {
                applyJoinGroupBtn.setVisibility(View.GONE);
                agreeOrRefuse.setVisibility(View.VISIBLE);
            } else {
                if (!showJoinVIew) {
                    applyJoinGroupBtn.setVisibility(View.VISIBLE);
                } else {
                    applyJoinGroupBtn.setVisibility(View.GONE);
                    findViewById(R.id.slipt_show).setVisibility(View.VISIBLE);
                }
                agreeOrRefuse.setVisibility(View.GONE);
            }
            joinConversationBtn.setVisibility(View.GONE);
            groupCardTextTotalRow.setVisibility(View.GONE);
            // Unjoined users can open the member list only for tree groups.
            if (mTreeGroupInfo != null) {
                groupMemberTotalRow.setVisibility(View.VISIBLE);
            } else {
                groupMemberTotalRow.setVisibility(View.GONE);
            }
            groupMessageReceiveRow.setVisibility(View.GONE);
            exitBtn.setVisibility(View.GONE);
            assignmentBtn.setVisibility(View.GONE);

        }
        // Fills content from the model. Editing rows stay active only for the owner.
        if (mGroupInfoModel != null) {
            getPhoto();
            groupNameText.setText(mGroupInfoModel.getGroupName());
            groupIdText.setText(mGroupInfoModel.getGroupId());
            groupTypeText.setText(GroupUtils.getCategroyType(this, mGroupInfoModel.getGroupSort()));
            groupLableText.setText(mGroupInfoModel.getGroupLabel());
            groupOwnerText.setText(mGroupInfoModel.getGroupOwnerNick());
            int groupType = mGroupInfoModel.getGroupType();
            // The validation text is set only for limited and opened groups. Other types leave it
            // unchanged.
            if (groupType == GroupType.GROUPTYPE_LIMITED.codeValue
                    || groupType == GroupType.GROUPTYPE_OPENED.codeValue) {
                groupValidateText.setText(GroupUtils.getValidate(this, groupType));
            }
            groupIntroductionText.setText(mGroupInfoModel.getGroupDesc());

            // The owner's exit button reads "close group". Transfer is offered only when the type
            // string is the closed or open code.
            if (AffiliationType.AFFILIATION_OWNER.codeName.equals(mGroupInfoModel.getAffiliation())) {
                exitBtn.setText(R.string.group_close);

                if (GroupType.GROUP_TYPE_CLOSE.codeName.equals(mGroupInfoModel.getGroupTypeString())
                        || GroupType.GROUP_TYPE_OPEN.codeName.equals(mGroupInfoModel.getGroupTypeString())) {
                    // 可转让
                    assignmentBtn.setVisibility(View.VISIBLE);
                    exitBtn.setVisibility(View.VISIBLE);
                }
            } else {
                // 非群主不可编辑
                groupLogoImg.setClickable(false);
                // For non-owners the rows keep their values but stop reacting to taps, and their
                // arrow markers are hidden. The validation row is removed entirely.
                groupTypeRow.setClickable(false);
                groupTypePointer.setVisibility(View.GONE);
                groupLabelRow.setClickable(false);
                groupLabelPointer.setVisibility(View.GONE);
                groupValidateRow.setVisibility(View.GONE);
                groupIntroductionRow.setClickable(false);
                groupIntroductionPointer.setVisibility(View.GONE);

                assignmentBtn.setVisibility(View.GONE);
            }
        } else if (mTreeGroupInfo != null) {
            groupNameText.setText(mTreeGroupInfo.getGroupName());
            groupIdText.setText(mTreeGroupInfo.getGroupId());
            groupMemberTotalRow.setVisibility(View.VISIBLE);
            groupLabelRow.setVisibility(View.GONE);
            groupTypeRow.setVisibility(View.GONE);
            groupValidateRow.setVisibility(View.GONE);
            vipShow.setVisibility(View.VISIBLE);

            groupLogoImg.setClickable(false);
            groupIntroductionRow.setClickable(false);
            groupIntroductionText.setText(mTreeGroupInfo.getGroupdesc());
            // The literal string "null" from the tree data is not shown as the admin nick.
            if (!"null".equals(mTreeGroupInfo.getAdminnick()))
                groupOwnerText.setText(mTreeGroupInfo.getAdminnick());
            groupIntroductionPointer.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.group_owner_text)).setText(R.string.group_admin);

            setSplitGone();

            // Only a sender sees the notice row, labeled for sending.
            if (isSender) {
                groupNoticeTextTotalRow.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.group_notice_text_view)).setText(R.string.view_group_notice_send);
            } else {
                groupNoticeTextTotalRow.setVisibility(View.GONE);
            }

            // A non-empty logo is downloaded. On success the bytes are shown at 60x60, with the
            // contact icon as fallback. A failure leaves the current image.
            if (!StringUtil.isNullOrEmpty(mTreeGroupInfo.getGroupLogo())) {
                FaceManager faceManager = new FaceManager(this);
                faceManager.getFace(new HttpDataListener() {

                    @Override
                    public void onResult(int action, Response response) {
                        if (response.getResponseCode() == ResponseCode.Succeed) {
                            byte[] byteData = response.getByteData();
                            FaceManager.showResultFace(groupLogoImg, null, byteData, R.drawable.default_contact_icon,
                                    60, 60);
                        }

                    }
                }, null, mTreeGroupInfo.getGroupLogo(), false);
            }
        }

    }

    /**
     * Shows the bulletin marker if the group has a non-empty bulletin, or else if any unread group
     * message matches the bulletin type and unread status. Does nothing when the model is null.
     */
    private void setNewView(View newView) {
        if (mGroupInfoModel != null) {
            String bulletin = mGroupInfoModel.getGroupBulletin();
            if (!StringUtil.isNullOrEmpty(bulletin)) {
                newView.setVisibility(View.VISIBLE);
            } else {
                // 查看未读公告
                List<GroupMessageModel> unreadMessage = GroupMessageDbAdapter.getInstance(this)
                        .queryAllUnreadMessageByGroupId(mUserSysId, mGroupInfoModel.getGroupId());
                boolean hasNewBulletin = false;
                if (unreadMessage != null) {
                    for (GroupMessageModel msgInfo : unreadMessage) {
                        // 消息类型 6 为公告，状态 11 为未读
                        if (msgInfo.getMsgType() == 6
                                && msgInfo.getMsgStatus() == 11) {
                            hasNewBulletin = true;
                            break;
                        }
                    }
                }
                if (hasNewBulletin) {
                    newView.setVisibility(View.VISIBLE);
                } else {
                    newView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Looks up the stored thumbnail by groupId. With no record or an empty URL it shows the
     * default group icon. A system face URL is drawn locally. Any other URL is downloaded as a
     * GROUP face and shown when the response succeeds.
     */
    private void getPhoto() {
        FaceThumbnailDbAdapter ftda = FaceThumbnailDbAdapter.getInstance(mContext);
        FaceThumbnailModel ft = ftda.queryByFaceId(groupId);
        if (ft == null) {
            groupLogoImg.setImageResource(R.drawable.default_group_head_icon);
        } else {
            if (StringUtil.isNullOrEmpty(ft.getFaceUrl()) || SystemFacesUtil.isSystemFaceUrl(ft.getFaceUrl())) {
                if (SystemFacesUtil.isSystemFaceUrl(ft.getFaceUrl())) {
                    FaceManager.showFace(groupLogoImg, ft.getFaceUrl(), null, R.drawable.default_group_head_icon, 60,
                            60);
                } else {
                    groupLogoImg.setImageResource(R.drawable.default_group_head_icon);
                }
            } else {
                FaceManager faceManager = new FaceManager(this);
                faceManager.getFace(new HttpDataListener() {

                    @Override
                    public void onResult(int action, Response response) {
                        if (response.getResponseCode() == ResponseCode.Succeed) {
                            FaceManager.showFace(groupLogoImg, null, response.getByteData(),
                                    R.drawable.default_group_head_icon, 60, 60);
                        }
                    }
                }, null, ft.getFaceId(), ft.getFaceUrl(), FaceType.GROUP, true);
            }
        }
    }

    /**
     * Dispatches on the clicked view id. Most settings edits change mGroupInfoModel and submit it,
     * and the results come back through onResponse.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
        case R.id.left_button:
            finish();

            break;

        // Three join paths: a closed group with a model asks for a reason of up to 50 characters;
        // tree data sends a tree join request, action 3, answered in onResult; any other case
        // joins at once with no reason.
        case R.id.add_button_group:
            if (mGroupInfoModel != null
                    && GroupInfoModel.GroupType.GROUP_TYPE_CLOSE.codeName.equals(mGroupInfoModel.getGroupTypeString())) {
                final LimitedEditText editText = new LimitedEditText(GroupDetailActivity.this);
                editText.setMaxCharLength(50);
                showTextEditDialog(R.string.verify_info, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString();
                        joinGroup(text, true);
                    }
                }, editText);
            } else if (mTreeGroupInfo != null) {
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.error_code_network_error);
                } else {
                    ContactInfoModel model = ContactInfoDbAdapter.getInstance(this).queryMyProfile(mUserSysId);

                    // Senders and no-reason joins send an empty reason at once. A local group row
                    // and a pending join record are created only if the group is not stored yet.
                    if (isSender || noReason) {
                        // 免验证加群
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("account", Config.getInstance().getUserAccount());
                        params.put("groupId", mTreeGroupInfo.getGroupId());
                        params.put("relation_id", mTreeGroupInfo.getGrouprelationId());
                        params.put("memberNick", model.getNickName());
                        params.put("join_reason", "");
                        TreeGroupManager manager = new TreeGroupManager();
                        manager.send(this, this, 3, params);
                        GroupInfoModel groupInfo = null;
                        if (mGroupInfoDbAdapter.queryByGroupId(mUserSysId, mTreeGroupInfo.getGroupId()) == null) {
                            groupInfo = generateGroupFromTree();
                            generateJoinFriendModel(null, groupInfo);
                        }
                    } else {
                        // Otherwise a reason of up to 50 characters is asked first, and the same
                        // request is sent with that text.
                        final LimitedEditText editText = new LimitedEditText(this);
                        editText.setMaxCharLength(50);
                        showTextEditDialog(R.string.verify_info, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String text = editText.getText().toString();
                                HashMap<String, Object> params = new HashMap<String, Object>();
                                params.put("account", Config.getInstance().getUserAccount());
                                params.put("groupId", mTreeGroupInfo.getGroupId());
                                params.put("relation_id", mTreeGroupInfo.getGrouprelationId());
                                params.put("memberNick", model.getNickName());
                                params.put("join_reason", text);
                                TreeGroupManager manager = new TreeGroupManager();
                                manager.send(GroupDetailActivity.this, GroupDetailActivity.this,
                                        3, params);
                                GroupInfoModel groupInfo = null;
                                if (mGroupInfoDbAdapter.queryByGroupId(mUserSysId, mTreeGroupInfo.getGroupId()) == null) {
                                    groupInfo = generateGroupFromTree();
                                    generateJoinFriendModel(editText.getText().toString(), groupInfo);
                                }
                            }
                        }, editText);
                    }
                }
            } else {
                joinGroup(null, true);
            }
            break;
        // Preselects the current groupSort, or index 0 if it is not positive. A different choice
        // is saved and submitted.
        case R.id.group_type_row:
            AlertDialog ad = new AlertDialog.Builder(this)
                    .setTitle(R.string.group_select_type)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.group_catagroy_title),
                            mGroupInfoModel.getGroupSort() > 0 ? mGroupInfoModel.getGroupSort() : 0,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mGroupInfoModel.getGroupSort() != which) {
                                        mGroupInfoModel.setGroupSort(which);
                                        GroupManager.getInstance().submitConfigInfo(mGroupInfoModel,
                                                GroupDetailActivity.this);
                                    }
                                    dialog.dismiss();
                                }
                            }).create();
            ad.show();
            break;
        case R.id.group_validate_row:

            // Validation types are 1-based while dialog indexes are 0-based. A group type of 2
            // preselects index 1, and choosing index 0 stores type 1.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.group_validate)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.group_validate_title),
                            mGroupInfoModel.getGroupType() - 1, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mGroupInfoModel.getGroupType() != which + 1) {
                                        mGroupInfoModel.setGroupType(which + 1);
                                        GroupManager.getInstance().submitConfigInfo(mGroupInfoModel,
                                                GroupDetailActivity.this);
                                    }
                                    dialog.dismiss();
                                }
                            }).create();
            alertDialog.show();
            break;
        // Opens the head picker with request code 1; the choice is handled in onActivityResult.
        case R.id.group_image:
            Intent headIntent = new Intent();
            headIntent.setClass(GroupDetailActivity.this, HeadSettingBasicActivtiy.class);
            headIntent.putExtra("system_head_mode", 2);
            startActivityForResult(headIntent, 1);
            break;
        // Opens the group chat and closes this screen.
        case R.id.join_conversation:
            Intent intent2 = ChatActivity.getConversationIntent(mContext, groupId, 1);
            startActivity(intent2);
            finish();
            break;

        // Passes the group id from the model or, failing that, from tree data. Only the tree case
        // also passes the sender flag.
        case R.id.group_notice_total_row:
            Intent noticeIntent = new Intent(this, GroupNoticeActivity.class);
            if (null != mGroupInfoModel) {
                noticeIntent.putExtra("GROUP_ID", mGroupInfoModel.getGroupId());
            } else if (mTreeGroupInfo != null) {
                noticeIntent.putExtra("GROUP_ID", mTreeGroupInfo.getGroupId());
                noticeIntent.putExtra("notice_sender", isSender);
            }
            startActivity(noticeIntent);
            break;

        // Label edit, prefilled with the shown text and limited to 120 characters. It is submitted
        // only if it passes StringUtil.isNull and differs from the stored label.
        case R.id.group_label_row:
            final LimitedEditText editText = new LimitedEditText(this);
            editText.setMaxCharLength(120);
            if (groupLableText.getText() == null) {
                editText.setText("");
            } else {
                editText.setText(groupLableText.getText());
            }

            showTextEditDialog(R.string.group_label, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = editText.getText().toString();
                    if (!StringUtil.isNull(text) && !text.equals(mGroupInfoModel.getGroupLabel())) {
                        mGroupInfoModel.setGroupLabel(text);
                        GroupManager.getInstance().submitConfigInfo(mGroupInfoModel, GroupDetailActivity.this);
                    }
                }
            }, editText);
            break;

        // Owners and admins open the member list in nickname mode instead of editing their own
        // card.
        case R.id.group_card_row:
            // 管理员可以修改群成员的群名片
            if (mGroupInfoModel != null && isAdmin()) {
                intent = new Intent();
                intent.putExtra("group_id", this.mGroupInfoModel.getGroupId());
                intent.setClass(GroupDetailActivity.this, GroupMemberListActivity.class);
                intent.putExtra("group_mode", 1);
                intent.putExtra("HANDLE_TYPE", GroupMemberListActivity.TYPE_NICK);
                intent.putExtra("update_nickname", 1);
                startActivity(intent);
                return;
            }
            // 修改群名片
            final LimitedEditText edit = new LimitedEditText(this);
            edit.setText(groupCardText.getText());
            edit.setMaxCharLength(20);
            showTextEditDialog(R.string.modify_group_card, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mGroupMemberModel != null) {
                        String text = edit.getText().toString();
                        if (!StringUtil.isNullOrEmpty(text) && !text.equals(mGroupMemberModel.getMemberNick())) {
                            if (!ConnectionChangedReceiver.isNet()) {
                                showToast(R.string.error_code_network_error);
                            } else {
                                GroupManager.getInstance().modifyNickInGroup(groupId, text, GroupDetailActivity.this, mGroupMemberModel.getMemberUserId());
                                mGroupMemberModel.setMemberNick(text);
                            }
                        }
                    }
                }
            }, edit);
            break;

        case R.id.group_member_row:
            if (mGroupInfoModel != null) {
                intent = new Intent();
                intent.putExtra("group_id", this.mGroupInfoModel.getGroupId());
                intent.setClass(GroupDetailActivity.this, GroupMemberListActivity.class);
                intent.putExtra("group_mode", 1);
                intent.putExtra("HANDLE_TYPE", GroupMemberListActivity.TYPE_MEMBER);
                startActivity(intent);
            } else if (mTreeGroupInfo != null) {
                intent = new Intent();
                intent.putExtra("group_id", mTreeGroupInfo.getGroupId());
                intent.setClass(GroupDetailActivity.this, GroupMemberListActivity.class);
                intent.putExtra("group_mode", 1);
                intent.putExtra("HANDLE_TYPE", GroupMemberListActivity.TYPE_MEMBER);
                intent.putExtra("DISPLAY_FROM", GroupMemberListActivity.DATA_FROM_TREE);
                intent.putExtra("IS_TREE_FROM", true);
                intent.putExtra("relation_id", mTreeGroupInfo.getGrouprelationId());
                startActivity(intent);
            }
            break;

        // The new policy is read from the checkbox after the tap toggled it, sent to the server,
        // and stored in the database only on success in onResponse.
        case R.id.group_choose_receive:
            // 2 接收群消息，5 不接收
            mGroupInfoModel.setRecvRolicy(groupMessageReceive.isChecked() ? 2
                    : 5);
            GroupManager.getInstance().updateMemberInfo(null, null, mGroupInfoModel.getRecvRolicy(),
                    mGroupInfoModel.getRecvRolicy(), groupId, this);
            break;

        // Description edit, limited to 100 characters, with the same submit rules as the label
        // edit.
        case R.id.group_introduction_row:
            final LimitedEditText edittext = new LimitedEditText(this);
            edittext.setMaxCharLength(100);

            if (groupIntroductionText.getText() == null) {
                edittext.setText("");
            } else {
                edittext.setText(groupIntroductionText.getText());
            }

            showTextEditDialog(R.string.group_introduction, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String text = edittext.getText().toString();
                    if (!StringUtil.isNull(text) && !text.equals(mGroupInfoModel.getGroupDesc())) {
                        mGroupInfoModel.setGroupDesc(text);
                        GroupManager.getInstance().submitConfigInfo(mGroupInfoModel, GroupDetailActivity.this);
                    }
                }
            }, edittext);
            break;

        // The group id is passed under both GROUP_ID and group_id. The result returns to
        // onActivityResult with request code ASSIGNMENT_RESULT_CODE_EXIT.
        case R.id.group_assignment_button:
            Intent assignmentIntent = new Intent(this, GroupMemberListActivity.class);
            assignmentIntent.putExtra("GROUP_ID", mGroupInfoModel.getGroupId());
            assignmentIntent.putExtra("group_id", mGroupInfoModel.getGroupId());
            assignmentIntent.putExtra("HANDLE_TYPE", GroupMemberListActivity.TYPE_ASSIGNMENT);
            startActivityForResult(assignmentIntent, Constants.ASSIGNMENT_RESULT_CODE_EXIT);
            break;

        // After confirmation the owner deletes the group and other members quit. The exit result,
        // isExit and finish run after either branch, including the no-network toasts.
        case R.id.group_exit_button:
            final boolean isOwner = AffiliationType.AFFILIATION_OWNER.codeName.equals(mGroupInfoModel.getAffiliation());
            showConfirmDialog(
                    isOwner ? R.string.group_close_info : R.string.group_exit_info,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isOwner) {
                                if (!ConnectionChangedReceiver.isNet()) {
                                    showToast(R.string.close_group_fail_bynet);
                                } else {
                                    GroupManager.getInstance().deleteGroup(groupId, "delete group",
                                            GroupDetailActivity.this);
                                }
                            } else {
                                if (!ConnectionChangedReceiver.isNet()) {
                                    showToast(R.string.quit_group_fail_bynet);
                                } else {
                                    // A return value of 0 from quitGroup shows the success toast
                                    // with the group name.
                                    int quitGroup = GroupManager.getInstance().quitGroup(groupId,
                                            GroupDetailActivity.this);
                                    if (quitGroup == 0) {
                                        showToast(getResources().getString(R.string.group_quit_succes,
                                                mGroupInfoModel.getGroupName()));
                                    }
                                }
                            }
                            setResult(Constants.GROUP_RESULT_CODE_EXIT);
                            isExit = true;
                            finish();
                        }
                    });
            break;
        // Accepts the invite using the user's own display name. Any exception, such as a missing
        // profile, is only printed.
        case R.id.agree_friend_layout:
            // 加入群
            try {
                ContactInfoModel cim = ContactInfoDbAdapter.getInstance(this).queryByFriendSysIdWithPrivate(mUserSysId,
                        mUserSysId);
                mGroupManager.acceptInvite(groupId,
                        this.getResources().getString(R.string.group_invite_accept), cim.getDisplayName(),
                        2, 2, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        // Declines using the friend sys id that hasBeInvited stored, then closes the screen.
        case R.id.refuse_friend_layout:
            // 拒绝群
            mGroupManager.declineInvite(groupId, this.getResources().getString(R.string.group_invite_refuse),
                    mFriendManagerModel.getFriendSysId());

            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Every close goes through here, including the back button and error handling. Unless isExit
     * is set, screens tied to a tree group return TREEGROUP_RESULTCODE with the group id in the
     * intent.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.setClass(mContext, TreeGroupActivity.class);
        if (StringUtil.isNullOrEmpty(groupId) && mTreeGroupInfo != null) {
            groupId = mTreeGroupInfo.getGroupId();
        }
        intent.putExtra("group_id", groupId);
        if (!isExit) {
            if (mTreeGroupInfo != null || isTreeFrom)
                setResult(Constants.GroupDetail.TREEGROUP_RESULTCODE, intent);
        }

        super.finish();
    }

    /**
     * The EditText becomes the dialog body. Cancel has no listener, so it just dismisses.
     */
    private void showTextEditDialog(int textId, DialogInterface.OnClickListener listener, EditText editText) {
        new AlertDialog.Builder(this).setTitle(textId).setView(editText)
                .setPositiveButton(R.string.confirm, listener).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Handles every GroupManager callback for this screen. A non-zero status is checked first;
     * otherwise each action stores its result.
     */
    @Override
    public void onResponse(Action action, int statusCode, Object obj) {
        if (statusCode != 0) {
            // 获取群配置时的该错误码不作提示
            if (action == Action.GetConfigInfo && statusCode == 206100117) {
                // This code is silently ignored for a config fetch.
                return;
            } else {
                // Only codes that map to a message are reported. An unmapped non-zero code falls
                // through to the switch below, where every case acts only on status 0, so nothing
                // happens.
                String errInfo = ErrorCodeUtil.getXmppErrInfo(String.valueOf(statusCode));
                if (errInfo != null) {
                    showToast(errInfo);
                    // 群已被删除
                    if (statusCode == 206100101) {
                        // The observer is removed before the deletes so they cannot trigger a
                        // reload of the removed group. The group row, join records and
                        // conversation are then deleted, and the screen closes.
                        getContentResolver().unregisterContentObserver(mContentObserver);
                        mGroupInfoDbAdapter.deleteByGroupId(mUserSysId, groupId);
                        FriendManagerDbAdapter.getInstance(this).deleteByGroupId(mUserSysId, groupId);
                        ConversationDbAdapter.getInstance(this).deleteByConversationId(mUserSysId, groupId,
                                2);
                        finish();
                    }
                    return;
                }
            }

        }

        switch (action) {
        case UpdateMemberInfo:
            // 收消息
            switch (statusCode) {
            // Success stores the policy already placed on the model by onClick. The write also
            // notifies the observer.
            case 0:
                // 收消息普通/免打扰/接收并提示
                mGroupInfoDbAdapter.updateByGroupId(mUserSysId, groupId, mGroupInfoModel);
                break;
            default:
                break;
            }
            break;

        case GetConfigInfo:
            switch (statusCode) {
            case 0:
                if (obj != null) {
                    GroupInfoModel gim = (GroupInfoModel) obj;

                    // With no local model, one is created for the id, carrying the admin nick from
                    // tree data if present.
                    if (mGroupInfoModel == null) {
                        mGroupInfoModel = new GroupInfoModel();
                        mGroupInfoModel.setGroupId(groupId);
                        if (mTreeGroupInfo != null) {
                            mGroupInfoModel.setGroupOwnerNick(mTreeGroupInfo.getAdminnick());
                        }
                    }
                    mGroupInfoModel.setGroupName(gim.getGroupName());
                    mGroupInfoModel.setGroupType(gim.getGroupType());
                    mGroupInfoModel.setGroupDesc(gim.getGroupDesc());
                    mGroupInfoModel.setGroupLabel(gim.getGroupLabel());
                    groupLableText.setText(mGroupInfoModel.getGroupLabel());
                    mGroupInfoModel.setGroupOwnerUserId(gim.getGroupOwnerUserId());
                    mGroupInfoModel.setGroupSort(gim.getGroupSort());
                    // 设置头像 .
                    mGroupInfoModel.setFaceUrl(gim.getFaceUrl());
                    // The write is skipped only when the original database copy exists, equals the
                    // updated model according to GroupInfoModel.equals, and the member entry has
                    // been found.
                    if (mGroupInfoClone != null) {
                        if (mGroupInfoClone.equals(mGroupInfoModel)) {
                            if (allowReload) {
                                return;
                            }
                        }
                    }
                    // Otherwise the face and row are updated. The row write fires the observer,
                    // which redraws about 1 s later.
                    FaceManager.updateFace(this, groupId, gim.getFaceUrl());
                    mGroupInfoDbAdapter.updateByGroupId(mUserSysId, groupId, mGroupInfoModel);
                }
                break;
            default:
                break;
            }

            break;
        case ModifyNick:
            switch (statusCode) {
            case 0:
                // Persists the nick already set on mGroupMemberModel, and redraws only if at least
                // one row was updated.
                if (mGroupMemberModel != null) {
                    GroupMemberDbAdapter groupMemberDbAdapter = GroupMemberDbAdapter.getInstance(this);
                    int result = groupMemberDbAdapter.updateBy(mUserSysId, groupId,
                            mGroupMemberModel.getMemberUserId(), mGroupMemberModel);
                    if (result > 0) {
                        setViewValue();
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sends a join request with the user's own description and display name, fixed values 2 and 2,
     * the reason, groupId and the sync flag. It returns GroupManager's status code.
     */
    private int sendJoinReq(String desc, boolean sync) {
        ContactInfoModel cim = ContactInfoDbAdapter.getInstance(this).queryByFriendSysIdWithPrivate(mUserSysId,
                mUserSysId);
        return mGroupManager.joinGroup(cim.getDescription(), cim.getDisplayName(), 2,
                2, desc, groupId, sync, this);
    }

    /**
     * A null or empty reason becomes "". On status 0 with a model, the group is stored as
     * affiliation none (updated or inserted) and a pending join record is written. Any other
     * outcome, including a model that is null, shows the failure toast.
     */
    private void joinGroup(String desc, boolean sync) {
        if (!ConnectionChangedReceiver.isNet()) {
            showToast(R.string.network_error);
        } else {
            if (StringUtil.isNullOrEmpty(desc)) {
                desc = "";
            }

            int result = sendJoinReq(desc, sync);
            if (result == 0 && mGroupInfoModel != null) {

                mGroupInfoModel.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName);
                GroupInfoModel gim = mGroupInfoDbAdapter.queryByGroupId(mUserSysId, mGroupInfoModel.getGroupId());
                if (gim != null) {
                    mGroupInfoDbAdapter.updateByGroupId(mUserSysId, mGroupInfoModel.getGroupId(), mGroupInfoModel);
                } else {
                    mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, mGroupInfoModel);
                }
                generateJoinFriendModel(desc, mGroupInfoModel);
            } else {
                showToast(R.string.group_joined_failed);
            }

        }
    }

    /**
     * Handles the tree join response for action 3. Return code 0 or 209020005 is treated as
     * accepted: a "waiting" toast for reason-based joins, an "added" toast for senders and
     * no-reason joins. Both use the group name, or the id when tree data is absent.
     */
    @Override
    public void onResult(int action, Response response) {
        super.onResult(action, response);
        switch (action) {
        // 树形群加群请求返回
        case 3:
            Result result = (Result) response.getObj();
            if (result != null && (result.getRetcode() == 0 || result.getRetcode() == 209020005)) {
                if (!isSender && !noReason) {
                    if (mTreeGroupInfo != null) {
                        showToast(getResources().getString(R.string.friendmanager_message_add_group_wait,
                                mTreeGroupInfo.getGroupName()));
                    } else {
                        showToast(getResources().getString(R.string.friendmanager_message_add_group_wait, groupId));
                    }
                } else {
                    if (mTreeGroupInfo != null) {
                        showToast(getResources().getString(R.string.friendmanager_message_group_add_success_tree,
                                mTreeGroupInfo.getGroupName()));
                    } else {
                        showToast(getResources().getString(R.string.friendmanager_message_group_add_success_tree,
                                groupId));
                    }
                }
            } else {
                showToast(R.string.group_joined_failed);
            }
            break;

        default:
            break;
        }
    }

    /**
     * True when the model's affiliation is admin or owner. False when the model is null.
     */
    private boolean isAdmin() {
        boolean isAdmin = false;
        if (mGroupInfoModel != null
                && (GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(mGroupInfoModel.getAffiliation()) || GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                        .equals(mGroupInfoModel.getAffiliation()))) {
            isAdmin = true;
        }
        return isAdmin;
    }

    /**
     * Hides the three separator images used around the tree-hidden rows.
     */
    private void setSplitGone() {
        ((ImageView) findViewById(R.id.slipt_1)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.slipt_2)).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.slipt_3)).setVisibility(View.GONE);

    }

    /**
     * True for system or tree groups. False when the model is null.
     */
    private boolean isBusiness() {
        return (mGroupInfoModel != null && (mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_SYSTEM.codeValue
                || mGroupInfoModel.getGroupType() == GroupType.GROUPTYPE_TREE.codeValue) ? true
                : false);
    }

    /**
     * Used by the dissolve dialog to return the exit result code.
     */
    private void setToResult() {
        setResult(Constants.GROUP_RESULT_CODE_EXIT);
    }

    /**
     * Builds a pending join-application record that uses the group id as the friend id and sys id,
     * with status 3 and the given reason. If any record of either group subservice exists for
     * groupId it is updated; otherwise a new one is inserted. The summary text uses the group
     * name, or the group id when the name is empty.
     */
    private void generateJoinFriendModel(String desc, GroupInfoModel groupInfoModel) {
        FriendManagerModel fmm = new FriendManagerModel();

        ContactInfoModel myProfile = ContactInfoDbAdapter.getInstance(mContext).queryMyProfile(
                Config.getInstance().getUserid());
        fmm.setSubService(SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue);
        fmm.setGroupName(groupInfoModel.getGroupName());
        fmm.setGroupId(groupInfoModel.getGroupId());
        fmm.setNickName(myProfile.getNickName());
        fmm.setSignature(myProfile.getSignature());
        fmm.setFriendUserId(groupInfoModel.getGroupId());
        fmm.setFriendSysId(groupInfoModel.getGroupId());
        fmm.setFaceUrl(groupInfoModel.getFaceUrl());
        String operateDate = mDateFormatter.format(new Date(System.currentTimeMillis()));
        fmm.setOperateTime(operateDate);
        fmm.setStatus(3);
        fmm.setReason(desc);
        // 已有该群的入群记录则更新，否则插入
        FriendManagerDbAdapter friendManagerDbAdapter = FriendManagerDbAdapter.getInstance(mContext);
        int[] subservices = { SubserviceType.SUBSERVICE_GET_GROUP_APPLY.codeValue,
                SubserviceType.SUBSERVICE_GROUP_APPLY.codeValue };
        List<FriendManagerModel> modelList = friendManagerDbAdapter.queryBySubServiceAndFriendUserId(mUserSysId,
                subservices, groupId);
        String lastMsgContent = mContext
                .getString(
                        R.string.friendmanager_message_add_group_wait,
                        StringUtil.isNullOrEmpty(groupInfoModel.getGroupName()) ? groupInfoModel.getGroupId()
                                : groupInfoModel.getGroupName());
        if (modelList != null && modelList.size() >= 1) {
            friendManagerDbAdapter.updateByGroupId(mUserSysId, fmm.getGroupId(), fmm.getFriendUserId(), fmm,
                    lastMsgContent, true);
        } else {
            friendManagerDbAdapter.insert(mUserSysId, fmm, lastMsgContent, true);
        }
    }

    /**
     * Inserts a local row for a tree group as affiliation none, join type 1, tree type and receive
     * policy 2, copying name, description, owner, nick and logo. With no tree data it returns an
     * empty model and inserts nothing.
     */
    private GroupInfoModel generateGroupFromTree() {
        GroupInfoModel groupInfo = new GroupInfoModel();
        if (mTreeGroupInfo != null) {
            groupInfo.setAffiliation(GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName);
            groupInfo.setJoinType(1);
            groupInfo.setGroupName(mTreeGroupInfo.getGroupName());
            groupInfo.setGroupId(mTreeGroupInfo.getGroupId());
            groupInfo.setGroupType(GroupInfoModel.GroupType.GROUPTYPE_TREE.codeValue);
            groupInfo.setUserSysId(mUserSysId);
            groupInfo.setGroupDesc(mTreeGroupInfo.getGroupdesc());
            groupInfo.setGroupOwnerUserId(mTreeGroupInfo.getOwnerId());// 管理者id
            groupInfo.setRecvRolicy(2);
            groupInfo.setGroupOwnerNick(mTreeGroupInfo.getAdminnick());

            groupInfo.setFaceUrl(mTreeGroupInfo.getGroupLogo());
            mGroupInfoDbAdapter.insertGroupInfo(mUserSysId, groupInfo);
        }
        return groupInfo;
    }
}
