package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.lorremex.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandinAccounts;

/** Editing my signature on the settings card: it is saved on CAB and in my profile, and shown. */
public class SettingsSignatureTest extends SettingsSteps {

    private static final String SIGNATURE = "今天天气不错";

    @Test
    public void newSignatureIsSavedAndShown() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000031", "me-pwd");
        SettingsActivity settings = openSettings("21000031", "me-pwd");
        ContactInfoDbAdapter profiles = ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication());
        // The profile must be stored before the edit, or the check at 631 would call getSignature
        // on null.
        host.runUntil("my profile stored", () -> profiles.queryMyProfile(me.getUserId()) != null);

        settings.findViewById(R.id.smain_signature).performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(SIGNATURE);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // On CAB the signature is kept in the "Notes" profile field.
        host.runUntil("the signature on CAB", () -> SIGNATURE.equals(me.getProfile("Notes")));
        host.runUntil("the signature stored", () -> SIGNATURE.equals(profiles.queryMyProfile(me.getUserId()).getSignature()));
        // The card shows the new signature without the settings being reopened.
        assertEquals(SIGNATURE, ((TextView) settings.findViewById(R.id.smain_signature_content)).getText().toString());
    }
}
