/*
 * Lets the user browse a tree of groups one level at a time, fetching each level over the network
 * and moving down into it or back up through a breadcrumb bar. A root request (action 1) lists the
 * root level for the accounts passed in GROUP_IDS. Tapping an entry that has children sends a
 * level request (action 2) for that group, while tapping a leaf opens GroupDetailActivity. connect
 * and onResult share the isConnect flag so only one request runs at a time. mRelation, mGrandMap
 * and mShowBarText together record the path walked, so the back key and the back button can
 * request the parent level, and a stored list of the user's own tree groups, kept current by a
 * content observer, decides how a leaf opens.
 */
package com.evberia.woyou.ui.group;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.group.TreeGroupManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.logic.xml.TreeGroupData;
import com.evberia.woyou.ui.basic.CoffeeGallery;
import com.evberia.woyou.ui.basic.ImageAdapter;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.group.base.BaseGroupActivity;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeGroupActivity extends BaseGroupActivity {
    public static final int QUERY_SELF = 2;
    /**
     * Sent as query_relational in every level request, whether from an item tap, back navigation
     * or a reload after the detail screen.
     */
    private int QUERY_DOWN = 0;
    /**
     * Current depth in the tree: 0 is the root list and each move down adds one. Back navigation
     * lowers it only when no downward request is pending, that is when mAbleAdd is false.
     */
    private int mRelation = 0;
    /**
     * Maps depth to the id of the group entered at that depth. At depth 3, going back requests the
     * group under key 2 and a reload requests the one under key 3. Entries above the current depth
     * stay until the next move down overwrites them.
     */
    private SparseArray<String> mGrandMap = new SparseArray<String>();
    /**
     * Last level received from the server. setData shows it only when it is non-empty, so an empty
     * level leaves the previous rows on screen.
     */
    private List<TreeGroupData.GroupInfo> mGroupInfoList;
    private ImageButton mBackLevel;
    private TextView mTitleView;
    private TextView mUpLevelName;
    private boolean isConnect = true;
    private int ROOT_ACTION = 1;// 工作组返回根节点
    private int LEVEL_ACTION = 2;// 逐级查询
    /**
     * Set when a tap on a parent row has already raised the depth and extended the breadcrumb, and
     * cleared when a level arrives. While it is set, further taps do not raise the depth again and
     * back navigation does not lower it.
     */
    private boolean mAbleAdd;
    /**
     * Title shown by reFreshView: set to the tree's name when a top group is entered, and reset to
     * the default on every root result.
     */
    private String mTitleContent;
    /**
     * Whether the breadcrumb bar is shown. mShowBarText holds the slash-joined names along the
     * path, e.g. "A/B" after entering A and then B.
     */
    private boolean mNeedShowBar;
    private String mShowBarText;
    private ContentObserver mContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group);
        Intent intent = getIntent();
        // HANDLE_MODEL 1 turns on the gallery of CHATBAR_DATA and the add button in initView, so
        // these extras must be read before initView runs.
        mHandleModel = intent.getIntExtra("HANDLE_MODEL", 0);
        mGroupIds = intent.getStringArrayExtra("GROUP_IDS");
        mChatbarData = (List) intent.getSerializableExtra("CHATBAR_DATA");
        initView();
        mGroupListAdapter = new GroupListAdapter();
        mListView.setAdapter(mGroupListAdapter);
        // Fills mAllTreeGroup and sends the root request. The setData call below does nothing on a
        // fresh start, because mGroupInfoList stays null until onResult.
        getDataFromNet();
        setData();

        Uri groupInfoUri = URIField.GROUPINFO_URI;
        // Keeps the user's stored tree groups current while the screen is open, without reloading
        // the visible list.
        mContentObserver = new ContentObserver(new Handler()) {

            private Handler mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // Rebuilds mAllTreeGroup with the same filter getDataFromNet uses: tree-type
                    // groups whose affiliation is anything other than none.
                    mAllTreeGroup.clear();
                    List<GroupInfoModel> mAllGroup = GroupInfoDbAdapter.getInstance(mContext).queryAll(
                            Config.getInstance().getUserid());
                    if (mAllGroup != null && mAllGroup.size() > 0) {
                        for (GroupInfoModel groupInfoModel : mAllGroup) {
                            if (GroupInfoModel.GroupType.GROUP_TYPE_TREE.codeName.equals(groupInfoModel.getGroupTypeString())) {
                                if (!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupInfoModel.getAffiliation())) {
                                    mAllTreeGroup.add(groupInfoModel);
                                }
                            }
                        }
                    }
                };
            };

            @Override
            public void onChange(boolean selfChange) {
                // Changes are coalesced. Each one cancels the pending rebuild and schedules a new
                // one a second later, so a burst of ten writes gives one rebuild. While paused,
                // only needUpdate is set.
                if (!isPaused) {
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    needUpdate = true;
                }

            }
        };
        // false means only the exact GROUPINFO_URI is watched, not URIs below it. The registration
        // is removed in onDestroy.
        getContentResolver().registerContentObserver(groupInfoUri, false, mContentObserver);
    }

    private void getDataFromNet() {
        // With no network nothing is loaded: mAllTreeGroup is not built here and no request is
        // sent.
        if (!ConnectionChangedReceiver.isNet()) {
            showToast(R.string.error_code_network_error);
        } else {
            // Keeps only the tree-type groups the user is affiliated with. Item taps use this list
            // to choose how a leaf opens and to set the relation ids.
            mAllTreeGroup = new ArrayList<GroupInfoModel>();
            List<GroupInfoModel> mAllGroup = GroupInfoDbAdapter.getInstance(mContext).queryAll(
                    Config.getInstance().getUserid());
            if (mAllGroup != null && mAllGroup.size() > 0) {
                for (GroupInfoModel groupInfoModel : mAllGroup) {
                    if (GroupInfoModel.GroupType.GROUP_TYPE_TREE.codeName.equals(groupInfoModel.getGroupTypeString())) {
                        if (!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupInfoModel.getAffiliation())) {
                            mAllTreeGroup.add(groupInfoModel);
                        }
                    }
                }
            }
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("accounts", mGroupIds);
            // The root request sends the whole GROUP_IDS array under accounts, while level
            // requests send one account and one groupId.
            connect(ROOT_ACTION, data);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // At the root, back closes the screen and clears both relation ids. The break
                // skips the depth step below.
                if (mRelation == 0) {
                    finish();
                    mRelationId = "";
                    mMemberRelationId = "";
                    break;
                } else if (mRelation == 1) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("accounts", mGroupIds);
                    connect(ROOT_ACTION, data);
                } else {
                    // Deeper in the tree, the parent is the group recorded one level up: at depth
                    // 3, the group stored under key 2.
                    String grandGroupID = mGrandMap.get(mRelation - 1);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("account", Config.getInstance().getUserAccount());
                    data.put("groupId", grandGroupID);
                    data.put("query_relational", QUERY_DOWN);
                    connect(LEVEL_ACTION, data);
                    mNeedShowBar = true;
                }

                // Depth and breadcrumb step back at once, before the reply arrives. They are left
                // alone while mAbleAdd is still set by a tap whose level has not come in. Trimming
                // "A/B/C" gives "A/B"; a single name with no slash hides the bar and empties the
                // text.
                if (!mAbleAdd) {
                    mRelation--;
                    if (mShowBarText.contains("/")) {
                        mShowBarText = mShowBarText.substring(0, mShowBarText.lastIndexOf("/"));
                    } else {
                        mNeedShowBar = false;
                        mShowBarText = "";
                    }
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void setData() {
        // Only a non-empty list redraws the title, the bar and the rows.
        if (mGroupInfoList != null && mGroupInfoList.size() > 0) {
            reFreshView();
            mGroupListAdapter.setData(mGroupInfoList);
            mGroupListAdapter.notifyDataSetChanged();
        }
    };

    protected void initView() {
        // Handle model 1 adds the gallery and the add button, which hands the chat-bar data back
        // to the caller.
        if (mHandleModel == 1) {
            CoffeeGallery myGallery = (CoffeeGallery) findViewById(R.id.myGallery);
            ImageAdapter imageAdapter = new ImageAdapter();
            imageAdapter.setResurceData(mChatbarData);
            findViewById(R.id.add_bottom_button).setOnClickListener(this);
            myGallery.setAdapter(imageAdapter);
        }
        mTitleContent = getResources().getString(R.string.group_type_tree);
        Button mLeftButton = (Button) findViewById(R.id.left_button);
        mLeftButton.setOnClickListener(this);
        Button mRightButton = (Button) findViewById(R.id.right_button);
        mRightButton.setVisibility(View.INVISIBLE);
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(R.string.group_type_tree);
        // mNeedShowBar is still false here, so the bar starts hidden.
        showUpBar(mNeedShowBar);
        mUpLevelName = (TextView) findViewById(R.id.up_one_level);
        mUpLevelName.setText("");
        mBackLevel = (ImageButton) findViewById(R.id.back_up_button);
        mBackLevel.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.group_list);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Rows come from the adapter's current data, which setData fills from the last
                // level received.
                TreeGroupData.GroupInfo groupInfo = (TreeGroupData.GroupInfo) mGroupListAdapter.getDataSrc().get(position);
                String grouprelationId = groupInfo.getGrouprelationId();
                // An ifHasSon value of "1" marks a row with children, which is opened as a new
                // level. Any other value is treated as a leaf.
                if ("1".equals(groupInfo.getIfHasSon())) {
                    // Stops a second tap made before the level arrives from counting the same step
                    // twice in the depth and the breadcrumb.
                    if (!mAbleAdd) {
                        mRelation = mRelation + 1;
                        mGrandMap.put(mRelation, groupInfo.getGroupId());
                        if (StringUtil.isNullOrEmpty(mShowBarText)) {
                            mShowBarText = groupInfo.getGroupName();
                        } else {
                            mShowBarText = mShowBarText + "/" + groupInfo.getGroupName();
                        }
                        mAbleAdd = true;
                    }
                    // For each of the user's own tree groups that matches the tapped row, the
                    // row's grouprelationId is stored: as mRelationId when the user is owner or
                    // admin, otherwise as mMemberRelationId. It replaces an empty value or one the
                    // new id does not contain, so deeper rows of the same branch keep the first
                    // value that matched.
                    for (GroupInfoModel groupModel : mAllTreeGroup) {
                        if (GroupMemberModel.AffiliationType.AFFILIATION_OWNER.codeName.equals(groupModel.getAffiliation())
                                || GroupMemberModel.AffiliationType.AFFILIATION_ADMIN.codeName.equals(groupModel.getAffiliation())) {
                            if (StringUtil.isNullOrEmpty(mRelationId)) {
                                if (groupModel.getGroupId().equals(groupInfo.getGroupId())) {
                                    mRelationId = grouprelationId;
                                }

                            }
                            if (mRelationId != null && !grouprelationId.contains(mRelationId)) {
                                if (groupModel.getGroupId().equals(groupInfo.getGroupId())) {
                                    mRelationId = grouprelationId;
                                }
                            }

                        } else {
                            if (!GroupMemberModel.AffiliationType.AFFILIATION_NONE.codeName.equals(groupModel.getAffiliation())) {
                                if (StringUtil.isNullOrEmpty(mMemberRelationId)) {
                                    if (groupModel.getGroupId().equals(groupInfo.getGroupId())) {
                                        mMemberRelationId = grouprelationId;
                                    }

                                }
                                if (mMemberRelationId != null && !grouprelationId.contains(mMemberRelationId)) {
                                    if (groupModel.getGroupId().equals(groupInfo.getGroupId())) {
                                        mMemberRelationId = grouprelationId;
                                    }
                                }
                            }
                        }
                    }
                    // A row whose father id is empty or the text "null" is the top of a tree, so
                    // the title becomes that tree's name.
                    if (StringUtil.isNullOrEmpty(groupInfo.getFatherId()) || "null".equals(groupInfo.getFatherId())) {
                        mTitleContent = getResources().getString(R.string.group_tree_name, groupInfo.getGroupName());
                    }
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("account", Config.getInstance().getUserAccount());
                    data.put("groupId", groupInfo.getGroupId());
                    data.put("query_relational", QUERY_DOWN);
                    connect(LEVEL_ACTION, data);
                    mNeedShowBar = true;
                } else {
                    boolean already = false;
                    // A leaf the user already belongs to opens by its id with request code 12, so
                    // onActivityResult can reload this level afterwards.
                    for (GroupInfoModel groupInfoModel : mAllTreeGroup) {
                        if (groupInfoModel.getGroupId().equals(groupInfo.getGroupId())) {
                            already = true;
                            Intent detail = new Intent(mContext, GroupDetailActivity.class);
                            detail.putExtra("group_id", UriUtil.getWoYouIdFromJid(groupInfo.getGroupId()));
                            startActivityForResult(detail, 12);
                            break;
                        }
                    }
                    // Other leaves pass the whole row to the detail screen. is_sender is true when
                    // the row's grouprelationId contains mRelationId, and join_no_need_reason is
                    // true when it contains mMemberRelationId. Each extra is added only when its
                    // id is set.
                    if (!already) {
                        Intent detail = new Intent(mContext, GroupDetailActivity.class);
                        detail.putExtra("group_from", 1);
                        detail.putExtra("tree_group_model", groupInfo);
                        if (!StringUtil.isNullOrEmpty(mRelationId)) {
                            boolean isSender = grouprelationId.contains(mRelationId);
                            detail.putExtra("is_sender", isSender);
                        }
                        if (!StringUtil.isNullOrEmpty(mMemberRelationId)) {
                            boolean isNoNeedReason = grouprelationId.contains(mMemberRelationId);
                            detail.putExtra("join_no_need_reason", isNoNeedReason);
                        }

                        startActivity(detail);
                    }

                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_bottom_button:
                // Returns CHATBAR_DATA to the caller as EXTRA_FILTER_LIST and closes. This button
                // is wired only in handle model 1.
                Intent intent = new Intent(this, ChooseMemberActivity.class);
                intent.putExtra("EXTRA_FILTER_LIST", (Serializable) mChatbarData);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.left_button:
                finish();
                mRelationId = "";
                mMemberRelationId = "";
                break;
            case R.id.back_up_button:
                // Same path as the back key, minus the depth-0 case: at depth 1 the root is
                // requested again, and deeper the group one level up.
                if (mRelation == 1) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("accounts", mGroupIds);
                    connect(ROOT_ACTION, data);
                } else {
                    String grandGroupID = mGrandMap.get(mRelation - 1);
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("account", Config.getInstance().getUserAccount());
                    data.put("groupId", grandGroupID);
                    data.put("query_relational", QUERY_DOWN);
                    connect(LEVEL_ACTION, data);
                    mNeedShowBar = true;
                }
                // As with the back key, depth and breadcrumb step back only when no downward
                // request is pending.
                if (!mAbleAdd) {
                    mRelation--;
                    if (mShowBarText.contains("/")) {
                        mShowBarText = mShowBarText.substring(0, mShowBarText.lastIndexOf("/"));
                    } else {
                        mNeedShowBar = false;
                        mShowBarText = "";
                    }
                }
                break;
        }
        // The base class receives every click, including the ones handled above.
        super.onClick(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 12 is the group detail started from a leaf. Result 13 reloads the current
        // level (the root list at depth 0), so the list reflects changes made there.
        if (requestCode == 12 && resultCode == Constants.GroupDetail.TREEGROUP_RESULTCODE && data != null) {
            if (mRelation == 0) {
                HashMap<String, Object> reData = new HashMap<String, Object>();
                reData.put("accounts", mGroupIds);
                connect(ROOT_ACTION, reData);

            } else {
                HashMap<String, Object> reData = new HashMap<String, Object>();
                reData.put("account", Config.getInstance().getUserAccount());
                // At depth n, key n holds the group whose children are on screen, while back
                // navigation reads key n-1.
                reData.put("groupId", mGrandMap.get(mRelation));
                reData.put("query_relational", QUERY_DOWN);
                connect(LEVEL_ACTION, reData);

            }
        }
    };

    @Override
    public void onResult(int action, Response response) {
        switch (response.getResponseCode()) {
            case Timeout:
            case NetworkError:
            case AuthError:
            case ParamError:
            case Failed:
            case BadRequest:
            case UnAuthorized:
            case Forbidden:
            case NotFound:
            case Conflict:
            case InternalError:
                // These failures end a request without a tree result, so the request lock is
                // reopened for the next action.
                isConnect = true;
                break;
            default:
                break;

        }
        super.onResult(action, response);
        switch (action) {
            case 1:
                // A root result resets the title and then falls through to the handling shared
                // with case 2, since both carry a RootGroup.
                mTitleContent = getResources().getString(R.string.group_type_tree);
            case 2:
                int retCode = response.getResultCode();
                TreeGroupData.RootGroup rootGroup = (TreeGroupData.RootGroup) response.getObj();
                // Only a zero result with a parsed RootGroup replaces the list. Other outcomes
                // leave the current level on screen. Connect is reopened in every case.
                if (retCode == 0 && rootGroup != null) {
                    // Clearing mAbleAdd lets the next move down or back step change the depth
                    // again.
                    mAbleAdd = false;
                    List<TreeGroupData.GroupInfo> groupList = rootGroup.getGroupList();
                    mGroupInfoList = groupList;
                    setData();
                }
                isConnect = true;
                break;
        }

    }

    /**
     * Only one tree request may be in flight. isConnect is cleared here and set back in onResult
     * once a tree result or one of the listed error codes arrives, so calls made while it is false are dropped,
     * not queued.
     */
    private void connect(int action, HashMap<String, Object> data) {
        if (isConnect) {
            isConnect = false;
            // The action codes 1 and 2 sent here match the actions onResult handles.
            if (action == ROOT_ACTION) {
                new TreeGroupManager().send(this, this, 1, data);
            } else if (action == LEVEL_ACTION) {
                new TreeGroupManager().send(this, this, 2, data);
            }
        }

    }

    private void reFreshView() {
        // Called only from setData after a non-empty level arrives, so the bar, the breadcrumb and
        // the title change together with the rows.
        showUpBar(mNeedShowBar);
        if (mNeedShowBar) {
            if (StringUtil.isNull(mShowBarText)) {
                mUpLevelName.setText("");
            } else {
                mUpLevelName.setText(mShowBarText);
            }
        }
        mTitleView.setText(mTitleContent);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the observer added in onCreate so the resolver stops calling into a
        // destroyed activity.
        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        super.onDestroy();
    }
}
