/*
 * Launches the app against a local HTTP server that publishes version 9.0, then inspects the
 * update dialog that appears. The first test publishes a forced update and checks that the
 * negative button reads the exit string, and that exactly one thread connected for filelist.xml, a
 * thread other than the test's. The second publishes an unforced update whose description contains
 * commas and checks that the dialog message shows it unsplit.
 */
package com.evberia.woyou.logic.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.lorremex.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;
import standin.StandinHttpServer;

/**
 * The version check at start: a newer forced version is offered with "exit", not "skip", its file
 * list fetched off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionUpdateLogicTest {

    @After
    public void tearDown() {
        // Stops the server after each test, so the next test publishes its version afresh.
        StandinHttpServer.stop();
    }

    @Test
    public void forcedUpdateIsOfferedAsForced() throws Exception {
        Host host = new Host();
        // The returned list is filled as threads connect; it is read only after the dialog is up.
        List<Thread> filelistThreads = Host.threadsConnectingTo("filelist.xml");
        StandinHttpServer.publishVersion("9.0", "新版本", true);
        host.launch();

        host.runUntil("the update dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_exit),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // One entry, not the current thread: the file list was fetched once, away from the thread
        // running the test.
        assertTrue(filelistThreads.size() == 1 && filelistThreads.get(0) != Thread.currentThread());
    }

    @Test
    public void descriptionWithCommaIsShownWhole() throws Exception {
        Host host = new Host();
        // The last argument false makes the update unforced, so only the message is under test.
        StandinHttpServer.publishVersion("9.0", "本次更新:修复若干问题,优化体验", false);
        host.launch();

        host.runUntil("the update dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("本次更新:修复若干问题,优化体验", Shadows.shadowOf(dialog).getMessage().toString());
    }
}
