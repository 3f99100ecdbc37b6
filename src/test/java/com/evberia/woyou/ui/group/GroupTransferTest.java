package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The owner of a fixed group hands it over to a member from the group's details: the members
 * learn the new owner, and the user is a plain member.
 */
public class GroupTransferTest extends GroupSteps {

    private static final String GIL = "20230001";
    private static final String HAL = "20230002";
    private static final String IVY = "20230003";

    @Test
    public void ownerHandsTheGroupOver() {
        StandinAccounts.Account me = accounts(GIL, HAL, IVY);
        String groupId = ImServer.get().createGroup(GIL, "open", "足球队", HAL, IVY);
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        loginToTabs(GIL, "pwd", false);
        GroupDetailActivity details = openDetails(ivy, groupId);
        // The transfer button shows after the details screen itself does, so it is waited for.
        host.runUntil("the transfer offered", () -> details.findViewById(R.id.group_assignment_button).isShown());

        details.findViewById(R.id.group_assignment_button).performClick();
        GroupMemberListActivity members = host.runUntil(GroupMemberListActivity.class);
        // Members are listed by their ids, so HAL's id is the row's text.
        host.runUntil("the members listed", () -> screen().contains(HAL));
        clickRow((ListView) members.findViewById(R.id.group_member_list), HAL);
        // Confirms the handover in the dialog that follows the choice.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        // Both other members must learn that HAL is now the owner.
        for (Client member : new Client[] { hal, ivy }) {
            member.awaits(4135, GroupNotification.MemberInfoNtfData.class,
                    ntf -> HAL.equals(UriUtil.getWoYouIdFromJid(ntf.getX().getItem().getJid()))
                            && "owner".equals(ntf.getX().getItem().getAffiliation()));
        }
        // After the handover, both the member list and the details close.
        host.runUntil("the details closed", () -> members.isDestroyed() && details.isDestroyed());
        host.runUntil("I am a member", () -> "member".equals(GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(me.getUserId(), groupId).getAffiliation()));
        // HAL is also told the user's new affiliation, member.
        assertEquals("member", hal.awaits(4135, GroupNotification.MemberInfoNtfData.class,
                ntf -> GIL.equals(UriUtil.getWoYouIdFromJid(ntf.getX().getItem().getJid()))).getX().getItem().getAffiliation());
    }
}
