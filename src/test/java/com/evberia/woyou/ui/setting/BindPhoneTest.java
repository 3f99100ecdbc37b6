package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Binding a phone number from my profile: a bad number is refused; a good one gets a code by
 * SMS, a wrong code is refused, the right one binds the number, which then belongs to my account.
 */
public class BindPhoneTest extends SettingsSteps {

    private static final String NUMBER = "13912340061";

    @Test
    public void numberIsBoundWithTheCodeSentToIt() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000061", "me-pwd");
        PrivateProfileSettingsActivity profile = openProfile("21000061", "me-pwd");
        BindMailAndPhoneActivity bind = openBinding(profile, R.id.profile_phone_layout);

        ((EditText) bind.findViewById(R.id.bind_input_edit)).setText(NUMBER);
        bind.findViewById(R.id.bind_commit).performClick();
        // The commit shows a confirmation dialog; the code is only asked for after it is accepted.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The right button shows once the code is asked for, and is what submits the code.
        host.runUntil("the code asked for", () -> bind.findViewById(R.id.right_button).getVisibility() == View.VISIBLE);
        String code = StandinHttpServer.lastCodeSentTo(NUMBER);

        // A code sure to differ from the one sent: "999999", or "888888" when "999999" was sent.
        enterCode(bind, code.equals("999999") ? "888888" : "999999");
        String wrongCode = bind.getString(R.string.error_code_209003004);
        host.runUntil("the wrong code refused", () -> wrongCode.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open, so the right code goes into the same field.
        assertFalse(bind.isFinishing());
        enterCode(bind, code);
        // The right code finishes the binding screen and brings back the same profile instance.
        host.runUntil("back on my profile", () -> bind.isDestroyed() && host.front() == profile);

        assertEquals(me, StandinAccounts.get().findByLogin(NUMBER));
        // The profile's phone row shows the number without the profile being reopened.
        assertEquals(NUMBER, ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());
    }

    @Test
    public void badNumberIsRefused() {
        StandinAccounts.get().create("21000062", "me-pwd");
        BindMailAndPhoneActivity bind = openBinding(openProfile("21000062", "me-pwd"), R.id.profile_phone_layout);

        ((EditText) bind.findViewById(R.id.bind_input_edit)).setText("1391234");
        bind.findViewById(R.id.bind_commit).performClick();

        assertEquals(bind.getString(R.string.input_right_mobile),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(StandinHttpServer.lastCodeSentTo("1391234"));
    }

    /**
     * The code goes into the same field the number was typed into.
     */
    private void enterCode(BindMailAndPhoneActivity bind, String code) {
        ((EditText) bind.findViewById(R.id.bind_input_edit)).setText(code);
        bind.findViewById(R.id.right_button).performClick();
    }
}
