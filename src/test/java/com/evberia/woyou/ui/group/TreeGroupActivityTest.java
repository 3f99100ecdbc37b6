package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.lorremex.R;

import java.util.Arrays;

import org.junit.Test;

import standin.TreeGroupService;

/**
 * Browsing the organisation's groups: from the chat bar's member picker the tree group screen
 * shows the top groups; opening one lists the groups below it, with its path in the bar above.
 */
public class TreeGroupActivityTest extends TreeGroupSteps {

    private static final String ME = "20130001";
    private static final String ADA = "20130002";

    @Test
    public void topGroupsThenTheGroupsBelowOne() {
        accounts(ME, ADA);
        // A null parent makes a top group. ADA administers it and ME is a member; the next two
        // groups have it as parent.
        String head = TreeGroupService.get().addGroup(null, "总部", "公司总部", ADA, ME);
        TreeGroupService.get().addGroup(head, "研发中心", "", ADA);
        TreeGroupService.get().addGroup(head, "市场部", "", ADA);
        TreeGroupService.get().addGroup(null, "工会", "", ADA);
        loginToTabs(ME, "pwd", false);

        TreeGroupActivity tree = openTree();
        // Only the top groups show, in the order they were added.
        assertEquals(Arrays.asList("总部", "工会"), names(tree));
        assertEquals("组织群", ((TextView) tree.findViewById(R.id.title)).getText().toString());

        tap(tree, "总部");
        host.runUntil("the groups below 总部", () -> names(tree).equals(Arrays.asList("研发中心", "市场部")));
        // The title is the group's name followed by the screen's title in full-width brackets.
        assertEquals("总部（组织群）", ((TextView) tree.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, tree.findViewById(R.id.up_level_bar).getVisibility());
        // The bar above shows the path: the group just opened.
        assertEquals("总部", ((TextView) tree.findViewById(R.id.up_one_level)).getText().toString());
    }
}
