/*
 * Lists phone contacts that can be invited, lets the user tick them, and passes the ticked ones to
 * InviteContactCreatActivity. onCreate registers with ContactManager and asks it to load contacts.
 * When the GetAllConatctFriendCommons event arrives, onContactEvent copies the manager's list and
 * posts a message to mHandler. The handler then fills the list or shows the empty view. Tick state
 * lives in ContactAdapter's map and in mInviteCount, which changeItem and chooseAll keep in step.
 * The bottom button filters mContactList by that map and starts the create screen for a result. A
 * successful invite closes this screen too.
 */
package com.evberia.woyou.ui.friend;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberia.woyou.logic.contact.ContactEventListener;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * invite phone contact list
 */
public class InviteContactListActivity extends QuickActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ContactEventListener {

    private String TAG = "InviteContactListActivity";

    // filter list key in intent
    public static final String EXTRA_FILTER_LIST = "EXTRA_FILTER_LIST";

    // request create invite
    public static final int INVITE_REQUEST_CODE = 100;

    // invite contact
    private List<ContactFriendCommon> mContactList;

    /**
     * The manager's list as delivered with the latest load event; the handler reads it to decide
     * what to show.
     */
    private ArrayList<ContactFriendCommon> inviteContact;

    // all user choose button
    private Button mAllBtn;

    // quick list container
    private FrameLayout mQuickListview;

    // null contact view
    private View mInviteNotDataView;

    private ListView mInviteContactListView;

    // invite contact count
    private Button mInviteCountBtn;

    /**
     * Number of true entries in the adapter's choose map; changeItem moves it by one and chooseAll
     * recounts it.
     */
    private int mInviteCount;

    // contact list adapter
    private ContactAdapter mAdapter;

    // contact manager
    private ContactManager mContactManager;

    private PhotoLoader mPhotoLoader;

    /**
     * Posted when the manager returned at least one contact.
     */
    private final int MESSAGE_GET_ALL_CONTACTS = 0;

    /**
     * Posted when the manager returned null or an empty list.
     */
    private final int MESSAGE_GET_NULL_CONTACTS = 1;

    /**
     * Created in a field initializer, so it is bound to the thread that constructs the activity;
     * view updates from onContactEvent go through it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_GET_ALL_CONTACTS:
                    Log.debug(TAG, "===获取到所有联系人=====");
                    if (inviteContact != null && inviteContact.size() > 0) {
                        // When 50 or fewer contacts are listed, select-all stays available and
                        // cannot tick more than 50, the same cap changeItem enforces.
                        if (inviteContact.size() > 50) { // 超过50人，将全选按钮隐藏
                            mAllBtn.setVisibility(View.INVISIBLE);
                        }
                        updateView(inviteContact);
                        closeProgressDialog();
                    }
                    break;
                case MESSAGE_GET_NULL_CONTACTS:
                    // Resets to the empty state: hides select-all and the list, shows the no-data
                    // view and ends the loading dialog.
                    if (inviteContact != null) {
                        inviteContact.clear();
                    }
                    mAllBtn.setVisibility(View.INVISIBLE);
                    mInviteNotDataView.setVisibility(View.VISIBLE);
                    mQuickListview.setVisibility(View.GONE);
                    closeProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // invite contact object
        mContactManager = ContactManager.getInstance();
        mContactManager.registerEventListener(this);
        mContactManager.initContactFriendCommon();
        setContentView(R.layout.invite_conatct_list);
        // The dialog is closed by the handler once either message is processed.
        showProgressDialog(R.string.loading);
        init();
        // set invite count button text
        setInviteCountBtnText();
        // getItemView uses this loader for row photos, and onDestroy stops it.
        mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52, 1, null);
    }

    /** init something */
    private void init() {
        // back to previous view,finish
        Button mComeBack = (Button)findViewById(R.id.left_button);
        mComeBack.setOnClickListener(this);
        // defined title
        TextView mTitle = (TextView)findViewById(R.id.title);
        mTitle.setText(R.string.invite_by_contact);
        // select all user button
        mAllBtn = (Button)findViewById(R.id.right_button);
        mAllBtn.setOnClickListener(this);
        mAllBtn.setVisibility(View.VISIBLE);
        mAllBtn.setText(R.string.choose_all);
        // all user view
        mInviteContactListView = (ListView)findViewById(R.id.listview);
        // invite count
        mInviteCountBtn = (Button)findViewById(R.id.bottom_button);
        mInviteCountBtn.setOnClickListener(this);
        mInviteCountBtn.setBackgroundResource(R.drawable.btn_yellow);

        mQuickListview = (FrameLayout)findViewById(R.id.quick_listview);
        mInviteNotDataView = findViewById(R.id.invite_contact_null_layout);
        // build contact adapter bind view
        mAdapter = new ContactAdapter();
        mInviteContactListView.setAdapter(mAdapter);
        mInviteContactListView.setOnItemClickListener(this);
    }

    /** get invite contacts from the contact manager */
    private List<ContactFriendCommon> getInviteContact() {
        return mContactManager.getInviteContactCommonList();
    }

    /**do filter list work*/
    private List<ContactFriendCommon> getFilterContactList(List<ContactFriendCommon> allContactList) {
        // Returns null only for a null input; otherwise it is a possibly empty list of contacts
        // ticked in the adapter map.
        List<ContactFriendCommon> contactList = null;
        if (allContactList != null) {
            contactList = new ArrayList<ContactFriendCommon>();
            for (ContactFriendCommon contact : allContactList) {
                // keep only chosen contacts
                if (mAdapter.isChoosed(contact)) {
                    contactList.add(contact);
                }
            }
            return contactList;
        }
        return contactList;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.left_button:
                finish();
                break;
            case R.id.right_button:
                // set select all button text
                if (getString(R.string.choose_all).equals(mAllBtn.getText())) {
                    mAllBtn.setText(R.string.dischoose_all);
                    mAdapter.chooseAll(true);
                } else {
                    mAllBtn.setText(R.string.choose_all);
                    mAdapter.chooseAll(false);
                }
                break;
            case R.id.bottom_button:
                List<ContactFriendCommon> filterList = getFilterContactList(mContactList);
                // Needs at least one tick and a loaded contact list; otherwise the user gets a
                // toast instead.
                if (mInviteCount > 0 && filterList != null) {
                    Intent intent = new Intent(InviteContactListActivity.this, InviteContactCreatActivity.class);
                    // ArrayList is Serializable, so the filtered list can travel as an intent
                    // extra.
                    intent.putExtra(EXTRA_FILTER_LIST, (Serializable)filterList);
                    startActivityForResult(intent, INVITE_REQUEST_CODE);
                } else {
                    Toast.makeText(InviteContactListActivity.this, R.string.together_send_choice_contact_alert,
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /** set button text */
    private void setInviteCountBtnText() {
        mInviteCountBtn
                .setText(getResources().getString(R.string.invite_count_add, Integer.valueOf(mInviteCount)));
    }

    @Override
    public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong) {
        if (mAdapter != null) {
            // changeItem returns the row's new state, or its unchanged state when the cap blocks
            // it; only the tapped row's checkbox is redrawn here.
            boolean bStatus = mAdapter.changeItem(paramInt);
            ImageView mChoose = (ImageView)paramView.findViewById(R.id.contact_choose);
            mChoose.setImageResource(bStatus ? R.drawable.choose_member_checkbox_selected
                    : R.drawable.choose_member_checkbox_normal);
        }
    }

    @Override
    public void onContactEvent(ContactEvent event, ContactEventResult result, Map<String, Object> params) {
        // Other contact events are ignored.
        if (event == ContactEvent.GetAllConatctFriendCommons) {
            // get invite contact from contact manager
            inviteContact = (ArrayList<ContactFriendCommon>)getInviteContact();
            if (inviteContact != null && inviteContact.size() > 0) {
                // The cast requires the manager to return an ArrayList; clone gives mContactList
                // its own shallow copy, so clearing inviteContact later leaves it intact.
                mContactList = (ArrayList<ContactFriendCommon>)inviteContact.clone();
                mHandler.sendEmptyMessage(MESSAGE_GET_ALL_CONTACTS);
            } else {
                if (mContactList != null) {
                    mContactList.clear();
                }
                mHandler.sendEmptyMessage(MESSAGE_GET_NULL_CONTACTS);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop photo loader.
        mPhotoLoader.stop();
        if (mContactManager != null) {
            mContactManager.unregisterEventListener(this);
        }
    }

    @Override
    protected QuickAdapter getQuickAdapter() {
        return mAdapter;
    }

    @Override
    protected List<Object> generateDisplayList(List<? extends BaseContactModel> contactList) {
        return BaseContactUtil.contactListForDisplay(contactList);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The create screen sets this code only together with an intent carrying
        // INVITE_RESULT_TAG, so data is present here.
        if (requestCode == INVITE_REQUEST_CODE && resultCode == InviteContactCreatActivity.INVITE_RESULT_CODE) {
            boolean ok = data.getBooleanExtra(InviteContactCreatActivity.INVITE_RESULT_TAG, false);
            if (ok == true) {
                finish();
            }
        }
    }

    /**
     * Caches a row's views in its tag so recycled rows skip the findViewById lookups.
     */
    class ContactViewHolder {

        ImageView mPhoto;

        ImageView mChoose;

        TextView mDisplayName;

        TextView mContactPhone;
    }

    // invite contact list adapter
    private class ContactAdapter extends QuickAdapter {

        /**
         * Tick state keyed by contact object; unticked contacts keep a false entry, so counts must
         * look at the values.
         */
        private final Map<Object, Boolean> mChooseMap;

        public ContactAdapter() {
            mChooseMap = new HashMap<Object, Boolean>();
        }

        @Override
        public boolean isMatched(Object item, String filterText) {
            // Display names have all whitespace stripped before matching; signature, pinyin and
            // user id are passed unchanged.
            boolean isMatched = false;
            if (item instanceof ContactFriendCommon) {
                ContactFriendCommon contact = (ContactFriendCommon)item;
                isMatched = Match.match(filterText, contact.getDisplayName().replaceAll("\\s*", ""), contact
                        .getSignature(), contact.getSimplePinyin(), contact.getFriendUserId());
            }
            return isMatched;
        }

        public boolean changeItem(int iItemIndex) {
            // Works on the display list, so the index matches the row the user tapped.
            Object obj = mAdapter.getDisplayList().get(iItemIndex);
            ContactFriendCommon objItem = null;
            if (obj instanceof ContactFriendCommon) {
                objItem = (ContactFriendCommon)obj;
            }
            boolean chooseStatus = true;
            // Example: with 50 ticked, tapping an unticked row shows a toast and leaves it
            // unticked, while unticking a row is still allowed.
            if (mInviteCount > 49 && isChoosed(objItem) == false) {
                showToast(R.string.chatbar_number_full);
                chooseStatus = isChoosed(objItem);// 恢复为原来的状态
            } else {
                chooseStatus = isChoosed(objItem) == true ? false : true;
                mChooseMap.put(objItem, chooseStatus);
                // Keeps mInviteCount equal to the number of true entries after each single toggle.
                mInviteCount = chooseStatus == true ? ++mInviteCount : --mInviteCount;
                setInviteCountBtnText();
            }
            return chooseStatus;
        }

        public boolean isChoosed(ContactFriendCommon contact) {
            // A contact with no entry counts as not chosen.
            return mChooseMap.containsKey(contact) && mChooseMap.get(contact);
        }

        public void chooseAll(boolean choose) {
            // Only contacts in the current display list change state. The count is then rebuilt
            // from the whole map, so selections outside a filtered view are still counted.
            List<Object> displayList = getDisplayList();
            if (displayList != null) {
                for (Object obj : displayList) {
                    if (obj instanceof ContactFriendCommon) {
                        mChooseMap.put(obj, choose);
                    }
                }
            }
            mInviteCount = 0;
            for (Boolean chosen : mChooseMap.values()) {
                if (chosen) {
                    mInviteCount++;
                }
            }
            setInviteCountBtnText();
            // Many rows may have changed, so every visible row is rebuilt from the map.
            notifyDataSetChanged();
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            ContactViewHolder contactHolder;
            // Inflates and caches views only when there is no recycled row to reuse.
            if (convertView == null) {
                convertView = LinearLayout.inflate(InviteContactListActivity.this, R.layout.invite_conatct_list_row,
                        null);
                contactHolder = new ContactViewHolder();
                contactHolder.mChoose = (ImageView)convertView.findViewById(R.id.contact_choose);
                contactHolder.mPhoto = (ImageView)convertView.findViewById(R.id.contact_photo);
                // show displayname
                contactHolder.mDisplayName = (TextView)convertView.findViewById(R.id.contact_name);
                // show phone number
                contactHolder.mContactPhone = (TextView)convertView.findViewById(R.id.contact_phone);
                convertView.setTag(contactHolder);
            } else {
                contactHolder = (ContactViewHolder)convertView.getTag();
            }
            // Each row is treated as a contact, and its checkbox image reflects the map's current
            // state.
            ContactFriendCommon contact = (ContactFriendCommon)getDisplayList().get(position);
            contactHolder.mDisplayName.setText(contact.getDisplayName());
            contactHolder.mContactPhone.setText(contact.getMobileNum());
            contactHolder.mChoose.setImageResource(isChoosed(contact) ? R.drawable.choose_member_checkbox_selected
                    : R.drawable.choose_member_checkbox_normal);

            mPhotoLoader.loadPhoto(contactHolder.mPhoto, contact.getPhotoId());
            return convertView;
        }
    }

}
