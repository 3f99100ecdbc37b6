/*
 * Sends create, rename, delete, add-member and remove-member requests for contact sections to the
 * server, then mirrors a confirmed change into the local section, contact and user-config tables.
 * Each public method packs a section model and/or contact list into a send-data map and passes it
 * to send with an action code. getUrl, getRequestMethod, getBody and handleData each branch on
 * getAction() and read that map back by the same keys. A response is applied locally only when it
 * carries ContactListsVersion, and that version is then written into a stored config value.
 */
package com.evberia.woyou.logic.friend;

import android.content.Context;

import com.evberia.woyou.framework.net.http.HttpDataListener;
import com.evberia.woyou.framework.net.http.HttpManager;
import com.evberia.woyou.framework.net.http.Request;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.logic.model.ContactInfoModel;
import com.evberia.woyou.logic.model.ContactSectionModel;
import com.evberia.woyou.logic.model.UserConfigModel;
import com.evberia.woyou.utils.Config;
import com.evberia.woyou.utils.Log;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建联系人分组的数据对象
 * 
 */
public class ContactSectionManager extends HttpManager {

    /**
     * Action codes that every switch below branches on; ACTION_MOVE_TO_SECTION instead reads "id",
     * "src" and "dest" entries from the send data.
     */
    public static final int ACTION_NEW_SECTION = 0;
    public static final int ACTION_UPDATE_SECTION = 1;
    public static final int ACTION_DELETE_SECTION = 2;
    public static final int ACTION_REMOVE_FROM_SECTION = 3;
    public static final int ACTION_ADD_TO_SECTION = 4;
    public static final int ACTION_MOVE_TO_SECTION = 5;

    private static final String JSON_KEY_CONTACT_LIST = "ContactList";
    private static final String JSON_KEY_NAME = "Name";
    private static final String JSON_KEY_NOTE = "Note";
    private static final String JSON_KEY_CONTACT_IDS = "FriendIDs";
    private static final String JSON_KEY_CONTACT_LIST_WITH_CONTACT_IDS = "ContactListWithContactIDs";
    private static final String JSON_KEY_CONTACT_LIST_WITH_BOTH_IDS = "ContactListWithBothIDs";
    private static final String JSON_KEY_CONTACT_LIST_ID = "ContactListID";
    private static final String JSON_KEY_CONTACT_LIST_IDS = "ContactListIDs";

    /**
     * Keys of the local send-data map, not of the JSON sent to the server.
     */
    private static final String KEY_CONTACT_INFO_LIST = "ContactInfoList";
    private static final String KEY_CONTACT_SECTION = "ContactSection";

    private ContactSectionDbAdapter csda;
    private ContactInfoDbAdapter cida;
    private UserConfigDbAdapter ucda;
    /**
     * Captured once at construction; the move branch of updateContactSectionDB reads the user id
     * from Config again at call time instead.
     */
    private String mUserSysId;

    /**
     * Leaves the adapters and user id unset, so responses that reach the database steps need an
     * instance built with a Context.
     */
    public ContactSectionManager() {
    }

    public ContactSectionManager(Context context) {
        csda = ContactSectionDbAdapter.getInstance(context);
        cida = ContactInfoDbAdapter.getInstance(context);
        ucda = UserConfigDbAdapter.getInstance(context);
        mUserSysId = Config.getInstance().getUserid();
    }

    public void newSection(HttpDataListener dataListener,
            Request.ProgressListener progressListener, String sectionName, List<ContactInfoModel> contactInfoList) {

        // Only the name is set; the section id comes from the server response in
        // parseCreateContactSection.
        ContactSectionModel contactSection = new ContactSectionModel();
        contactSection.setName(sectionName);
        send(dataListener, progressListener, ACTION_NEW_SECTION, generateSendData(contactSection, contactInfoList));
    }

    public void updateSection(HttpDataListener dataListener,
            Request.ProgressListener progressListener, String sectionId, String name, List<ContactInfoModel> contactInfoList) {
        // The fresh model has no notes, so jsonOfContactList omits Note and the local row is
        // updated from this model as well.
        ContactSectionModel contactSection = new ContactSectionModel();
        contactSection.setContactSectionId(sectionId);
        contactSection.setName(name);
        send(dataListener, progressListener, ACTION_UPDATE_SECTION, generateSendData(contactSection, contactInfoList));
    }

    public void addToContactSection(HttpDataListener dataListener,
            Request.ProgressListener progressListener, ContactSectionModel contactSection, List<ContactInfoModel> contactInfoList) {

        send(dataListener, progressListener, ACTION_ADD_TO_SECTION, generateSendData(contactSection, contactInfoList));
    }

    public void removeFromContactSection(HttpDataListener dataListener,
            Request.ProgressListener progressListener, ContactSectionModel contactSection, List<ContactInfoModel> contactInfoList) {

        send(dataListener, progressListener, ACTION_REMOVE_FROM_SECTION, generateSendData(contactSection, contactInfoList));
    }

    public void deleteContactSection(HttpDataListener dataListener,
            Request.ProgressListener progressListener, ContactSectionModel contactSection) {

        // No contact list is packed, so KEY_CONTACT_INFO_LIST is absent from this request's send
        // data.
        send(dataListener, progressListener, ACTION_DELETE_SECTION, generateSendData(contactSection, null));
    }

    @Override
    public String getUrl() {
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(getBasicUrl());

        urlBuffer.append("v1/contactlists/me");

        // Examples for section id "7": delete gives "v1/contactlists/me/del/multi?DelMode=0",
        // remove gives "v1/contactlists/me/del/7", add gives "v1/contactlists/me/7", and a move
        // with dest "5" and src "2" gives "v1/contactlists/me/5?SrcListID=2"; new and update use
        // the bare path.
        switch (getAction()) {
            case ACTION_DELETE_SECTION:
                urlBuffer.append("/del/multi?DelMode=0");
                break;
            case ACTION_REMOVE_FROM_SECTION:
                // With no break here, remove continues into the add case and appends "/" and the
                // section id after "/del".
                urlBuffer.append("/del");
            case ACTION_ADD_TO_SECTION:
                urlBuffer.append("/");
                ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
                urlBuffer.append(contactSection.getContactSectionId());
                break;
            case ACTION_MOVE_TO_SECTION:
                urlBuffer.append("/");
                urlBuffer.append(getSendData().get("dest"));
                urlBuffer.append("?SrcListID=");
                urlBuffer.append(getSendData().get("src"));
                break;
        }
        return urlBuffer.toString();
    }

    @Override
    public Request.RequestMethod getRequestMethod() {
        // Update and move use PUT; every other action uses whatever the base class returns.
        if (getAction() == ACTION_UPDATE_SECTION || getAction() == ACTION_MOVE_TO_SECTION)
            return Request.RequestMethod.PUT;

        return super.getRequestMethod();
    }

    @Override
    public String getBody() {
        // Stays null if JSON building fails or if a delete has no section in its send data.
        String body = null;
        switch (getAction()) {
            case ACTION_NEW_SECTION:
                body = jsonOfNewSection();
                break;
            case ACTION_UPDATE_SECTION:
                body = jsonOfUpdateSection();
                break;
            case ACTION_ADD_TO_SECTION:
            case ACTION_REMOVE_FROM_SECTION:
                body = jsonOfAddOrRemoveFriends();
                break;
            case ACTION_DELETE_SECTION:
                body = jsonOfDeleteSection();
                break;
            case ACTION_MOVE_TO_SECTION:
                body = jsonOfMoveSection();
            default:
                break;
        }
        return body;
    }

    @Override
    public Object handleData(String data) {
        switch (getAction()) {
            case ACTION_NEW_SECTION:
                parseCreateContactSection(data);
                break;
            case ACTION_ADD_TO_SECTION:
            case ACTION_REMOVE_FROM_SECTION:
            case ACTION_DELETE_SECTION:
            case ACTION_UPDATE_SECTION:
                parseContactListsVersion(data);
                break;
            case ACTION_MOVE_TO_SECTION:
                parseContactListsVersion(data);
                break;
        }
        return null;
    }

    private void parseCreateContactSection(String data) {
        try {
            if (data != null) {
                JSONObject rootJsonObj = new JSONObject(data);
                if (rootJsonObj.has(JSON_KEY_CONTACT_LIST_IDS)) {
                    JSONArray ja = rootJsonObj.getJSONArray(JSON_KEY_CONTACT_LIST_IDS);
                    // Only the first id in the array is used; an empty array throws JSONException,
                    // and the catch then skips the version step as well.
                    String contactID = ja.getString(0);
                    if (contactID != null) {
                        ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
                        // The id is stamped onto the same model held in the send data, so later
                        // reads of KEY_CONTACT_SECTION see it too.
                        contactSection.setContactSectionId(contactID);

                        csda.insertContactSection(mUserSysId, contactSection);

                        @SuppressWarnings("unchecked")
                        List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("contactSectionId", contactSection.getContactSectionId());

                        // Every listed contact is pointed at the new section by friend sys id; a
                        // null list leaves contacts untouched.
                        if (contactInfoList != null) {
                            int listsize = contactInfoList.size();
                            for (int i = 0; i < listsize; i++) {
                                cida.updateByFriendSysId(mUserSysId, contactInfoList.get(i).getFriendSysId(), params);
                            }
                        }
                    }
                }
                // Runs even when ContactListIDs is missing; for a new section
                // updateContactSectionDB has no case, so only the version is stored.
                parseContactListsVersion(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void parseContactListsVersion(String data) {

    	if (data != null) {
		    try {
		            JSONObject obj = new JSONObject(data);
		            // Local tables change only when the response carries a version, and the
		            // section or contact changes are applied before the version is stored.
		            if (obj.has("ContactListsVersion")) {
		                updateContactSectionDB();
		                String contactListsVersion = obj.getString("ContactListsVersion");
		                UserConfigModel userConfigModel = ucda.queryByKey(mUserSysId,
		        				"v1/profiles/all/friends/v2");
		        		if (userConfigModel != null) {
		        			String timestamp = userConfigModel.getValue();
		        			// Keeps everything up to and including "LV=" and replaces the rest,
		        			// e.g. "abcLV=3" with version "4" becomes "abcLV=4"; if "LV=" is
		        			// absent, indexOf gives -1, so only the first two characters are kept
		        			// before the version.
		        			timestamp = timestamp.substring(0, timestamp.indexOf("LV=")+3)+contactListsVersion;
		        			userConfigModel.setValue(timestamp);
		        			Log.info("CreateContactSectionManager", "timestamp:"+timestamp);
		                	ucda.updateByKey(mUserSysId, "v1/profiles/all/friends/v2", userConfigModel);
		        		}
		            }
		    } catch (JSONException e) {
		            e.printStackTrace();
		    }
    	}
	}

	private void updateContactSectionDB() {
        switch (getAction()) {
            case ACTION_UPDATE_SECTION:
                // Writes the model built by updateSection, which holds only the id and name.
                if (getSendData().containsKey(KEY_CONTACT_SECTION)) {
                    ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
                    csda.updateByContactSectionId(mUserSysId, contactSection.getContactSectionId(), contactSection);
                }
                break;
            case ACTION_DELETE_SECTION:
                if (getSendData().containsKey(KEY_CONTACT_SECTION)) {
                    ContactSectionModel deleteContactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
                    // Only the section row is deleted here; contacts' contactSectionId values are
                    // not changed in this step.
                    csda.deleteByContactSectionId(mUserSysId, deleteContactSection.getContactSectionId());
                }
                break;
            case ACTION_REMOVE_FROM_SECTION:
                if (getSendData().containsKey(KEY_CONTACT_INFO_LIST)) {
                    List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // Removed contacts get section id 0 (an Integer), while the add branch stores
                    // the section's id string.
                    params.put("contactSectionId", 0);
                    for (ContactInfoModel cim : contactInfoList) {
                        cida.updateByFriendSysId(mUserSysId, cim.getFriendSysId(), params);
                    }
                }
                break;
            case ACTION_ADD_TO_SECTION:
                if (getSendData().containsKey(KEY_CONTACT_INFO_LIST) && getSendData().containsKey(KEY_CONTACT_SECTION)) {
                    List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);
                    ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("contactSectionId", contactSection.getContactSectionId());
                    for (ContactInfoModel cim : contactInfoList) {
                        cida.updateByFriendSysId(mUserSysId, cim.getFriendSysId(), params);
                    }
                }
                break;
            case ACTION_MOVE_TO_SECTION:
                // The move is applied by friend user id rather than friend sys id, and the target
                // section is taken from the "dest" entry.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("contactSectionId", getSendData().get("dest"));
                cida.updateByFriendUserId(Config.getInstance().getUserid(),
                        (String) getSendData().get("id"), params);
                break;
        }
    }

    private HashMap<String, Object> generateSendData(ContactSectionModel contactSection, List<ContactInfoModel> contactInfoList) {
        HashMap<String, Object> sendData = new HashMap<String, Object>();
        // Null arguments are left out, so the containsKey checks later reflect exactly what the
        // caller passed.
        if (contactSection != null)
            sendData.put(KEY_CONTACT_SECTION, contactSection);
        if (contactInfoList != null)
            sendData.put(KEY_CONTACT_INFO_LIST, contactInfoList);
        return sendData;
    }

    private String jsonOfNewSection() {
        ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
        @SuppressWarnings("unchecked")
        List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);

        String s = null;
        try {
            // Produces
            // {"ContactListWithContactIDs":[{"ContactList":{"Name":...},"FriendIDs":[...]}]} with
            // a one-element array.
            JSONObject jo = new JSONObject();
            JSONArray jaSectionList = new JSONArray();

            JSONObject joSection = new JSONObject();
            joSection.put(JSON_KEY_CONTACT_LIST, jsonOfContactList(contactSection));
            joSection.put(JSON_KEY_CONTACT_IDS, jsonOfContactIDs(contactInfoList));

            jaSectionList.put(joSection);
            jo.put(JSON_KEY_CONTACT_LIST_WITH_CONTACT_IDS, jaSectionList);

            s = jo.toString();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return s;
    }

    private String jsonOfUpdateSection() {
        ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
        @SuppressWarnings("unchecked")
        List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);

        String s = null;
        try {
            JSONObject jo = new JSONObject();
            JSONArray jaSectionList = new JSONArray();

            JSONObject joSection = new JSONObject();
            joSection.put(JSON_KEY_CONTACT_LIST, jsonOfContactList(contactSection));
            // The same shape as a new section, under ContactListWithBothIDs and with ContactListID
            // added, so the server knows which section to update.
            joSection.put(JSON_KEY_CONTACT_LIST_ID, contactSection.getContactSectionId());
            joSection.put(JSON_KEY_CONTACT_IDS, jsonOfContactIDs(contactInfoList));

            jaSectionList.put(joSection);
            jo.put(JSON_KEY_CONTACT_LIST_WITH_BOTH_IDS, jaSectionList);

            s = jo.toString();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return s;
    }

    private String jsonOfDeleteSection() {
        if (getSendData().containsKey(KEY_CONTACT_SECTION)) {
            ContactSectionModel contactSection = (ContactSectionModel) getSendData().get(KEY_CONTACT_SECTION);
            try {
                JSONObject jo = new JSONObject();
                JSONArray ja = new JSONArray();
                // Produces {"ContactListIDs":["7"]} for section "7", always for exactly one
                // section.
                ja.put(contactSection.getContactSectionId());
                jo.put(JSON_KEY_CONTACT_LIST_IDS, ja);
                return jo.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    private String jsonOfAddOrRemoveFriends() {
        @SuppressWarnings("unchecked")
        List<ContactInfoModel> contactInfoList = (List<ContactInfoModel>) getSendData().get(KEY_CONTACT_INFO_LIST);
        String s = null;
        try {
            JSONObject jo = new JSONObject();
            // Produces {"FriendIDs":[...]} for both add and remove; the section id travels in the
            // URL instead.
            jo.put(JSON_KEY_CONTACT_IDS, jsonOfContactIDs(contactInfoList));
            s = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    private String jsonOfMoveSection() {
        String id = (String) getSendData().get("id");
        String s = null;
        try {
            JSONObject jo = new JSONObject();

            JSONArray ja = new JSONArray();
            // Produces {"AccountIDs":[id]} holding the single moved contact's id.
            ja.put(id);
            jo.put("AccountIDs", ja);

            s = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    private JSONObject jsonOfContactList(ContactSectionModel contactSection) throws JSONException {
        JSONObject joContactSection = new JSONObject();
        // Returns an empty object for a null section, and leaves out Name or Note when that value
        // is null.
        if (contactSection != null) {
            if (contactSection.getName() != null) {
                joContactSection.put(JSON_KEY_NAME, contactSection.getName());
            }
            if (contactSection.getNotes() != null) {
                joContactSection.put(JSON_KEY_NOTE, contactSection.getNotes());
            }
        }
        return joContactSection;
    }

    private JSONArray jsonOfContactIDs(List<ContactInfoModel> contactInfoList) {
        JSONArray jaContactIDs = new JSONArray();

        // Lists friend sys ids in list order; a null list yields an empty array.
        if (contactInfoList != null) {
            for (ContactInfoModel contactInfo : contactInfoList) {
                jaContactIDs.put(contactInfo.getFriendSysId());
            }
            return jaContactIDs;
        }
        return jaContactIDs;
    }
}
