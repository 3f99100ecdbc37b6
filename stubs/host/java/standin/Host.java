/*
 * Stands in for the Android system around the app, under Robolectric: it starts the stand-in
 * servers, launches Main as the launcher does, and starts each activity the app asks for as the
 * activity manager would (Robolectric only records those requests): the one it covers stops, and
 * when the one in front finishes it is destroyed, hands its result to the activity that started it
 * for one, and the one below resumes. A screen of another app (a picker, the camera) is not
 * there: a test answers its request for a result as its user would. WoYouService is created and
 * bound by Robolectric itself (-Drobolectric.bindRealServices=true, set in the pom); the host
 * runs each start of a service (startService, a service PendingIntent) through onStartCommand on
 * that instance, and has Robolectric send each alarm's PendingIntent when the app's clock passes
 * its time. It mounts the SD card (a new folder under target/, 2 GB free) and puts the device's
 * address book (DeviceContacts) and media provider (DeviceMediaStore) in place. The device has a
 * location fix (LATITUDE, LONGITUDE) from its network and GPS providers, a microphone and a
 * speaker (ShadowAmrRecorder) and a camera (ShadowPreviewCamera). It also tells which screen is in
 * front, with its visible texts, and draws it to a PNG, and which thread opens a connection.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.ComponentCaller;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evberia.woyou.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class Host {

    private final List<ActivityController<? extends Activity>> started = new ArrayList<ActivityController<? extends Activity>>();

    /** Each activity started for a result, to the activity that asked for it. */
    private final Map<Activity, Activity> askers = new HashMap<Activity, Activity>();

    /** The request each of those was started with, as the app made it (an implicit one unresolved). */
    private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();

    /** The activities stopped because another one covers them. */
    private final List<Activity> stopped = new ArrayList<Activity>();

    /** Each request for a result sent to another app's screen (a picker, the camera), to its asker. */
    private final Map<Intent, Activity> outside = new LinkedHashMap<Intent, Activity>();

    private Intent lastOutside;

    /** The starts of services the app asked for that wait for their service to be created. */
    private final List<Intent> serviceStarts = new ArrayList<Intent>();

    private int lastStartId;

    /**
     * Starts the stand-in HTTP server (the IM server runs behind the engine shadow), gives each
     * activity that another embeds (a tab's) its parent as getParent() answers it, lets alarms go
     * off, mounts the SD card and installs the address book.
     */
    public Host() throws IOException {
        StandinHttpServer.start();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new EmbeddedParents());
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "sdcard").toAbsolutePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        locateDevice();
        ShadowMediaPlayer.setMediaInfoProvider(ShadowAmrRecorder::playback);
        ShadowAudioRecord.setSourceProvider(ShadowAmrRecorder::pcm);
        ShadowPreviewCamera.fit();
    }

    /** Where the device is, as its network and GPS fixes tell (degrees). */
    public static final double LATITUDE = 39.9139, LONGITUDE = 116.4103;

    /** The device's location providers are on and have a fix at LATITUDE, LONGITUDE. */
    private static void locateDevice() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            Location fix = new Location(provider);
            fix.setLatitude(LATITUDE);
            fix.setLongitude(LONGITUDE);
            fix.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, fix);
        }
    }

    /**
     * Robolectric's Activity shadow answers getParent() from a field of its own, which only
     * setParent fills; the embedding activity (LocalActivityManager's) is in Activity.mParent
     * before onCreate.
     */
    private static final class EmbeddedParents implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            if (parent != null) {
                shadowOf(activity).setParent(parent);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    /** Launches Main with the launcher's intent. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Main.class);
        return start(intent);
    }

    /**
     * Lets the app run for the given time of its clock, the background threads in real time beside
     * it, starting each activity it asks for; returns the activity in front.
     */
    public Activity run(long millis) {
        for (long ran = 0; ran < millis; ran += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
            startRequested();
            startServices();
            finishRequested();
        }
        return front();
    }

    /**
     * Lets the given time pass on the app's clock at once, as for a phone left lying: the main
     * thread's tasks run in their order as their times come, and at each alarm that goes off the
     * app runs on for a moment (see run), as it does when the alarm wakes the phone.
     */
    public Activity idle(long millis) {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long end = SystemClock.elapsedRealtime() + millis;
        while (SystemClock.elapsedRealtime() < end) {
            ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
            long until = next == null ? end : Math.min(end, next.getTriggerAtMs());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, until - SystemClock.elapsedRealtime())));
            if (next != null && next.getTriggerAtMs() <= end) {
                run(100);
            }
        }
        return front();
    }

    /**
     * Runs each start of a service the app asked for (startService, a service PendingIntent)
     * through onStartCommand, as Android does, on the instance Robolectric created when the app
     * bound it; one not created yet waits for it.
     */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
            serviceStarts.add(intent);
        }
        for (Intent intent : new ArrayList<Intent>(serviceStarts)) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
            Service service = info == null ? null
                    : boundService(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            if (info == null || service != null) {
                serviceStarts.remove(intent);
            }
            if (service != null) {
                service.onStartCommand(intent, 0, ++lastStartId);
            }
        }
    }

    /** The instance of the service Robolectric created for the app's bindService, or null. */
    private static Service boundService(ComponentName component) {
        Object bound = ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()), "realBoundServices");
        Map<ComponentName, Object> records = ReflectionHelpers.getField(bound, "records");
        Object record = records.get(component);
        return record == null ? null : (Service) ReflectionHelpers.getField(record, "service");
    }

    /** Runs the app until the activity in front is of the given class, or fails after 60 s. */
    public <T extends Activity> T runUntil(Class<T> screen) {
        runUntil(screen.getSimpleName() + " in front", () -> screen.isInstance(front()));
        return screen.cast(front());
    }

    /** Runs the app until the condition holds, or fails after 60 s. */
    public void runUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited for " + what + "; in front: " + name(front()));
        }
    }

    /** The last started activity that is not finishing. */
    public Activity front() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    private void startRequested() {
        // Robolectric hands the requests out newest first: they are started in the order made
        List<Intent> intents = new ArrayList<Intent>();
        List<Activity> asking = new ArrayList<Activity>();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
            // every start is also listed with its request code (-1 when no result is asked for)
            ShadowActivity.IntentForResult forResult = shadowOf(started.get(0).get()).getNextStartedActivityForResult();
            intents.add(0, intent);
            asking.add(0, forResult != null && forResult.requestCode >= 0 ? front() : null);
        }
        for (int i = 0; i < intents.size(); i++) {
            Intent intent = intents.get(i);
            Activity asker = asking.get(i);
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    // another app's screen (a browser, the camera): none here; a result it is
                    // asked for comes from answer
                    lastOutside = intent;
                    if (asker != null) {
                        outside.put(intent, asker);
                    }
                    continue;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            if (component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                Activity activity = start(new Intent(intent).setComponent(component));
                if (asker != null) {
                    askers.put(activity, asker);
                    requests.put(activity, intent);
                }
            }
        }
    }

    /** The last intent that went to another app's screen (a player, a browser), or null. */
    public Intent lastOutsideStart() {
        return lastOutside;
    }

    /**
     * The last request for a result that went to another app's screen (a picker, the camera) and
     * has no answer yet, or null.
     */
    public Intent outsideRequest() {
        Intent last = null;
        for (Intent intent : outside.keySet()) {
            last = intent;
        }
        return last;
    }

    /**
     * Hands the result of the other app's screen that request went to (see outsideRequest) to the
     * activity that asked for it, as that screen does when it finishes.
     */
    public void answer(Intent request, int resultCode, Intent data) {
        Activity asker = outside.remove(request);
        if (asker == null) {
            throw new IllegalArgumentException("no request for a result to another app: " + request);
        }
        handBack(asker, request, resultCode, data);
    }

    /**
     * Hands a result to the activity that asked, as the system does: one that a screen embedded in
     * it asked for (a tab's, through its parent) names that screen's id, and goes through the
     * dispatch an ActivityGroup overrides to hand it on (Android 15's, with the caller).
     */
    private static void handBack(Activity asker, Intent request, int resultCode, Intent data) {
        ShadowActivityStarts.Start start = ShadowActivityStarts.start(request);
        if (start.resultWho() == null) {
            shadowOf(asker).receiveResult(request, resultCode, data);
        } else {
            ReflectionHelpers.callInstanceMethod(asker, "dispatchActivityResult",
                    ClassParameter.from(String.class, start.resultWho()), ClassParameter.from(int.class, start.requestCode()),
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
                    ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        }
    }

    /**
     * Destroys each activity that finished, after handing its result to the activity that asked
     * for one, and resumes the activity that is then in front.
     */
    private void finishRequested() {
        for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(started)) {
            Activity activity = c.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                Activity asker = askers.remove(activity);
                Intent request = requests.remove(activity);
                if (asker != null && !asker.isDestroyed()) {
                    handBack(asker, request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                if (!stopped.remove(activity)) {
                    c.pause().stop();
                }
                c.destroy();
            }
        }
        Activity front = front();
        if (front != null && stopped.remove(front)) {
            for (ActivityController<? extends Activity> c : started) {
                if (c.get() == front) {
                    c.restart().resume();
                }
            }
        }
    }

    private Activity start(Intent intent) {
        Activity front = front();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : started) {
                if (c.get().getComponentName().equals(intent.getComponent()) && !c.get().isFinishing()) {
                    c.newIntent(intent);
                    return c.get();
                }
            }
        }
        if (front != null) {
            for (ActivityController<? extends Activity> c : started) {
                if (c.get() == front) {
                    c.pause().stop();
                    stopped.add(front);
                }
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            started.add(controller);
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the device at a position: its network and GPS location providers are on and report it
     * as their last fix.
     */
    public void placeDevice(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /**
     * The device's network goes down, or comes back on Wi-Fi: the system tells the apps with its
     * connectivity broadcast.
     */
    public void network(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)
                : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * From now on notes the thread that opens each connection to a URL whose path ends with
     * pathEnd (the JVM's proxy selector is asked for every one), in the list returned.
     */
    public static List<Thread> threadsConnectingTo(String pathEnd) {
        List<Thread> threads = new CopyOnWriteArrayList<>();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getPath().endsWith(pathEnd)) {
                    threads.add(Thread.currentThread());
                }
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return threads;
    }

    /** The screen's class and the texts it shows, one per line. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("screen: ").append(name(activity)).append('\n');
        for (String text : texts(activity.getWindow().getDecorView())) {
            out.append("  ").append(text).append('\n');
        }
        return out.toString();
    }

    /** The texts of the visible text views under the view, hints of empty fields included. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window to a PNG (needs Robolectric's native graphics). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String name(Activity activity) {
        return activity == null ? "no screen" : activity.getClass().getName();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
