package com.evberia.woyou.ui.group;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.TreeGroupService;

/** A group notice of only spaces is not sent: "内容不能为空". */
public class TreeGroupEmptyNoticeTest extends TreeGroupSteps {

    private static final String ADA = "20130041";
    private static final String BOB = "20130042";

    @Test
    public void anEmptyNoticeIsNotSent() {
        accounts(ADA, BOB);
        TreeGroupService.get().addGroup(null, "研发中心", "", ADA, BOB);
        Client bob = new Client(BOB);
        loginToTabs(ADA, "pwd", false);

        GroupNoticeActivity notices = openNotices("研发中心");
        // Three spaces and nothing else: a notice of only spaces is refused.
        send(notices, "   ");
        host.runUntil("the refusal", () -> "内容不能为空".equals(ShadowToast.getTextOfLatestToast()));
        // Runs on after the refusal, so a notice sent late would still reach BOB's count.
        host.run(2000);
        assertEquals(0, bob.count(4131));
    }
}
