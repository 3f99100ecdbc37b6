package com.evberia.woyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evberia.woyou.ui.login.LoginActivity;
import com.lorremex.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandinHttpServer;

/**
 * The app's own start: the launcher opens Main, whose splash gives way to the login screen when no
 * account is stored, or to the update left pending.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void tearDown() {
        // StandinHttpServer is stopped after every test.
        StandinHttpServer.stop();
    }

    @Test
    public void startWithoutAccountEndsOnLoginScreen() throws Exception {
        Host host = new Host();
        // launch returns the first activity, and it must be Main.
        assertTrue(host.launch() instanceof Main);

        // With no stored account, the splash must hand over to LoginActivity.
        host.runUntil(LoginActivity.class);
    }

    @Test
    public void forcedUpdateTheUserLeftIsForcedAgainOnTheNextStart() throws Exception {
        // what the update dialog's "exit" stores for a forced update
        RuntimeEnvironment.getApplication().getSharedPreferences("com.lorremex.woyou", 0).edit()
                .putInt("update_status", 2).putString("update_version", "0.9").commit();
        Host host = new Host();
        host.launch();

        // Waits until an AlertDialog has been shown.
        host.runUntil("the update dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        // The update_exit text on the negative button is what the test checks to confirm the
        // dialog came back.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_exit),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
