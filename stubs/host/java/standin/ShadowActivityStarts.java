/*
 * Stands in for the system's activity task manager service (ActivityTaskManager.getService) where
 * Robolectric's own shadow gives a proxy that answers every call with a default: this one answers
 * the same, and keeps what the system keeps of each activity start, by the request as the app
 * made it: the request code and the "result who", the id of the embedded activity that asked
 * through the activity holding it (a tab's screen in its ActivityGroup; null when the activity
 * asked for itself). Host hands each result back with them.
 */
package standin;

import android.app.IActivityTaskManager;
import android.content.Intent;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.app.ActivityTaskManager", isInAndroidSdk = false)
public class ShadowActivityStarts {

    /** What the system keeps of an activity start. */
    record Start(String resultWho, int requestCode) {
    }

    private static final Map<Intent, Start> STARTS = Collections.synchronizedMap(new WeakHashMap<Intent, Start>());

    @Implementation
    protected static IActivityTaskManager getService() {
        IActivityTaskManager service = ReflectionHelpers.createDeepProxy(IActivityTaskManager.class);
        return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                new Class<?>[] {IActivityTaskManager.class}, (proxy, method, args) -> {
                    // startActivity(caller, package, feature, intent, type, resultTo, resultWho, requestCode, ...)
                    if (method.getName().equals("startActivity")) {
                        // Kept by this very Intent object; the call itself still gets the deep
                        // proxy's default answer rather than the system's.
                        STARTS.put((Intent) args[3], new Start((String) args[6], (Integer) args[7]));
                    }
                    return method.invoke(service, args);
                });
    }

    /** The start made with the request, or null. */
    static Start start(Intent request) {
        return STARTS.get(request);
    }
}
