package com.evberia.woyou.ui.group;


import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.model.GroupInfoModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;
import standin.TreeGroupService;
import com.lorremex.R;

/**
 * Joining a tree group: a member of the top group opens a group below it and joins it with no
 * reason asked; the group is then one of the user's groups, as a member.
 */
public class TreeGroupJoinTest extends TreeGroupSteps {

    private static final String ME = "20130021";
    private static final String ADA = "20130022";

    @Test
    public void aMemberOfTheTopGroupJoinsAGroupBelow() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(ADA, "ada-pwd");
        String head = TreeGroupService.get().addGroup(null, "总部", "", ADA, ME);
        String dept = TreeGroupService.get().addGroup(head, "研发中心", "", ADA);
        loginToTabs(ME, "me-pwd", false);

        TreeGroupActivity tree = openTree();
        tap(tree, "总部");
        tap(tree, "研发中心");
        host.runUntil(GroupDetailActivity.class).findViewById(R.id.add_button_group).performClick();
        host.runUntil("joined", () -> "已加入群“研发中心”".equals(ShadowToast.getTextOfLatestToast()));
        host.runUntil("the group stored as mine", () -> {
            GroupInfoModel group = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                    .queryByGroupIdNoUnion(me.getUserId(), dept);
            return group != null && "member".equals(group.getAffiliation());
        });
    }
}
