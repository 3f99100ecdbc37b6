/*
 * Stands in for Robolectric's own TabHost shadow, which keeps the tab specs to itself and never
 * starts a tab's activity. This one adds nothing: TabHost runs as on Android, and a tab whose
 * content is an Intent gets its activity from the screen's LocalActivityManager. Its TabActivity
 * shadow replaces Robolectric's, whose getTabHost() answers a new empty TabHost.
 */
package standin;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** TabHost.TabSpec as on Android, for the same reason. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }

    /**
     * TabActivity as on Android: getTabHost() answers the layout's @android:id/tabhost, and
     * getCurrentActivity() the current tab's activity (Robolectric's ActivityGroup shadow keeps
     * one of its own, never set).
     */
    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowActivityGroup {
        @RealObject
        private TabActivity realTabActivity;

        @Override
        @Implementation
        protected Activity getCurrentActivity() {
            return realTabActivity.getLocalActivityManager().getCurrentActivity();
        }
    }

    /**
     * The SDK-sandbox check that ActivityThread runs when a LocalActivityManager starts a tab's
     * activity needs the system context, which Robolectric leaves unset: no activity here is a
     * sandbox activity.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class ShadowSdkSandboxActivityAuthority {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
