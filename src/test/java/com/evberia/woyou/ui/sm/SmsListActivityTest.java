package com.evberia.woyou.ui.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.UserConfigDbAdapter;
import com.evberia.woyou.ui.friend.FriendSteps;
import com.evberia.woyou.ui.friend.MyFriendsActivity;
import com.lorremex.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * The SMS helper from its fixed row in my friends: the PC-sync switch turned on, then a text to
 * the friends it can reach (those with a bound phone; none chosen is refused), which reaches them
 * and is listed. Of two texts sent, the one deleted from the list goes and the other stays.
 */
public class SmsListActivityTest extends FriendSteps {

    private static final String ME = "36000001";

    private static final String WITH_PHONE = "36000002";

    private static final String NO_PHONE = "36000003";

    @Test
    public void textSentToTheChosenFriendFromTheSmsHelper() {
        StandinAccounts.Account me = StandinAccounts.get().create(ME, "me-pwd");
        // Friends use their account as their password. Only WITH_PHONE gets a bound phone.
        StandinAccounts.Account withPhone = StandinAccounts.get().create(WITH_PHONE, WITH_PHONE);
        withPhone.bindMobile("13900000002");
        StandinAccounts.Account noPhone = StandinAccounts.get().create(NO_PHONE, NO_PHONE);
        // The friendship is added on both sides.
        for (StandinAccounts.Account friend : new StandinAccounts.Account[] {withPhone, noPhone}) {
            friend.addFriend(ME);
            me.addFriend(friend.getName());
        }
        // The callback appends to this list while the waits below stream over it, so it is a
        // copy-on-write list.
        List<String> received = new CopyOnWriteArrayList<String>();
        // WITH_PHONE is logged on to collect what reaches him, so the text can be checked on the
        // receiving side.
        ImServer.get().logOn(WITH_PHONE, (component, id, xml) -> received.add(xml), ImServer.MESSAGE, 4106);
        MyFriendsActivity friends = openMyFriends(ME, "me-pwd");
        // Waits for the NO_PHONE row, so both friends are loaded before the helper row is tapped.
        host.runUntil("my friends listed", () -> rowShowing(friendList(friends), NO_PHONE) >= 0);

        // 短信小助手 is the SMS helper's fixed row in the friend list.
        tapRow(friendList(friends), "短信小助手");
        SmsListActivity helper = host.runUntil(SmsListActivity.class);
        helper.findViewById(R.id.right_button).performClick();
        SmsSettingsActivity settings = host.runUntil(SmsSettingsActivity.class);
        // The tap goes to the row layout, not to the check itself.
        settings.findViewById(R.id.sm_set_sync_pc_layout).performClick();
        CheckedTextView sync = (CheckedTextView) settings.findViewById(R.id.sm_set_sync_pc_cb);
        host.runUntil("sync on", sync::isChecked);
        assertEquals("已允许电脑端同步通讯录", ShadowToast.getTextOfLatestToast());
        // The switch is also stored in the user config as "1" under PCGetContactFlag.
        assertEquals("1", UserConfigDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByKey(me.getUserId(), "PCGetContactFlag").getValue());
        settings.findViewById(R.id.left_button).performClick();
        host.runUntil("back in the helper", () -> host.front() == helper);

        helper.findViewById(R.id.bottom_button).performClick();
        SmsChooseActivity choose = host.runUntil(SmsChooseActivity.class);
        AdapterView<?> list = (AdapterView<?>) choose.findViewById(R.id.sms_listview);
        host.runUntil("the friends it reaches", () -> rowShowing(list, WITH_PHONE) >= 0);
        // A friend with no bound phone is not offered.
        assertEquals(-1, rowShowing(list, NO_PHONE));
        choose.findViewById(R.id.bottom_button).performClick();
        // With no friend chosen, the send is refused with a toast and the choose screen stays in
        // front.
        assertEquals("请选择好友", ShadowToast.getTextOfLatestToast());
        assertEquals(choose, host.front());
        tapRow(list, WITH_PHONE);
        choose.findViewById(R.id.bottom_button).performClick();

        SmsCreatActivity create = host.runUntil(SmsCreatActivity.class);
        // The receivers line shows the friend's account.
        assertEquals(WITH_PHONE, ((TextView) create.findViewById(R.id.sm_receivers_txt)).getText().toString());
        ((EditText) create.findViewById(R.id.chatText)).setText("周末聚餐");
        create.findViewById(R.id.send).performClick();
        host.runUntil("the text sent", () -> host.front() == helper);
        assertEquals("短信发送成功", ShadowToast.getTextOfLatestToast());
        host.runUntil("the text listed", () -> Host.texts(helper.findViewById(R.id.sm_lstView)).contains("周末聚餐"));
        host.runUntil("the text received", () -> received.stream().anyMatch(xml -> xml.contains("周末聚餐")));
        // Exactly one message reaches him, so the text is not delivered twice.
        assertTrue(received.size() == 1);
    }

    @Test
    public void deletingOneTextKeepsTheOther() {
        StandinAccounts.Account me = StandinAccounts.get().create("36000004", "me-pwd");
        StandinAccounts.Account friend = StandinAccounts.get().create("36000005", "friend-pwd");
        friend.bindMobile("13900000005");
        friend.addFriend("36000004");
        me.addFriend("36000005");
        MyFriendsActivity friends = openMyFriends("36000004", "me-pwd");
        tapRow(friendList(friends), "短信小助手");
        SmsListActivity helper = host.runUntil(SmsListActivity.class);
        sendText(helper, "36000005", "周末聚餐");
        sendText(helper, "36000005", "周日爬山");

        AdapterView<?> texts = (AdapterView<?>) helper.findViewById(R.id.sm_lstView);
        int first = rowShowing(texts, "周末聚餐");
        // The long press goes straight to the listener, with a row view built by the adapter for
        // that position.
        texts.getOnItemLongClickListener().onItemLongClick(texts, texts.getAdapter().getView(first, null, texts), first, first);
        // 删除 is picked from the menu the long press opens.
        tapRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), "删除");
        host.runUntil("the text deleted", () -> rowShowing(texts, "周末聚餐") < 0);
        // Only the chosen text is removed.
        assertTrue(rowShowing(texts, "周日爬山") >= 0);
    }

    /** Sends a text to the friend from the SMS helper's new-text button. */
    private void sendText(SmsListActivity helper, String friend, String text) {
        helper.findViewById(R.id.bottom_button).performClick();
        SmsChooseActivity choose = host.runUntil(SmsChooseActivity.class);
        tapRow((AdapterView<?>) choose.findViewById(R.id.sms_listview), friend);
        choose.findViewById(R.id.bottom_button).performClick();
        SmsCreatActivity create = host.runUntil(SmsCreatActivity.class);
        ((EditText) create.findViewById(R.id.chatText)).setText(text);
        create.findViewById(R.id.send).performClick();
        // Waiting for the listing brings the helper back in front before the next text is sent.
        host.runUntil("the text listed", () -> Host.texts(helper.findViewById(R.id.sm_lstView)).contains(text));
    }
}
