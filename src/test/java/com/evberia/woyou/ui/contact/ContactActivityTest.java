package com.evberia.woyou.ui.contact;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.MainTabActivity;
import com.evberia.woyou.ui.friend.FriendTabActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import standin.DeviceContacts;
import standin.Host;
import standin.StandinAccounts;

/**
 * The phone contacts tab: it lists the phone's address book, and a contact whose number is bound
 * to a WoYou account, once uploaded, is listed first under "沃" with the WoYou mark.
 */
public class ContactActivityTest extends LoginSteps {

    @Test
    public void deviceContactsAreListedWithTheWoYouUserMarked() {
        StandinAccounts.get().create("gao", "gao-pwd");
        // Wang's account is bound to this number. The contact added later with the same number in
        // dashed form must still match it.
        StandinAccounts.get().create("wang", "wang-pwd").bindMobile("13912345678");
        // This number belongs to no account, so the row offers an invite.
        DeviceContacts.add("李四", Arrays.asList("13800001111"), Collections.<String>emptyList());
        MainTabActivity tabs = loginToTabs("gao", "gao-pwd", false);

        Activity contacts = openContactsTab(tabs);
        ListView list = (ListView) contacts.findViewById(R.id.listview);
        host.runUntil("the address book listed", () -> Host.texts(list).contains("李四"));
        assertEquals(View.VISIBLE, row(list, "李四").findViewById(R.id.invite_button).getVisibility());

        // This contact is added after the list is shown, so the change in the address book must be
        // noticed and uploaded. It is written with dashes and is still matched to the account
        // bound to 13912345678.
        DeviceContacts.add("王小明", Arrays.asList("139-1234-5678"), Arrays.asList("wang@example.com"));
        host.runUntil("the new contact uploaded and marked", () -> Host.texts(list).contains("沃"));
        // The whole order is the search row, then the "沃" section with the WoYou user and its
        // add-as-friend note, then "L" with 李四 and the invite button.
        assertEquals(Arrays.asList("搜索", "沃", "王小明", "可加为好友", "L", "李四", "邀请"), Host.texts(list));
        assertEquals(View.VISIBLE, row(list, "王小明").findViewById(R.id.woyou_status).getVisibility());
        assertEquals(View.GONE, row(list, "李四").findViewById(R.id.woyou_status).getVisibility());
    }

    /** Opens the main screen's friends tab, then its phone contacts tab. */
    private Activity openContactsTab(MainTabActivity tabs) {
        ((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(Constants.TAB_FRIEND).performClick();
        host.runUntil("the friends tab", () -> WoYouApp.getActivityEntry() instanceof FriendTabActivity);
        TabHost friendTabs = (TabHost) WoYouApp.getActivityEntry().findViewById(android.R.id.tabhost);
        // Tab 0 of the friends screen is the phone contacts tab.
        friendTabs.getTabWidget().getChildTabViewAt(0).performClick();
        host.runUntil("the contacts tab", () -> WoYouApp.getActivityEntry() instanceof ContactActivity);
        return WoYouApp.getActivityEntry();
    }

    /** The list's row that shows the name. */
    private static View row(ListView list, String name) {
        // Only rows on screen are searched, so a row scrolled off is reported as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + name + " in " + Host.texts(list));
    }
}
