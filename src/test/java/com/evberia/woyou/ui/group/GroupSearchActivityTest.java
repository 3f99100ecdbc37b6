package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.evberia.woyou.framework.net.xmpp.data.GroupData;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.FriendManagerDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMemberModel;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The user finds a close group by a word of its name (an empty key is refused) and asks to join
 * with a reason; the owner gets the request, accepts it, and the user is a member.
 */
public class GroupSearchActivityTest extends GroupSteps {

    private static final String GIL = "20170001";
    private static final String HAL = "20170002";

    @Test
    public void userFindsAGroupAndAsksToJoin() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        String groupId = ImServer.get().createGroup(HAL, "close", "摄影俱乐部");
        Client hal = new Client(HAL);
        loginToTabs(GIL, "pwd", false);
        String findGroups = RuntimeEnvironment.getApplication().getString(R.string.init_tips_find_group_content);
        openConversation(findGroups);
        GroupSearchActivity search = host.runUntil(GroupSearchActivity.class);

        // Clicked with the key still empty: the refusal toast must show before any search is sent.
        search.findViewById(R.id.group_search_button).performClick();
        assertEquals(search.getString(R.string.group_search_key_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) search.findViewById(R.id.group_search_key)).setText("摄影");
        search.findViewById(R.id.group_search_button).performClick();
        // The result comes on a new screen. Requiring a front screen other than the search keeps
        // the search's own texts from matching.
        host.runUntil("the search's result", () -> host.front() != search && screen().contains("摄影俱乐部"));
        clickRow((ListView) host.front().findViewById(R.id.group_search_list), "摄影俱乐部");
        host.runUntil(GroupDetailActivity.class).findViewById(R.id.add_button_group).performClick();
        enterInDialog("想学拍照");

        // The owner's client must get the request, matched by the applicant's id; the reason typed
        // in the dialog travels with it.
        GroupNotification.MemberJoinApplingNtfData request = hal.awaits(4105, GroupNotification.MemberJoinApplingNtfData.class,
                ntf -> GIL.equals(UriUtil.getWoYouIdFromJid(ntf.getApply().getFrom())));
        assertEquals("想学拍照", request.getApply().getReason());
        // The user's copy of the request must be stored before the owner accepts, so its status
        // can be seen to change after.
        host.runUntil("the request stored", () -> FriendManagerDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupIdNoUnion(me.getUserId(), groupId, groupId) != null);
        GroupData.MemberJoinAcceptCmdData accept = new GroupData.MemberJoinAcceptCmdData();
        accept.setJid(UriUtil.buildXmppJidNoWo(GIL));
        accept.setAffiliation("member");
        // The acceptance is the owner's command: it names the user's jid and the member
        // affiliation.
        hal.command(412, groupId, accept);

        host.runUntil("I am a member", () -> {
            GroupInfoModel group = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                    .queryByGroupId(me.getUserId(), groupId);
            return group != null && GroupMemberModel.AffiliationType.AFFILIATION_MEMBER.codeName.equals(group.getAffiliation());
        });
        // The stored request's status must become 1 once the acceptance arrives.
        host.runUntil("the request agreed", () -> FriendManagerDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupIdNoUnion(me.getUserId(), groupId, groupId).getStatus() == 1);
    }
}
