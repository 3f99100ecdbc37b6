package com.evberia.woyou.ui.contact;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.evberia.woyou.framework.database.URIField;
import com.evberia.woyou.logic.contact.ContactEventListener.ContactEvent;
import com.evberia.woyou.logic.contact.ContactEventListener.ContactEventResult;
import com.evberia.woyou.logic.contact.ContactManager;
import com.evberia.woyou.ui.login.LoginSteps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.DeviceContacts;
import standin.StandinAccounts;

/**
 * The upload of the phone contacts to CAB, as a login after the first one (the first leaves it to a
 * timer) or a change in the address book starts it (uploadModifyContacts): each change goes up, and
 * the upload reports its result. The upload is started here directly: the app keeps ContactManager
 * for the life of its process, so only the process's first test would see the address book start it.
 */
public class ContactUploadTest extends LoginSteps {

    @Test
    public void contactsPastTheFirstBatchUploadedBesideContactsWithoutNumbers() {
        for (int i = 0; i < 100; i++) {
            DeviceContacts.add("联系人" + i, i % 5 == 0 ? Collections.<String>emptyList()
                    : Arrays.asList(String.valueOf(13800000000L + i)), Collections.<String>emptyList());
        }
        login("zhao");
        assertEquals(ContactEventResult.Succeed, upload());
    }

    @Test
    public void uploadSucceedsWhenNoNewContactHasANumberOrEmail() {
        DeviceContacts.add("赵六", Collections.<String>emptyList(), Collections.<String>emptyList());
        login("sun");
        assertEquals(ContactEventResult.Succeed, upload());
    }

    @Test
    public void changedContactLeftWithoutGuidByAnEarlierUploadIsNotSent() {
        long id = DeviceContacts.add("钱七", Arrays.asList("13800003333"), Collections.<String>emptyList());
        // the index row an upload leaves when CAB's reply gives the contact no ContactID
        ContentValues row = new ContentValues();
        row.put("userSysId", login("li").getUserId());
        row.put("contactType", 0);
        row.put("contactLUID", String.valueOf(id));
        row.put("contactCrcValue", "0");
        RuntimeEnvironment.getApplication().getContentResolver().insert(URIField.PHONECONTACTINDEX_URI, row);
        assertEquals(ContactEventResult.Succeed, upload());
    }

    @Test
    public void checksumOfAChineseNamedContactCoversItsWholeNumber() {
        DeviceContacts.add("李四", Arrays.asList("13800001111"), Collections.<String>emptyList());
        DeviceContacts.add("李四", Arrays.asList("13800002222"), Collections.<String>emptyList());
        login("zhou");
        assertEquals(ContactEventResult.Succeed, upload());
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(URIField.PHONECONTACTINDEX_URI,
                new String[] {"contactCrcValue"}, null, null, null);
        Set<String> checksums = new HashSet<String>();
        while (rows.moveToNext()) {
            checksums.add(rows.getString(0));
        }
        rows.close();
        assertEquals(2, checksums.size());
    }

    /** Creates the account and logs it in. */
    private StandinAccounts.Account login(String name) {
        StandinAccounts.Account account = StandinAccounts.get().create(name, name + "-pwd");
        loginToTabs(name, name + "-pwd", false);
        return account;
    }

    /** Uploads the phone contacts, and returns the upload's result. */
    private ContactEventResult upload() {
        List<ContactEventResult> results = new ArrayList<ContactEventResult>();
        ContactManager.getInstance().registerEventListener((event, result, params) -> {
            if (event == ContactEvent.UploadContacts) {
                results.add(result);
            }
        });
        ContactManager.getInstance().uploadModifyContacts();
        host.runUntil("the contacts uploaded", () -> !results.isEmpty());
        return results.get(0);
    }
}
