package com.evberia.woyou.ui.group;

import android.content.DialogInterface;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * The conversation list's menu of a chat bar: the user quits another's chat bar, and deletes and
 * closes its own; the other members see it leave, and are told the chat bar is gone; both rows go.
 */
public class ChatbarMenuTest extends GroupSteps {

    private static final String GIL = "20240001";
    private static final String HAL = "20240002";
    private static final String IVY = "20240003";

    @Test
    public void userQuitsOneChatbarAndClosesItsOwn() {
        StandinAccounts.Account me = accounts(GIL, HAL, IVY);
        // Hal owns this chat bar; Gil, the user, and Ivy are members, so Gil can only quit it.
        String hals = ImServer.get().createGroup(HAL, "session", "午饭", GIL, IVY);
        // Gil owns this one, so its menu offers delete-and-close.
        String mine = ImServer.get().createGroup(GIL, "session", "晚饭", HAL);
        Client hal = new Client(HAL);
        Client ivy = new Client(IVY);
        loginToTabs(GIL, "pwd", false);
        // Each message gives its chat bar a conversation row, which the steps below find by that
        // text.
        hal.says(hals, "吃什么");
        hal.says(mine, "几点");

        chooseInRowMenu("吃什么", R.string.conversation_quit_talk_title);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Ivy, a remaining member, must see Gil leave.
        ivy.awaits(4110, GroupNotification.MemberRemovedNtfData.class,
                ntf -> GIL.equals(UriUtil.getGroupMemberIdFromJid(ntf.getFrom())));
        host.runUntil("the chat bar and its row gone", () -> GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(me.getUserId(), hals) == null && !screen().contains("吃什么"));

        chooseInRowMenu("几点", R.string.conversation_delandclose_talk_title);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The member of Gil's chat bar is told that it was destroyed.
        hal.awaits(4116, GroupNotification.DestroyedNtfData.class, ntf -> mine.equals(UriUtil.getWoYouIdFromJid(ntf.getFrom())));
        host.runUntil("my chat bar and its row gone", () -> GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(me.getUserId(), mine) == null && !screen().contains("几点"));
    }
}
