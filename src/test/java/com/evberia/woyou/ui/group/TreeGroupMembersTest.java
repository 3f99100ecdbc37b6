package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.lorremex.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import standin.TreeGroupService;

/**
 * A tree group's members: from the group's details (a group below the top one, not joined) the
 * member list shows its administrator, marked as owner, and its members.
 */
public class TreeGroupMembersTest extends TreeGroupSteps {

    private static final String ME = "20130011";
    private static final String ADA = "20130012";
    private static final String BOB = "20130013";
    private static final String CAT = "20130014";

    @Test
    public void membersOfAGroupBelowTheTop() {
        accounts(ME, ADA, BOB, CAT);
        // ME is in neither group, so 研发中心 opens as a group not joined.
        String head = TreeGroupService.get().addGroup(null, "总部", "", ADA);
        // ADA administers it and BOB and CAT are members: three rows in the member list.
        TreeGroupService.get().addGroup(head, "研发中心", "软件与硬件", ADA, BOB, CAT);
        loginToTabs(ME, "pwd", false);

        TreeGroupActivity tree = openTree();
        tap(tree, "总部");
        tap(tree, "研发中心");
        GroupDetailActivity detail = host.runUntil(GroupDetailActivity.class);
        assertEquals("研发中心", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());
        detail.findViewById(R.id.group_member_row).performClick();

        ListView list = (ListView) host.runUntil(GroupMemberListActivity.class).findViewById(R.id.group_member_list);
        // Waits until all three rows are laid out before reading them.
        host.runUntil("the three members", () -> list.getChildCount() == 3);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView flag = (TextView) list.getChildAt(i).findViewById(R.id.group_admin_flag);
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.display_name)).getText()
                    + (flag.isShown() ? " " + flag.getText() : ""));
        }
        // the owner first, the members in the order of their names' initials (all '#' here)
        assertEquals(ADA + " 群主", rows.get(0));
        // Compared as a set: BOB and CAT share the initial, and their order is not asserted.
        assertEquals(new HashSet<String>(Arrays.asList(BOB, CAT)), new HashSet<String>(rows.subList(1, 3)));
    }
}
