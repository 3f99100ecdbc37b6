package com.evberia.woyou.framework.service;

import static org.junit.Assert.assertEquals;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.ui.login.LoginSteps;

import org.junit.Test;

import standin.StandinAccounts;

/**
 * The token refresh: after login the app's alarm goes off every five minutes, and at the sixth
 * the service asks AAS for a new token, which the app then holds.
 */
public class TokenRefreshAlarmTest extends LoginSteps {

    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long ALARM_INTERVAL = 300000;

    @Test
    public void tokenIsRefreshedAtTheSixthAlarm() throws Exception {
        StandinAccounts.Account eve = StandinAccounts.get().create("eve", "eve-pwd");
        loginToTabs("eve", "eve-pwd", false);
        String first = eve.getToken();

        // Five intervals, 25 minutes: five alarms go off and the token must still be the first
        // one.
        host.idle(5 * ALARM_INTERVAL);
        assertEquals(first, eve.getToken());

        // The sixth interval; the refresh goes through the service, so the checks below wait for
        // it.
        host.idle(ALARM_INTERVAL);
        host.runUntil("the token refreshed", () -> !first.equals(eve.getToken()));
        host.runUntil("the app holding the new token",
                () -> eve.getToken().equals(token()));
    }

    /**
     * Any failure reading the token fails the test, with its cause.
     */
    private static String token() {
        try {
            return WoYouApp.getServiceEntry().getAasResult().getToken();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
