package com.evberia.woyou.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberia.woyou.logic.adapter.AccountDbAdapter;
import com.evberia.woyou.logic.adapter.ContactInfoDbAdapter;
import com.evberia.woyou.logic.model.AccountModel;
import com.evberia.woyou.utils.Config;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.ImServer;
import standin.StandinAccounts;

/** Logging in: AAS, the engine register, the account stored, the post-login steps, the tabs. */
public class LoginActivityTest extends LoginSteps {

    @Test
    public void firstLoginStoresAccountAndOpensTabsAfterWelcome() {
        StandinAccounts.Account account = StandinAccounts.get().create("ann", "ann-pwd");

        // Not remembered; this is the account's first login, so the welcome comes before the tabs.
        loginToTabs("ann", "ann-pwd", false);
        // the post-login steps end with presence published
        host.runUntil("presence online", () -> "online".equals(ImServer.get().session("ann").getShow()));

        // Stored under the login name, with the server's user id as its sys id.
        AccountModel stored = AccountDbAdapter.getInstance(RuntimeEnvironment.getApplication()).queryByLoginAccount("ann");
        assertEquals(account.getUserId(), stored.getUserSysId());
        // "passport" keeps the login name the user typed.
        assertEquals("ann", prefs().getString("passport", null));
        assertTrue(prefs().getBoolean("isLogin", false));
        // The user id and token are also held in Config for the requests that follow.
        assertEquals(account.getUserId(), Config.getInstance().getUserid());
        assertEquals(account.getToken(), Config.getInstance().getToken());
        // own profile fetched and stored
        assertEquals("ann", ContactInfoDbAdapter.getInstance(RuntimeEnvironment.getApplication())
                .queryMyProfile(account.getUserId()).getNickName());
    }
}
