package com.evberia.woyou.ui.im;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.evberia.woyou.framework.net.xmpp.data.MessageNotification;
import com.evberia.woyou.framework.net.xmpp.util.XmlParser;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.ui.share.ShareContentActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.UriUtil;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * Share to friends (分享给好友): a message hal sent is shared from the chat's long-press menu, the
 * friends picked go to the together-send screen with it, and one send reaches each of them.
 */
public class TogetherSendChatActivityTest extends LoginSteps {

    /**
     * The accounts are named by their numbers, and the picker shows these numbers as the friends'
     * names.
     */
    private static final String GIL = "20120001";
    private static final String HAL = "20120002";
    private static final String IVY = "20120003";
    private static final String JAY = "20120004";

    @Test
    public void sharedTextReachesEveryChosenFriend() {
        StandinAccounts.Account me = StandinAccounts.get().create(GIL, "gil-pwd");
        StandinAccounts.get().create(HAL, "hal-pwd");
        StandinAccounts.get().create(IVY, "ivy-pwd");
        StandinAccounts.get().create(JAY, "jay-pwd");
        me.addFriend(HAL);
        me.addFriend(IVY);
        me.addFriend(JAY);
        // The server's callbacks add to these lists while the waits below walk them; copy-on-write
        // lists allow both at once.
        List<String> toIvy = new CopyOnWriteArrayList<String>();
        List<String> toJay = new CopyOnWriteArrayList<String>();
        // Ivy and jay are logged on so the send reaches them as pushed notifications, kept as raw
        // XML.
        ImServer.get().logOn(IVY, (componentId, notifyId, xml) -> toIvy.add(xml), ImServer.MESSAGE, 4106);
        ImServer.get().logOn(JAY, (componentId, notifyId, xml) -> toJay.add(xml), ImServer.MESSAGE, 4106);
        loginToTabs(GIL, "gil-pwd", false);
        // All three friends must be stored before the picker opens, or rows may be missing from
        // it.
        host.runUntil("the friends stored", () -> friends(me.getUserId()) == 3);

        // Hal sends first, so the chat has a message to share.
        ImServer.get().deliver(HAL, GIL, "周末聚餐");
        openConversationShowing("周末聚餐");
        ChatOneToOneActivity chat = host.runUntil(ChatOneToOneActivity.class);
        ListView messages = (ListView) chat.findViewById(R.id.history_list);
        host.runUntil("the message in the chat", () -> Host.texts(messages).contains("周末聚餐"));
        // The last child is the newest row, the text just delivered; a long press opens the menu
        // dialog.
        messages.getChildAt(messages.getChildCount() - 1).performLongClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String share = chat.getString(R.string.share);
        // The item is found by its label, not its place, so the order of the menu does not matter.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (share.equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(null, i, 0);
            }
        }
        ShareContentActivity shareTo = host.runUntil(ShareContentActivity.class);
        shareTo.getWindow().getDecorView().findViewWithTag(ShareContentActivity.SHARE_FRIEND_VALUE).performClick();
        ChooseUserActivity choose = host.runUntil(ChooseUserActivity.class);
        // pick walks only the rows laid out, so it waits until they list jay.
        host.runUntil("the friends listed", () -> Host.texts(choose.findViewById(R.id.listview)).contains(JAY));
        pick(choose, IVY);
        pick(choose, JAY);
        choose.findViewById(R.id.bottom_button).performClick();
        TogetherSendChatActivity together = host.runUntil(TogetherSendChatActivity.class);
        together.findViewById(R.id.send).performClick();

        // The together-send screen closes once the send is reported.
        host.runUntil("the together-send reported sent", together::isDestroyed);
        host.runUntil("the text at ivy and jay", () -> received(toIvy, "周末聚餐") && received(toJay, "周末聚餐"));
    }

    /** Whether one of the notifications is the message from gil with that text. */
    private static boolean received(List<String> notifications, String text) {
        for (String xml : notifications) {
            try {
                // A notification that does not parse fails the test, with its XML as the message.
                MessageNotification.MessageReceivedNtf ntf = new XmlParser().parseXmlString(
                        MessageNotification.MessageReceivedNtf.class, xml);
                // The sender is compared as the XMPP JID built from gil's number.
                if (ntf.getFrom().equals(UriUtil.buildXmppJid(GIL)) && text.equals(ntf.getMessage().getBody())) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError(xml, e);
            }
        }
        return false;
    }

    private static int friends(String userSysId) {
        List<?> friends = ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryAllWithAZ(userSysId);
        // No list yet counts as zero, so the wait keeps polling.
        return friends == null ? 0 : friends.size();
    }

    /** Ticks the friend's row in the picker. */
    private void pick(ChooseUserActivity choose, String name) {
        ListView list = (ListView) choose.findViewById(R.id.listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView displayName = (TextView) list.getChildAt(i).findViewById(R.id.display_name);
            if (displayName != null && name.equals(displayName.getText().toString())) {
                // Child indexes count from the first visible row, so the list position adds
                // getFirstVisiblePosition.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // The failure lists the names the picker did show.
        throw new AssertionError(name + " not in the picker: " + Host.texts(list));
    }
}
