package com.evberia.woyou.ui.basic;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.im.ConversationListActivity;
import com.evberia.woyou.ui.login.LoginSteps;
import com.lorremex.R;

import org.junit.Test;

import standin.Host;
import standin.ImServer;
import standin.StandinAccounts;

/**
 * The network drops while the main tabs are shown: the login bar over the screen says so, and goes
 * once the network is back and the app has logged in again.
 */
public class LoginBarTest extends LoginSteps {

    @Test
    public void networkDropShowsTheLoginBarUntilLoggedInAgain() {
        StandinAccounts.get().create("fay", "fay-pwd");
        loginToTabs("fay", "fay-pwd", false);
        host.runUntil("the conversation list in front", () -> WoYouApp.getActivityEntry() instanceof ConversationListActivity);
        // Kept so the same screen must show the bar and then hide it.
        BasicActivity screen = WoYouApp.getActivityEntry();

        host.network(false);
        // The bar must show the network text, and the IM session must be gone.
        host.runUntil("the login bar shown", () -> screen.findViewById(R.id.login_bar).isShown()
                && Host.texts(screen.findViewById(R.id.login_bar)).contains(screen.getString(R.string.check_network))
                && ImServer.get().session("fay") == null);

        host.network(true);
        // The bar being gone counts only together with a new session.
        host.runUntil("logged in again, the bar gone", () -> !screen.findViewById(R.id.login_bar).isShown()
                && ImServer.get().session("fay") != null);
    }
}
