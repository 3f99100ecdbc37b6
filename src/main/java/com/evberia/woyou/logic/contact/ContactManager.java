package com.evberia.woyou.logic.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.ContactFriendCommon;
import com.evberia.woyou.logic.model.PhoneContactIndexModel;
import com.evberia.woyou.ui.basic.BaseContactUtil;
import com.evberia.woyou.ui.contact.ContactUtils;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.HttpUtil;
import com.evberia.woyou.utils.JSONUtil;
import com.evberia.woyou.utils.LockFactory;
import com.evberia.woyou.utils.Log;
import com.evberia.woyou.utils.QuotedPrintable;
import com.evberia.woyou.utils.StringUtil;
import com.evberia.woyou.utils.Utf8;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactManager implements ContactEventListener {
    private static final String TAG = "ContactManager";

    private static ContactManager mInstance;
    private List<ContactEventListener> listeners = new ArrayList<ContactEventListener>();
    private Object mLock = LockFactory.getLock();
    private List<PhoneContactIndexModel> mContacts;
    private List<ContactFriendCommon> mContactList, mInviteContactList;
    private LoadDataThread mLoadDataThread;
    private Handler mLoadDataThreadHanler;
    private static final int MESSAGE_GET_CONTACTS = 0;
    private static final int MESSAGE_GET_CONTACT_FRIEND_COMMONS = 2;
    private static final int MESSAGE_GET_FRIEND_LIST = 3;

    public static final String GOT_ALLCONTACTS = "GOT_ALLCONTACTS";
    public static final String ALL_FRIENDS_CURSOR = "allFriendsCursor";
    private static final String SELECTION_BY_SYSID = "userSysId=?";
    public static final String GOT_PHOTO = "GOT_PHOTO";

    private HashMap<String, String[]> dbContactMap;
    private static final int ALTERNATE_MAX_SIZE = 5;

    private String simContact = "SIM";
    private static final String SIM_QUERY_SELECTION = "deleted=0 AND LOWER(account_name) LIKE '%sim%'";

    private Context mContext;
    private ContentResolver mContentResolver;

    private static final int CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL = 1;
    private static final int CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_PHONE = 2;
    private static final int CONTACT_USER_FRIEND_PRIVACY_NOT_ALLOW = 3;

    private static final int CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_BINDED = 4;

    private static final int CONTACT_USER_AUTO_CONFIRM_NO = 1;
    private PhoneContactIndexModel mPhoneContactIndexModel;

    private static final String[] CONTENT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.HAS_PHONE_NUMBER
    };

    private static final int CONTACT_ID_INDEX = 0;
    private static final int DISPLAY_NAME_INDEX = 1;
    private static final int PHOTO_ID_INDEX = 2;
    private static final int HAS_PHONE_NUMBRE = 3;
    private static final int MESSAGE_CONTACT_CHANGE = 6;

    private Handler mContactObserverHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_CONTACT_CHANGE:
                    Log.verbose(TAG, "联系人变更，接受到延时消息启动AsyncTask");
                    uploadModifyContacts();
                    break;
            }
        };
    };

    private ContentObserver mContactsObserver;
    private static final int UPLOAD_MODIFY_CONTACTS_DELAY = 6 * 1000;
    private static final String UPLOAD_QUERY_SELECTION;
    private static final String[] UPLOAD_QUERY_PROJECTION = {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Email.ADDRESS,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME
    };

    private static final String[] SIM_QUERY_PROJECTION = {
            ContactsContract.RawContacts.CONTACT_ID
    };
    static {
        StringBuilder buf = new StringBuilder();
        buf.append(ContactsContract.Data.MIMETYPE);
        buf.append(" IN ('");
        buf.append(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        buf.append("','");
        buf.append(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        buf.append("','");
        buf.append(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        buf.append("') AND ");
        buf.append(ContactsContract.Data.DELETED);
        buf.append("=0");
        UPLOAD_QUERY_SELECTION = buf.toString();
    }
    private UploadContactsAsyncTask mUploadContactsTask;

    /**
     * The loader thread is started and its handler fetched here. getHandler blocks until the
     * looper exists, so mLoadDataThreadHanler is ready before any sendMessage.
     */
    private ContactManager() {
        if (mLoadDataThread == null) {
            mLoadDataThread = new LoadDataThread(TAG);
            mLoadDataThread.start();
            mLoadDataThreadHanler = mLoadDataThread.getHandler();
        }

        mContext = WoYouApp.getContext();
        mContentResolver = mContext.getContentResolver();
        // Each change posts MESSAGE_CONTACT_CHANGE again with a six second delay. The handler is
        // bound to the thread that first calls getInstance.
        mContactsObserver = new ContentObserver(mContactObserverHandler) {
            @Override
            public void onChange(boolean selfChange) {
                Log.verbose(TAG, "联系人变更，延时消息发送");
                mContactObserverHandler.sendEmptyMessageDelayed(MESSAGE_CONTACT_CHANGE,
                        UPLOAD_MODIFY_CONTACTS_DELAY);
            }
        };
        // Only the phone data URI is watched, without descendants. Edits that touch only names or
        // emails may not trigger an upload.
        mContentResolver.registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                false, mContactsObserver);
    }

    public static synchronized ContactManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }
        return mInstance;
    }

    public synchronized void initData() {
        sendMessage(MESSAGE_GET_CONTACTS);
    }

    public synchronized void initContactFriendCommon() {
        sendMessage(MESSAGE_GET_CONTACT_FRIEND_COMMONS);
    }

    public synchronized void initFriendList() {
        sendMessage(MESSAGE_GET_FRIEND_LIST);
    }

    public synchronized void sendMessage(int message) {
        Message msg = new Message();
        msg.what = message;
        // Any queued message of the same kind is removed first, so repeated requests made before
        // the loader thread reaches them run only once.
        mLoadDataThreadHanler.removeMessages(message);
        mLoadDataThreadHanler.sendMessage(msg);
    }

    public void registerEventListener(ContactEventListener listener) {
        synchronized (mLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public boolean isMyFriendForPhone(String phone) {
        boolean allow = false;
        if (StringUtil.isNullOrEmpty(phone)) {
            return allow;
        }

        ArrayList<PhoneContactIndexModel> phoneList = new ArrayList<PhoneContactIndexModel>();
        PhoneContactIndexModel[] localPhoneList = getPhoneContacts();

        if (localPhoneList == null || localPhoneList.length == 0) {
            return allow;
        }

        for (PhoneContactIndexModel temp : localPhoneList) {
            PhoneContactIndexModel newLocalPhone = temp;
            phoneList.add(newLocalPhone);
        }

        // A separate LoadDataThread instance is created only to use its helper methods. It is
        // never started, and it fills the shared dbContactMap on the calling thread.
        LoadDataThread loadDataThread = new LoadDataThread("");
        loadDataThread.buildDbContactsInfoMap();

        loadDataThread.addStatusToContacts(phoneList);
        for (PhoneContactIndexModel comparePhone : phoneList) {
            if (null == comparePhone.getPhoneNumbers()) {
                continue;
            }

            // Only the first contact holding the number decides the result.
            if (comparePhone.getPhoneNumbers().contains(phone)) {
                allow = comparePhone.isMyFriend();
                break;
            }
        }

        return allow;
    }

    public void unregisterEventListener(ContactEventListener listener) {
        synchronized (mLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    private PhoneContactIndexModel[] getPhoneContacts() {
        PhoneContactIndexModel[] contacts = null;

        List<String> getSimContactIds = getSimContactId();

        Cursor cursor = mContentResolver.query(ContactsContract.RawContactsEntity.CONTENT_URI, UPLOAD_QUERY_PROJECTION,
                UPLOAD_QUERY_SELECTION, null, null);

        // An empty or missing cursor returns null rather than an empty array. Callers test for
        // both cases.
        if (cursor == null || cursor.getCount() <= 0) {
            if (getSimContactIds != null) {
                getSimContactIds.clear();
            }
            return contacts;
        }

        int contactIdColumn = 0;
        int mimeTypeColumn = 1;
        // All three indexes point at data1, the shared column holding the number, address or name
        // depending on the mimetype.
        int numberIndex = cursor.getColumnIndex("data1");
        int emailIndex = cursor.getColumnIndex("data1");
        int displayIndex = cursor.getColumnIndex("data1");

        PhoneContactIndexModel contact = null;
        String id = null;
        String mimeType;
        Map<String, PhoneContactIndexModel> contactMap = new HashMap<String, PhoneContactIndexModel>();

        while (cursor.moveToNext()) {
            // The raw-contacts entity query gives one row per data item, so several rows can share
            // a contact id. Rows are merged into one model per id.
            id = String.valueOf(cursor.getLong(contactIdColumn));
            if (getSimContactIds != null && getSimContactIds.isEmpty() && getSimContactIds.contains(id)) {
                contact.setSimContact(simContact);
            }
            if (!contactMap.containsKey(id)) {
                contact = new PhoneContactIndexModel();
                contact.setContactLUID(id);
                contact.setContactType(0);
                contactMap.put(id, contact);
            } else {
                contact = contactMap.get(id);
            }

            mimeType = cursor.getString(mimeTypeColumn);
            if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Dashes and a leading +86 are removed before the number is stored, so "+86
                // 138-0000" becomes "138 0000" before trimming. The result is cut to 32
                // characters.
                String number = StringUtil.getTrim(StringUtil.getString(cursor.getString(numberIndex))
                        .replaceAll("(-|^\\+86)", "").trim());

                if (number.length() > 32) {
                    number = number.substring(0, 32);
                }
                contact.addPhoneNumber(number);
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                // Email and display name are limited with StringUtil.trim at 64 and 32 units of
                // UTF-8.
                String email = StringUtil.getString(StringUtil.trim(
                        cursor.getString(emailIndex), "UTF-8", 64));
                contact.addEmailAddr(email);
            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                String displayName = StringUtil.getString(StringUtil.trim(cursor.getString(
                        displayIndex), "UTF-8", 32));
                contact.setDisplayName(displayName);
            }
        }
        ArrayList<PhoneContactIndexModel> beforeWeightUpLoadList = new ArrayList<PhoneContactIndexModel>();
        beforeWeightUpLoadList.addAll(contactMap.values());
        // The filter is run twice, once to size the array and once for its contents. Both runs
        // must give the same number of items for toArray to fill the array exactly.
        contacts = filterContact(beforeWeightUpLoadList).toArray(
                new PhoneContactIndexModel[filterContact(beforeWeightUpLoadList)
                        .size()]);

        cursor.close();

        if (getSimContactIds != null) {
            getSimContactIds.clear();
        }

        return contacts;
    }

    private ArrayList<PhoneContactIndexModel> filterContact(List<PhoneContactIndexModel> contactList) {
        ContactUtils contactUtils = new ContactUtils();
        ArrayList<PhoneContactIndexModel> filterContact = contactUtils.filter(contactList);
        return filterContact;
    }

    private List<PhoneContactIndexModel> getDbContacts() {
        List<PhoneContactIndexModel> contacts = null;

        Cursor cursor = mContentResolver.query(URIField.PHONECONTACTINDEX_URI,
                null, SELECTION_BY_SYSID,
                new String[] {String.valueOf(Config.getInstance().getUserid()) }, null);

        if (cursor != null && cursor.getCount() > 0) {
            contacts = new ArrayList<PhoneContactIndexModel>(cursor.getCount());
            PhoneContactIndexModel contact;
            int idIndex = cursor.getColumnIndex("_ID");
            int contactLUIDIndex = cursor.getColumnIndex("contactLUID");
            int contactGUIDIndex = cursor.getColumnIndex("contactGUID");
            int contactCrcValueIndex = cursor.getColumnIndex("contactCrcValue");
            int contactTypeIndex = cursor.getColumnIndex("contactType");
            int contactSysIdIndex = cursor.getColumnIndex("contactSysId");
            int contactUserIdIndex = cursor.getColumnIndex("contactUserId");

            while (cursor.moveToNext()) {
                contact = new PhoneContactIndexModel();
                contact.setId(cursor.getLong(idIndex));
                contact.setContactLUID(cursor.getString(contactLUIDIndex));
                contact.setContactGUID(cursor.getString(contactGUIDIndex));
                contact.setContactCrcValue(cursor.getString(contactCrcValueIndex));
                contact.setContactType(cursor.getInt(contactTypeIndex));
                contact.setContactSysId(cursor.getString(contactSysIdIndex));
                contact.setContactUserId(cursor.getString(contactUserIdIndex));

                contacts.add(contact);
            }

            cursor.close();
        }
        return contacts;
    }

   private ArrayList<PhoneContactIndexModel>[] getContacts4Upload() {
        PhoneContactIndexModel[] allContacts = getPhoneContacts();
        Log.debug(TAG,
         "Phone contacts count: "
+ (allContacts == null ? 0 : allContacts.length));
        if (allContacts != null && allContacts.length > 0) {
            StringBuilder sb = new StringBuilder();
            Adler32 adler32 = new Adler32();

            String crcValue;
            Set<String> numbers;
            List<String> emails;

            // One StringBuilder is reused for every contact. It is cleared after each checksum so
            // that each value covers only that contact's fields.
            for (PhoneContactIndexModel contact : allContacts) {
                sb.append("^");
                sb.append(Utf8.encode(StringUtil.getString(contact.getDisplayName())));
                sb.append(QuotedPrintable.encode(Utf8.encode(StringUtil.getString(contact
                        .getDisplayName()))));
                sb.append("\r\n");

                numbers = contact.getPhoneNumbers();
                if (numbers != null && !numbers.isEmpty()) {
                    sb.append("^N");
                    for (String number : numbers) {
                        sb.append(number);
                        sb.append("\r\n");
                    }
                }

                emails = contact.getEmailAddrs();
                if (emails != null && !emails.isEmpty()) {
                    sb.append("^E");
                    for (String email : emails) {
                        sb.append(email);
                        sb.append("\r\n");
                    }
                }

                adler32.reset();
                // All encoded bytes go into the checksum. For multi-byte text they are more than
                // sb.length(), the number of chars.
                adler32.update(sb.toString().getBytes());
                // The Adler-32 value is stored as a decimal string. Change is then detected by
                // plain string comparison with the stored contactCrcValue.
                crcValue = String.valueOf(adler32.getValue());
                contact.setContactCrcValue(crcValue);

                sb.delete(0, sb.length());
            }
        }

        List<PhoneContactIndexModel> lastUploadContacts = getDbContacts();

        ArrayList<PhoneContactIndexModel> addedContacts = null;
        ArrayList<PhoneContactIndexModel> updatedContacts = null;
        ArrayList<PhoneContactIndexModel> deleteContacts = null;

        if (allContacts != null && allContacts.length > 0) {
            addedContacts = new ArrayList<PhoneContactIndexModel>();

            // With no previous index, every phone contact counts as added.
            if (lastUploadContacts == null || lastUploadContacts.isEmpty()) {
                addedContacts.addAll(Arrays.asList(allContacts));
            } else {
                updatedContacts = new ArrayList<PhoneContactIndexModel>();
                for (PhoneContactIndexModel contact4Upload : allContacts) {
                    // Phone and stored contacts are matched by contactLUID. A match takes over the
                    // stored GUID, and the stored entry is removed so that only unmatched entries
                    // are left to become deletions.
                    for (PhoneContactIndexModel lastUploadContact : lastUploadContacts) {
                        if (StringUtil.equals(lastUploadContact.getContactLUID(),
                                contact4Upload.getContactLUID())) {
                            if (StringUtil.equals(lastUploadContact.getContactCrcValue(),
                                    contact4Upload.getContactCrcValue())) {
                                // Flag 3 marks an unchanged contact. It is neither added, updated
                                // nor deleted.
                                contact4Upload.setContactModifyFlag(3);
                            } else {
                                contact4Upload.setContactModifyFlag(1);
                                updatedContacts.add(contact4Upload);
                            }

                            contact4Upload.setContactGUID(lastUploadContact.getContactGUID());
                            // Removing inside the for-each is followed at once by break, so the
                            // loop never reads its iterator again after the list changes.
                            lastUploadContacts.remove(lastUploadContact);

                            break;
                        }
                    }

                    // A modify flag still at its default of 0 means no stored LUID matched, so the
                    // contact is new.
                    if (contact4Upload.getContactModifyFlag() == 0) {
                        addedContacts.add(contact4Upload);
                    }
                }
            }
        }

        // Stored entries left after matching have no phone contact any more, and are marked with
        // flag 2 for deletion.
        if (lastUploadContacts != null) {
            deleteContacts = new ArrayList<PhoneContactIndexModel>();
            for (PhoneContactIndexModel lastUploadContact : lastUploadContacts) {
                lastUploadContact.setContactModifyFlag(2);
                deleteContacts.add(lastUploadContact);
            }
        }

        // Debug info
        Log.debug(TAG,
         "Added contacts count: "
+ (addedContacts == null ? 0 : addedContacts.size()));
        Log.debug(TAG,
         "Updated contacts count: "
+ (updatedContacts == null ? 0 : updatedContacts.size()));
        Log.debug(TAG,
         "Delete contacts count: "
+ (deleteContacts == null ? 0 : deleteContacts.size()));

        // Returns null when all three lists are empty or null, so the caller can skip the upload.
        if ((addedContacts != null && addedContacts.size() >= 1)
                || (updatedContacts != null && updatedContacts.size() >= 1)
                || (deleteContacts != null && deleteContacts.size() >= 1))
            return new ArrayList[] {addedContacts, updatedContacts, deleteContacts };

        return null;
    }

    public void uploadModifyContacts() {
        // A running upload is cancelled before a new one starts. cancel(true) only interrupts the
        // work, so the old task may still finish its current request.
        if (mUploadContactsTask != null
                && mUploadContactsTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUploadContactsTask.cancel(true);
        }

        // create and run UploadContactsAsyncTask
        mUploadContactsTask = new UploadContactsAsyncTask();
        mUploadContactsTask.execute();
    }

    public void getContactUserIds() {
        ContactActioner.takeAction(ContactEvent.GetContactUserIds, this, null);
    }

    public List<PhoneContactIndexModel> getLocalContactsList() {
        return mContacts;
    }

    public List<ContactFriendCommon> getContactFriendCommonList() {
        return mContactList;
    }

    public List<ContactFriendCommon> getInviteContactCommonList() {
        List<ContactFriendCommon> isWoYouListId = new ArrayList<ContactFriendCommon>();
        if (mInviteContactList == null || mInviteContactList.isEmpty()) {
            return mInviteContactList;
        }
        // Contacts found in dbContactMap, meaning WoYou users, are removed from the shared invite
        // list itself, not from a copy.
        for (int i = 0; i < mInviteContactList.size(); i++) {
            if (dbContactMap.containsKey(mInviteContactList.get(i).getContactLUID())) {
                isWoYouListId.add(mInviteContactList.get(i));
            }
        }
        mInviteContactList.removeAll(isWoYouListId);
        return mInviteContactList;
    }

    public PhoneContactIndexModel getLocalContactProfile(String id) {
        // The per-contact data path returns rows with data1 and mimetype. The name comes from the
        // structured-name mimetype.
        Uri uri = Uri.parse("content://com.android.contacts/contacts/" + id + "/data");
        PhoneContactIndexModel phoneContactIndexModel = new PhoneContactIndexModel();
        Cursor dataCursor = mContentResolver.query(uri, new String[] {"data1",
                "mimetype" }, null, null, null);
        if (dataCursor != null) {
            phoneContactIndexModel.setContactLUID(id);
            while (dataCursor.moveToNext()) {
                String data = dataCursor.getString(0);
                String type = dataCursor.getString(1);
                if ("vnd.android.cursor.item/name".equals(type)) {
                    phoneContactIndexModel.setDisplayName(data);
                } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
                    phoneContactIndexModel.addPhoneNumber(data);
                } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                    phoneContactIndexModel.addEmailAddr(data);
                }
            }
            dataCursor.close();
        }

        String selection1 = ContactsContract.Contacts._ID + " = ?";
        Cursor cur1 = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.PHOTO_ID }, selection1,
                new String[] {String.valueOf(id) }, null);

        if (null != cur1) {
            if (cur1.getCount() > 0) {
                cur1.moveToFirst();
                phoneContactIndexModel.setPhotoId(cur1.getLong(0));
            }
            cur1.close();
        }

        return phoneContactIndexModel;
    }

    private class LoadDataThread extends HandlerThread {
        private Handler mLoadDataThreadHandler;
        private boolean isLoading;
        private ArrayList<PhoneContactIndexModel> contacts;
        private ArrayList<ContactFriendCommon> contactFriendCommons;
        private String contactInfoSelection = "userSysId=? AND friendSysId=?";
        private String[] contactInfoProjection = {"friendSysId", };

        public LoadDataThread(String name) {
            super(name);
        }

        public synchronized Handler getHandler() {
            initHandler();
            return mLoadDataThreadHandler;
        }

        public void initHandler() {
            if (mLoadDataThreadHandler == null) {
                mLoadDataThreadHandler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        super.handleMessage(msg);
                        switch (msg.what) {
                            case MESSAGE_GET_CONTACTS:
                                // isLoading is set and cleared only on this thread, and
                                // sendMessage drops duplicate queued requests.
                                if (!isLoading) {
                                    Log.debug(TAG, "GET CONTACTS");
                                    isLoading = true;
                                    contacts = getAllContacts();
                                    if (contacts != null) {
                                        ArrayList<PhoneContactIndexModel> afterWeightList = new ArrayList<PhoneContactIndexModel>();
                                        afterWeightList = filterContact(contacts);
                                        buildDbContactsInfoMap();
                                        addStatusToContacts(afterWeightList);
                                        sortContactsList(afterWeightList);
                                        // Readers get a clone, so later changes to this thread's
                                        // working list do not reach mContacts.
                                        mContacts = (ArrayList<PhoneContactIndexModel>)afterWeightList
                                                .clone();
                                    } else {
                                        mContacts = new ArrayList<PhoneContactIndexModel>();
                                    }
                                    Log.debug(TAG,
                                            "GET CONTACTS ====== mContacts" + mContacts.size());
                                    dispatchContactEvent(ContactEvent.GetAllContacts, null, null);
                                    isLoading = false;
                                    Log.debug(TAG, "GET CONTACTS end");
                                }
                                break;
                            case MESSAGE_GET_CONTACT_FRIEND_COMMONS:
                                buildDbContactsInfoMap();
                                contactFriendCommons = getContactFriendCommonList();
                                if (contactFriendCommons != null) {
                                    // mContactList and mInviteContactList are separate clones,
                                    // because getInviteContactCommonList removes entries from the
                                    // invite list in place.
                                    mContactList = (ArrayList<ContactFriendCommon>)contactFriendCommons
                                            .clone();
                                    mInviteContactList = (ArrayList<ContactFriendCommon>)contactFriendCommons
                                            .clone();
                                } else {
                                    if (mContactList != null) {
                                        mContactList.clear();
                                    }
                                    if (mInviteContactList != null) {
                                        mInviteContactList.clear();
                                    }
                                    contactFriendCommons = new ArrayList<ContactFriendCommon>();
                                }

                                dispatchContactEvent(ContactEvent.GetAllConatctFriendCommons, null,
                                        null);
                                break;
                            case MESSAGE_GET_FRIEND_LIST:
                                Cursor cursor = ContactInfoDbAdapter
                                .getInstance(WoYouApp.getContext())
                                .queryAllWithAZCursor(
                                        String.valueOf(Config.getInstance().getUserid()));
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put(ALL_FRIENDS_CURSOR, cursor);
                                dispatchContactEvent(ContactEvent.GetAllFriends, null, params);

                            default:
                                break;
                        }
                    };
                };
            }
        }

        /**
         * Only rows with a contactSysId go into the map, keyed by contactLUID with the values
         * sysId and userId. Contacts without one count as non-WoYou.
         */
        private void buildDbContactsInfoMap() {
            if (dbContactMap == null) {
                dbContactMap = new HashMap<String, String[]>();
            } else {
                dbContactMap.clear();
            }
            List<PhoneContactIndexModel> dbContacts = getDbContacts();

            if (dbContacts != null && !dbContacts.isEmpty()) {
                for (PhoneContactIndexModel dbContact : dbContacts) {
                    if (StringUtil.isNullOrEmpty(dbContact.getContactSysId())) {
                        continue;
                    }
                    dbContactMap.put(dbContact.getContactLUID(),
                            new String[] {
                                    dbContact.getContactSysId(), dbContact.getContactUserId() });
                }
            }
            Log.debug(TAG, "Found " + dbContactMap.size() + " WoYou users");
        }

        /**
         * A WoYou user who is also a friend is marked only as a friend. isWoYou stays false for
         * that contact.
         */
        private void addStatusToContacts(ArrayList<PhoneContactIndexModel> contactsList) {
            for (PhoneContactIndexModel contact : contactsList) {
                if (isWoyouUser(contact)) {
                    if (isMyFriend(contact)) {
                        contact.setMyFriend(true);
                    } else {
                        contact.setWoYou(true);
                    }
                }
            }
        }

        private boolean isWoyouUser(PhoneContactIndexModel contact) {
            boolean isWoyou = false;
            isWoyou = dbContactMap != null && dbContactMap.containsKey(contact.getContactLUID());
            if (isWoyou) {
                String[] contactInfos = dbContactMap.get(contact.getContactLUID());
                contact.setContactSysId(contactInfos[0]);
                contact.setContactUserId(contactInfos[1]);
            }
            return isWoyou;
        }

        private boolean isMyFriend(PhoneContactIndexModel contact) {
            boolean isFriend = false;
            if (dbContactMap != null && dbContactMap.containsKey(contact.getContactLUID())) {
                String contactSysId = dbContactMap.get(contact.getContactLUID())[0];
                Cursor cursor = mContentResolver
                        .query(URIField.CONTACTINFO_URI,
                                contactInfoProjection,
                                contactInfoSelection,
                                new String[] { String.valueOf(Config.getInstance().getUserid()),
                                        contactSysId
                                }, null);
                if (cursor != null) {
                    isFriend = cursor.getCount() > 0;
                    cursor.close();
                } else {
                    isFriend = false;
                }
            }
            return isFriend;
        }

        /**
         * Contacts with no display name are dropped. The rest are sorted, then arranged as WoYou
         * users first, friends next, names starting with a letter, and names whose pinyin starts
         * with a non-letter last.
         */
        private void sortContactsList(ArrayList<PhoneContactIndexModel> contactsList) {
            int size = contactsList.size();
            if (size <= 0) {
                return;
            }
            for (int i = size - 1; i >= 0; i--) {
                if (StringUtil.isNullOrEmpty(contactsList.get(i).getDisplayName())) {
                    contactsList.remove(i);
                }
            }

            size = contactsList.size();
            if (size > 0) {
                BaseContactUtil.sort(contactsList);
                ArrayList<PhoneContactIndexModel> woYouList = new ArrayList<PhoneContactIndexModel>();
                ArrayList<PhoneContactIndexModel> friendList = new ArrayList<PhoneContactIndexModel>();
                ArrayList<PhoneContactIndexModel> notAlphaList = new ArrayList<PhoneContactIndexModel>();

                // The list is walked backwards with add(0, ...), so each group keeps the sorted
                // order while items are removed safely.
                for (int i = size - 1; i >= 0; i--) {
                    PhoneContactIndexModel contact = contactsList.get(i);
                    if (contact.isWoYou()) {
                        woYouList.add(0, contact);
                        contactsList.remove(i);
                    } else if (contact.isMyFriend()) {
                        friendList.add(0, contact);
                        contactsList.remove(i);
                    }
                }

                size = contactsList.size();

                if (size > 0) {
                    for (int i = size - 1; i >= 0; i--) {
                        PhoneContactIndexModel contact = contactsList.get(i);
                        // A contact with no simple pinyin stays in the alphabetic group.
                        if (StringUtil.isNullOrEmpty(contact.getSimplePinyin())) {
                            continue;
                        }
                        char firstChar = contact.getSimplePinyin().toUpperCase().charAt(0);
                        if (firstChar > 'Z' || firstChar < 'A') {
                            notAlphaList.add(0, contact);
                            contactsList.remove(i);
                        }
                    }
                }

                contactsList.addAll(0, friendList);
                contactsList.addAll(0, woYouList);
                contactsList.addAll(notAlphaList);
            }
        }

        private ArrayList<PhoneContactIndexModel> getAllContacts() {
            ArrayList<PhoneContactIndexModel> list = null;

            List<String> getSimContactIds = getSimContactId();

            Cursor cursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    CONTENT_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    list = new ArrayList<PhoneContactIndexModel>();
                    while (cursor.moveToNext()) {
                        PhoneContactIndexModel info = new PhoneContactIndexModel();
                        String id = cursor.getString(CONTACT_ID_INDEX);

                        if (getSimContactIds != null && !getSimContactIds.isEmpty()
                                && getSimContactIds.contains(id)) {
                            info.setSimContact(simContact);
                        }
                        info.setContactLUID(id);
                        String displayName = cursor.getString(DISPLAY_NAME_INDEX);
                        info.setDisplayName(displayName);

                        // Each contact needs its own data query. Only contacts with at least one
                        // phone number are added to the list.
                        mPhoneContactIndexModel = getLocalContactProfile(id);
                        if (null != mPhoneContactIndexModel.getPhoneNumbers()
                                && !mPhoneContactIndexModel.getPhoneNumbers().isEmpty()) {
                            Iterator<String> ite = mPhoneContactIndexModel.getPhoneNumbers()
                                    .iterator();
                            while (ite.hasNext()) {
                                info.addPhoneNumber(ite.next());
                            }

                            if (null != mPhoneContactIndexModel.getEmailAddrs()) {
                                for (String email : mPhoneContactIndexModel.getEmailAddrs()) {
                                    info.addEmailAddr(email);
                                }
                            }

                            info.setPhotoId(cursor.getLong(PHOTO_ID_INDEX));
                            info.setHasPhoneNumber(cursor.getInt(HAS_PHONE_NUMBRE));
                            list.add(info);
                        }
                    }
                }
                cursor.close();
            }

            if (getSimContactIds != null) {
                getSimContactIds.clear();
            }
            return list;
        }

        private ArrayList<ContactFriendCommon> getContactFriendCommonList() {
            ArrayList<ContactFriendCommon> list = null;

            Long start_time = System.currentTimeMillis();
            System.out.println("time start=" + start_time);

            Cursor contactCursor = mContentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);
            long time_end = System.currentTimeMillis() - start_time;
            System.out.println("time end 1=" + time_end);
            if (contactCursor != null) {
                if (contactCursor.getCount() > 0) {
                    list = new ArrayList<ContactFriendCommon>();

                    ContactFriendCommon info;
                    Cursor phonesCursor;
                    String phone;
                    String name;
                    int contactId;
                    long photoId;
                    String phoneTrim;
                    Map<String, String> contactPhoneMap = new HashMap<String, String>();

                    int contactIdIndex = contactCursor.getColumnIndex(ContactsContract.Contacts._ID);
                    int nameIndex = contactCursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    int photoIdIndex = contactCursor
                            .getColumnIndex(ContactsContract.Contacts.PHOTO_ID);

                    while (contactCursor.moveToNext()) {
                        contactId = contactCursor.getInt(contactIdIndex);
                        name = contactCursor.getString(nameIndex);
                        photoId = contactCursor.getLong(photoIdIndex);

                        phonesCursor = mContentResolver.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[] {new StringBuilder().append(
                                        contactId).toString()
                                }, null);
                        if (phonesCursor != null && phonesCursor.getCount() > 0) {
                            int phoneTrimIndex = phonesCursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            while (phonesCursor.moveToNext()) {
                                phoneTrim = phonesCursor.getString(phoneTrimIndex);

                                phone = StringUtil.getTrim(phoneTrim);

                                // The number is normalised and must pass isMobile. Each mobile
                                // number is kept only once across all contacts, so a number shared
                                // by two contacts lists only the first.
                                phone = StringUtil.isMobileNO(phone);

                                if (!StringUtil.isMobile(phone)) {
                                    continue;
                                }
                                if (!StringUtil.isNullOrEmpty(phone)
                                        && !contactPhoneMap.containsKey(phone)) {
                                    contactPhoneMap.put(phone, phone);
                                    info = new ContactFriendCommon();
                                    info.setContactLUID(String.valueOf(contactId));
                                    info.setDisplayName(name);
                                    info.setSignature(phone);
                                    info.setMobileNum(phone);
                                    info.setPhotoId(photoId);
                                    // Contacts that are already friends are left out, so the list
                                    // holds invite candidates of type 2.
                                    if (!isMyFriend(String.valueOf(contactId))) {
                                        info.setType(2);
                                        list.add(info);
                                    }
                                }
                            }
                        }
                        phonesCursor.close();
                    }
                }
                contactCursor.close();
            }
            time_end = System.currentTimeMillis() - start_time;
            System.out.println("time end 2=" + time_end);
            return list;
        }

        private boolean isMyFriend(String contactLUID) {
            boolean isFriend = false;
            if (dbContactMap != null && dbContactMap.containsKey(contactLUID)) {
                String contactSysId = dbContactMap.get(contactLUID)[0];
                Cursor cursor = mContentResolver
                        .query(URIField.CONTACTINFO_URI,
                                contactInfoProjection,
                                contactInfoSelection,
                                new String[] { String.valueOf(Config.getInstance().getUserid()),
                                        contactSysId
                                }, null);
                if (cursor != null) {
                    isFriend = cursor.getCount() > 0;
                    cursor.close();
                } else {
                    isFriend = false;
                }
            }
            return isFriend;
        }

    }

    /**
     * Listeners are called in reverse order while mLock is held. A listener that unregisters
     * during the callback makes the list shorter; the downward index still stays in range, but a
     * listener that registers another one during the callback would shift the entries still to be
     * visited.
     */
    private void dispatchContactEvent(ContactEvent event, ContactEventResult result,
            Map<String, Object> params) {
        Log.debug(TAG, "dispatchContactEvent(" + event + "," + result + ")");

        synchronized (mLock) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ContactEventListener listener = listeners.get(i);
                listener.onContactEvent(event, result, params);
            }
        }
    }

    @Override
    public void onContactEvent(ContactEvent event, ContactEventResult result,
            Map<String, Object> params) {

        // Only a successful GetContactUserIds result rewrites the index. Other events are passed
        // to listeners unchanged.
        if (event == ContactEvent.GetContactUserIds
                && result == ContactEventResult.Succeed) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            String selection = "userSysId=? AND contactGUID=?";

            String userSysId = String.valueOf(Config.getInstance().getUserid());
            // The first operation clears contactSysId and contactUserId for every row of this
            // user. Contacts missing from the response therefore lose their old ids when the batch
            // is applied.
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                    URIField.PHONECONTACTINDEX_URI)
                    .withValue("contactSysId", null)
                    .withValue("contactUserId", null)
                    .withSelection("userSysId=?",
                            new String[] { userSysId
                            }).build();
            operations.add(operation);

            List<PhoneContactBean> contacts;
            int fp = CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL;
            int acf = CONTACT_USER_AUTO_CONFIRM_NO;

            try {
                if (params != null) {
                    contacts = (List<PhoneContactBean>)params.get("contactUsers");
                    if (contacts != null && !contacts.isEmpty()) {
                        int addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL;

                        for (PhoneContactBean contact : contacts) {
                            // Privacy values are reset for each contact, so a value that fails to
                            // parse falls back to ALLOW_ALL and AUTO_CONFIRM_NO instead of keeping
                            // the previous contact's value.
                            fp = CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL;
                            acf = CONTACT_USER_AUTO_CONFIRM_NO;
                            addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL;
                            try {
                                fp = Integer.parseInt(contact.getFp());
                            } catch (Exception e) {
                                Log.warn(TAG, "Invalid fp value: " + contact.getFp());
                            }

                            try {
                                acf = Integer.parseInt(contact.getAcf());
                            } catch (Exception e) {
                                Log.warn(TAG, "Invalid acf value: " + contact.getAcf());
                            }

                            // The branch order matters. NOT_ALLOW comes before the auto-confirm
                            // check, and auto-confirm NO comes before the remaining fp values, so
                            // with acf 1 any fp other than 3 stores ALLOW_BUT_PHONE.
                            if (fp == CONTACT_USER_FRIEND_PRIVACY_NOT_ALLOW) {
                                addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_BINDED;
                            } else if (acf == CONTACT_USER_AUTO_CONFIRM_NO) {
                                addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_PHONE;
                            } else if (fp == CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL) {
                                addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_ALL;
                            } else if (fp == CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_BINDED) {
                                addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_BINDED + 1;
                            } else if (fp == CONTACT_USER_FRIEND_PRIVACY_ALLOW_BUT_PHONE) {
                                addFriendPrivacy = CONTACT_USER_FRIEND_PRIVACY_NOT_ALLOW;
                            }

                            operation = ContentProviderOperation
                                    .newUpdate(URIField.PHONECONTACTINDEX_URI)
                                    .withValue("contactSysId",
                                            contact.getContactSysId())
                                    .withValue("contactUserId",
                                            contact.getContactUserId())
                                    .withValue("addFriendPrivacy",
                                            addFriendPrivacy)
                                    .withSelection(selection,
                                            new String[] { userSysId, contact.getContactGUID()
                                            }).build();

                            operations.add(operation);
                        }
                    }
                }

                // The clear and every per-contact update go in one batch. On an exception the
                // method returns without sending the event to listeners.
                mContentResolver.applyBatch("com.evberia.woyou.database", operations);
            } catch (Exception e) {
                Log.error(TAG, "Save contact user id error", e);
                operations.clear();
                return;
            }
        }
        dispatchContactEvent(event, result, params);
    }

    /**
     * Builds the difference between the phone contacts and the last uploaded index, sends it to
     * CAB in batches, then records the accepted contacts in the local index.
     */
    private class UploadContactsAsyncTask extends AsyncTask<Void, Integer, ContactEventResult> {
        private ArrayList<PhoneContactIndexModel>[] mContacts4Upload;
        private ArrayList<PhoneContactIndexModel> mSucceedContacts;

        @Override
        protected ContactEventResult doInBackground(Void... params) {
            ContactEventResult result = ContactEventResult.Succeed;

            mContacts4Upload = getContacts4Upload();

            // The array has exactly three lists when it is not null. A null value means nothing
            // was added, changed or removed, so no request is sent.
            if (mContacts4Upload != null && mContacts4Upload.length == 3) {
                mSucceedContacts = new ArrayList<PhoneContactIndexModel>();

                result = uploadContactsToCAB();

                Log.debug(TAG,
                         "Succeed contact count: "
+ (mSucceedContacts == null ? 0
                                                             : mSucceedContacts.size()));

                // The local index is updated only for contacts the server accepted. A failed save
                // turns the whole result into Failed.
                if (mSucceedContacts != null && !mSucceedContacts.isEmpty()) {
                    try {
                        saveSucceedContacts(mSucceedContacts);
                    } catch (Exception e) {
                        Log.error(TAG, "Save upload result error", e);
                        result = ContactEventResult.Failed;
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ContactEventResult result) {
            // After every upload, successful or not, user ids are requested again. The
            // UploadContacts event is then sent to listeners on the main thread.
            getContactUserIds();
            dispatchContactEvent(ContactEvent.UploadContacts, result, null);
        }

        private void saveSucceedContacts(List<PhoneContactIndexModel> succeedContacts)
                throws RemoteException,
                        OperationApplicationException {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            ContentProviderOperation operation;
            int modifyFlag;

            String userSysId = String.valueOf(Config.getInstance().getUserid());
            String updateSelection = "contactLUID=? AND contactType=? AND userSysId=?";
            String deleteSelection = "_ID=? AND userSysId=?";

            for (PhoneContactIndexModel contact : succeedContacts) {
                modifyFlag = contact.getContactModifyFlag();
                // The flags follow getContacts4Upload: 0 is a new contact and is inserted, 1 is a
                // changed checksum and only updates the CRC, and 2 is a row deleted by its local
                // _ID. Flag 3, unchanged, writes nothing.
                if (modifyFlag == 0) {
                    ContentValues cValues = new ContentValues();
                    cValues.put("userSysId", userSysId);
                    cValues.put("contactType", contact.getContactType());
                    cValues.put("contactLUID", contact.getContactLUID());
                    cValues.put("contactCrcValue",
                            contact.getContactCrcValue());
                    cValues.put("contactGUID", contact.getContactGUID());

                    operation = ContentProviderOperation.newInsert(URIField.PHONECONTACTINDEX_URI)
                            .withValues(cValues).build();

                    operations.add(operation);
                } else if (modifyFlag == 1) {
                    operation = ContentProviderOperation
                            .newUpdate(URIField.PHONECONTACTINDEX_URI)
                            .withValue("contactCrcValue",
                                    contact.getContactCrcValue())
                            .withSelection(
                                    updateSelection,
                                    new String[] { contact.getContactLUID(),
                                            String.valueOf(contact.getContactType()), userSysId })
                            .build();

                    operations.add(operation);
                } else if (modifyFlag == 2) {
                    operation = ContentProviderOperation
                            .newDelete(URIField.PHONECONTACTINDEX_URI)
                            .withSelection(deleteSelection,
                                    new String[] { String.valueOf(contact.getId()), userSysId })
                            .build();

                    operations.add(operation);
                }
            }

            // All writes go in one batch against the app's own provider authority.
            mContentResolver.applyBatch("com.evberia.woyou.database", operations);
        }

        private String generateUploadReqStr(List<PhoneContactIndexModel> contacts, int modifyFlag) {
            String result = null;

            if (contacts == null || contacts.size() < 1) {
                return result;
            }

            List<String> numbers;
            List<String> emails;
            List<PhoneContactIndexModel> mRemoveList = new ArrayList<PhoneContactIndexModel>();

            StringBuilder sb = new StringBuilder();

            // Flags 0 and 1 send full contact bodies, wrapped as ContactWithListIDs or
            // ContactWithBothIDs. Any other flag sends only the GUIDs as ContactIDs.
            if (modifyFlag == 0 || modifyFlag == 1) {
                boolean appendComma;
                int contactStart;
                for (PhoneContactIndexModel contact : contacts) {
                    appendComma = false;
                    numbers = new ArrayList<String>();
                    if (contact.getPhoneNumbers() != null) {
                        numbers.addAll(contact.getPhoneNumbers());
                    }
                    emails = contact.getEmailAddrs();

                    // A contact with neither numbers nor emails is left out of the request. It is
                    // also removed from the caller's list afterwards, so it is not counted as
                    // uploaded or saved.
                    if ((numbers == null || numbers.isEmpty())
                            && (emails == null || emails.isEmpty())) {
                        mRemoveList.add(contact);
                        continue;
                    }

                    contactStart = sb.length();
                    sb.append(",{\"ContactInfo\":{");

                    if (!StringUtil.isNullOrEmpty(contact.getDisplayName())) {
                        appendComma = true;
                        sb.append("\"Name\":{\"FirstName\":\"");
                        // Double quotes in the name are escaped with a backslash so they do not
                        // end the JSON string. Phone numbers are written without escaping.
                        sb.append(contact.getDisplayName().replaceAll("\"", "\\\\\""));
                        sb.append("\"}");
                    }

                    if (numbers != null && !numbers.isEmpty()) {
                        if (appendComma) {
                            sb.append(",");
                        }
                        appendComma = true;
                        sb.append("\"PrimaryMobile\":\"");
                        sb.append(numbers.get(0));
                        sb.append("\"");

                        if (numbers.size() > 1) {
                            sb.append(",\"AlternateMobiles\":[");
                            int maxSize = numbers.size();
                            // At most ALTERNATE_MAX_SIZE alternates follow the primary. With 8
                            // numbers, entries 1 to 5 are sent and the last two are dropped.
                            if (maxSize > ALTERNATE_MAX_SIZE + 1) {
                                maxSize = ALTERNATE_MAX_SIZE + 1;
                            }
                            for (int k = 1; k < maxSize; k++) {
                                if (k == 1) {
                                    sb.append("\"");
                                } else {
                                    sb.append(",\"");
                                }
                                sb.append(numbers.get(k));
                                sb.append("\"");
                            }

                            sb.append("]");
                        }
                    }

                    if (emails != null && !emails.isEmpty()) {
                        if (appendComma) {
                            sb.append(",");
                        }

                        sb.append("\"PrimaryEmail\":\"");
                        sb.append(emails.get(0));
                        sb.append("\"");

                        if (emails.size() > 1) {
                            sb.append(",\"AlternateEmails\":[");
                            int maxSize = emails.size();
                            if (maxSize > ALTERNATE_MAX_SIZE + 1) {
                                maxSize = ALTERNATE_MAX_SIZE + 1;
                            }
                            for (int k = 1; k < maxSize; k++) {
                                if (k == 1) {
                                    sb.append("\"");
                                } else {
                                    sb.append(",\"");
                                }
                                sb.append(emails.get(k).replaceAll("\"", "\\\\\""));
                                sb.append("\"");
                            }

                            sb.append("]");
                        }
                    }

                    sb.append("}");

                    // An update for a contact with no GUID cannot name the contact. The text
                    // already written for it is taken back out of the buffer, and it is removed
                    // from the caller's list like a contact without numbers or emails.
                    if (modifyFlag == 1) {
                        if (contact.getContactGUID() == null) {
                            sb.setLength(contactStart);
                            mRemoveList.add(contact);
                            continue;
                        }

                        sb.append(",\"ContactID\":\"");
                        sb.append(contact.getContactGUID());
                        sb.append("\"");
                    }

                    sb.append("}");
                }
                // The loop puts a leading comma before every element. This removes the first one,
                // so two contacts give "{...},{...}" with no comma in front. When every contact
                // was left out there is no comma, and the array stays empty.
                if (sb.length() > 0) {
                    sb.deleteCharAt(0);
                }

                if (modifyFlag == 0) {
                    sb.insert(0, "{\"ContactWithListIDs\":[");
                } else {
                    sb.insert(0, "{\"ContactWithBothIDs\":[");
                }
            } else {
                for (PhoneContactIndexModel contact : contacts) {
                    if (contact.getContactGUID() == null) {
                        continue;
                    }

                    sb.append(",\"");
                    sb.append(contact.getContactGUID());
                    sb.append("\"");
                }

                // The loop puts a leading comma before every identifier, and this removes the
                // first one before the array prefix is inserted. With no identifier the array
                // stays empty.
                if (sb.length() > 0) {
                    sb.deleteCharAt(0);
                }
                sb.insert(0, "{\"ContactIDs\":[");
            }

            sb.append("]}");
            result = sb.toString();
            sb.delete(0, sb.length());
            // The removal runs after the request text is built and changes the list passed in.
            // When that list is a subList, the backing list changes too.
            contacts.removeAll(mRemoveList);

            return result;
        }

        private ContactEventResult uploadContactsToCAB() {
            ContactEventResult result = ContactEventResult.Succeed;
            String token = getReqToken();
            String url = null;

            String method;
            String reqContent;
            String resp;
            List<PhoneContactIndexModel> contacts2Handle;
            List<PhoneContactIndexModel> contacts;
            int maxCountPerTime = 80;
            int size, modifyFlag = 0, start, end;
            JSONObject objJSON;

            // Position 0 holds added contacts, 1 updated and 2 deleted, the same order
            // getContacts4Upload builds the array in. The position chooses the URL, the HTTP
            // method and the modify flag used in the request body.
            for (int position = 0; position < 3; position++) {
                contacts2Handle = mContacts4Upload[position];
                size = contacts2Handle == null ? 0 : contacts2Handle.size();
                if (size < 1) {
                    continue;
                }

                if (position == 0) {
                    url = String.valueOf(Config.getInstance().getCabHttpsUrl());
                    // A trailing slash on the configured base is checked so the path is joined
                    // with exactly one separator.
                    if (url.endsWith("/")) {
                        url += "v1/contacts/me?ER=1";
                    } else {
                        url += "/v1/contacts/me?ER=1";
                    }
                    method = "POST";
                    modifyFlag = 0;
                } else if (position == 1) {
                    modifyFlag = 1;
                    url = String.valueOf(Config.getInstance().getCabHttpsUrl());
                    if (url.endsWith("/")) {
                        url += "v1/contacts/me";
                    } else {
                        url += "/v1/contacts/me";
                    }
                    method = "PUT";
                } else {
                    modifyFlag = 2;
                    // Deletion is sent to the CAB service URL, while add and update go to the CAB
                    // HTTPS URL.
                    url = String.valueOf(Config.getInstance().getCabSrvUrl());
                    if (url.endsWith("/")) {
                        url += "v1/contacts/me/del/multi?DelMode=1";
                    } else {
                        url += "/v1/contacts/me/del/multi?DelMode=1";
                    }
                    method = "POST";
                }

                // The batch count rounds up, so 170 contacts give three requests covering indexes
                // 0-80, 80-160 and 160-170. The end index is then clamped to the list size.
                for (int i = 0, s = (int)Math.ceil((double)size / maxCountPerTime); i < s; i++) {
                    start = i
                            * maxCountPerTime;
                    end = maxCountPerTime
                            * (i + 1);
                    if (end > size) {
                        end = size;
                    }

                    try {
                        // The batch is a copy of its subList. generateUploadReqStr removes
                        // entries from it, and contacts2Handle keeps its size for later batches.
                        contacts = new ArrayList<PhoneContactIndexModel>(contacts2Handle.subList(start, end));

                        reqContent = generateUploadReqStr(contacts, modifyFlag);

                        resp = HttpUtil.sendRequest(method, token, url, reqContent);
                    } catch (Exception e) {
                        Log.warn(TAG, "上传失败", e);
                        result = ContactEventResult.Failed;
                        return result;
                    }

                    if (StringUtil.isNullOrEmpty(resp)) {
                        result = ContactEventResult.Failed;
                        Log.warn(TAG, "返回数据为空");
                        return result;
                    }

                    objJSON = JSONUtil.newJSONObject(resp);

                    if (objJSON == null) {
                        result = ContactEventResult.Failed;
                        Log.warn(TAG, "解析返回数据异常");
                        return result;
                    }

                    JSONObject resultObj;
                    // When the response has no Result object, resultCode stays 0 and the batch is
                    // treated as successful.
                    int resultCode = 0;
                    resultObj = JSONUtil.getJSONObject(objJSON, "Result");
                    if (resultObj != null) {
                        try {
                            resultCode = Integer.parseInt(resultObj
                                    .getString("resultCode"));
                        } catch (Exception e) {
                            result = ContactEventResult.Failed;
                            Log.warn(TAG, "解析resuleCode失败", e);
                            return result;
                        }
                    }

                    // Any nonzero result code aborts the whole upload, including batches for later
                    // positions.
                    if (resultCode != 0) {
                        result = ContactEventResult.Failed;
                        Log.warn(TAG, "返回码: " + resultCode);
                        return result;
                    }

                    if (modifyFlag == 0) {
                        JSONArray contactIDs = JSONUtil.getJSONArray(objJSON, "ContactIDs");
                        if (contactIDs == null || contactIDs.length() <= 0) {
                            Log.warn(TAG, "没有ContactIDs");
                            // An add response without ContactIDs skips to the next batch. The
                            // contacts of this batch are then not added to mSucceedContacts.
                            continue;
                        }

                        PhoneContactIndexModel contact;
                        String contactId;
                        // The server's ContactIDs are matched to the contacts by position, so
                        // entry k of the response is taken as the identifier of entry k of this
                        // batch. A missing or unreadable entry leaves that contact's GUID
                        // unchanged.
                        for (int k = 0; k < contacts.size(); k++) {
                            try {
                                contactId = contactIDs.getString(k);
                            } catch (Exception e) {
                                Log.warn(TAG, "解析ContactIDs失败", e);
                                continue;
                            }
                            contact = contacts.get(k);
                            contact.setContactGUID(contactId);
                        }
                    }

                    // Only batches that got this far are recorded as succeeded. An earlier return
                    // leaves later batches out of mSucceedContacts, and they are not saved
                    // locally.
                    mSucceedContacts.addAll(contacts);
                }
            }

            return result;
        }
    }

    /**
     * Returns the ids of contacts whose account name contains "sim", ignoring case. It returns
     * null, not an empty list, when none are found.
     */
    private List<String> getSimContactId() {

        List<String> getSimContactIds = null;

        Cursor cursorSim = mContentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
                SIM_QUERY_PROJECTION, SIM_QUERY_SELECTION, null, null);
        if (cursorSim != null) {
            if (cursorSim.getCount() > 0) {
                getSimContactIds = new ArrayList<String>();
                while (cursorSim.moveToNext()) {
                    getSimContactIds.add(cursorSim.getString(CONTACT_ID_INDEX));
                }
            }
            cursorSim.close();
        }

        return getSimContactIds;
    }

    private String getReqToken() {
        return Config.getInstance().getCabAuthReq();
    }
}
