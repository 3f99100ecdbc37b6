package com.evberia.woyou.ui.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.utils.ErrorCodeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ImServer;
import standin.StandinAccounts;

/** Kicked out by the server (4097, error-code 1102): the screen in front says so, then login. */
public class BasicActivityTest extends LoginSteps {

    @Test
    public void kickedOutShowsTheDialogAndReturnsToLogin() {
        StandinAccounts.get().create("fay", "fay-pwd");
        loginToTabs("fay", "fay-pwd", false);

        ImServer.get().kickOut("fay");
        // Waits for a dialog that is showing, not only one that was created.
        host.runUntil("the kick-out dialog", () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The message is the login error text for code 1102.
        assertEquals(ErrorCodeUtil.getLoginErrorInfo("1102"),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        host.runUntil(LoginActivity.class);
        // The default is true, so a missing key fails as well.
        assertFalse(prefs().getBoolean("isLogin", true));
    }
}
