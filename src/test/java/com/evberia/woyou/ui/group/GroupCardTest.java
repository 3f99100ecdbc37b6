package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * A member changes its group card (its nick in a fixed group) from the group's details: an empty
 * card is not sent; a new one is saved, shown and reaches the owner.
 */
public class GroupCardTest extends GroupSteps {

    private static final String GIL = "20150001";
    private static final String HAL = "20150002";

    @Test
    public void memberChangesItsGroupCard() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        // A close group owned by Hal, so Gil edits only its own card.
        String groupId = ImServer.get().createGroup(HAL, "close", "登山队", GIL);
        Client hal = new Client(HAL);
        loginToTabs(GIL, "pwd", false);
        GroupDetailActivity details = openDetails(hal, groupId);
        TextView card = (TextView) details.findViewById(R.id.group_card);
        // Before any card is set, the card shows the member's own id.
        host.runUntil("my card shown", () -> GIL.equals(card.getText().toString()));

        details.findViewById(R.id.group_card_row).performClick();
        // An empty card must not be sent. The count check below proves it.
        enterInDialog("");
        details.findViewById(R.id.group_card_row).performClick();
        enterInDialog("小吉");
        GroupNotification.MemberInfoNtfData changed = hal.awaits(4135, GroupNotification.MemberInfoNtfData.class,
                ntf -> ntf.getX().getStatusCode() == 303);
        assertEquals("小吉", changed.getX().getItem().getGroupnick());
        // Exactly one such notification, so the empty card produced none.
        assertEquals(1, hal.count(4135));
        host.runUntil("the new card shown", () -> "小吉".equals(card.getText().toString()));
        assertEquals("小吉", GroupMemberDbAdapter.getInstance(details)
                .queryByMemberUserIdNoUnion(me.getUserId(), groupId, GIL).getMemberNick());
    }
}
