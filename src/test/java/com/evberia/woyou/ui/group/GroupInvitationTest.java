package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.ui.friend.FindFriendHelperActivity;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The user is invited into two fixed groups while offline; after logging in it accepts one
 * invitation and refuses the other from the find-friend helper, and the inviter is told.
 */
public class GroupInvitationTest extends GroupSteps {

    private static final String GIL = "20210001";
    private static final String HAL = "20210002";

    @Test
    public void invitedUserAcceptsOneAndRefusesTheOther() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        String books = ImServer.get().createGroup(HAL, "close", "读书会");
        String hills = ImServer.get().createGroup(HAL, "open", "登山队");
        Client hal = new Client(HAL);
        // Both invitations are sent before Gil logs in, so they arrive while Gil is offline.
        invite(hal, books);
        invite(hal, hills);
        loginToTabs(GIL, "pwd", false);

        // The conversation row shows the latest invitation, the one for 登山队, and opens the helper
        // listing both.
        openConversation("群“登山队”邀请你加入");
        ListView invitations = (ListView) host.runUntil(FindFriendHelperActivity.class).findViewById(R.id.find_friend_helper_list);
        host.runUntil("both invitations listed", () -> invitations.getChildCount() == 2);
        // Accepts the close group 读书会 and refuses the open one below.
        clickRow(invitations, "读书会");
        GroupDetailActivity details = host.runUntil(GroupDetailActivity.class);
        host.runUntil("the invitation shown", () -> details.findViewById(R.id.agree_friend_layout).isShown());
        details.findViewById(R.id.agree_friend_layout).performClick();
        hal.awaits(4135, GroupNotification.MemberInfoNtfData.class,
                ntf -> GIL.equals(UriUtil.getWoYouIdFromJid(ntf.getX().getItem().getJid())));
        // Gil's stored affiliation turns to member only after the server confirms the join.
        host.runUntil("I am a member", () -> GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName
                .equals(affiliation(me, books)));

        details.findViewById(R.id.left_button).performClick();
        host.runUntil(FindFriendHelperActivity.class);
        // Reuses the list captured above, so this relies on the same helper instance being back in
        // front.
        clickRow(invitations, "登山队");
        GroupDetailActivity other = host.runUntil(GroupDetailActivity.class);
        host.runUntil("the invitation shown", () -> other.findViewById(R.id.refuse_friend_layout).isShown());
        other.findViewById(R.id.refuse_friend_layout).performClick();
        // Any decline matches; the assertions below check who sent it and for which group.
        GroupNotification.MemberJoinDeclinedNtfData refused = hal.awaits(4101, GroupNotification.MemberJoinDeclinedNtfData.class,
                ntf -> true);
        assertEquals(GIL, UriUtil.getWoYouIdFromJid(refused.getDecline().getFrom()));
        assertEquals(hills, UriUtil.getWoYouIdFromJid(refused.getFrom()));
    }

    /**
     * Sends, as the inviter, an invitation of Gil into the group.
     */
    private static void invite(Client inviter, String groupId) {
        GroupData.MemberInviteCmdData invite = new GroupData.MemberInviteCmdData();
        invite.setReason("一起来吧");
        invite.setPerson(inviter.account, null);
        // Each item is a pair of the invitee's jid and its id.
        invite.addItem(Arrays.asList(new String[][] { { UriUtil.buildXmppJidNoWo(GIL), GIL } }));
        inviter.command(405, groupId, invite);
    }

    /**
     * Null while the group is not stored, so the wait keeps polling.
     */
    private static String affiliation(StandinAccounts.Account me, String groupId) {
        GroupInfoModel group = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(me.getUserId(), groupId);
        return group == null ? null : group.getAffiliation();
    }
}
