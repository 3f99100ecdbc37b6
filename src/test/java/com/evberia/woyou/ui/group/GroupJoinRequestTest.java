package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupMemberDbAdapter;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.evberia.woyou.ui.friend.FindFriendHelperActivity;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * Two people ask to join the user's close group; the user, its owner, accepts one and refuses the
 * other in the find-friend helper. The accepted one joins, the refused one is told.
 */
public class GroupJoinRequestTest extends GroupSteps {

    private static final String GIL = "20180001";
    private static final String HAL = "20180002";
    private static final String IVY = "20180003";

    @Test
    public void ownerAcceptsOneRequestAndRefusesAnother() {
        StandinAccounts.Account me = accounts(GIL, HAL, IVY);
        // A close group with only its owner, so every join needs Gil's answer.
        String groupId = ImServer.get().createGroup(GIL, "close", "读书会");
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        loginToTabs(GIL, "pwd", false);
        // Hal asks first and Ivy last, so the conversation row shows Ivy's request.
        asksToJoin(hal, groupId, "小哈");
        asksToJoin(ivy, groupId, "小艾");

        openConversation("小艾申请加入群“读书会”");
        FindFriendHelperActivity helper = host.runUntil(FindFriendHelperActivity.class);
        ListView requests = (ListView) helper.findViewById(R.id.find_friend_helper_list);
        // Both requests must be listed before rows are picked.
        host.runUntil("both requests listed", () -> requests.getChildCount() == 2);
        clickRow(requests, "小哈");
        ContactDetailsActivity hals = host.runUntil(ContactDetailsActivity.class);
        // Wait for both the answer button and the sender's id, so that the click answers Hal's
        // request.
        host.runUntil("the request and its sender's profile shown", () -> hals.findViewById(R.id.agree_friend_layout).isShown()
                && HAL.equals(((TextView) hals.findViewById(R.id.friend_name)).getText().toString()));
        hals.findViewById(R.id.agree_friend_layout).performClick();
        hal.awaits(4107, GroupNotification.MemberJoinAcceptNtfData.class, ntf -> true);
        // Hal must then see its own member info, which means it has joined.
        hal.awaits(4135, GroupNotification.MemberInfoNtfData.class,
                ntf -> HAL.equals(UriUtil.getWoYouIdFromJid(ntf.getX().getItem().getJid())));
        host.runUntil("hal in my group", () -> GroupMemberDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByMemberUserIdNoUnion(me.getUserId(), groupId, HAL) != null);

        // After accepting, the helper comes back to the front with no back press. Its list
        // captured above is reused.
        host.runUntil(FindFriendHelperActivity.class);
        clickRow(requests, "小艾");
        ContactDetailsActivity ivys = host.runUntil(ContactDetailsActivity.class);
        host.runUntil("the request and its sender's profile shown", () -> ivys.findViewById(R.id.refuse_friend_layout).isShown()
                && IVY.equals(((TextView) ivys.findViewById(R.id.friend_name)).getText().toString()));
        ivys.findViewById(R.id.refuse_friend_layout).performClick();
        ivy.awaits(4106, GroupNotification.MemberJoinDeclinedNtfData.class, ntf -> true);
        // Refused, so Ivy must get no member info.
        assertEquals(0, ivy.count(4135));
    }

    private void asksToJoin(Client client, String groupId, String nick) {
        GroupData.MemberJoinApplyCmdData join = new GroupData.MemberJoinApplyCmdData();
        // The nick names the request in the helper rows, which are picked by it.
        join.setGroupNick(nick);
        join.setReason("我也爱读书");
        join.setMobilePolicy(2);
        join.setPCPolicy(2);
        client.command(410, groupId, join);
    }
}
