package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.StandinAccounts;
import standin.TreeGroupService;

/**
 * Browsing the organisation's groups: from the chat bar's member picker the tree group screen
 * shows the top groups; opening one lists the groups below it, with its path in the bar above.
 */
public class TreeGroupActivityTest extends LoginSteps {

    private static final String ME = "20130001";
    private static final String ADA = "20130002";

    @Test
    public void topGroupsThenTheGroupsBelowOne() {
        StandinAccounts.get().create(ME, "me-pwd");
        StandinAccounts.get().create(ADA, "ada-pwd");
        String head = TreeGroupService.get().addGroup(null, "总部", "公司总部", ADA, ME);
        TreeGroupService.get().addGroup(head, "研发中心", "", ADA);
        TreeGroupService.get().addGroup(head, "市场部", "", ADA);
        TreeGroupService.get().addGroup(null, "工会", "", ADA);
        loginToTabs(ME, "me-pwd", false);
        host.runUntil("the chat list", () -> WoYouApp.getActivityEntry() instanceof ConversationListActivity);

        WoYouApp.getActivityEntry().findViewById(R.id.right_layout).performClick();
        // the picker's title button (left invisible by the picker in this mode) opens the tree groups
        host.runUntil(ChooseMemberActivity.class).findViewById(R.id.right_button).performClick();
        TreeGroupActivity tree = host.runUntil(TreeGroupActivity.class);
        ListView list = (ListView) tree.findViewById(R.id.group_list);
        host.runUntil("the top groups", () -> names(list).equals(Arrays.asList("总部", "工会")));
        assertEquals("组织群", ((TextView) tree.findViewById(R.id.title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        host.runUntil("the groups below 总部", () -> names(list).equals(Arrays.asList("研发中心", "市场部")));
        assertEquals("总部（组织群）", ((TextView) tree.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, tree.findViewById(R.id.up_level_bar).getVisibility());
        assertEquals("总部", ((TextView) tree.findViewById(R.id.up_one_level)).getText().toString());
    }

    /** The group names the list shows. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.group_name)).getText().toString());
        }
        return names;
    }
}
