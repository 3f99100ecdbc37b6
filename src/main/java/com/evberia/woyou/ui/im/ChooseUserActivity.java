/*
 * Lets the user pick recipients from friends, and sometimes local contacts, for a group send, then
 * returns the picks or forwards them with a shared message. onCreate asks ContactManager either
 * for friends only or for contacts first. The manager's callbacks feed mHandler, which pulls the
 * contact list and then starts the friend load. The friend cursor rows are appended to the same
 * commonList before the view is filled and preselected. The inner adapter stores the selection as
 * a map XORed with a select-all flag. The bottom button turns the chosen entries into an intent
 * once the local-contact limit is checked.
 */
package com.evberia.woyou.ui.im;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Toast;

import com.evberia.woyou.framework.database.DatabaseHelper;
import com.evberia.woyou.logic.contact.ContactEventListener;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.MessageModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***************** 讯息-添加成员 **********************/
/**
 * 联系人列表中点击“选择联系人”
 */
public class ChooseUserActivity extends QuickActivity implements
        View.OnClickListener, ContactEventListener {
    /**
     * Key for a serializable list of ContactFriendCommon. It is read on entry as the entries to
     * preselect and written on exit with the chosen entries.
     */
    public static final String EXTRA_FILTER_LIST = "extra_filter_list";
    /**
     * When this extra is true only friends are loaded, the same as when there is no SMS ability.
     */
    public static final String EXTRA_HAS_MEDIA = "extra_has_media";

    /************* Common Data ***********/
    private final String TAG = "ChooseUserActivity";
    /**
     * What codes for mHandler: 0 follows the contacts load, and 1 follows the friends load, which
     * also ends the progress dialog.
     */
    private final int MESSAGE_GET_ALL_CONTACTS = 0;
    private final int MESSAGE_GET_ALL_FRIENDS = 1;
    /**
     * Upper bound on chosen entries of type 2. Friends are not counted, and going over it blocks
     * the send.
     */
    private final int CONTACTS_MAX_COUNT = 500;

    /************* UI ***********/
    private Button mChooseCountTV;
    private TextView titleTxt;
    /************* Adapter ***********/
    private ContactFriendCommonAdapter mAdapter;
    /************* logic ***********/
    private ContactManager mContactManager;
    private PhotoLoader mContactPhotoLoader;// 联系人头像加载
    private PhotoLoader mFriendPhotoLoader;// 沃邮and联沐好友头像加载

    /**
     * Combined list behind the view: contacts from the manager first, with friends from the cursor
     * appended after them. It stays null until the first load event arrives.
     */
    private List<ContactFriendCommon> commonList; // 通讯录！！
    /**
     * Entries passed in through EXTRA_FILTER_LIST and matched against commonList to preselect
     * rows. It is null when the extra is absent.
     */
    private List<ContactFriendCommon> filerList;// 过滤人员名单（已代入）

    /**
     * Kept in step by hand with the adapter's selection. The bottom button only proceeds when this
     * is above zero.
     */
    private int mChooseCount; // 选中数量
    private ProgressDialog mProDialog;
    private boolean hasSmAbility = false;// 是否支持手机短信/彩信
    private boolean hasMedia = false;// 是否发送多媒体数据
    /**
     * ChatType extra. The value 6 changes the title and makes the bottom button start the send
     * screen with sharedMsg instead of returning a result.
     */
    private int sendType;

    private MessageModel sharedMsg;
    private int sharedFrom;

    /**
     * A no-arg Handler binds to the looper of the thread that builds the activity, so the list and
     * view updates below run there rather than on whatever thread raised the contact event.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_GET_ALL_CONTACTS:
                Log.debug(TAG, "=== get all contact =====");
                // Contacts are taken first and only then is the friend load started, so the
                // friends callback appends to this list instead of creating it.
                commonList = mContactManager.getContactFriendCommonList();
                mContactManager.initFriendList();
                break;
            case MESSAGE_GET_ALL_FRIENDS:
                Log.debug(TAG, "=== get all friends =====");
                updateView(commonList);
                // Preselection matches against the full list, so it runs after updateView, and its
                // count replaces mChooseCount.
                mChooseCount = mAdapter.updateSelector(filerList);
                setChooseCountButtonText();
                if (mProDialog != null && mProDialog.isShowing()) {
                    mProDialog.dismiss();
                    // Set to null so a later pass skips the dismiss.
                    mProDialog = null;
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.myfriend_add_member_to_section);
        initView();
        hasSmAbility = getIntent().getBooleanExtra("hasSmAbility", false);
        hasMedia = getIntent().getBooleanExtra(EXTRA_HAS_MEDIA, false);
        // This is an unchecked cast. The value is null when the caller passed no filter list.
        filerList = (List<ContactFriendCommon>) getIntent().getSerializableExtra(
                EXTRA_FILTER_LIST);
        Log.debug(TAG, "hasSmAbility==> " + hasSmAbility);
        mContactManager = ContactManager.getInstance();
        mContactManager.registerEventListener(this);
        mProDialog = new ProgressDialog(this);
        mProDialog.setMessage(getResources().getString(R.string.reading_contact_list));
        mProDialog.setCancelable(false);
        mProDialog.show();
        // Without SMS ability, or when media is being sent, only friends are offered. Otherwise
        // contacts load first and the friend load follows from the handler.
        if (!hasSmAbility || hasMedia) {
            mContactManager.initFriendList();
        } else {
            mContactManager.initContactFriendCommon();
        }
        sendType = getIntent().getIntExtra("ChatType", 0);
        if (sendType == 6) {
            sharedFrom = getIntent().getIntExtra("sharedForm", 1);
            sharedMsg = (MessageModel) getIntent().getSerializableExtra("sharedMessage");
            titleTxt.setText(R.string.together_send_share_title);
        }

        mAdapter = new ContactFriendCommonAdapter();
        mContactPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52,
                1, null);
        mFriendPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon, 52, 52,
                2, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both photo loaders are paused only while the list is flinging and resumed in the idle
        // and touch-scroll states.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mContactPhotoLoader.pause();
            mFriendPhotoLoader.pause();
        } else {
            mContactPhotoLoader.resume();
            mFriendPhotoLoader.resume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mContactPhotoLoader.stop();
        mFriendPhotoLoader.stop();
        // Unregistering stops further contact events from reaching this finished activity.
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

    private void initView() {
        Button titleLeftBtn = (Button) findViewById(R.id.left_button);
        Button titleRightBtn = (Button) findViewById(R.id.right_button);
        mListView = (ListView) findViewById(R.id.listview);
        mChooseCountTV = (Button) findViewById(R.id.bottom_button);
        titleTxt = (TextView) findViewById(R.id.title);

        titleRightBtn.setVisibility(View.VISIBLE);
        titleTxt.setText(R.string.together_send_choice_user);
        titleRightBtn.setText(R.string.choose_all);
        // mChooseCount is still 0 here, so the button starts with a zero count.
        setChooseCountButtonText();

        titleLeftBtn.setOnClickListener(this);
        titleRightBtn.setOnClickListener(this);
        mChooseCountTV.setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> vParent, View vItem, int iItemIndex, long lItemId) {
                if (mAdapter == null) {
                    return;
                }
                // Only the tapped row's checkbox is redrawn here. The adapter has already flipped
                // the state and refreshed the count.
                boolean bStatus = mAdapter.changeItem(iItemIndex);
                ImageView mChoose = (ImageView) vItem.findViewById(R.id.friend_choose);
                mChoose.setImageResource(bStatus ? R.drawable.choose_member_checkbox_selected
                        : R.drawable.choose_member_checkbox_normal);
            }
        });
    }

    private void setChooseCountButtonText() {
        mChooseCountTV.setText(getResources().getString(R.string.choose_count_add, mChooseCount));
        mChooseCountTV.setBackgroundResource(R.drawable.btn_yellow);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_button) {
            onBackPressed();
        } else if (v.getId() == R.id.right_button) {
            // This does nothing until a load event has filled commonList. Toggling select all sets
            // the count to the whole list size or to zero and flips the button label to match.
            if (commonList != null) {
                if (mAdapter.chooseAll()) {
                    ((TextView) v).setText(R.string.dischoose_all);
                    mChooseCount = commonList.size();
                } else {
                    ((TextView) v).setText(R.string.choose_all);
                    mChooseCount = 0;
                }
                setChooseCountButtonText();
            }
        } else if (v.getId() == R.id.bottom_button) {
            // Null means the local-contact limit was exceeded, and that check comes before the
            // zero-count check.
            List<ContactFriendCommon> checkedList = getFilterContactInfoList(commonList);
            if (checkedList == null) {
                Toast.makeText(
                        this,
                        getResources().getString(
                                R.string.together_send_selected_contact_count_more, 500),
                        Toast.LENGTH_SHORT).show();
            } else if (mChooseCount > 0) {
                Intent intent;
                // Both branches carry the chosen list and the SMS flag. The shared branch also
                // starts TogetherSendChatActivity with the shared message and its origin, while
                // the other hands the intent back to the caller as the result.
                if (sendType == 6) {
                    intent = TogetherSendChatActivity
                            .getConversationIntent(this, 3);
                    intent.putExtra("hasSmAbility", hasSmAbility);
                    intent.putExtra(EXTRA_FILTER_LIST, (Serializable) checkedList);
                    intent.putExtra("isNewTogetherSend", true);
                    intent.putExtra("sharedMessage", sharedMsg);
                    intent.putExtra("sharedForm", sharedFrom);
                    startActivity(intent);
                    finish();
                } else {
                    intent = TogetherSendChatActivity
                            .getConversationIntent(this, 3);
                    intent.putExtra("hasSmAbility", hasSmAbility);
                    intent.putExtra(EXTRA_FILTER_LIST, (Serializable) checkedList);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.together_send_choice_user_alert, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Walks the full list, not the filtered display list, and keeps the entries the adapter
     * reports as chosen. It returns an empty list when the input is null. It returns null when
     * more than CONTACTS_MAX_COUNT chosen entries are of type 2, since friends never count. For
     * example, 501 chosen contacts plus 3 friends gives null, while 500 contacts plus 3 friends
     * returns 503 entries.
     */
    private List<ContactFriendCommon> getFilterContactInfoList(
            List<ContactFriendCommon> allContactInfoList) {
        List<ContactFriendCommon> contactInfoList = new ArrayList<ContactFriendCommon>();
        if (allContactInfoList != null) {
            contactInfoList = new ArrayList<ContactFriendCommon>();
            int contactsCount = 0;
            for (ContactFriendCommon contactInfo : allContactInfoList) {
                if (mAdapter.isChoosed(contactInfo)) {
                    contactInfoList.add(contactInfo);
                    // 类型 2 为本地通讯录联系人
                    if (contactInfo.getType() == 2) {
                        contactsCount++;
                    }
                }
            }
            if (contactsCount > CONTACTS_MAX_COUNT) {
                return null;
            }
        }
        return contactInfoList;
    }

    // 获取通讯录的回调
    @Override
    public void onContactEvent(ContactEvent event, ContactEventResult result,
            Map<String, Object> params) {
        Log.debug(TAG, "onContactEvent: " + event);
        // The contacts event only signals, and the list is fetched later in the handler. The
        // friends event reads its cursor right here.
        if (event == ContactEvent.GetAllConatctFriendCommons) {
            mHandler.sendEmptyMessage(MESSAGE_GET_ALL_CONTACTS);
        } else if (event == ContactEvent.GetAllFriends) {
            Cursor cursor = (Cursor) params.get("allFriendsCursor");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // The list is created here when the friends-only path ran, because no contacts
                    // event filled it.
                    if (commonList == null) {
                        commonList = new ArrayList<ContactFriendCommon>();
                    }
                    Log.debug(TAG, "=== onContactEvent, friendList ===");
                    while (!cursor.isAfterLast()) {
                        ContactFriendCommon info = parseCursorToContactFriendCommon(cursor);
                        commonList.add(info);
                        cursor.moveToNext();
                    }
                }
            } finally {
                // Runs even for a null or empty cursor, so the view is always filled and the
                // dialog dismissed.
                DatabaseHelper.closeCursor(cursor);
                mHandler.sendEmptyMessage(MESSAGE_GET_ALL_FRIENDS);
            }
        }
    }

    /**
     * Builds a friend of type 1 from the current cursor row without moving the cursor. The display
     * name falls back from memoName to nickName to friendUserId: an empty memo with a nickname
     * gives the nickname, and both empty gives the id.
     */
    private ContactFriendCommon parseCursorToContactFriendCommon(Cursor cursor) {
        ContactFriendCommon info = new ContactFriendCommon();
        info.setType(1);
        String tempFriendUserId = cursor.getString(cursor
                .getColumnIndex("friendUserId"));
        info.setFriendUserId(tempFriendUserId);
        String tempMemoName = cursor.getString(cursor.getColumnIndex("memoName"));
        String tempNickName = cursor.getString(cursor.getColumnIndex("nickName"));
        String tempDisplayName = tempFriendUserId;
        if (!StringUtil.isNullOrEmpty(tempMemoName)) {
            tempDisplayName = tempMemoName;
        } else if (!StringUtil.isNullOrEmpty(tempNickName)) {
            tempDisplayName = tempNickName;
        }
        info.setMobileNum(cursor.getString(cursor.getColumnIndex("bindedMobile")));
        // The photo columns are optional. getColumnIndex returns -1 when the cursor lacks one, and
        // that field is then left unset.
        int photoIndex = cursor.getColumnIndex("faceBytes");
        if (photoIndex != -1) {
            info.setPhotoBytes(cursor.getBlob(photoIndex));
        }
        photoIndex = cursor.getColumnIndex("faceUrl");
        if (photoIndex != -1) {
            info.setFaceUrl(cursor.getString(photoIndex));
        }
        info.setDisplayName(tempDisplayName);
        info.setSignature(cursor.getString(cursor.getColumnIndex("signature")));
        return info;
    }

    /**
     * The selection is stored as exceptions to isChooseAll: an entry is chosen when its map value
     * is true XOR the flag. Select all flips the flag and clears the map, so every row changes at
     * once. HashMap lookups rely on ContactFriendCommon's equals and hashCode.
     */
    private class ContactFriendCommonAdapter extends QuickAdapter {

        private boolean isChooseAll;
        private final Map<ContactFriendCommon, Boolean> mChooseMap = new HashMap<ContactFriendCommon, Boolean>();

        /**
         * Marks the first entry in commonList that each filter entry matches on type, contact LUID
         * and friend user id, and counts the matches. It returns 0 if either list is null. Writing
         * true selects the entry only while isChooseAll is false, as it is at load time.
         */
        public int updateSelector(List<ContactFriendCommon> fList) {
            int iCount = 0;
            if (fList == null || commonList == null) {
                return iCount;
            }
            for (ContactFriendCommon selectorInfo : fList) {
                for (ContactFriendCommon contactInfo : commonList) {
                    if (selectorInfo.getType() == contactInfo.getType()
                        && StringUtil.equals(selectorInfo.getContactLUID(), contactInfo.getContactLUID())
                                && StringUtil.equals(selectorInfo.getFriendUserId(),
                                        contactInfo.getFriendUserId())) {
                        mChooseMap.put(contactInfo, true);
                        ++iCount;
                        break;
                    }
                }
            }
            return iCount;
        }

        /**
         * The position indexes the display list, which may be filtered. Storing isChooseAll XOR
         * the new state makes isChoosed return that state. With select all on, unchoosing stores
         * true, and true XOR true gives false.
         */
        public boolean changeItem(int iItemIndex) {
            ContactFriendCommon objItem = (ContactFriendCommon) mAdapter.getDisplayList().get(
                    iItemIndex);
            boolean chooseStatus = !isChoosed(objItem);
            mChooseMap.put(objItem, isChooseAll ^ chooseStatus);
            mChooseCount = chooseStatus ? ++mChooseCount : --mChooseCount;
            setChooseCountButtonText();
            return chooseStatus;
        }

        public boolean isChoosed(ContactFriendCommon info) {
            // A missing key counts as false. With the flag off, unmarked entries are unchosen;
            // with it on, they are chosen.
            return (mChooseMap.containsKey(info) && mChooseMap.get(info)) ^ isChooseAll;
        }

        public boolean chooseAll() {
            isChooseAll = !isChooseAll;
            // Clearing the map drops individual toggles so the flip applies to every row.
            // notifyDataSetChanged redraws the visible checkboxes.
            mChooseMap.clear();
            notifyDataSetChanged();
            return isChooseAll;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ContactFriendCommon commonObj = (ContactFriendCommon) getDisplayList().get(position);
            ContactFriendCommonViewHolder holder;
            // A row is inflated only when none is recycled, and recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LinearLayout.inflate(getBelongedActivity(),
                        R.layout.myfriend_friend_items, null);
                convertView.findViewById(R.id.friend_item).setVisibility(View.GONE);
                holder = new ContactFriendCommonViewHolder();
                holder.mPhoto = (ImageView) convertView.findViewById(R.id.photo);
                holder.mFriendFlag = (ImageView) convertView.findViewById(R.id.friend_flag);
                holder.mDisplayName = (TextView) convertView.findViewById(R.id.display_name);
                holder.mSignature = (TextView) convertView.findViewById(R.id.friend_signature);
                holder.mChoose = (ImageView) convertView.findViewById(R.id.friend_choose);
                holder.mIdItemView = convertView.findViewById(R.id.friend_item);
                convertView.setTag(holder);
            } else {
                holder = (ContactFriendCommonViewHolder) convertView.getTag();
            }
            holder.mDisplayName.setText(commonObj.getDisplayName());
            holder.mSignature.setText(commonObj.getSignature());
            holder.mChoose.setVisibility(View.VISIBLE);
            // The checkbox is set on every bind so that a recycled row does not keep an earlier
            // row's state.
            holder.mChoose.setImageResource(isChoosed(commonObj) ? R.drawable.choose_member_checkbox_selected
                    : R.drawable.choose_member_checkbox_normal);
            holder.mIdItemView.setVisibility(View.GONE);

            // 类型 1 为好友，其余为本地联系人
            if (1 == commonObj.getType()) {
                holder.mFriendFlag.setVisibility(View.VISIBLE);
                holder.mPhoto.setTag(2);
                // Friend photos are keyed by the user id parsed as a long, so a non-numeric
                // friendUserId throws NumberFormatException. Contacts use their photo id instead.
                mFriendPhotoLoader.loadPhoto(holder.mPhoto,
                        Long.parseLong(commonObj.getFriendUserId()));
            } else {
                holder.mFriendFlag.setVisibility(View.GONE);
                holder.mPhoto.setTag(1);
                mContactPhotoLoader.loadPhoto(holder.mPhoto, commonObj.getPhotoId());
            }
            return convertView;
        }

        @Override
        public boolean isMatched(Object obj, String key) {
            // The search key is matched against the name, user id, mobile number and signature.
            // Display items of any other type never match.
            if (obj instanceof ContactFriendCommon) {
                ContactFriendCommon contact = (ContactFriendCommon) obj;
                return Match.match(key, contact.getDisplayName(), contact.getFriendUserId(),
                        contact.getMobileNum(), contact.getSignature());
            } else {
                return false;
            }
        }
    }

    /**
     * Holds a row's child views so that getItemView looks them up only once per inflated row.
     */
    public static class ContactFriendCommonViewHolder {
        private TextView mDisplayName;
        private TextView mSignature;
        private ImageView mPhoto;
        private ImageView mChoose;
        private ImageView mFriendFlag;
        private View mIdItemView;
    }
}
