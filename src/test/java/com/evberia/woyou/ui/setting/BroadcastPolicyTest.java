package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.CheckedTextView;

import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * The broadcast tips policy, from the message settings: tips of friends' broadcasts, on at first,
 * are switched off on OSE, and stay off when the screen opens again.
 */
public class BroadcastPolicyTest extends SettingsSteps {

    @Test
    public void broadcastTipsAreSwitchedOff() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000101", "me-pwd");
        openSettings("21000101", "me-pwd").findViewById(R.id.set_messagetips).performClick();
        MessageTipsSettingsActivity tips = host.runUntil(MessageTipsSettingsActivity.class);

        UndisturbSettingsActivity policy = open(tips);
        CheckedTextView receive = (CheckedTextView) policy.findViewById(R.id.settings_broadcast_ctv);
        // Clicking before the policy is read would flip the default rather than the stored value.
        host.runUntil("the policy read", receive::isChecked);
        receive.performClick();
        policy.findViewById(R.id.left_button).performClick();
        // The save is only checked once the policy screen has gone.
        host.runUntil("the policy saved", policy::isDestroyed);
        // "1" under rejectFeed on the account is the tips switched off.
        assertEquals("1", me.getCommonSetting("rejectFeed"));

        // A fresh screen must read the saved policy back as unchecked.
        assertFalse(((CheckedTextView) open(tips).findViewById(R.id.settings_broadcast_ctv)).isChecked());
    }

    /**
     * Each call opens a new policy screen from the same message tips screen.
     */
    private UndisturbSettingsActivity open(MessageTipsSettingsActivity tips) {
        tips.findViewById(R.id.button_layout1).performClick();
        return host.runUntil(UndisturbSettingsActivity.class);
    }
}
