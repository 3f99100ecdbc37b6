package com.evberia.woyou.ui.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.ContactSectionDbAdapter;
import com.evberia.woyou.logic.contact.observer.ContactGroup;
import com.evberia.woyou.ui.contact.ContactDetailsActivity;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;

/**
 * Sections of my friends, on the grouped page of my friends: a new section with a friend chosen
 * (not without a name), renamed, another friend moved into it from their profile, then deleted;
 * the grouped page shows the server's sections after each change.
 */
public class ContactSectionTest extends FriendSteps {

    /**
     * ME's id is also the one sectionId and sectionOf look up, so the store checks read my own
     * sections.
     */
    private static final String ME = "32000001";

    private static final String ANN = "32000002";

    private static final String BOB = "32000003";

    @Test
    public void sectionCreatedRenamedFilledAndDeleted() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        for (String friend : new String[] {ANN, BOB}) {
            StandinAccounts.get().create(friend, friend).addFriend(ME);
            me.addFriend(friend);
        }
        MyFriendsActivity friends = openMyFriends(ME, "me-pwd");
        showGrouped(friends);

        friends.findViewById(R.id.add_contact_section).performClick();
        ContactSectionNameActivity name = host.runUntil(ContactSectionNameActivity.class);
        // With the name still empty, confirming must stop on the name page with a toast; the
        // member chooser opens only after a name is typed.
        name.findViewById(R.id.right_button).performClick();
        assertEquals("分组名称不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.input_section_name)).setText("同事");
        name.findViewById(R.id.right_button).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        tapRow((AdapterView<?>) choose.findViewById(R.id.listview), ANN);
        choose.findViewById(R.id.bottom_button).performClick();
        // Rows read as name, a space, then count, as sections() builds them; the count is 1
        // because only ANN was chosen.
        host.runUntil("the section shown", () -> sections(friends).contains("同事 1人"));
        // Beside the row shown, ANN's stored contact must carry the new section's id.
        assertEquals(sectionId("同事"), sectionOf(ANN));

        manage(friends, "同事");
        ContactSectionManagerActivity manager = host.runUntil(ContactSectionManagerActivity.class);
        manager.findViewById(R.id.edit_contact_section_name).performClick();
        ContactSectionNameActivity rename = host.runUntil(ContactSectionNameActivity.class);
        ((EditText) rename.findViewById(R.id.input_section_name)).setText("同学");
        rename.findViewById(R.id.right_button).performClick();
        // Renaming keeps the member, so the count stays at 1.
        host.runUntil("the section renamed", () -> sections(friends).contains("同学 1人"));

        // BOB was never chosen, so his row sits in another section; he is found by his row
        // wherever it is.
        showGroupedFriend(friends, BOB);
        ContactDetailsActivity profile = host.runUntil(ContactDetailsActivity.class);
        profile.findViewById(R.id.move_section_layout).performClick();
        // The move choices come as a list dialog, and the latest alert dialog is the one the tap
        // opened.
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        tapRow(choices, "同学");
        // Waits on the stored section first, so the toast is read only once the move is kept.
        host.runUntil("the friend moved", () -> sectionId("同学").equals(sectionOf(BOB)));
        assertEquals("移动分组成功", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.left_button).performClick();
        // The count reaches 2 only back on my friends, after leaving the profile.
        host.runUntil("the moved friend in the section", () -> sections(friends).contains("同学 2人"));

        manage(friends, "同学");
        host.runUntil(ContactSectionManagerActivity.class).findViewById(R.id.delete_contact_section).performClick();
        // Deleting asks for confirmation; the positive button confirms it.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the delete both friends are in the one section left, so the whole list must equal
        // that single row.
        host.runUntil("the section gone", () -> sections(friends).equals(List.of("我的好友 2人")));
        assertNull(sectionId("同学"));
    }

    /** Switches my friends to the grouped page, from the friends tab's menu. */
    private void showGrouped(MyFriendsActivity friends) {
        // The view switch is on the parent friends tab, not on my friends itself.
        friends.getParent().findViewById(R.id.setview_button).performClick();
        // The menu opens as its own window, so the option is looked for in every window, and only
        // a window holding it is clicked.
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View expand = window.findViewById(R.id.expand_show);
            if (expand != null) {
                expand.performClick();
            }
        }
        // Gives the switch time to run before the caller reads the grouped list.
        host.run(200);
    }

    /** The sections the grouped page shows, each as "name count". */
    private static List<String> sections(MyFriendsActivity friends) {
        ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.group_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Group rows are built fresh from the adapter with no recycled view, so groups not
            // laid out on screen are read too.
            View row = adapter.getGroupView(i, false, null, list);
            shown.add(text(row, R.id.friend_grouping_name) + " " + text(row, R.id.friend_count));
        }
        return shown;
    }

    /** Taps the manage mark of the section. */
    private void manage(MyFriendsActivity friends, String section) {
        ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.group_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            if (section.equals(text(row, R.id.friend_grouping_name))) {
                // There is no break, so every section with this name gets the tap.
                row.findViewById(R.id.friend_grouping_manage).performClick();
            }
        }
        host.run(200);
    }

    /** Opens the section holding the friend and taps the friend. */
    private void showGroupedFriend(MyFriendsActivity friends, String friend) {
        ExpandableListView list = (ExpandableListView) friends.findViewById(R.id.group_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            for (int j = 0; j < adapter.getChildrenCount(i); j++) {
                View row = adapter.getChildView(i, j, false, null, list);
                if (friend.equals(text(row, R.id.display_name))) {
                    // The group is expanded first, since the click goes by flat position, which
                    // counts group rows and the expanded children above.
                    list.expandGroup(i);
                    list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(i, j)), 0);
                    host.run(200);
                    // Only the first match is tapped; when no row shows the friend, nothing is
                    // tapped and nothing waits.
                    return;
                }
            }
        }
    }

    /** The id of my section with this name, null when there is none. */
    private static String sectionId(String name) {
        // Reads my stored sections, not the screen; the first with the name wins.
        List<ContactGroup> sections = ContactSectionDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryAllContactGroup(StandinAccounts.get().find(ME).getUserId());
        for (ContactGroup section : sections) {
            if (name.equals(section.getName())) {
                return section.getContactSectionId();
            }
        }
        return null;
    }

    /** The section the friend is in, as I keep it. */
    private static String sectionOf(String friend) {
        return ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByFriendUserIdNoUnion(StandinAccounts.get().find(ME).getUserId(), friend).getContactSectionId();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
