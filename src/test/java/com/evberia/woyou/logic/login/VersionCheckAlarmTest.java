package com.evberia.woyou.logic.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evberia.woyou.ui.login.LoginSteps;
import com.evberia.woyou.ui.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.StandinAccounts;
import standin.StandinHttpServer;

/**
 * The daily version check: a version published after the app started is announced by a
 * notification when the app's daily alarm goes off, a day after its start.
 */
public class VersionCheckAlarmTest extends LoginSteps {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000;

    /**
     * 10 × 60 × 1000.
     */
    private static final long TEN_MINUTES = 600000;

    @Test
    public void newVersionIsNotifiedByTheDailyCheck() {
        StandinAccounts.get().create("fay", "fay-pwd");
        loginToTabs("fay", "fay-pwd", false);
        // Published after login, so only the daily alarm can find it.
        StandinHttpServer.publishVersion("9.0", "新版本", false);

        // Ten minutes short of a day the check has not run yet.
        host.idle(DAY - TEN_MINUTES);
        assertNull(notification());

        // The remaining ten minutes complete the day.
        host.idle(TEN_MINUTES);
        host.runUntil("the update notification", () -> notification() != null);
        assertEquals("有1个新版本可以更新",
                shadowOf(notification()).getContentText().toString());
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NotificationUtils.ID.NTF_ID_VERSION_UPDATE);
    }
}
