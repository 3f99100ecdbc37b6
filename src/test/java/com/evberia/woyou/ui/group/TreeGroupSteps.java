package com.evberia.woyou.ui.group;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

/** What the tree group jobs share: the way to the organisation's groups and taps in their list. */
public abstract class TreeGroupSteps extends GroupSteps {

    /**
     * From the chat list, the chat bar's member picker, whose title button (left invisible by the
     * picker in this mode) opens the tree groups; waits for the top groups.
     */
    protected TreeGroupActivity openTree() {
        // The chat list must be the front entry before its right layout is clicked.
        host.runUntil("the chat list", () -> WoYouApp.getActivityEntry() instanceof ConversationListActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_layout).performClick();
        // performClick runs the button's listener even though the button is not shown.
        host.runUntil(ChooseMemberActivity.class).findViewById(R.id.right_button).performClick();
        TreeGroupActivity tree = host.runUntil(TreeGroupActivity.class);
        // Waits until at least one top group has a row laid out.
        host.runUntil("the top groups", () -> !names(tree).isEmpty());
        return tree;
    }

    /** Taps the group of that name in the tree group list. */
    protected void tap(TreeGroupActivity tree, String name) {
        ListView list = (ListView) tree.findViewById(R.id.group_list);
        host.runUntil(name + " listed", () -> names(tree).contains(name));
        // The index among the laid-out rows serves as both the child and the position, which holds
        // only while the list is not scrolled.
        int i = names(tree).indexOf(name);
        list.performItemClick(list.getChildAt(i), i, 0);
    }

    /** Opens the tree group of that name (a top one the user is in), then its notices. */
    protected GroupNoticeActivity openNotices(String name) {
        tap(openTree(), name);
        // The details' notice row opens the group's notices.
        host.runUntil(GroupDetailActivity.class).findViewById(R.id.group_notice_total_row).performClick();
        return host.runUntil(GroupNoticeActivity.class);
    }

    /** Types the notice and sends it. */
    protected void send(GroupNoticeActivity notices, String text) {
        ((EditText) notices.findViewById(R.id.chatText)).setText(text);
        // Returns without waiting; callers wait for the toast or the notification.
        notices.findViewById(R.id.send).performClick();
    }

    /** The group names the list shows. */
    protected static List<String> names(TreeGroupActivity tree) {
        ListView list = (ListView) tree.findViewById(R.id.group_list);
        List<String> names = new ArrayList<String>();
        // Only the rows laid out are read, so groups off screen are missing from the names.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.group_name)).getText().toString());
        }
        return names;
    }
}
