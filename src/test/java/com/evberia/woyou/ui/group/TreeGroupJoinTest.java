package com.evberia.woyou.ui.group;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;
import standin.TreeGroupService;

/**
 * Joining a tree group: a member of the top group opens a group below it and joins it, no reason
 * asked; its administrator is told, and the group is one of the user's, as a member.
 */
public class TreeGroupJoinTest extends TreeGroupSteps {

    private static final String ME = "20130021";
    private static final String ADA = "20130022";

    @Test
    public void aMemberOfTheTopGroupJoinsAGroupBelow() {
        StandinAccounts.Account me = accounts(ME, ADA);
        // ME is in the top group but not in 研发中心, so its details offer joining.
        String head = TreeGroupService.get().addGroup(null, "总部", "", ADA, ME);
        String dept = TreeGroupService.get().addGroup(head, "研发中心", "", ADA);
        Client ada = new Client(ADA);
        loginToTabs(ME, "pwd", false);

        TreeGroupActivity tree = openTree();
        tap(tree, "总部");
        tap(tree, "研发中心");
        // No reason dialog follows; the click joins at once.
        host.runUntil(GroupDetailActivity.class).findViewById(R.id.add_button_group).performClick();
        host.runUntil("joined", () -> "已加入群“研发中心”".equals(ShadowToast.getTextOfLatestToast()));
        // ADA, who administers the group, must be told from that group's jid (its id, then "@")
        // that ME joined.
        ada.awaits(4135, GroupNotification.MemberInfoNtfData.class, ntf -> ntf.getFrom().startsWith(dept + "@")
                && ME.equals(UriUtil.getWoYouIdFromJid(ntf.getX().getItem().getJid())));
        host.runUntil("the group mine, as a member", () -> {
            GroupInfoModel group = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                    .queryByGroupIdNoUnion(me.getUserId(), dept);
            return group != null && "member".equals(group.getAffiliation());
        });
    }
}
