/*
 * Lets the user pick contacts from a list and hands the picks on according to a business type
 * code. A caller must enter through startChooseMemberActivity, which puts the contact list,
 * section, member list and flags in static fields; onCreate then reads the intent extras, builds
 * the views and fills the adapter from those statics. Taps on rows go through the adapter's
 * changeItem, which keeps a per-contact choice map and the shared count mChooseCount. The bottom
 * button then filters the chosen contacts and, by type, returns them as a result, starts another
 * screen, or sends a contact section request.
 */
package com.evberia.woyou.ui.friend;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.constant.ConstIM;
import com.evberia.woyou.framework.net.ConnectionChangedReceiver;
import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.friend.ContactSectionManager;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.ui.group.ChatbarMemberActivity;
import com.evberia.woyou.ui.group.TreeGroupActivity;
import com.evberia.woyou.ui.im.ChatActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.sm.SmsCreatActivity;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可以选择的联系人Activity.
 */
public class ChooseMemberActivity extends QuickActivity implements View.OnClickListener {

    /**
     * Intent extra keys. The section name uses its own literal key, "extra_section_name", written
     * in startChooseMemberActivity and read in getDataFromIntent.
     */
    public static final String EXTRA_BUSSINESS_TYPE = "extra_bussiness_type";//业务类型
    public static final String EXTRA_TITLE_RES_ID = "extra_title_res_id";//标题栏文字id
    public static final String EXTRA_ADD_MEMBER = "extra_add_member";//添加或删除成员
    public static final String EXTRA_FILTER_LIST = "EXTRA_FILTER_LIST";//选择的联系人列表
    /**
     * Business type codes passed in EXTRA_BUSSINESS_TYPE; they choose the completion path in
     * onClick, the selection limits in changeItem and the title bar setup in initView.
     */
    public static final int TYPE_TOGETHER_SEND = 1;//一起发分组聊天
    public static final int TYPE_CONVERSATION_CREATE_CHATBAR = 2;// 从会话列表创建分组
    public static final int TYPE_MEMBER_INVITE_FRIEND = 3;//邀请好友进入分组
    public static final int TYPE_CHAT_CREATE_CHATBAR = 4;//邀请好友直接新建分组
    public static final int TYPE_GROUP_MEMBER = 5;//分组成员
    public static final int TYPE_CONTACT_SECTION = 6;//分组
    public static final int TYPE_GROUP_PASS = 7;//批量邀请通过/拒绝
    public static final int TYPE_SM_HELPER = 8;//短信助手
    public static final int TYPE_GROUP_DELETE = 9;
    public static final int TYPE_TREE_CREATE_CHATBAR = 10;//树型创建分组
    public static final int TYPE_GROUP_MEMBER_FROM_MEMBER = 11;//分组成员;
    private static final String TAG = "ChooseMemberActivity";
    /**
     * Static, so the values set by startChooseMemberActivity reach the new instance's onCreate;
     * every instance shares them.
     */
    private static boolean mIsChatFrom = false;
    /**
     * Existing chat members; onClick puts them at the front of the returned list, but they are not
     * counted in mChooseCount.
     */
    private static List<ContactInfoModel> mChatbarMember = null; // 成员列表
    /**
     * Used only in the TYPE_GROUP_MEMBER_FROM_MEMBER limit, which is 20 - mMemberCount.
     */
    private static int mMemberCount;
    private ContactInfoAdapter mAdapter; // 联系人列表适配器
    private int mType; // 业务类型
    /**
     * Changed only by changeItem and chooseAll; it counts contacts whose map value is true.
     */
    private int mChooseCount; // 选择的联系人数目
    private Button mTitleRightBtn; // 全选
    private Button mChooseCountTV; // 已选择的联系人数目
    private PhotoLoader mFriendPhotoLoader; // 获取头像
    private int mTitleResId;
    private String mSectionName;//分组信息
    private boolean mAddMember; // 添加或删除成员
    /**
     * Owner ids of mInterTreeList sent to TreeGroupActivity; a slot stays null when its owner id
     * is null or empty.
     */
    private String[] mGroupIds;
    /**
     * Created empty only for TYPE_CONVERSATION_CREATE_CHATBAR in add mode, in initView.
     */
    private List<GroupInfoModel> mInterTreeList;

    @Override
    /**
     * 网络返回
     */
    public void onSucceedResult(int action, Response res) {
        // Actions 0, 3 and 4 close the screen with RESULT_OK; any other action leaves it open.
        if (action == 4 || action == 3 || action == 0) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            onBackPressed();// 返回按钮
        } else if (v.getId() == R.id.bottom_button || v.getId() == R.id.add_bottom_button) {// 完成
            // The network check comes first, so nothing is sent or returned while offline.
            if (!ConnectionChangedReceiver.isNet()) {
                showToast(R.string.check_network);
            } else {
                // Contacts from the static list whose adapter entry is chosen; this is null if
                // that list is null.
                final List<ContactInfoModel> filterList = getFilterContactInfoList(mContactInfoList);// 添加的用户列表
                if (mChatbarMember != null) {
                    // Inserted at index 0, so the existing members come before the new picks.
                    filterList.addAll(0, mChatbarMember);
                }
                // 选择了联系人
                if (mChooseCount > 0) {
                    Intent intent = null;
                    switch (mType) {
                        // Types that return the list with setResult before finish hand it to the
                        // activity that called startActivityForResult.
                        case TYPE_CONVERSATION_CREATE_CHATBAR:
                        	// 会话列表创建分组
                            intent = new Intent(ChooseMemberActivity.this, ConversationListActivity.class);
                            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
                            setResult(RESULT_OK,intent);
                            finish();
                            break;
                            
                        case TYPE_MEMBER_INVITE_FRIEND:
                            intent = new Intent(ChooseMemberActivity.this, ChatbarMemberActivity.class);
                            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
                            setResult(RESULT_OK,intent);
                            finish();
                            break;
                        case TYPE_CHAT_CREATE_CHATBAR:
                            intent = new Intent();
                            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
                            setResult(RESULT_OK,intent);
                            finish();
                            break;
                        case TYPE_TOGETHER_SEND:
                            // Unlike the result paths, this opens a chat screen with the list and
                            // then closes this one.
                            intent = ChatActivity.getConversationIntent(this, ConstIM.ChatType.TYPE_TOGETHER_SEND);
                            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
                            startActivity(intent);
                            finish();
                            break;
                        case TYPE_GROUP_MEMBER:
                        case TYPE_GROUP_DELETE:
                        case TYPE_GROUP_PASS:
                        case TYPE_GROUP_MEMBER_FROM_MEMBER:
                            // In add mode the list is returned at once. In remove mode the user
                            // must first confirm a prompt that names the chosen contacts.
                            if (mAddMember) {
                                if (!ConnectionChangedReceiver.isNet() && mType == TYPE_GROUP_MEMBER) {
                                    showToast(R.string.create_chatbar_fail_bynet);
                                }
                                handleGroupMember(filterList);
                            } else {
                                showConfirmDialog(promptMessageOfGroup(filterList), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        handleGroupMember(filterList);
                                    }
                                });
                            }

                            break;
                        case TYPE_CONTACT_SECTION:
                            // This path does not finish here; onSucceedResult closes the screen
                            // when it gets action 0, 3 or 4.
                            sendRequestOfNewContactSection(mSectionName, filterList);
                            break;
                        case TYPE_SM_HELPER:
                            intent = new Intent(this, SmsCreatActivity.class);
                            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
                            startActivity(intent);
                            finish();
                        // TYPE_SM_HELPER has no break and runs into default, which only breaks.
                        default:
                            break;
                    }
                } else {
                    // 没有选择联系人
                    if (mType == TYPE_CONTACT_SECTION) {
                        // A section request is still sent with no picks. With no existing section
                        // it creates an empty one; with an existing section
                        // sendRequestOfNewContactSection returns early.
                        sendRequestOfNewContactSection(mSectionName, filterList);
                    } else if (mType == TYPE_SM_HELPER) {//短信助手发信限制
                        showToast(R.string.sm_select_contact_null);
                    } else {
                        showToast(R.string.together_send_choice_user_alert);
                    }
                }
            }
        } else if (v.getId() == R.id.right_button) {// 全选/全不选
        	// For this type the right button opens tree group selection instead of toggling all.
        	// Request code 1 is what onActivityResult waits for.
        	if (mType==TYPE_CONVERSATION_CREATE_CHATBAR) {
        		//类型为会话列表创建分组时，此按钮是选择树型群组
        		mGroupIds = new String[mInterTreeList.size()];
        		for(int i=0;i<mInterTreeList.size();i++) {
                	String groupOwnerId = mInterTreeList.get(i).getGroupOwnerUserId();
                	if(!StringUtil.isNullOrEmpty(groupOwnerId)) {
                		mGroupIds[i]=groupOwnerId;
                	}
                }
                final Intent intent = new Intent(this, TreeGroupActivity.class);
                intent.putExtra("MODEL_GROUP", 1);
                intent.putExtra("HANDLE_MODEL", 1);
                intent.putExtra("GROUP_IDS", mGroupIds);
                startActivityForResult(intent, 1);
			} else {
	            // The button's own label holds the toggle state: "choose all" turns into "unchoose
	            // all" and selects every row, and the reverse.
	            if (getString(R.string.choose_all).equals(mTitleRightBtn.getText())) {
	                mTitleRightBtn.setText(R.string.dischoose_all);
	                mAdapter.chooseAll(true);
	            } else {
	                mTitleRightBtn.setText(R.string.choose_all);
	                mAdapter.chooseAll(false);
	            }
			}
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads 52x52 avatars with the default contact icon as placeholder; it is paused, resumed
        // and stopped by the scroll and destroy callbacks.
        mFriendPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52, 2, null);
        // Android requires requestWindowFeature before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
        setContentView(R.layout.myfriend_add_member_to_section);

        // Must run before initView, which reads mType, mAddMember and mTitleResId.
        getDataFromIntent();// 取得参数
        initView();// 初始化View
        // Fills the list from the static contact list set by startChooseMemberActivity.
        updateView(mContactInfoList);// 刷新界面
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading pauses during a fling and resumes for any other scroll state, so fast
        // scrolling does not start a load for every row that flies past.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mFriendPhotoLoader.pause();
        } else {
            mFriendPhotoLoader.resume();
        }

    }

    /**
     * 列表信息
     */
    private class ContactInfoAdapter extends QuickAdapter {

        // 联系人选择状态
        private final Map<Object, Boolean> mChooseMap = new HashMap<Object, Boolean>();

        /**
         * 对Item进行操作.
         *
         * @param iItemIndex
         * @return
         *        Item操作状态
         */
        public boolean changeItem(int iItemIndex) {
            // Both branches toggle the tapped contact unless a limit is hit. A limit only blocks
            // adding an unchosen contact, and removal is always allowed. Counts are checked before
            // the add. For TYPE_GROUP_PASS, at 198 chosen a tap adds the 199th, and at 199 the
            // next add is blocked. The returned value is the state after the tap.
            boolean isChecked = false;// 默认是未选中状态
            final ContactInfoModel objItem = (ContactInfoModel) mAdapter.getDisplayList().get(iItemIndex);// 取得点击的联系人ContactInfoModel对象
            // 切换联系人的选择状态，超过人数上限时只允许取消选择
            if (mIsChatFrom) {
                // Chat-origin limits: TYPE_GROUP_PASS blocks above 198 and TYPE_GROUP_MEMBER above
                // 17, so at most 18 members can be chosen.
                if ((mType == TYPE_GROUP_PASS && mChooseCount > 198 && !isChoosed(objItem)) || (mType == TYPE_GROUP_MEMBER && mChooseCount > 17 && !isChoosed(objItem))) {
                    showToast(R.string.chatbar_number_full);
                } else {
                    isChecked = isChoosed(objItem) ? false : true;
                    mChooseMap.put(objItem, isChecked);
                    mChooseCount = isChecked ? mChooseCount + 1 : mChooseCount - 1;
                    setChooseCountButtonText();
                }
                return isChoosed(objItem);
            } else {
                // Other limits: TYPE_GROUP_PASS as above, TYPE_CONVERSATION_CREATE_CHATBAR above
                // 18, and TYPE_GROUP_MEMBER_FROM_MEMBER above 20 - mMemberCount. For example, with
                // mMemberCount 5 the 17th add is blocked at count 16.
                if ((mType == TYPE_GROUP_PASS && mChooseCount > 198 && !isChoosed(objItem)) || (mType == TYPE_CONVERSATION_CREATE_CHATBAR && mChooseCount > 18 && !isChoosed(objItem)) || (mType == TYPE_GROUP_MEMBER_FROM_MEMBER && mChooseCount > 20-mMemberCount && !isChoosed(objItem))) {
                    showToast(R.string.chatbar_number_full);
                } else {
                    isChecked = isChoosed(objItem) ? false : true;
                    mChooseMap.put(objItem, isChecked);
                    mChooseCount = isChecked ? mChooseCount + 1 : mChooseCount - 1;
                    setChooseCountButtonText();
                }
                return isChoosed(objItem);
            }


        }

        /**
         * 判断是否已选择conInfo .
         *
         * @param contactInfo 联系人对象
         * @return boolean
         *        选择状态
         */
        public boolean isChoosed(ContactInfoModel contactInfo) {
            // A deselected contact stays in the map with false, so both the key and the value are
            // checked.
            return mChooseMap.containsKey(contactInfo) && mChooseMap.get(contactInfo).booleanValue();
        }

        /**
         * 全选或全不选.
         *
         * @param choosed
         *        是否已选
         */
        public void chooseAll(boolean choosed) {
            // The count changes only on a real transition: choosing an already chosen contact, or
            // clearing an unchosen one, leaves mChooseCount as it is. Rows that are not
            // ContactInfoModel are skipped.
            final List<Object> list = getDisplayList();
            if (list != null) {
                for (final Object obj : list) {
                    if (obj instanceof ContactInfoModel) {
                        if (choosed) {
                            if (!mChooseMap.containsKey(obj) || !mChooseMap.get(obj).booleanValue()) {
                                mChooseCount++;
                            }
                        } else {
                            if (mChooseMap.containsKey(obj) && mChooseMap.get(obj).booleanValue()) {
                                mChooseCount--;
                            }
                        }
                        mChooseMap.put(obj, choosed);
                    }
                }
            }
            setChooseCountButtonText();
            // Redraws every row so the checkbox icons match the map.
            notifyDataSetChanged();// 刷新数据
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            final ContactInfoModel contactInfo = (ContactInfoModel) getDisplayList().get(position);
            MyFriendsActivity.ContactInfoViewHolder holder;
            if (null == convertView) {// 这里可以做一些优化,不一定要每次都创建holder
                // A fresh row view is inflated and its views are cached in a holder tag. A
                // recycled convertView reuses that holder, and all fields are set again below
                // because the view may have shown another contact.
                convertView = LinearLayout.inflate(getBelongedActivity(), R.layout.myfriend_friend_items, null);
                convertView.findViewById(R.id.friend_item).setVisibility(View.GONE);
                // 创建一个新的holer
                holder = new MyFriendsActivity.ContactInfoViewHolder();
                holder.mItemView = convertView.findViewById(R.id.item);
                holder.mPhoto = ((ImageView) convertView.findViewById(R.id.photo));
                holder.mDisplayName = ((TextView) convertView.findViewById(R.id.display_name));
                holder.mSignature = ((TextView) convertView.findViewById(R.id.friend_signature));
                holder.mChoose = ((ImageView) convertView.findViewById(R.id.friend_choose));
                holder.mIdItemView = convertView.findViewById(R.id.friend_item);
                convertView.setTag(holder);// 将这个holder放在item中
            } else {// 如果这个convertView不为空，表示这个可以重新利用
                holder = (MyFriendsActivity.ContactInfoViewHolder) convertView.getTag();// 利用holder中替换数据的方法来替换数据
            }
            holder.mDisplayName.setText(contactInfo.getDisplayName());
            holder.mSignature.setText(contactInfo.getSignature());
            holder.mIdItemView.setVisibility(View.GONE);
            holder.mChoose.setVisibility(View.VISIBLE);
            holder.mChoose.setImageResource(isChoosed(contactInfo) ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
            // The friend user id must parse as a long, or parseLong throws NumberFormatException.
            mFriendPhotoLoader.loadPhoto(holder.mPhoto, Long.parseLong(contactInfo.getFriendUserId()));
            return convertView;
        }

        @Override
        public boolean isMatched(Object obj, String key) {
            boolean ret = false;
            if (obj instanceof ContactInfoModel) {
                final ContactInfoModel contact = ((ContactInfoModel) obj);
                // A contact matches if the key matches its display name, signature, nickname or
                // friend user id. Non-contact rows never match.
                ret = Match.match(key, contact.getDisplayName(), contact.getSignature(), contact.getNickName(), contact.getFriendUserId());
            }
            return ret;
        }

    }

    @Override
    protected QuickAdapter getQuickAdapter() {
        return mAdapter;
    }

    @Override
    protected List<Object> generateDisplayList(List<? extends BaseContactModel> contactList) {
        // Turns the contact models into the display rows the adapter indexes by position.
        return BaseContactUtil.contactListForDisplay(contactList);
    }

    // 取得参数
    private void getDataFromIntent() {
        Intent intent = getIntent();
        // Falls back to the current mType, which is 0 on a new instance and matches no type
        // constant. The add flag defaults to true.
        mType = intent.getIntExtra(EXTRA_BUSSINESS_TYPE, mType);
        mAddMember = intent.getBooleanExtra(EXTRA_ADD_MEMBER, true);
        // When no title is given, the default follows the mode: add member or remove member.
        mTitleResId = intent.getIntExtra(EXTRA_TITLE_RES_ID, mAddMember ? R.string.add_member : R.string.remove_member);
        if (mType == TYPE_CONTACT_SECTION) {
            mSectionName = intent.getStringExtra("extra_section_name");
            // If the intent has no section name, the name of the static section is used.
            if (mSectionName == null && mContactSection != null) {
                mSectionName = mContactSection.getName();
            }
        }
    }
    
    /**
     * 初始化view
     */
    private void initView() {
        final TextView title = (TextView) findViewById(R.id.title);
        final Button titleLeftBtn = (Button) findViewById(R.id.left_button);
        mTitleRightBtn = (Button) findViewById(R.id.right_button);// 全选按钮
        mChooseCountTV = (Button) findViewById(R.id.bottom_button);// 联系人显示数量和完成按钮
        mListView = (ListView) findViewById(R.id.listview);
        mAdapter = new ContactInfoAdapter();
        
        int visivility = View.VISIBLE;
        // The select-all button is hidden when adding in the group member, tree creation and
        // conversation creation types, and shown otherwise.
        if ((mType == TYPE_GROUP_MEMBER || 
        		mType == TYPE_TREE_CREATE_CHATBAR ||
        		mType == TYPE_CONVERSATION_CREATE_CHATBAR) && mAddMember) {
            visivility = View.INVISIBLE;
            mTitleRightBtn.setVisibility(visivility);
        } else {
        	mTitleRightBtn.setVisibility(visivility);			
		}
        
        // Yellow for add, red for remove.
        mChooseCountTV.setBackgroundResource(mAddMember ? R.drawable.btn_yellow : R.drawable.btn_red);
        title.setText(mTitleResId);

        visivility = View.VISIBLE;
        // Conversation creation in add mode gets an empty tree list and keeps the button's layout
        // label. Every other case labels it "choose all" and shows the component button.
        if (mType == TYPE_CONVERSATION_CREATE_CHATBAR && mAddMember) {
        	mInterTreeList = new ArrayList<GroupInfoModel>();
		} else {
			mTitleRightBtn.setText(R.string.choose_all);
			findViewById(R.id.component_button).setVisibility(visivility);
		}
                
        setChooseCountButtonText();
        titleLeftBtn.setOnClickListener(this);
        mTitleRightBtn.setOnClickListener(this);
        mChooseCountTV.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> vParent, final View vItem, int iItemIndex, long lItemId) {
                if (mAdapter != null) {
                    // Only the tapped row's checkbox is updated, from the state changeItem
                    // returns; the rest of the list is not redrawn.
                    boolean bStatus = mAdapter.changeItem(iItemIndex);// 改变选中状态
                    ImageView mChoose = ((ImageView) vItem.findViewById(R.id.friend_choose));
                    mChoose.setImageResource(bStatus == true ? R.drawable.choose_member_checkbox_selected : R.drawable.choose_member_checkbox_normal);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        mFriendPhotoLoader.stop();
        super.onDestroy();
    }

    /**
     *  发送请求
     * @param sectionName 分组名
     * @param choosedContactInfoList
     */
    private void sendRequestOfNewContactSection(String sectionName, List<ContactInfoModel> choosedContactInfoList) {
        // With no section name nothing is sent; the event is only logged.
        if (sectionName == null) {
            Log.debug(TAG, "section name is NULL.");
            return;
        }
        if (mContactSection == null) {
            // With no existing section a new one is created, even with an empty list. With an
            // existing section, an empty list sends nothing, and otherwise the contacts are added
            // or removed by mAddMember.
            new ContactSectionManager(this).newSection(this, this, sectionName, choosedContactInfoList);
        } else {
            if (choosedContactInfoList == null || choosedContactInfoList.size() == 0) {
                return;
            }
            if (mAddMember) {
                new ContactSectionManager(this).addToContactSection(this, this, mContactSection, choosedContactInfoList);
            } else {
                new ContactSectionManager(this).removeFromContactSection(this, this, mContactSection, choosedContactInfoList);
            }
        }
    }

    /**
     * 取得选择用户列表
     * @param allContactInfoList 所有用户
     * @return
     *      选择用户列表
     */
    private List<ContactInfoModel> getFilterContactInfoList(List<ContactInfoModel> allContactInfoList) {
        // The original order of the static list is kept; only entries the adapter marks chosen are
        // copied.
        List<ContactInfoModel> contactInfoList = null;
        if (allContactInfoList != null) {
            contactInfoList = new ArrayList<ContactInfoModel>();
            for (ContactInfoModel contactInfo : allContactInfoList) {
                if (mAdapter.isChoosed(contactInfo)) {
                    contactInfoList.add(contactInfo);
                }
            }
        }
        return contactInfoList;
    }

    private void handleGroupMember(final List<ContactInfoModel> filterList) {
        Intent intent = new Intent();
        // Returns the list to the caller and closes the screen; the caller applies the change.
        intent.putExtra(EXTRA_FILTER_LIST, (Serializable) filterList);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 转让或删除群组提示文字.
     *
     * @return
     */
    private String promptMessageOfGroup(List<ContactInfoModel> filterList) {
        // Lists at most two names, then a trailing marker. For names A, B, C the loop builds
        // "A,B等"; for A, B it gives "A,B"; for A alone "A"; an empty or null list gives an empty
        // string. The result is put into the you_sure_clear format.
        StringBuffer buffer = new StringBuffer();
        if (filterList != null) {
            for (int i = 0; i < filterList.size(); i++) {
                if (i >= 2) {
                    buffer.append("等");
                    break;
                }
                buffer.append(filterList.get(i).getDisplayName());
                if (i == 1 || i == filterList.size() - 1) {
                    continue;
                }
                buffer.append(",");
            }
        }

        String sureClear = String.format(getResources().getString(R.string.you_sure_clear), buffer.toString());
        return sureClear;
    }

    private void setChooseCountButtonText() {
        // The label is chosen by mode and formatted with the current count.
        mChooseCountTV.setText(getResources().getString(mAddMember ? R.string.choose_count_add : R.string.choose_count_remove, mChooseCount));
    }

    /**
     * Static, like the fields above: written by startChooseMemberActivity and read after the new
     * instance is created.
     */
    private static List<ContactInfoModel> mContactInfoList; // 联系人列表
    private static ContactSectionModel mContactSection; // 分组信息

    /**
     *  启动选择联系人页面的入口.
     *
     * @param context
     * @param sectionName 分组名
     * @param contactSection
     * @param mContactSectionList //分组成员
     * @param type //类型
     * @param isAddMember //添加删除
     * @param requestCode
     * @param titleresid //标题文字ID
     * @param isChatFrom // 会话列表点击增加成员/接受多人会话邀请/点击拒绝
     * @param chatbarMember  //聊天室成员
     */
    @Deprecated
    public static void startChooseMemberActivity(Activity context, String sectionName, ContactSectionModel contactSection, List<ContactInfoModel> mContactSectionList,
                                                 int type, boolean isAddMember, int requestCode, int titleresid, boolean isChatFrom, List<ContactInfoModel> chatbarMember, int memberCount) {
        // The lists and section go in static fields, not intent extras. A second launch before
        // this one reads them replaces the values for both.
        Intent intent = new Intent(context, ChooseMemberActivity.class);
        mContactInfoList = mContactSectionList;
        mContactSection = contactSection;
        mIsChatFrom = isChatFrom;
        mChatbarMember = chatbarMember;
        mMemberCount = memberCount;

        if (sectionName != null) {
            intent.putExtra("extra_section_name", sectionName);
        }
        // A titleresid of 0 adds no extra, so getDataFromIntent uses the add or remove default.
        if (titleresid != 0) {
            intent.putExtra(EXTRA_TITLE_RES_ID, titleresid);
        }
        intent.putExtra(EXTRA_ADD_MEMBER, isAddMember);
        intent.putExtra(EXTRA_BUSSINESS_TYPE, type);
        // The requestCode comes back to the caller's onActivityResult along with the list set by
        // setResult.
        context.startActivityForResult(intent, requestCode);
    }

    public void onResult(int action, Response res) {
        super.onResult(action, res);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the return from TreeGroupActivity (request 1). Whenever data is present, its
        // list is passed on as this screen's result and the screen closes; resultCode is not
        // checked.
        if (requestCode == 1 && data != null) {
        	List<ContactInfoModel> chatbarMemberList = (List<ContactInfoModel>) data.getExtras().getSerializable(EXTRA_FILTER_LIST);
    		final Intent intent = new Intent(this, ConversationListActivity.class);
            intent.putExtra(EXTRA_FILTER_LIST, (Serializable) chatbarMemberList);
            setResult(RESULT_OK,intent);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
