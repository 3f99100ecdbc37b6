/*
 * Shows a group's members in a ListView in one of three modes chosen by the "HANDLE_TYPE" extra: a
 * plain member list, handing the current user's role to another member, or editing member
 * nicknames. Rows come either from the local group-member table, reloaded through a
 * ContentObserver, or from paged network requests (action code 6) whose results onResult converts
 * and appends to mGroupmemberList. Row taps open contact details, a hand-over confirmation or a
 * nickname dialog, depending on the mode. The add and delete entries launch ChooseMemberActivity,
 * and onActivityResult turns its result into invite or batch-removal calls. Server outcomes come
 * back through onResponse, which switches to the UI thread before touching views.
 */
package com.evberia.woyou.ui.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.group.GroupListener;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.group.TreeGroupManager;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.ui.basic.BaseListAdapter;
import com.evberia.woyou.ui.basic.LimitedEditText;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.friend.FindFriendResultListActivity;
import com.evberia.woyou.ui.group.base.BaseGroupMemberActivity;
import com.evberia.woyou.ui.util.Cache;
import com.evberia.woyou.ui.util.ImageLoader;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.evberia.woyou.utils.Var;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;

/**
 * 群成员列表
 */
public class GroupMemberListActivity extends BaseGroupMemberActivity implements
        AdapterView.OnItemClickListener {
	/**
	 * Compared with mModel, which is read from the "DISPLAY_FROM" extra; when they match, the list
	 * is bound only from network tree data, getDataFromDB returns at once and avatars are not
	 * loaded.
	 */
	public static int DATA_FROM_TREE = 1;
    /**
     * The three values below are matched against the "HANDLE_TYPE" extra, which defaults to
     * TYPE_MEMBER when absent.
     */
    public static final int TYPE_MEMBER = 0;// 群成员
    public static final int TYPE_ASSIGNMENT = 1;// 群角色转换
    public static final int TYPE_NICK = 2;// 群修改昵称
    /**
     * Stays null until the first successful page arrives in onResult; later pages are appended to
     * it, and nothing in this class clears it.
     */
    private List<GroupMemberModel> mGroupmemberList; // 树圈群数据集合
    private int handleType;

    /**
     * Read from the "update_nickname" extra; the value 1 is enough on its own to hide the
     * add/delete entry in initView.
     */
    private int extra_group_type;

    private GroupMemberListAdapter adapter;

    private ListView memberListView;

    private View addOrDelete;
    private View addMemberLayout;
    private View deleteMemberLayout;

    private GroupMemberDbAdapter mGroupMemberDbAdapter;

    /**
     * Stored when a hand-over is confirmed, so that the success toast in onResponse can name the
     * new holder.
     */
    private String assignmentedNick;

    /**
     * 是否从树圈群界面跳转过来, 绑定的数据类型不同
     */
    private boolean isTreeGroupFrom;
    /**
     * 树圈群中的relationId
     */
    private String grouprelationId;
    
    private int mModel;
    /**
     * Set to true only when a page returns a full PAGE_SIZE rows; the scroll listener clears it
     * before sending the next request, so one request at a time comes from scrolling.
     */
    private boolean hasMoreData;
    /**
     * One past the last visible row, updated in onScroll; the list is at its bottom when this
     * equals the adapter count.
     */
    private int mLastItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_member_list);

        Intent it = getIntent();
        // These extras must be read before initView runs, because initView uses handleType,
        // extra_group_type and isTreeGroupFrom to decide visibility, the title and the scroll
        // paging.
        handleType = it.getIntExtra("HANDLE_TYPE", TYPE_MEMBER);
        extra_group_type = it.getIntExtra(
                "update_nickname", 0);
        isTreeGroupFrom = it.getBooleanExtra("IS_TREE_FROM",false);
        mModel = it.getIntExtra("DISPLAY_FROM", 0);
        
        // Binds memberListView and the other views; every later step that touches the list depends
        // on this call coming first.
        initView();
        if(isTreeGroupFrom){
        	grouprelationId = it.getStringExtra("relation_id");
        	// Only the tree-entry path asks the network for its first page. The reply arrives in
        	// onResult, which then calls setDate.
        	getDataFromNet();
        }
        adapter = new GroupMemberListAdapter();
        memberListView.setAdapter(adapter);

        mGroupMemberDbAdapter = GroupMemberDbAdapter.getInstance(this);

        // Reloads at once while the screen is visible; when paused it only sets needUpdate, so the
        // reload waits until onResume.
        mContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {

                if (!isPaused) {
                    getDataFromDB();
                } else {
                    needUpdate = true;
                }
            }
        };

        Uri groupMemberUri = URIField.GROUPMEMBER_URI;
        // With notifyForDescendants false, only changes reported for this exact URI reach the
        // observer.
        getContentResolver().registerContentObserver(groupMemberUri, false,
                mContentObserver);

        // In tree mode the list is built from whatever tree data has already been collected. Every
        // other mode reads the database.
        if(mModel == DATA_FROM_TREE){
        	setDate();
        }else{
        	getDataFromDB();
        }
    }
    
    /**
     * 从网络获取树圈群成员信息
     */
    private void getDataFromNet(){
		// Restarts paging at the first page. The request sends account, group id, relation id,
		// page number and PAGE_SIZE, and action code 6 is the one that onResult handles.
		page_id = 1;
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("account", Config.getInstance().getUserAccount());
		requestParams.put("groupId", mGroupId);
		requestParams.put("relation_id", grouprelationId);
		requestParams.put("page_id", page_id);
		requestParams.put("page_size", PAGE_SIZE);
		new TreeGroupManager().send(this, this, 6,
				requestParams);
	}
    
    /**
     * 设置群成员信息(树圈)
     */
    private void setDate(){
    	// Sorts the whole accumulated list on every call, so rows from a new page are merged into
    	// order instead of being appended at the end.
    	GroupUtils.sortMember(mGroupmemberList);
    	adapter.setData(mGroupmemberList);
    	// page_id has already been advanced by onResult when a page was full. With 25-row pages, a
    	// full first page leaves page_id at 2 and takes the notify branch; setAdapter, which also
    	// scrolls back to the top, is used only when page_id is still 1, that is, when the first
    	// page was short.
    	if(page_id < 2){
    		memberListView.setAdapter(adapter);
    	}else{
    		adapter.notifyDataSetChanged();
    	}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Applies a database change that the observer saw while the screen was paused.
        if (needUpdate) {
            getDataFromDB();
            needUpdate = false;
        }
        // Re-enables the add-member entry after returning from the screen it opened.
        alreadyStart = false;
    }

    @Override
    protected void onDestroy() {
        // Removes the observer and clears the avatar cache used by the adapter's ImageLoader.
        getContentResolver().unregisterContentObserver(mContentObserver);
        Cache.removeCache(Cache.TYPE.GROUP_MEMBER_LIST_ACTIVITY);
        super.onDestroy();
    }

    private ContentObserver mContentObserver;

    private void getDataFromDB() {
        // Tree mode never reads the local table, so observer callbacks and refresh results do
        // nothing in that mode.
        if (mModel == DATA_FROM_TREE) {
            return;
        }
        List<GroupMemberModel> list = mGroupMemberDbAdapter.queryByGroupId(
                mUserSysId, mGroupId);
        
        // In nickname mode, removes every owner and admin except the current user's own row.
        // Example: self as owner, B as admin, C as member gives self and C.
        if (handleType == TYPE_NICK && list != null) {
            ListIterator<GroupMemberModel> it = list
                    .listIterator();

            while (it != null && it.hasNext()) {
                GroupMemberModel model = it
                        .next();

                if ((GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName
                        .equals(model.getAffiliation()) || GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                        .equals(model.getAffiliation()))
                        && Config.getInstance().getUserAccount()
                        .equals(model.getMemberUserId())) {
                    continue;
                }

                if (GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName
                        .equals(model.getAffiliation())
                        || GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                        .equals(model.getAffiliation())) {
                    it.remove();
                }

            }
        }else if(handleType == TYPE_ASSIGNMENT && list != null){//如果是移交管理员权限界面
            // In hand-over mode, the current user's own row is removed, since the role cannot be
            // handed to oneself.
            ListIterator<GroupMemberModel> it = list
                    .listIterator();
            while (it != null && it.hasNext()) {
                GroupMemberModel model = it
                        .next();
                if(model.getMemberUserId().equals(Config.getInstance().getUserAccount())){
                    it.remove();
                }
            }
        }

        // A null list skips the toast; only an empty list shows it.
        if (list != null && list.size() < 1) {
            showToast(R.string.view_assignment_nobody);
        }
        GroupUtils.sortMember(list);
        adapter.setData(list);

        // Setting the adapter again redraws the list and returns it to the top after every reload.
        memberListView.setAdapter(adapter);
    }

    @Override
    protected void initView() {
        super.initView();

        // Because && binds tighter than ||, the entry is hidden when the nickname extra is 1, in
        // tree mode, in hand-over mode, or in member mode when the user's affiliation is member or
        // none. mGroupInfoModel is only read when the earlier clauses are false.
        addOrDelete = findViewById(R.id.add_or_delete);
        addMemberLayout = findViewById(R.id.add_group_member);
        deleteMemberLayout = findViewById(R.id.delete_group_member);
        
        // 隐藏添加/删除成员入口
        if ((extra_group_type == 1) || (isTreeGroupFrom) ||(handleType == TYPE_ASSIGNMENT)
                || (handleType == TYPE_MEMBER)
                && (GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName
                .equals(mGroupInfoModel.getAffiliation()) || GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName
                .equals(mGroupInfoModel.getAffiliation()))) {
            addOrDelete.setVisibility(View.GONE);
        }

        memberListView = (ListView) findViewById(R.id.group_member_list);
        memberListView.setOnItemClickListener(this);
        
        // Only tree mode pages on scroll. Other modes load the whole group from the database.
        if(isTreeGroupFrom){//树圈群分页获取数据
        	memberListView.setOnScrollListener(new AbsListView.OnScrollListener() {

    			@Override
    			public void onScrollStateChanged(AbsListView view, int scrollState) {
    				// A new page is requested only when the last row is visible and scrolling has
    				// stopped, and only if the previous page was full.
    				if (mLastItem == adapter.getCount()
    						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
    					if (hasMoreData) {
    						hasMoreData = false;
    						HashMap<String, Object> requestParams = new HashMap<String, Object>();
    						requestParams.put("account", Config.getInstance()
    								.getUserAccount());
    						requestParams.put("groupId", mGroupId);
    						requestParams.put("relation_id", grouprelationId);
    						requestParams.put("page_id", page_id);
    						requestParams.put("page_size", PAGE_SIZE);
    						new TreeGroupManager().send(GroupMemberListActivity.this, GroupMemberListActivity.this,
    								6, requestParams);
    					}
    				}
    			}

    			@Override
    			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
    					int totalItemCount) {
    				mLastItem = firstVisibleItem + visibleItemCount;
    			}
    		});
        }
        // The refresh button is hidden only in nickname mode; the other two modes keep it.
        if (handleType == TYPE_ASSIGNMENT) {
            mTitleText.setText(getResources().getString(
                    R.string.view_group_assignment));
        } else if(handleType == TYPE_NICK){
            mTitleText.setText(getResources().getString(
                    R.string.view_group_nick));
            mRefreshBtn.setVisibility(View.INVISIBLE);
        }else{
            mTitleText.setText(getResources().getString(
                    R.string.view_group_member));
        }

        // Each of these clicks reaches onClick below, which first passes the view to the
        // superclass handler.
        mBackBtn.setOnClickListener(this);
        mRefreshBtn.setOnClickListener(this);
        addMemberLayout.setOnClickListener(this);
        deleteMemberLayout.setOnClickListener(this);

    }

    /**
     * Blocks repeated taps on the add-member entry from launching the next screen twice; only
     * onResume clears it.
     */
    private boolean alreadyStart = false;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.right_button:
                // mAllowRefresh serves as an in-flight flag. onResponse clears it for
                // GetMemberList whatever the status, so a failed refresh does not lock the button.
                if (!mAllowRefresh) {
                    mAllowRefresh = true;
                    mGroupManager.getMemberList(mGroupId, page_id,
                            Var.GROUP_PAGE_SIZE, this);
                }
                break;
            // 添加群成员
            case R.id.add_group_member:
                // Checked before alreadyStart is set, so an attempt made offline does not lock the
                // entry.
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.add_group_member_fail_net);
                    break;
                }

                if (alreadyStart == true) {
                    break;
                }

                alreadyStart = true;
                
                // 如果是预分群或树圈群.邀请好友到群组去
                if (GroupInfoModel.GroupType.GROUP_TYPE_TREE.codeName
                        .equals(mGroupInfoModel.getGroupTypeString())
                        || GroupInfoModel.GroupType.GROUP_TYPE_PREASSIGN.codeName
                        .equals(mGroupInfoModel.getGroupTypeString())) {
                    Intent i = new Intent(mContext,
                            FindFriendResultListActivity.class);
                    i.putExtra("result_mode",
                            4);
                    i.putExtra("GROUP_ID",
                            mGroupId);
                    startActivity(i);
                } else {// 正常群成员列表
                    List<ContactInfoModel> emptyList = GroupUtils
                            .filterContact(
                                    this,
                                    (List<GroupMemberModel>) adapter
                                            .getDataSrc());
                    ChooseMemberActivity.startChooseMemberActivity(this, null,
                            null, emptyList, ChooseMemberActivity.TYPE_GROUP_PASS, true,
                            Constants.REQUEST_ADD_CODE,
                            R.string.add_group_member, false, null, 0);
                }
                break;
            // 删除群成员
            case R.id.delete_group_member:
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.delete_group_member_fail_net);
                    break;
                }
                // Owners and admins are left out, so only ordinary members can be picked. Each
                // remaining member becomes a contact carrying its user id, member id as sys id,
                // nick and face data, and the sys id is what onActivityResult later sends for
                // removal.
                List<ContactInfoModel> removeList = new ArrayList<ContactInfoModel>();
                List<GroupMemberModel> itemList = (List<GroupMemberModel>) adapter
                        .getDataSrc();

                // With no adapter data the chooser is not opened.
                if (itemList != null) {
                    int listSize = itemList.size();
                    for (int i = 0; i < listSize; i++) {
                        // 群主不能刪除
                        if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                                .equals(itemList.get(i).getAffiliation()))
                            continue;
                        // 管理员不能被刪除
                        if (GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName
                                .equals(itemList.get(i).getAffiliation()))
                            continue;
                        ContactInfoModel friendItem = new ContactInfoModel();
                        friendItem.setFriendUserId(itemList.get(i)
                                .getMemberUserId());
                        friendItem.setFriendSysId(itemList.get(i).getMemberId());
                        friendItem.setNickName(itemList.get(i).getMemberNick());

                        friendItem.setFaceUrl(itemList.get(i).getMemberFaceUrl());
                        friendItem.setFaceBytes(itemList.get(i)
                                .getMemberFaceBytes());
                        removeList.add(friendItem);
                    }

                    // 显示可删除的成员
                    ChooseMemberActivity.startChooseMemberActivity(this, null,
                            null, removeList, ChooseMemberActivity.TYPE_GROUP_DELETE, false,
                            Constants.REQUEST_DELETE_CODE,
                            R.string.delete_group_member, false, null, 0);
                }
                break;
        }
    }

    private int itemId;

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1,
                            final int position, long arg3) {

        // Also false for a null item, so a click on such a row does nothing.
        if (adapter.getItem(position) instanceof GroupMemberModel) {
            final GroupMemberModel gmm = (GroupMemberModel) adapter
                    .getItem(position);

            // 移交权限到某个群成员
            if (handleType == TYPE_ASSIGNMENT) {
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.error_code_network_error);
                } else {
                    // 对话框
                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.prompt)
                            .setMessage(
                                    getResources().getString(
                                            R.string.group_assignment_info,
                                            gmm.getMemberNick()))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            if (!ConnectionChangedReceiver
                                                    .isNet()) {
                                                showToast(R.string.error_code_network_error);
                                            } else {
                                                GroupManager
                                                        .getInstance()
                                                        .assignmentGroupAffiliation(
                                                                mGroupId,
                                                                gmm,
                                                                GroupMemberListActivity.this);
                                                assignmentedNick = gmm
                                                        .getMemberNick();
                                            }
                                        }
                                    }).show();

                }
                // 群昵称
            } else if (handleType == TYPE_NICK) {
                if (!ConnectionChangedReceiver.isNet()) {
                    showToast(R.string.error_code_network_error);
                } else {
                    // The row position is kept so onResponse can find the edited member after
                    // ModifyNick. The 20-character limit is set on the editor.
                    itemId = position;
                    final LimitedEditText edit = new LimitedEditText(this);
                    edit.setText(gmm.getMemberNick());
                    edit.setMaxCharLength(20);
                    showTextEditDialog(R.string.modify_group_nick,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                	
                                    if (gmm == null) {

                                    }

                                    String newGroupName = edit.getText()
                                            .toString();

                                    // An unchanged name sends nothing; an empty name shows a toast
                                    // instead of a request.
                                    if (!newGroupName.equals(gmm
                                            .getMemberNick())) {
                                        if (!ConnectionChangedReceiver.isNet()) {
                                            showToast(R.string.error_code_network_error);
                                        } else {
                                            if (!StringUtil.isNullOrEmpty(newGroupName)) {
                                                GroupManager
                                                        .getInstance()
                                                        .modifyNickInGroup(
                                                                gmm.getGroupId(),
                                                                newGroupName,
                                                                GroupMemberListActivity.this,
                                                                gmm.getMemberUserId());
                                                // The local model takes the new nick at once.
                                                // onResponse writes this same model to the database
                                                // only when the server reports success.
                                                gmm.setMemberNick(newGroupName);
                                            } else {
                                                showToast(R.string.modify_group_member_no_null);
                                            }
                                        }
                                    }
                                }
                            }, edit);
                }
            } else {
                Intent it = new Intent(this, ContactDetailsActivity.class);
                // 黑名单成员以黑名单模式打开详细资料
                ContactInfoManager contactManager = new ContactInfoManager();
                // Blacklisted members open in contact mode 4, everyone else in mode 1, and in both
                // cases the member's user id is passed.
                if (contactManager.checkIsBlack(gmm.getMemberUserId())) {
                    it.putExtra("contact_mode",
                            4);
                } else {
                    it.putExtra("contact_mode", 1);
                }
                it.putExtra("friend_woyou_id", gmm.getMemberUserId());
                startActivity(it);
            }
        }
    }

    private void showTextEditDialog(int textId,
                                    DialogInterface.OnClickListener onTextEditDialogClick,
                                    EditText edit) {

        // The caller supplies the editor view and the confirm listener. Cancel only closes the
        // dialog.
        new AlertDialog.Builder(this).setTitle(textId)
                .setView(edit)
                .setPositiveButton(R.string.confirm, onTextEditDialogClick)
                .setNegativeButton(R.string.cancel, null).show();

    }

    /**
     * extends BaseGroupMemberActivity.onActivityResult
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (data != null) {
            switch (requestCode) {
                // REQUEST_ADD_CODE returns contacts to invite, and REQUEST_DELETE_CODE contacts to
                // remove, both under "EXTRA_FILTER_LIST". Other codes and a null result are passed
                // straight to the superclass.
                case Constants.REQUEST_ADD_CODE:
                case Constants.REQUEST_DELETE_CODE:
                    List<ContactInfoModel> tmpList = (List<ContactInfoModel>) data
                            .getExtras().getSerializable(
                                    "EXTRA_FILTER_LIST");
                    if (tmpList != null && !tmpList.isEmpty()) {
                        List<String[]> accounts = new ArrayList<String[]>();
                        // Sized for every returned contact. Only removals fill it, in order, so
                        // for REQUEST_DELETE_CODE every slot is filled.
                        String[] deletes = new String[tmpList.size()];
                        int i = 0;
                        for (ContactInfoModel model : tmpList) {
                            if (requestCode == Constants.REQUEST_DELETE_CODE) {
                                deletes[i] = model.getFriendSysId();
                                i++;
                            } else {
                                // Each invitation entry is a pair: the member's JID built from the
                                // friend user id, followed by the nickname.
                                accounts.add(new String[]{
                                        UriUtil.buildXmppJidNoWo(model
                                                .getFriendUserId()),
                                        model.getNickName()});
                            }
                        }
                        if (requestCode == Constants.REQUEST_ADD_CODE) {

                            // Looks up the user's own contact row, with mUserSysId passed for both
                            // arguments, to send their nickname and face URL with the invitation.
                            // Empty strings are sent when no row is found.
                            ContactInfoModel cim = ContactInfoDbAdapter
                                    .getInstance(this)
                                    .queryByFriendSysIdWithPrivate(mUserSysId,
                                            mUserSysId);

                            mGroupManager.inviteMember(
                                    mGroupId,
                                    cim != null ? cim.getNickName() : "",
                                    cim != null ? cim.getFaceUrl() : "",
                                    accounts,
                                    getResources().getString(
                                            R.string.group_invite_reason), this);

                        } else if (requestCode == Constants.REQUEST_DELETE_CODE) {
                            // Removes the whole batch of sys ids in one call and sets their
                            // affiliation to none.
                            mGroupManager.removeMemberByBatch(
                                    deletes,
                                    getResources().getString(
                                            R.string.group_remove_reason),
                                    mGroupId,
                                    GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName,
                                    this);
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        // The superclass always receives the result, including after the add and delete cases
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResponse(final GroupListener.Action action, final int statusCode, Object obj) {

        // onResponse may be called off the main thread, so all view and adapter work runs inside
        // this Runnable.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                int stringId = -1;
                switch (action) {
                    case RemoveMember:
                        if (statusCode == 0) {


                        } else {

                        }
                        break;
                    case GetMemberList:
                        mAllowRefresh = false;
                        if (statusCode == 0) {
                            // On success the list is reloaded from the database, where the fetched
                            // members are expected to be stored.
                            getDataFromDB();
                            showToast(R.string.refresh_success);
                        }
                        break;
                    case ModifyNick:
                        // itemId is the position saved by the last nickname dialog. If the list
                        // was reloaded in between, that position may refer to a different member.
                        GroupMemberModel groupModel = (GroupMemberModel) adapter
                                .getItem(itemId);
                        if (statusCode == 0 && groupModel != null) {
                            // Saves the model, which already holds the new nick, and then reloads
                            // so the sorted list shows it.
                            GroupMemberDbAdapter.getInstance(mContext).updateBy(
                                    mUserSysId,
                                    groupModel.getGroupId(),
                                    groupModel.getMemberUserId(), groupModel);
                            getDataFromDB();

                            showToast(R.string.modify_nick_success);

                        }
                        break;
                    case AssignMent:
                        if (statusCode == 0) {
                            if (!StringUtil.isNullOrEmpty(assignmentedNick)) {
                                showToast(getResources()
                                        .getString(
                                                R.string.group_assignment_success_info,
                                                assignmentedNick));
                            }
                            // After a successful hand-over the screen closes with
                            // GROUP_RESULT_CODE_EXIT for the caller.
                            setResult(Constants.GROUP_RESULT_CODE_EXIT);

                            finish();
                        }
                        break;
                    default:
                        break;
                }
                if (stringId != -1) {
                    showToast(stringId);
                }

            }
        });

    }

    /**
     * Also the test for more data: if a group has 60 members, pages of 25, 25 and 10 arrive, and
     * after the short third page hasMoreData stays false.
     */
    private int PAGE_SIZE = 25;//树圈群分页请求 一页多少条
    
	@Override
    public void onResult(int action, Response response) {
		// The superclass handles the response first. This class handles only action 6 from the
		// tree-group requests.
		super.onResult(action, response);
		
		switch (action) {
		case 6:
			TreeGroupData.TreeGroupMember tgMember = (TreeGroupData.TreeGroupMember) response.getObj();
			// A failed result or a null payload leaves the list and the paging state unchanged.
			if(response.getResultCode() == 0 && tgMember != null){	
				List<TreeGroupData.TreeMemberInfo> itemList = tgMember.getGroupList().getGpMemItemList();
				// page_id moves on only after a full page, so the next scroll request asks for the
				// following page.
				if(itemList.size() == PAGE_SIZE){//如果返回的数据为一页最大数目，说明还有数据未加载完,可以继续进行分页获取
					hasMoreData = true;
					page_id++;
				}
				List<GroupMemberModel> gmmList = new ArrayList<GroupMemberModel>();
				// Nick and affiliation come from name/value items. The affiliation is lowercased,
				// and the member id becomes the user id.
				for (TreeGroupData.TreeMemberInfo treeInfo : itemList) {
					GroupMemberModel gMember = new GroupMemberModel();
					List<TreeGroupData.MemberInfoItem> memberInfItems = treeInfo.getMemberInfiItem();
					for (TreeGroupData.MemberInfoItem memberInfoItem : memberInfItems) {
						if("memberconfig_nick".equals(memberInfoItem.getMemberInfoItemName())){
							gMember.setMemberNick(memberInfoItem.getGpMemInfoItemVal());
						}else if("memberconfig_affiliation".equals(memberInfoItem.getMemberInfoItemName())){
							gMember.setAffiliation(StringUtils.lowerCase( memberInfoItem.getGpMemInfoItemVal()));
						}
					}
					gMember.setMemberUserId(treeInfo.getMemberId());
					// Entries whose affiliation is none_apply or none_invite are not added to the
					// list.
					if("none_apply".equals(gMember.getAffiliation()) || "none_invite".equals(gMember.getAffiliation())){
						continue;
					}
					gmmList.add(gMember);
				}
				// Pages are appended here. getDataFromNet resets page_id but not this list.
				if(mGroupmemberList == null){
					mGroupmemberList = new ArrayList<GroupMemberModel>();
				}
				mGroupmemberList.addAll(gmmList);
				setDate();
			}
			break;
		default:
			break;
		}
	}
    
    
	/**
	 * Binds each member to a recycled row using the friend-item layout, with the friend_item
	 * section hidden. The holder caches the row's views in its tag.
	 */
	public class GroupMemberListAdapter extends BaseListAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LinearLayout.inflate(mContext,
                        R.layout.myfriend_friend_items, null);
                holder = new ViewHolder();
                holder.headImg = (ImageView) convertView
                        .findViewById(R.id.photo);
                holder.nameText = (TextView) convertView
                        .findViewById(R.id.display_name);
                holder.signature = (TextView) convertView
                        .findViewById(R.id.friend_signature);
                holder.adminFlag = (TextView) convertView
                        .findViewById(R.id.group_admin_flag);
                convertView.findViewById(R.id.friend_item).setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupMemberModel gmm = (GroupMemberModel) getDataSrc().get(position);
            // When the nick is empty, the user id is shown instead.
            if (StringUtil.isNullOrEmpty(gmm.getMemberNick())) {
                holder.nameText.setText(gmm.getMemberUserId());
            } else {
                holder.nameText.setText(gmm.getMemberNick());
            }

            holder.signature.setText(gmm.getMemberDesc());

            // 群主/管理员标记
            holder.adminFlag.setVisibility(View.GONE);
            // The flag is hidden first so that a recycled row does not keep an earlier member's
            // label. Only owners and admins show it again.
            if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName
                    .equals(gmm.getAffiliation())) {
                holder.adminFlag.setVisibility(View.VISIBLE);
                holder.adminFlag.setText(R.string.group_owner_member);
            } else if (GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName
                    .equals(gmm.getAffiliation())) {
                holder.adminFlag.setVisibility(View.VISIBLE);
                holder.adminFlag.setText(R.string.group_admin_member);
            }
            if(mModel == DATA_FROM_TREE){//树圈群成员不加载头像
            	
            }else{
            	// Avatars are cached under this activity's cache type, which onDestroy clears.
            	ImageLoader imageLoader = new ImageLoader(holder.headImg);
            	imageLoader.load(GroupMemberListActivity.this, gmm, Cache.TYPE.GROUP_MEMBER_LIST_ACTIVITY, gmm.getMemberFaceUrl(),
            			ImageLoader.TYPE.DEFAULT);
            }
            return convertView;
        }

    }
}
