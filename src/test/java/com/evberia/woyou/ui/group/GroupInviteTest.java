package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The owner invites two friends into a close group from its member list; one accepts and shows in
 * the list, the other refuses and the owner is told.
 */
public class GroupInviteTest extends GroupSteps {

    private static final String GIL = "20200001";
    private static final String HAL = "20200002";
    private static final String IVY = "20200003";
    private static final String JOE = "20200004";

    @Test
    public void ownerInvitesFriendsAndEachAnswers() {
        StandinAccounts.Account me = accounts(GIL, HAL, IVY, JOE);
        // Only friends are offered in the chooser. Joe is a member but not a friend.
        me.addFriend(HAL);
        me.addFriend(IVY);
        String groupId = ImServer.get().createGroup(GIL, "close", "读书会", JOE);
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        loginToTabs(GIL, "pwd", false);
        // Joe's message opens the group's conversation, and from it the details.
        openDetails(new Client(JOE), groupId).findViewById(R.id.group_member_row).performClick();
        GroupMemberListActivity members = host.runUntil(GroupMemberListActivity.class);
        // Joe has no card, so the list shows his id.
        host.runUntil("the members listed", () -> screen().contains(JOE));

        members.findViewById(R.id.add_group_member).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        ListView friends = (ListView) choose.findViewById(R.id.listview);
        // Wait until at least both friends are listed before rows are picked.
        host.runUntil("my friends listed", () -> friends.getChildCount() >= 2);
        clickRow(friends, HAL);
        clickRow(friends, IVY);
        choose.findViewById(R.id.bottom_button).performClick();
        GroupNotification.MemberInvitingNtfData invitation = hal.awaits(4100, GroupNotification.MemberInvitingNtfData.class,
                ntf -> GIL.equals(UriUtil.getWoYouIdFromJid(ntf.getInvite().getFrom())));
        assertEquals("读书会", invitation.getInvite().getGroupname());
        // Ivy gets the same invitation. Any one matches.
        ivy.awaits(4100, GroupNotification.MemberInvitingNtfData.class, ntf -> true);

        // Hal accepts by a direct command rather than through the app, with the card 小哈 that the
        // list must then show.
        GroupData.MemberInviteAcceptCmdData accept = new GroupData.MemberInviteAcceptCmdData();
        accept.setGroupNick("小哈");
        accept.setMobilePolicy(2);
        accept.setPCPolicy(2);
        hal.command(406, groupId, accept);
        host.runUntil(GroupMemberListActivity.class);
        host.runUntil("the new member listed", () -> screen().contains("小哈"));

        GroupData.MemberInviteDeclineCmdData decline = new GroupData.MemberInviteDeclineCmdData();
        // The refusal is addressed to Gil, the inviter.
        decline.setDeclineTo(UriUtil.buildXmppJidNoWo(GIL));
        ivy.command(407, groupId, decline);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling.
        host.runUntil("the refusal told", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("拒绝了加入群“读书会”"));
        // Ivy declined, so Ivy must get no member info.
        assertEquals(0, ivy.count(4135));
    }
}
