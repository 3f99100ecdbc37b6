package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;

import com.lorremex.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceContacts;
import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Inviting several phone contacts by SMS from the find-friend page: with none chosen the list asks
 * for one; the two chosen are invited at once, signed with my name.
 */
public class InviteContactListActivityTest extends FriendSteps {

    @Test
    public void chosenContactsInvited() {
        StandinAccounts.get().create("39000001", "me-pwd");
        // Two contacts, each with one number and an empty second list.
        DeviceContacts.add("张三", Arrays.asList("13800003333"), Collections.<String>emptyList());
        DeviceContacts.add("王五", Arrays.asList("13800004444"), Collections.<String>emptyList());
        FindFriendActivity find = openFindFriend(openMyFriends("39000001", "me-pwd"));
        find.findViewById(R.id.invite_by_contact).performClick();

        InviteContactListActivity contacts = host.runUntil(InviteContactListActivity.class);
        AdapterView<?> list = (AdapterView<?>) contacts.findViewById(R.id.listview);
        host.runUntil("the contacts listed", () -> rowShowing(list, "王五") >= 0);
        // With none chosen, the bottom button only toasts and the list stays.
        contacts.findViewById(R.id.bottom_button).performClick();
        assertEquals("请选择联系人", ShadowToast.getTextOfLatestToast());
        // Tapping a row marks it chosen; both are chosen before going on.
        tapRow(list, "张三");
        tapRow(list, "王五");
        contacts.findViewById(R.id.bottom_button).performClick();

        InviteContactCreatActivity invite = host.runUntil(InviteContactCreatActivity.class);
        // Sends the invitation text as the page fills it in.
        invite.findViewById(R.id.right_button).performClick();
        // Sending closes both pages, back to the find-friend page.
        host.runUntil("back on the find-friend page", () -> contacts.isDestroyed() && invite.isDestroyed());
        assertEquals("邀请已发送", ShadowToast.getTextOfLatestToast());
        for (String number : new String[] {"13800003333", "13800004444"}) {
            // Each number got exactly one invitation, signed with my account id.
            assertEquals(List.of("39000001"), StandinHttpServer.invitationsSentTo(number));
        }
    }
}
