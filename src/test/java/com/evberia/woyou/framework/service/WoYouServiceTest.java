package com.evberia.woyou.framework.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evberia.woyou.WoYouApp;
import com.evberia.woyou.WoYouAppEntry;
import com.evberia.woyou.framework.net.aas.AasResult;
import com.evberia.woyou.utils.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * Login through the bound service entry: AAS login on the stand-in HTTP server, then the engine
 * register on the IM stand-in, each ending in the UI event that RegisterServiceManager sends.
 */
@RunWith(RobolectricTestRunner.class)
public class WoYouServiceTest {

    /**
     * Filled by the binder callback and polled by awaitResult; the event types are kept in the
     * order they arrive.
     */
    private final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();

    private StandinHttpServer server;

    private WoYouServiceEntry entry;

    /** Robolectric creates and binds the service the app binds in onCreate, as Android does. */
    @BeforeClass
    public static void bindRealServices() {
        // Set before any test sets up the app, so the bind in onCreate reaches a real service.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @Before
    public void setUp() throws Exception {
        server = StandinHttpServer.start();
        // Lets the bind started in onCreate finish before the entry is read.
        shadowOf(Looper.getMainLooper()).idle();
        entry = WoYouApp.getServiceEntry();
        entry.registerCallback(new WoYouAppEntry.Stub() {
            @Override
            public void notifyMessage(int eventType, String content) {
                events.add(eventType);
            }

            @Override
            public void notifyXMPPMessage(String componentId, int notifyId, String data) {
            }
        });
        entry.setAas_url(Config.getInstance().getAas_url());
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        StandinHttpServer.stop();
    }

    @Test
    public void loginOfKnownAccountEndsOnline() throws Exception {
        StandinAccounts.get().create("alice", "alice-pwd");

        assertTrue(entry.doLogin("alice", "alice-pwd", null, 0));

        assertEquals(1, awaitResult());
        assertEquals(2, entry.getUserStatus());
    }

    @Test
    public void registerWithWrongTokenEndsInEvent400() throws Exception {
        StandinAccounts.get().create("bob", "bob-pwd");
        // an AAS result the engine register reuses (a login with delay keeps the token)
        AasResult aas = entry.getAasResult();
        aas.setUserAccount("bob");
        // The engine register goes to this server's host and port.
        aas.setXmppaddr(server.hostPort());
        aas.setToken("not-bobs-token");

        // This login must reuse the AAS result filled above, so the register sends the wrong
        // token.
        assertTrue(entry.doLogin("bob", "bob-pwd", null, 1));

        assertEquals(400, awaitResult());
    }

    /**
     * Runs the main looper until the service sends an event other than progress (4 AAS ok, 6
     * logging in, 7 waiting to retry).
     */
    private int awaitResult() throws InterruptedException {
        // A 30 second wall-clock limit; each pass runs the looper, then waits up to 50 ms for an
        // event.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Integer event = events.poll(50, TimeUnit.MILLISECONDS);
            // The Integer is unboxed against the int literals, so values are compared, not
            // references.
            if (event != null && event != 4 && event != 6 && event != 7) {
                return event;
            }
        }
        throw new AssertionError("no result event, got only progress");
    }
}
