package com.evberia.woyou.ui.im;

import static com.evberia.woyou.ui.im.ChatOneToManyActivityTest.friends;
import static com.evberia.woyou.ui.im.ChatOneToManyActivityTest.pick;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * Chat bar from the conversation list: the title's button opens the member picker, and two friends
 * picked make a chat bar with them, which opens.
 */
public class ConversationListActivityTest extends LoginSteps {

    // WoYou accounts are numbers (the member picker reads them as such)
    private static final String GIL = "20120001";
    private static final String HAL = "20120002";
    private static final String IVY = "20120003";

    @Test
    public void twoFriendsPickedMakeAChatbar() {
        StandinAccounts.Account me = StandinAccounts.get().create(GIL, "gil-pwd");
        StandinAccounts.get().create(HAL, "hal-pwd");
        StandinAccounts.get().create(IVY, "ivy-pwd");
        me.addFriend(HAL);
        me.addFriend(IVY);
        List<String> toHal = new CopyOnWriteArrayList<String>();
        // Hal listens before the chat bar exists, so the member notification is caught.
        ImServer.get().logOn(HAL, (componentId, notifyId, xml) -> toHal.add(xml), ImServer.GROUP, 4135);
        loginToTabs(GIL, "gil-pwd", false);
        // The conversation list must also be in front, since its title button is clicked next.
        host.runUntil("the friends stored", () -> friends(me.getUserId()) == 2
                && WoYouApp.getActivityEntry() instanceof ConversationListActivity);

        WoYouApp.getActivityEntry().findViewById(R.id.right_layout).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        pick(choose, HAL);
        pick(choose, IVY);
        choose.findViewById(R.id.bottom_button).performClick();

        ChatOneToManyActivity chatbar = host.runUntil(ChatOneToManyActivity.class);
        String groupId = chatbar.getIntent().getStringExtra(BaseChatActivity.EXTRA_ACCOUNT_TO);
        // The notification's sender starts with the group id and "@". Its items must hold both Hal
        // and Ivy; other items are allowed.
        host.runUntil("hal told that hal and ivy joined the chat bar", () -> toHal.stream()
                .map(ConversationListActivityTest::memberInfo)
                .anyMatch(ntf -> ntf.getFrom().startsWith(groupId + "@")
                        && ntf.getX().getItemList().stream().map(item -> item.getJid()).collect(Collectors.toList())
                                .containsAll(List.of(UriUtil.buildXmppJidNoWo(HAL), UriUtil.buildXmppJidNoWo(IVY)))));
        // The chat bar must open with no dialog left showing over it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse("a dialog over the chat bar", dialog != null && dialog.isShowing());
    }

    private static GroupNotification.MemberInfoNtfData memberInfo(String xml) {
        try {
            return new XmlParser().parseXmlString(GroupNotification.MemberInfoNtfData.class, xml);
        } catch (Exception e) {
            throw new AssertionError(xml, e);
        }
    }
}
