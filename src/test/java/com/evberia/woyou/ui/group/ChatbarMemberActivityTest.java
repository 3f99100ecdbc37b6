package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The owner renames a chat bar from its member screen: an empty name is refused, a new one is
 * saved, shown and reaches the other member.
 */
public class ChatbarMemberActivityTest extends GroupSteps {

    private static final String GIL = "20140001";
    private static final String HAL = "20140002";

    @Test
    public void ownerRenamesTheChatbar() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        String groupId = ImServer.get().createGroup(GIL, "session", "聊吧", HAL);
        Client hal = new Client(HAL);
        loginToTabs(GIL, "pwd", false);
        // Hal's message creates the conversation row that openChat finds by its text.
        hal.says(groupId, "开会了");
        openChat("开会了").findViewById(R.id.right_title_image).performClick();
        ChatbarMemberActivity members = host.runUntil(ChatbarMemberActivity.class);
        EditText name = (EditText) members.findViewById(R.id.chatbar_name);

        // An empty name must be refused with a toast and not sent.
        name.setText("");
        save(members);
        assertEquals(members.getString(R.string.chatbar_name_no_empty), ShadowToast.getTextOfLatestToast());

        name.setText("周末聚餐");
        save(members);
        // The other member must receive the new groupname before the owner's screen is checked,
        // which shows the rename reached the server.
        hal.awaits(4136, GroupNotification.ConfigInfoNtfData.class, ntf -> "周末聚餐".equals(field(ntf, "groupname")));
        host.runUntil("the new name saved", () -> members.getString(R.string.chatbar_submit_success)
                .equals(ShadowToast.getTextOfLatestToast())
                && "周末聚餐".equals(((TextView) members.findViewById(R.id.title)).getText().toString()));
        // The stored group name can update after the toast, so it is polled rather than asserted.
        host.runUntil("the new name stored", () -> "周末聚餐".equals(
                GroupInfoDbAdapter.getInstance(members).queryByGroupId(me.getUserId(), groupId).getGroupName()));
    }

    /** The edit button, then (editing) the save button. */
    private void save(ChatbarMemberActivity members) {
        members.findViewById(R.id.edit_or_save).performClick();
        members.findViewById(R.id.edit_or_save).performClick();
        // Gives the save time to act, so that the toast asserted right after the empty-name save
        // is already shown.
        host.run(200);
    }
}
