package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;

/**
 * The owner removes a member from the group's member list, picking it by its card: the removed
 * member is told, the others see it leave, and the list no longer shows it.
 */
public class GroupMemberListActivityTest extends GroupSteps {

    private static final String GIL = "20190001";
    private static final String HAL = "20190002";
    private static final String IVY = "20190003";

    @Test
    public void ownerRemovesAMember() {
        accounts(GIL, HAL, IVY);
        String groupId = ImServer.get().createGroup(GIL, "open", "羽毛球", HAL, IVY);
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        // Hal sets its card before Gil logs in, so the member list shows 小哈 and the member is
        // picked by it.
        GroupData.MemberChangeNickCmdData card = new GroupData.MemberChangeNickCmdData();
        card.setGroupNick("小哈");
        card.setMemberJId(UriUtil.buildXmppJidNoWo(HAL));
        hal.command(430, groupId, card);
        loginToTabs(GIL, "pwd", false);
        openDetails(ivy, groupId).findViewById(R.id.group_member_row).performClick();
        GroupMemberListActivity members = host.runUntil(GroupMemberListActivity.class);
        host.runUntil("the members listed", () -> screen().contains("小哈"));

        members.findViewById(R.id.delete_group_member).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        clickRow((ListView) choose.findViewById(R.id.listview), "小哈");
        choose.findViewById(R.id.bottom_button).performClick();
        // Confirms the removal.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Hal is told it was kicked, with Gil as the actor.
        hal.awaits(4112, GroupNotification.MemberKickedNtfData.class,
                ntf -> GIL.equals(UriUtil.getWoYouIdFromJid(ntf.getItem().getActorJid())));
        // Ivy sees Hal leave.
        ivy.awaits(4110, GroupNotification.MemberRemovedNtfData.class,
                ntf -> HAL.equals(UriUtil.getGroupMemberIdFromJid(ntf.getFrom())));
        host.runUntil(GroupMemberListActivity.class);
        host.runUntil("the member gone from the list", () -> !screen().contains("小哈"));
        // Only the removed member gets the kick notification, so Ivy gets none.
        assertEquals(0, ivy.count(4112));
    }
}
