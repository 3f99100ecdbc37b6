package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evberia.woyou.framework.net.xmpp.data.GroupNotification;
import com.evberia.woyou.ui.setting.BulletinSettingActivity;
import com.lorremex.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandinAccounts;
import standin.TreeGroupService;

/**
 * A group notice: the administrator of a tree group sends one from its notices; the members get
 * it, the one offline by SMS too. With the notice setting's SMS turned off, the next one goes by
 * SMS to no one.
 */
public class TreeGroupNoticeTest extends TreeGroupSteps {

    private static final String ADA = "20130031";
    private static final String BOB = "20130032";
    private static final String CAT = "20130033";
    private static final String BOBS_PHONE = "13800138032";

    @Test
    public void theAdministratorSendsANotice() {
        accounts(ADA, BOB, CAT);
        // Only BOB has a phone bound, and no client logs him on, so any SMS can only go to him.
        StandinAccounts.get().find(BOB).bindMobile(BOBS_PHONE);
        String group = TreeGroupService.get().addGroup(null, "研发中心", "", ADA, BOB, CAT);
        // CAT is online through a client and gets the notice that way.
        Client cat = new Client(CAT);
        loginToTabs(ADA, "pwd", false);

        GroupNoticeActivity notices = openNotices("研发中心");
        send(notices, "周五下午三点开会");
        host.runUntil("sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        cat.awaits(4131, GroupNotification.MessageReceivedNtfData.class, ntf -> ntf.getFrom().startsWith(group + "@")
                && "headline".equals(ntf.getMessage().getType()) && "周五下午三点开会".equals(ntf.getMessage().getBody()));
        // The first notice reaches BOB's phone as an SMS.
        assertEquals(Arrays.asList("周五下午三点开会"), TreeGroupService.get().smsSentTo(BOBS_PHONE));
        View list = notices.findViewById(R.id.group_notice_listView);
        host.runUntil("the notice listed", () -> Host.texts(list).contains("周五下午三点开会"));

        notices.findViewById(R.id.right_button).performClick();
        BulletinSettingActivity settings = host.runUntil(BulletinSettingActivity.class);
        // Turns the notice setting's SMS off.
        settings.findViewById(R.id.setting_bulletin_view).performClick();
        settings.findViewById(R.id.left_button).performClick();
        // The setting is saved as the screen closes, so the next notice waits for it to be
        // destroyed.
        host.runUntil("the setting saved as the screen goes", settings::isDestroyed);
        // Cleared so the wait below can't match the first notice's "发送成功" toast.
        ShadowToast.reset();
        send(notices, "会议改到周六");
        host.runUntil("sent", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        cat.awaits(4131, GroupNotification.MessageReceivedNtfData.class, ntf -> "会议改到周六".equals(ntf.getMessage().getBody()));
        // BOB's phone still holds only the first notice.
        assertEquals(Collections.singletonList("周五下午三点开会"), TreeGroupService.get().smsSentTo(BOBS_PHONE));
    }
}
