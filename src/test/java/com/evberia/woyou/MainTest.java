package com.evberia.woyou;

import static org.junit.Assert.assertTrue;

import com.evberia.woyou.ui.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import standin.StandinHttpServer;

/**
 * The app's own start: the launcher opens Main, whose splash gives way to the login screen when no
 * account is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @After
    public void tearDown() {
        StandinHttpServer.stop();
    }

    @Test
    public void startWithoutAccountEndsOnLoginScreen() throws Exception {
        Host host = new Host();
        assertTrue(host.launch() instanceof Main);

        host.runUntil(LoginActivity.class);
    }
}
