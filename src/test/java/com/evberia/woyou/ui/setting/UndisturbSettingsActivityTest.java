package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.lorremex.R;

import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;

/**
 * Do-not-disturb from the message settings: 22:00 to 07:00 is added on OSE (in UTC) and shown
 * when the screen opens again; switching it off there changes the same rule.
 */
public class UndisturbSettingsActivityTest extends SettingsSteps {

    @Test
    public void quietHoursAreSavedAndSwitchedOff() {
        // Kept so the finally block can restore it. The default zone is JVM-wide and would
        // otherwise carry over into later tests.
        TimeZone zone = TimeZone.getDefault();
        // A half-hour zone: 22:00 and 07:00 there are 16:30 and 01:30 in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            saveAndSwitchOff();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private void saveAndSwitchOff() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000091", "me-pwd");
        SettingsActivity settings = openSettings("21000091", "me-pwd");
        settings.findViewById(R.id.set_messagetips).performClick();
        MessageTipsSettingsActivity tips = host.runUntil(MessageTipsSettingsActivity.class);

        UndisturbSettingsActivity undisturb = open(tips);
        // A fresh account has no rule, and the screen says so in a toast before any time is
        // picked.
        host.runUntil("no rule yet", () -> undisturb.getString(R.string.have_not_setted)
                .equals(ShadowToast.getTextOfLatestToast()));
        pickTime(undisturb, R.id.undisturb_start, 22);
        pickTime(undisturb, R.id.undisturb_end, 7);
        // Picking both times switches the rule on without a tap on the check.
        assertTrue(((CheckedTextView) undisturb.findViewById(R.id.undisturb_ctv)).isChecked());
        undisturb.findViewById(R.id.left_button).performClick();
        // The rule is only sent when the screen is left, not on each pick.
        host.runUntil("the rule added", () -> me.getFilterRules().size() == 1 && undisturb.isDestroyed());
        Map<String, String> rule = me.getFilterRules().get(0);
        // The slot crosses midnight in UTC too, 16:30 to 01:30, and its date parts stay zeros.
        assertEquals("0000-00-00 16:30-0000-00-00 01:30", rule.get("timeslots"));
        assertEquals("enabled", rule.get("status"));

        UndisturbSettingsActivity again = open(tips);
        // Reopened, the UTC slot is read back into the local zone, so the picked hours return
        // unchanged.
        assertEquals("22:00", ((TextView) again.findViewById(R.id.undisturb_start)).getText().toString());
        assertEquals("07:00", ((TextView) again.findViewById(R.id.undisturb_end)).getText().toString());
        again.findViewById(R.id.undisturb_ctv).performClick();
        again.findViewById(R.id.left_button).performClick();
        host.runUntil("the rule switched off", again::isDestroyed);
        List<Map<String, String>> rules = me.getFilterRules();
        // Switching off changes the existing rule. A second rule here would make the size 2.
        assertEquals(1, rules.size());
        assertEquals("disabled", rules.get(0).get("status"));
    }

    private UndisturbSettingsActivity open(MessageTipsSettingsActivity tips) {
        // button_layout2 is the row on the tips screen that opens UndisturbSettingsActivity.
        tips.findViewById(R.id.button_layout2).performClick();
        return host.runUntil(UndisturbSettingsActivity.class);
    }

    /** Taps the time and picks the hour in the time dialog. */
    private void pickTime(UndisturbSettingsActivity undisturb, int time, int hour) {
        undisturb.findViewById(time).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are 0, so any half-hour in the saved slot can only come from the zone.
        dialog.updateTime(hour, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
