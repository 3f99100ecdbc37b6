package com.evberia.woyou.ui.setting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.TabHost;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.constant.Constants;
import com.evberia.woyou.ui.login.LoginActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import org.junit.Test;

import standin.ImServer;
import standin.StandinAccounts;

/** Logging out from the settings screen: the engine deregisters, AAS logs out, login comes back. */
public class SettingsActivityTest extends LoginSteps {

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

        // The login screen comes back first; the logout's other effects may finish later, hence
        // the waits below.
        host.runUntil(LoginActivity.class);
        // A null token on the account means AAS has logged it out.
        host.runUntil("AAS logout", () -> account.getToken() == null);
        // The engine's deregistration leaves no IM session for the user.
        assertNull(ImServer.get().session("eve"));
        // The default is true, so a missing key fails; only a stored false passes.
        assertFalse(prefs().getBoolean("isLogin", true));
    }
}
