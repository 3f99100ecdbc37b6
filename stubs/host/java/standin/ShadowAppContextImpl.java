/*
 * Stands in for Robolectric's own ContextImpl shadow, which refuses a service start by an implicit
 * intent (one naming only an action) whatever the app's targetSdkVersion. Android refuses it only
 * to apps that target API 21 or later; this app targets 19, and its alarms start WoYouService by
 * action. Everything else is Robolectric's shadow.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAppContextImpl extends ShadowContextImpl {

    @RealObject
    private Context context;

    @Override
    @Implementation
    protected void validateServiceIntent(Intent service) {
        // Below API 21 nothing is checked; Android only logs a warning there.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
