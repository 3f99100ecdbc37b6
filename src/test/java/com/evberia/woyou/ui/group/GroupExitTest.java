package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.ConversationDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * From a fixed group's details the user quits another's group, and dissolves its own: the other
 * members see it leave, and are told the group is gone.
 */
public class GroupExitTest extends GroupSteps {

    private static final String GIL = "20220001";
    private static final String HAL = "20220002";
    private static final String IVY = "20220003";

    @Test
    public void memberQuitsAndOwnerDissolves() {
        StandinAccounts.Account me = accounts(GIL, HAL, IVY);
        // Hal owns this group, so Gil's exit button quits it rather than dissolving it.
        String hals = ImServer.get().createGroup(HAL, "open", "钓鱼协会", GIL, IVY);
        // Gil owns this one, so the same button dissolves it.
        String mine = ImServer.get().createGroup(GIL, "close", "书法班", HAL);
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        loginToTabs(GIL, "pwd", false);

        GroupDetailActivity details = openDetails(hal, hals);
        details.findViewById(R.id.group_exit_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The quit toast is expected as soon as the exit is confirmed, without waiting.
        assertEquals(details.getString(R.string.group_quit_succes, "钓鱼协会"), ShadowToast.getTextOfLatestToast());
        // Both remaining members must see Gil leave.
        hal.awaits(4110, GroupNotification.MemberRemovedNtfData.class,
                ntf -> GIL.equals(UriUtil.getGroupMemberIdFromJid(ntf.getFrom())));
        ivy.awaits(4110, GroupNotification.MemberRemovedNtfData.class,
                ntf -> GIL.equals(UriUtil.getGroupMemberIdFromJid(ntf.getFrom())));
        host.runUntil("the group gone", () -> group(me, hals) == null);

        // Goes back before opening the second group's details.
        host.front().findViewById(R.id.left_button).performClick();
        details = openDetails(hal, mine, "下周停课");
        details.findViewById(R.id.group_exit_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        GroupNotification.DestroyedNtfData destroyed = hal.awaits(4116, GroupNotification.DestroyedNtfData.class,
                ntf -> mine.equals(UriUtil.getWoYouIdFromJid(ntf.getFrom())));
        // The reason sent when the owner dissolves from the details screen.
        assertEquals("delete group", destroyed.getX().getDestory().getReason());
        // Dissolving removes the group's conversation as well as the group.
        host.runUntil("my group and its chat gone", () -> group(me, mine) == null && ConversationDbAdapter
                .getInstance(RuntimeEnvironment.getApplication()).queryByConversationId(me.getUserId(), mine) == null);
    }

    private static Object group(StandinAccounts.Account me, String groupId) {
        return GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryByGroupId(me.getUserId(), groupId);
    }
}
