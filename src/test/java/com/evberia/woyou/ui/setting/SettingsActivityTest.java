/*
 * The first test logs eve in, goes from the more tab to the settings screen and confirms logout.
 * It then checks that login is in front, that the account's token is cleared, that the IM session
 * is gone and that the isLogin preference is false. The second test publishes a newer version and
 * records which threads open connections to filelist.xml. It then checks that the update dialog
 * shows and that exactly one such connection came from a thread other than the test's main thread.
 */
package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginActivity;
import com.lorremex.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;
import standin.StandinHttpServer;

/** Logging out from the settings screen: the engine deregisters, AAS logs out, login comes back. */
public class SettingsActivityTest extends SettingsSteps {

    @Test
    public void logoutDeregistersAndReturnsToLogin() {
        StandinAccounts.Account account = StandinAccounts.get().create("eve", "eve-pwd");
        TabHost tabHost = (TabHost) loginToTabs("eve", "eve-pwd", false).findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag(String.valueOf(Constants.TAB_MORE));
        host.runUntil("the more tab", () -> WoYouApp.getActivityEntry() instanceof PrivacyApplyActivity);
        WoYouApp.getActivityEntry().findViewById(R.id.right_button).performClick();
        SettingsActivity settings = host.runUntil(SettingsActivity.class);

        settings.findViewById(R.id.logout).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        host.runUntil(LoginActivity.class);
        host.runUntil("AAS logout", () -> account.getToken() == null);
        assertNull(ImServer.get().session("eve"));
        // The default is true, so the preference has to be stored as false: a missing key would
        // also fail.
        assertFalse(prefs().getBoolean("isLogin", true));
    }

    @Test
    public void availableVersionIsOfferedWithoutNetworkOnTheMainThread() {
        StandinAccounts.get().create("fay", "fay-pwd");
        SettingsActivity settings = openSettings("fay", "fay-pwd");
        // The recording proxy selector must be in place before the click, or the connection would
        // not be noted.
        List<Thread> filelistThreads = Host.threadsConnectingTo("filelist.xml");
        StandinHttpServer.publishVersion("9.0", "新版本", false);

        settings.findViewById(R.id.check_update_layout).performClick();

        host.runUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && "新版本"
                .equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The host runs the main looper on the test's thread, so this thread stands for the UI
        // thread here.
        assertTrue(filelistThreads.size() == 1 && filelistThreads.get(0) != Thread.currentThread());
    }
}
