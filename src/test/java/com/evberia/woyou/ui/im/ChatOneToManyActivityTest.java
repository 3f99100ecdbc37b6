package com.evberia.woyou.ui.im;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.group.GroupManager;
import com.evberia.woyou.logic.model.GroupInfoModel;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.ui.friend.ChooseMemberActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * Chat bar: in the chat with a friend the user adds another friend; the chat bar is created with
 * both and is in the group list, and a message sent in it is confirmed and reaches a member.
 */
public class ChatOneToManyActivityTest extends LoginSteps {

    // WoYou accounts are numbers (the member picker reads them as such)
    private static final String GIL = "20120001";
    private static final String HAL = "20120002";
    private static final String IVY = "20120003";

    @Test
    public void chatbarIsCreatedListedAndItsMessageReachesTheMembers() {
        StandinAccounts.Account me = StandinAccounts.get().create(GIL, "gil-pwd");
        StandinAccounts.get().create(HAL, "hal-pwd");
        StandinAccounts.get().create(IVY, "ivy-pwd");
        me.addFriend(HAL);
        me.addFriend(IVY);
        List<String> toHal = new CopyOnWriteArrayList<String>();
        // Hal logs on before gil so no group notification to him is missed. The list is
        // copy-on-write so the conditions below can stream over it while the callback adds to it.
        ImServer.get().logOn(HAL, (componentId, notifyId, xml) -> toHal.add(xml), ImServer.GROUP, 4131);
        loginToTabs(GIL, "gil-pwd", false);
        // Wait until both friends are stored locally before opening the chat, so the member picker
        // can list Ivy.
        host.runUntil("the friends stored", () -> friends(me.getUserId()) == 2);

        ImServer.get().deliver(HAL, GIL, "在吗");
        openConversationShowing("在吗");
        // In a one-to-one chat, the title's right image opens the member picker.
        host.runUntil(ChatOneToOneActivity.class).findViewById(R.id.right_title_image).performClick();
        ChooseMemberActivity choose = host.runUntil(ChooseMemberActivity.class);
        // Hal is already in this chat, so only Ivy is picked. With gil that makes the three
        // members asserted at the end.
        pick(choose, IVY);
        choose.findViewById(R.id.bottom_button).performClick();

        ChatOneToManyActivity chatbar = host.runUntil(ChatOneToManyActivity.class);
        // The new chat bar's group id arrives as the chat's addressee extra.
        String groupId = chatbar.getIntent().getStringExtra(BaseChatActivity.EXTRA_ACCOUNT_TO);
        ((EditText) chatbar.findViewById(R.id.chatText)).setText("大家好");
        chatbar.findViewById(R.id.send).performClick();
        // Passes only once the stored message reaches status 2, not on the click alone.
        host.runUntil("the message confirmed", () -> sent(me.getUserId(), groupId, "大家好"));
        // The sender Hal sees is the group jid built with gil's account, so this also checks the
        // author's name inside the group.
        host.runUntil("the message at hal", () -> toHal.stream().map(ChatOneToManyActivityTest::groupMessage)
                .anyMatch(ntf -> ntf.getFrom().equals(UriUtil.buildMyXmppGroupJid(groupId, GIL))
                        && ntf.getMessage().getBody().equals("大家好")));

        // the group list as the server sends it (the stored member count comes only from there)
        List<Integer> answers = new CopyOnWriteArrayList<Integer>();
        // The error code is collected only to know the answer came; its value is not checked.
        GroupManager.getInstance().getGroupList((action, errorCode, groups) -> answers.add(errorCode));
        host.runUntil("the group list", () -> !answers.isEmpty());
        GroupInfoModel listed = GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupIdNoUnion(me.getUserId(), groupId);
        // Gil, Hal and Ivy.
        assertEquals(3, listed.getMemberCount());
    }

    private static GroupNotification.MessageReceivedNtfData groupMessage(String xml) {
        try {
            return new XmlParser().parseXmlString(GroupNotification.MessageReceivedNtfData.class, xml);
        } catch (Exception e) {
            // XML the parser cannot read fails the test, with the XML as the message.
            throw new AssertionError(xml, e);
        }
    }

    static int friends(String userSysId) {
        List<?> friends = ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryAllWithAZ(userSysId);
        // A null query counts as no friends.
        return friends == null ? 0 : friends.size();
    }

    /** Ticks the friend's row in the member picker. */
    static void pick(ChooseMemberActivity choose, String name) {
        ListView list = (ListView) choose.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView displayName = (TextView) list.getChildAt(i).findViewById(R.id.display_name);
            if (displayName != null && name.equals(displayName.getText().toString())) {
                // performItemClick takes the adapter position, so the child index is offset by the
                // first visible position. Only rows laid out on screen are searched.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // The picker's texts are listed to show what it held instead.
        throw new AssertionError(name + " not in the picker: " + Host.texts(list));
    }

    /** Whether the group message with that text was confirmed by the server (status 2). */
    private static boolean sent(String userSysId, String groupId, String text) {
        List<GroupMessageModel> messages = GroupMessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(userSysId, groupId);
        if (messages != null) {
            for (GroupMessageModel message : messages) {
                if (text.equals(message.getMsgContent()) && message.getMsgStatus() == 2) {
                    return true;
                }
            }
        }
        return false;
    }
}
