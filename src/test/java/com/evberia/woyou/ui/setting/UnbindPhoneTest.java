package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Unbinding my phone number from my profile: a code is sent to the number, and with it the
 * number is unbound, from my account and on my profile.
 */
public class UnbindPhoneTest extends SettingsSteps {

    private static final String NUMBER = "13912340081";

    @Test
    public void numberIsUnboundWithTheCodeSentToIt() {
        // The number is bound before login, so the profile opens already showing it.
        StandinAccounts.get().create("21000081", "me-pwd").bindMobile(NUMBER);
        PrivateProfileSettingsActivity profile = openProfile("21000081", "me-pwd");
        assertEquals(NUMBER, ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());
        BindMailAndPhoneActivity unbind = openBinding(profile, R.id.profile_phone_layout);

        unbind.findViewById(R.id.bind_commit).performClick();
        // Confirms the dialog before the code is sent to the number.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The right button only appears once the code has been asked for. The code is then read
        // back from what StandinHttpServer last sent to NUMBER.
        host.runUntil("the code asked for", () -> unbind.findViewById(R.id.right_button).getVisibility() == View.VISIBLE);
        ((EditText) unbind.findViewById(R.id.bind_input_edit)).setText(StandinHttpServer.lastCodeSentTo(NUMBER));
        unbind.findViewById(R.id.right_button).performClick();
        host.runUntil("back on my profile", () -> unbind.isDestroyed() && host.front() == profile);

        // Once unbound, the number no longer finds any account as a login.
        assertNull(StandinAccounts.get().findByLogin(NUMBER));
        assertEquals(profile.getString(R.string.unbound), ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());
    }
}
