package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.logic.adapter.GroupInfoDbAdapter;
import com.evberia.woyou.logic.adapter.GroupMessageDbAdapter;
import com.evberia.woyou.logic.model.GroupMessageModel;
import com.evberia.woyou.ui.im.ChatOneToManyActivity;
import com.evberia.woyou.ui.setting.GroupMessagePolicy;
import com.evberia.woyou.ui.setting.MessageTipsSettingsActivity;
import com.evberia.woyou.ui.setting.PrivacyApplyActivity;
import com.evberia.woyou.ui.setting.SettingsActivity;
import com.lorremex.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/**
 * A member stops receiving a fixed group's messages from the group's details, then receives them
 * again from Settings > message tips > group settings: the server holds back the messages in
 * between.
 */
public class GroupMessagePolicyTest extends GroupSteps {

    private static final String GIL = "20160001";
    private static final String HAL = "20160002";

    @Test
    public void memberTurnsReceivingOffAndOnAgain() {
        StandinAccounts.Account me = accounts(GIL, HAL);
        String groupId = ImServer.get().createGroup(HAL, "open", "合唱团", GIL);
        Client hal = new Client(HAL);
        TabHost tabs = (TabHost) loginToTabs(GIL, "pwd", false).findViewById(android.R.id.tabhost);
        GroupDetailActivity details = openDetails(hal, groupId);
        CheckBox receive = (CheckBox) details.findViewById(R.id.group_choose_receive);
        // The checkbox starts checked; waiting until it shows so makes the click below turn
        // receiving off, not on.
        host.runUntil("receiving shown", receive::isChecked);

        receive.performClick();
        // The stored receive policy must read 5 before HAL speaks, so his next message comes after
        // the change.
        host.runUntil("not receiving stored", () -> policy(me, groupId) == 5);
        // Said while receiving is off: the size of 2 checked at the end shows this message never
        // reaches the user.
        hal.says(groupId, "别打扰");
        details.findViewById(R.id.left_button).performClick();
        // Back from the details to the chat, then back from the chat to the tabs.
        host.runUntil(ChatOneToManyActivity.class).findViewById(R.id.left_button).performClick();
        tabs.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        host.runUntil(SettingsActivity.class).findViewById(R.id.set_messagetips).performClick();
        host.runUntil(MessageTipsSettingsActivity.class).findViewById(R.id.button_layout3).performClick();
        ListView groups = (ListView) host.runUntil(GroupMessagePolicy.class).findViewById(R.id.group_message_list);
        // Row 0 is the one group the user is in here.
        CheckBox groupReceive = (CheckBox) groups.getChildAt(0).findViewById(R.id.group_choose_receive);
        assertFalse(groupReceive.isChecked());

        groupReceive.performClick();
        // The stored policy must read 2 before HAL speaks again.
        host.runUntil("receiving stored", () -> policy(me, groupId) == 2);
        hal.says(groupId, "周六排练");
        host.runUntil("the message received", () -> received(me, groupId).contains("周六排练"));
        // Two of HAL's messages: the greeting said to open the details and the one just said. The
        // one sent between them is held back.
        assertEquals(2, received(me, groupId).size());
    }

    private static int policy(StandinAccounts.Account me, String groupId) {
        return GroupInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryByGroupId(me.getUserId(), groupId)
                .getRecvRolicy();
    }

    /** The texts of the group's messages received (those of its members, not the app's tips). */
    private static List<String> received(StandinAccounts.Account me, String groupId) {
        List<String> texts = new ArrayList<String>();
        List<GroupMessageModel> messages = GroupMessageDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryByGroupId(me.getUserId(), groupId);
        if (messages != null) {
            for (GroupMessageModel message : messages) {
                // Only HAL's messages are kept, so tips the app stores in the group's chat don't
                // change the count.
                if (HAL.equals(message.getMemberUserId())) {
                    texts.add(message.getMsgContent());
                }
            }
        }
        return texts;
    }
}
