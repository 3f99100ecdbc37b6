/*
 * Shows the phone contacts as a sectioned, searchable list with a letter index; tapping a contact
 * opens its details, and contacts with a phone number can be invited. onResume asks ContactManager
 * to load data, and this activity, registered as its listener, reloads once contact user ids
 * arrive. On GetAllContacts it posts a message so the main-thread handler reads the local list and
 * calls updateView. generateDisplayList turns that list into header strings followed by contacts,
 * and ContactListAdapter draws each contact row and matches search keywords. Photo loading is
 * paused during flings and in onPause, and stopped in onDestroy.
 */
package com.evberia.woyou.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.http.Response;
import com.evberia.woyou.logic.contact.ContactEventListener;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.logic.contact.PhotoLoader;
import com.evberia.woyou.logic.friend.ContactInfoManager;
import com.evberia.woyou.logic.model.BaseContactModel;
import com.evberia.woyou.logic.model.PhoneContactIndexModel;
import com.evberia.woyou.ui.basic.QuickActivity;
import com.evberia.woyou.ui.basic.QuickAdapter;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.Match;
import com.evberia.woyou.utils.StringUtil;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Contacts
 */
public class ContactActivity extends QuickActivity implements
        ContactEventListener {

    /**
     * Section header placed in the display list ahead of WoYou users and friends; the adapter also
     * checks for it when choosing view types.
     */
    public static final String HAS_WOYOU_FLAG = "沃";

    private final String TAG = "ContactActivity";
    private ContactManager mContactManager;
    private ContactListAdapter mAdapter;
    private List<PhoneContactIndexModel> mContacts;
    private PhotoLoader mPhotoLoader;
    private Handler mHandler;
    /**
     * The only message the handler acts on; onDestroy removes it so that no list update runs after
     * the activity is gone.
     */
    private final int MESSAGE_GET_ALL_CONTACTS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.component_quick);
        mListView = (ListView) findViewById(R.id.listview);
        // Created without a Looper on the thread running onCreate, so handleMessage, and the list
        // update with it, runs on the main thread even if the event callback arrives on another
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MESSAGE_GET_ALL_CONTACTS:
                    Log.debug(TAG, "===获取到所有联系人=====");
                    // The list is read from the manager rather than from the event params and kept
                    // in mContacts for generateDisplayList.
                    mContacts = mContactManager.getLocalContactsList();
                    updateView(mContacts);
                    break;
                default:
                    break;                }
                super.handleMessage(msg);
            }
        };
        mContactManager = ContactManager.getInstance();
        mContactManager.registerEventListener(this);

        mAdapter = new ContactListAdapter();
        mPhotoLoader = new PhotoLoader(this, R.drawable.default_contact_icon,
                52, 52, 1, null);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> vParent, View vItem,
                    int iItemIndex, long lItemId) {
                // iItemIndex indexes the adapter's display list directly, and the cast assumes the
                // tapped entry is a contact rather than a header string.
                PhoneContactIndexModel contactBean = (PhoneContactIndexModel) mAdapter
                        .getDisplayList().get(iItemIndex);

                Intent intent = new Intent(mAdapter.getBelongedActivity(),
                        ContactDetailsActivity.class);
                // 暂定0为结构体为PCM，1为WY
                int mode = 0;
                String woyouId = contactBean.getContactUserId();
                // A blacklisted id gets mode 4 and no bundle, so the details screen receives only
                // the mode and the id; every other contact also sends its whole bean, with mode 0
                // or 1.
                if (new ContactInfoManager().checkIsBlack(woyouId)) {
                    mode = 4;
                } else {
                    Bundle mBundle = new Bundle();
                    if (contactBean.isWoYou()) {
                        mode = 1;
                    }
                    mBundle.putSerializable("bundle_contact_bean", contactBean);
                    intent.putExtras(mBundle);
                }
                intent.putExtra("contact_mode", mode);
                intent.putExtra("friend_woyou_id", woyouId);
                mAdapter.getBelongedActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Photo loading is held off during a fling and resumed for every other scroll state.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            mPhotoLoader.pause();
        } else {
            mPhotoLoader.resume();
        }
    }

    @Override
    protected String[] getLetterArray() {
        // Gives 29 index entries: search, the WoYou entry, A to Z and #. The last 27 are the
        // letters contactListForDisplay assigns to other contacts.
        String strHasWoyou = getResources().getString(R.string.wo);
        String strSearch = getResources().getString(R.string.search_quick);
        return new String[] { strSearch, strHasWoyou, "A", "B", "C", "D", "E",
                "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
                "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPhotoLoader.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Data is requested again on every resume; the list itself is refreshed later, when the
        // GetAllContacts event reaches the handler.
        mContactManager.initData();
        mPhotoLoader.resume();
    }

    @Override
    protected void onDestroy() {
        // The listener is unregistered first so that no further events post to the handler; any
        // queued message is then dropped before the photo loader stops.
        mContactManager.unregisterEventListener(this);
        mHandler.removeMessages(MESSAGE_GET_ALL_CONTACTS);
        mPhotoLoader.stop();
        super.onDestroy();
    }

    @Override
    public void onContactEvent(ContactEvent event, ContactEventResult result,
            Map<String, Object> params) {
        // A successful GetContactUserIds triggers another initData, while GetAllContacts with any
        // result is handed to the main thread.
        if (event == ContactEvent.GetContactUserIds
                && result == ContactEventResult.Succeed) {
            mContactManager.initData();
        } else if (event == ContactEvent.GetAllContacts) {
            mHandler.sendEmptyMessage(MESSAGE_GET_ALL_CONTACTS);
        }
    }

    @Override
    protected QuickAdapter getQuickAdapter() {
        return mAdapter;
    }

    @Override
    protected List<Object> generateDisplayList(
            List<? extends BaseContactModel> list) {
        // The list argument is ignored: the display list is always built from mContacts, which the
        // handler last set.
        return contactListForDisplay(mContacts);
    }

    /**
     * Builds one flat list in which each header string appears once, before the first contact of
     * its group, and every contact follows it. Each contact lands after whatever was added last,
     * so groups stay together only if the input is already ordered by group.
     */
    private List<Object> contactListForDisplay(
            List<? extends BaseContactModel> list) {
        List<Object> result = new ArrayList<Object>();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                PhoneContactIndexModel model = (PhoneContactIndexModel) list
                        .get(i);
                // WoYou users and friends all go under the single HAS_WOYOU_FLAG header, whatever
                // their name.
                if (model.isWoYou() || model.isMyFriend()) {
                    if (!result.contains(HAS_WOYOU_FLAG)) {
                        result.add(HAS_WOYOU_FLAG);
                    }

                } else {
                    if (!StringUtil.isNullOrEmpty(model.getSimplePinyin())) {
                        // The header letter is the first pinyin character in upper case:
                        // "zhangsan" gives Z and "123" gives #. With empty pinyin the model keeps
                        // whatever head letter it already had.
                        char ch = model.getSimplePinyin().toUpperCase()
                                .charAt(0);
                        if (ch > 'Z' || ch < 'A') {
                            ch = '#';
                        }
                        model.setNameHeadLetter(String.valueOf(ch));
                    }

                    if (!result.contains(model.getNameHeadLetter())) {
                        result.add(model.getNameHeadLetter());
                    }
                }

                result.add(model);
            }
        }
        return result;
    }

    @Override
    public void onResult(int action, Response response) {
        if (response.getResponseCode() == Response.ResponseCode.Succeed) {
            // Only action 40 gets a success toast; any failed response shows the network error
            // toast, whatever the action.
            if (action == 40) {
                showToast(R.string.invite_success);
            }
        } else {
            showToast(R.string.error_code_network_error);
        }
        super.onResult(action, response);
    }

    private static class ViewHolder {
        private ImageView headImage;
        private ImageView woyouStatus;
        private TextView name;
        private TextView signatrue;
        private TextView addStatus;
        private ImageView addImage;
        private Button inviteButton;
    }

    private class ContactListAdapter extends QuickAdapter {

        private final String TAG = "ContactListAdapter";
        /**
         * View type count returned when the display list has no WoYou header.
         */
        private static final int NO_WOYOU_VIEW_COUNT = 2;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }

        @Override
        public View getItemView(int position, View convertView,
                ViewGroup parent) {
            final PhoneContactIndexModel contactBean = (PhoneContactIndexModel) getDisplayList()
                    .get(position);

            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LinearLayout.inflate(getBelongedActivity(),
                        R.layout.contact_list_row, null);
                mViewHolder = new ViewHolder();
                mViewHolder.headImage = (ImageView) convertView
                        .findViewById(R.id.head);
                mViewHolder.woyouStatus = (ImageView) convertView
                        .findViewById(R.id.woyou_status);
                mViewHolder.name = (TextView) convertView
                        .findViewById(R.id.name);
                mViewHolder.signatrue = (TextView) convertView
                        .findViewById(R.id.signature);
                // The signature view is hidden once, at inflation, and nothing below shows it, so
                // it stays hidden on recycled rows too.
                mViewHolder.signatrue.setVisibility(View.GONE);
                mViewHolder.addStatus = (TextView) convertView
                        .findViewById(R.id.add_status);
                mViewHolder.addImage = (ImageView) convertView
                        .findViewById(R.id.add_image);
                mViewHolder.inviteButton = (Button) convertView
                        .findViewById(R.id.invite_button);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // Photos go through the shared loader, which the activity pauses during flings and in
            // onPause.
            mPhotoLoader.loadPhoto(mViewHolder.headImage,
                    contactBean.getPhotoId());

            mViewHolder.name.setText(contactBean.getDisplayName());

            // Every branch sets all the status views because a recycled row may still carry the
            // visibility of another kind of contact. Plain phone contacts show the invite button
            // only with at least one phone number, and friends show just the WoYou mark. WoYou
            // users who are not friends also show the add status and the add image.
            if (!contactBean.isWoYou() && !contactBean.isMyFriend()) {

                mViewHolder.woyouStatus.setVisibility(View.GONE);
                mViewHolder.addStatus.setVisibility(View.GONE);
                mViewHolder.addImage.setVisibility(View.GONE);

                if (contactBean.getHasPhoneNumber() > 0) {
                    mViewHolder.inviteButton.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.inviteButton.setVisibility(View.GONE);
                }
            } else {
                mViewHolder.woyouStatus.setVisibility(View.VISIBLE);
                if (contactBean.isMyFriend()) {
                    mViewHolder.addStatus.setVisibility(View.GONE);
                    mViewHolder.addImage.setVisibility(View.GONE);
                    mViewHolder.inviteButton.setVisibility(View.GONE);
                } else {
                    mViewHolder.addStatus.setVisibility(View.VISIBLE);
                    mViewHolder.addImage.setVisibility(View.VISIBLE);
                    mViewHolder.inviteButton.setVisibility(View.GONE);
                }
            }

            // A new listener is attached on each bind so the click uses this row's contact, not
            // the one the recycled view showed before. The phone numbers are copied into a fresh
            // list before they go to InviteUtil.
            mViewHolder.inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.debug(TAG, "=====邀请好友====");
                    List<String> numbers = new ArrayList<String>();
                    numbers.addAll(contactBean.getPhoneNumbers());
                    String name = contactBean.getDisplayName();
                    new InviteUtil().invite(ContactActivity.this, name, numbers,true,true);
                }
            });

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // A null list, or one holding the WoYou header, uses the parent's count; any other
            // list uses NO_WOYOU_VIEW_COUNT.
            return getDisplayList() == null
                    || getDisplayList().contains(HAS_WOYOU_FLAG) ? super
                    .getViewTypeCount() : NO_WOYOU_VIEW_COUNT;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 gets type 0 while the WoYou header is in the list; every other case uses
            // the parent's type.
            return position == 0 && getDisplayList() != null
                    && getDisplayList().contains(HAS_WOYOU_FLAG) ? 0 : super
                    .getItemViewType(position);
        }

        @Override
        public boolean isMatched(Object obj, String keyWords) {
            boolean ret = false;
            if (obj instanceof PhoneContactIndexModel) {
                PhoneContactIndexModel contactBean = (PhoneContactIndexModel) obj;
                // Whitespace is stripped from the display name before matching, so "Li Ming" is
                // compared as "LiMing"; the signature, LUID and user id are passed as well.
                ret = Match.match(keyWords, contactBean.getDisplayName()
                        .replaceAll("\\s*", ""), contactBean.getSignature(),
                        contactBean.getContactLUID(),
                        contactBean.getContactUserId());
            }
            return ret;
        }
    }

    @Override
    public void onBackPressed() {
        // Back calls backToHome instead of the default behaviour.
        backToHome();
    }
}
