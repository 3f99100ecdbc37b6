package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.lorremex.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Binding an e-mail address from my profile: a bad address is refused; a good one is mailed a
 * link, and once its owner opens it the address belongs to my account.
 */
public class BindEmailTest extends SettingsSteps {

    private static final String ADDRESS = "xiaoming@mail.test";

    @Test
    public void addressIsBoundByTheLinkMailedToIt() {
        StandinAccounts.Account me = StandinAccounts.get().create("21000071", "me-pwd");
        BindMailAndPhoneActivity bind = openBinding(openProfile("21000071", "me-pwd"), R.id.profile_email_layout);

        ((EditText) bind.findViewById(R.id.bind_input_edit)).setText(ADDRESS);
        bind.findViewById(R.id.bind_commit).performClick();
        // The info line shows bound_mail formatted with the address once the link has been mailed.
        String mailed = bind.getString(R.string.bound_mail, ADDRESS);
        host.runUntil("the link mailed", () -> mailed.equals(((TextView) bind.findViewById(R.id.bind_input_info)).getText().toString()));
        // Mailing alone binds nothing: the address belongs to no account until the link is opened.
        assertNull(StandinAccounts.get().findByLogin(ADDRESS));

        // Opening the mailed link, not anything in the app, binds the address to my account.
        assertTrue(StandinHttpServer.openMailedLink(ADDRESS));
        assertEquals(me, StandinAccounts.get().findByLogin(ADDRESS));
    }

    @Test
    public void badAddressIsRefused() {
        StandinAccounts.get().create("21000072", "me-pwd");
        BindMailAndPhoneActivity bind = openBinding(openProfile("21000072", "me-pwd"), R.id.profile_email_layout);

        ((EditText) bind.findViewById(R.id.bind_input_edit)).setText("xiaoming.mail.test");
        bind.findViewById(R.id.bind_commit).performClick();

        // An address without "@" is refused in an alert with input_right_email, and no link is
        // mailed (149).
        assertEquals(bind.getString(R.string.input_right_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(StandinHttpServer.openMailedLink("xiaoming.mail.test"));
    }
}
