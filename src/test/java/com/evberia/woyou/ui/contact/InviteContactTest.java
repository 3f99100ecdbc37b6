package com.evberia.woyou.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.friend.FriendSteps;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.lorremex.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceContacts;
import standin.Host;
import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Inviting a phone contact by SMS from the phone contacts tab: of the contact's two numbers the
 * one ticked is invited (with none ticked, the dialog asks for one), signed with my name.
 */
public class InviteContactTest extends FriendSteps {

    @Test
    public void contactInvitedAtTheNumberTicked() {
        StandinAccounts.get().create("38000001", "me-pwd");
        // Two numbers give the dialog two boxes, so the choice between them can be tested.
        DeviceContacts.add("李四", Arrays.asList("13800001111", "13800002222"), Collections.<String>emptyList());
        MyFriendsActivity friends = openMyFriends("38000001", "me-pwd");
        ((TabHost) friends.getParent().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0)
                .performClick();
        host.runUntil("the contacts tab", () -> WoYouApp.getActivityEntry() instanceof ContactActivity);
        ListView list = (ListView) WoYouApp.getActivityEntry().findViewById(R.id.listview);
        host.runUntil("the address book listed", () -> Host.texts(list).contains("李四"));
        // The invite button is clicked on a row built from the adapter for that position.
        list.getAdapter().getView(rowShowing(list, "李四"), null, list).findViewById(R.id.invite_button).performClick();

        Dialog invite = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(invite.getWindow().getDecorView()).contains("邀请“李四”使用沃友"));
        // With the first box unticked none is ticked, since the second starts unticked.
        number(invite, "13800001111").setChecked(false);
        invite.findViewById(R.id.dialog_button_confirm).performClick();
        // Confirming with no number ticked is refused, and the dialog stays open.
        assertEquals("请选择要邀请的号码", ShadowToast.getTextOfLatestToast());
        assertTrue(invite.isShowing());
        number(invite, "13800002222").setChecked(true);
        invite.findViewById(R.id.dialog_button_confirm).performClick();
        host.runUntil("the invitation sent", () -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()));
        // Only the ticked number is invited, and the invitation is sent as me.
        assertEquals(List.of("38000001"), StandinHttpServer.invitationsSentTo("13800002222"));
        assertEquals(List.of(), StandinHttpServer.invitationsSentTo("13800001111"));
    }

    /** The dialog's check box of the number. */
    private static CheckBox number(Dialog dialog, String number) {
        // Which box holds which number is not assumed, so both boxes are matched by their label.
        for (int id : new int[] {R.id.invite_number_show1, R.id.invite_number_show2}) {
            CheckBox box = (CheckBox) dialog.findViewById(id);
            if (number.equals(box.getText().toString())) {
                return box;
            }
        }
        throw new AssertionError("no box for " + number);
    }
}
