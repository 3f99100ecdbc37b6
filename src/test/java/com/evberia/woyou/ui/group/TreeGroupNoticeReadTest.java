package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.evberia.woyou.ui.im.ChatOneToManyActivity;
import com.lorremex.R;

import org.junit.Test;

import standin.Host;
import standin.TreeGroupService;

/**
 * A member reads a notice: sent by the group's administrator, it is the last of the group's chat
 * in the conversation list; the chat shows it in its notice bar, which opens the notices.
 */
public class TreeGroupNoticeReadTest extends TreeGroupSteps {

    private static final String ME = "20130051";
    private static final String ADA = "20130052";

    @Test
    public void aMemberReadsTheNotice() {
        accounts(ME, ADA);
        String group = TreeGroupService.get().addGroup(null, "研发中心", "", ADA, ME);
        loginToTabs(ME, "pwd", false);
        // Sent after login, so it arrives as the group chat's latest message. The service must
        // return 0 for it.
        assertEquals(0, TreeGroupService.get().sendNotice(ADA, group, "阿达", "周五下午三点开会", false));

        ChatOneToManyActivity chat = openChat("周五下午三点开会");
        // The notice bar shows once the chat has loaded the notice, so it is waited for.
        View bar = chat.findViewById(R.id.tmp_layout_03);
        host.runUntil("the notice bar", bar::isShown);
        assertEquals("周五下午三点开会", ((TextView) bar.findViewById(R.id.notice_message_text)).getText().toString());
        bar.performClick();
        GroupNoticeActivity notices = host.runUntil(GroupNoticeActivity.class);
        host.runUntil("the notice listed", () -> Host.texts(notices.findViewById(R.id.group_notice_listView))
                .contains("周五下午三点开会"));
        // For a member the notices screen has no send box.
        assertEquals(View.GONE, notices.findViewById(R.id.send_notice_text).getVisibility());
    }
}
