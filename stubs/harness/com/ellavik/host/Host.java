// The host stand-in (stubs/harness): plays the device, under Robolectric, and the web layer that
// the app's page would be. It starts MainActivity as the launcher does, sends plugin calls through
// Capacitor's bridge as native-bridge.js sends them, answers permission prompts as the user would,
// delivers intents, lets time pass, and reads back what the app showed. The harness and the tests
// both drive the app through it.
package com.ellavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.location.LocationManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.ellavik.app.MainActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public final class Host {
    private static final String ANSWER = "window.Capacitor.fromNative(";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** The answers and events the page has received and nobody has taken yet. */
    private final List<JSONObject> answers = new ArrayList<>();
    private final List<String> otherScripts = new ArrayList<>();
    private int scriptsRead;
    private int callbacks;
    private int toastsSeen;
    private ShadowActivity.PermissionsRequest answered;
    private final List<Intent> activities = new ArrayList<>();
    private final List<Intent> services = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;
    private long skipped;
    private AudioDeviceInfo routed;
    private int resultRequest = -1;
    private long touchDown;
    /** The app's own activity (other than MainActivity) that came up last. */
    public ActivityController<? extends Activity> launched;

    // The device's HttpURLConnection is OkHttp's, as Android's is (no timeouts unless set): its
    // disconnect() ends a read that another thread is waiting in.
    static {
        com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
        client.setConnectTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        client.setReadTimeout(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        java.net.URL.setURLStreamHandlerFactory(new com.squareup.okhttp.OkUrlFactory(client));
    }

    private Host(Intent launch) {
        // The device's WebView package, which Capacitor reads at start.
        PackageInfo web = new PackageInfo();
        web.packageName = "com.google.android.webview";
        web.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(web);
        HostWebView.forget();
        HostCookieJar.forget();
        mediaKeys();
        // An app may not modify system settings until the user allows it.
        shadowOf((android.app.AppOpsManager) RuntimeEnvironment.getApplication().getSystemService(Context.APP_OPS_SERVICE)).setMode(
            android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
            RuntimeEnvironment.getApplication().getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
        // Frames come every 16 ms of the device's clock, so an animation takes its time.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // A phone with an ambient light sensor.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_LIGHT) == null) shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // A phone with a camera, and an MP3 decoder for its players (it decodes to silence).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3").setIsEncoder(false)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3)
                .setIsEncoder(false).build()).build());
        // Every input buffer is taken whole and the output filled with zeros, whatever bytes it
        // held, so any stream given the MP3 type decodes here; a device's decoder reads the frames
        // and produces the sound they hold.
        ShadowMediaCodec.CodecConfig silence = new ShadowMediaCodec.CodecConfig(8192, 2304, (in, out) -> {
            in.position(in.limit());
            while (out.hasRemaining()) out.put((byte) 0);
        });
        ShadowMediaCodec.addDecoder("audio/mpeg", silence);
        ShadowMediaCodec.addDecoder("host.mp3", silence);
        // The device's MediaPlayer plays any file it is given, as a second of sound.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The first frame attaches the window, which has the focus.
        pass(20);
        activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
        pass(0);
    }

    /** Starts MainActivity as the launcher does. */
    public static Host start() {
        Context ctx = RuntimeEnvironment.getApplication();
        return new Host(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(ctx, MainActivity.class));
    }

    public WebView webView() {
        return activity.getBridge().getWebView();
    }

    // ---- the web layer -------------------------------------------------------------------

    /** Sends a plugin call as native-bridge.js does; returns its callback id. */
    public String send(String plugin, String method, String options) {
        String id = String.valueOf(++callbacks);
        try {
            JSONObject message = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options == null ? "{}" : options));
            ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return id;
    }

    /** Sends a call and waits up to ten seconds for its answer ({success, data|error, ...}). */
    public JSONObject call(String plugin, String method, String options) {
        return await(send(plugin, method, options), 10000);
    }

    /** Waits up to ms for the answer to a call sent earlier; null when none came. */
    public JSONObject await(String callbackId, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            pass(5);
            synchronized (answers) {
                for (Iterator<JSONObject> it = answers.iterator(); it.hasNext(); ) {
                    JSONObject a = it.next();
                    if (callbackId.equals(a.optString("callbackId"))) {
                        it.remove();
                        return a;
                    }
                }
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The answers and events that arrived and were not awaited, taken out. */
    public List<JSONObject> takeAnswers() {
        return take(answers);
    }

    /** Scripts other than Capacitor's answers that the app ran in the page, taken out. */
    public List<String> takeScripts() {
        return take(otherScripts);
    }

    /** What a list gathered up to now, once the device has caught up, taken out of it. */
    private <T> List<T> take(List<T> gathered) {
        pass(0);
        synchronized (gathered) {
            List<T> out = new ArrayList<>(gathered);
            gathered.clear();
            return out;
        }
    }

    /** The page that the WebView was last told to load. */
    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    /** Fetches a URL through the bridge's WebViewClient as the engine would: "status title". */
    public String page(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse response = activity.getBridge().getWebViewClient().shouldInterceptRequest(webView(), request);
        if (response == null || response.getData() == null) return "404";
        String body = read(response.getData());
        int a = body.indexOf("<title>"), b = body.indexOf("</title>");
        return response.getStatusCode() + " " + (a >= 0 && b > a ? body.substring(a + 7, b) : "");
    }

    public static boolean debugging() {
        return HostWebView.debugging;
    }

    // ---- the device ------------------------------------------------------------------------

    /** Lets ms pass, on the main looper and in real time for the app's own threads. */
    public void pass(long ms) {
        long left = ms;
        do {
            long step = Math.min(left, 10);
            if (step > 0) {
                try {
                    Thread.sleep(step);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            left -= step;
        } while (left > 0);
        settle();
        readScripts();
    }

    /** Waits for the plugin calls already handed to Capacitor's plugin thread, then idles. */
    private void settle() {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        alarms();
        routeMoved();
        runOwn();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The alarms whose time the device's clock has passed go off. The wall clock here is the real
     * one, so the device's runs ahead of it by the time skipped.
     */
    private void alarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            boolean wall = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
            // An alarm goes off only when the device is caught up, during pass, skip or a call
            // that passes time, and only if its time is behind the clocks then; on a device it
            // goes off at its time whether or not anything else happens.
            if (a.triggerAtTime <= (wall ? System.currentTimeMillis() + skipped : SystemClock.elapsedRealtime())) shadowOf(am).fireAlarm(a);
        }
    }

    /** Lets time pass until cond holds, at most ms; whether it came to hold. */
    public boolean until(BooleanSupplier cond, long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            pass(10);
        }
        return true;
    }

    /** Lets ms pass on the device's clock alone, at once: alarms and delayed work come due. */
    public void skip(long ms) {
        pass(0);
        for (long left = ms; left > 0; left -= 100) {
            long step = Math.min(left, 100);
            skipped += step;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            pass(0);
        }
    }

    /** Whether the user has given the app Do Not Disturb access. */
    public void policyAccess(boolean granted) {
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(granted);
    }

    /** Do Not Disturb: "on" while anything but all interruptions is let through. */
    public boolean quiet() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getCurrentInterruptionFilter()
            != NotificationManager.INTERRUPTION_FILTER_ALL;
    }

    private void readScripts() {
        List<String> all = HostWebView.scripts;
        synchronized (all) {
            for (; scriptsRead < all.size(); scriptsRead++) {
                String s = all.get(scriptsRead);
                if (s.startsWith(ANSWER) && s.endsWith(")")) {
                    try {
                        JSONObject answer = new JSONObject(s.substring(ANSWER.length(), s.length() - 1));
                        synchronized (answers) {
                            answers.add(answer);
                        }
                        continue;
                    } catch (Exception ignored) {
                        // Not an answer after all: kept as a plain script.
                    }
                }
                otherScripts.add(s);
            }
        }
    }

    /** The user answers the system's permission prompt, or grants or denies ahead of one. */
    public void permission(boolean granted, String... permissions) {
        pass(0);
        if (granted) shadowOf(app).grantPermissions(permissions);
        else shadowOf(app).denyPermissions(permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = app.checkSelfPermission(request.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            // Back the way the system's prompt answers, which also ends the activity's request.
            dispatch("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        }
        pass(0);
    }

    /**
     * Wireless debugging publishes a service of this type on this device, at port: the app's
     * discovery finds it and resolves it.
     */
    public void nsd(String type, int port) {
        pass(0);
        ShadowNsdManager nsd = shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("adb-" + port);
        found.setServiceType(type);
        for (NsdManager.DiscoveryListener l : nsd.getDiscoveryListeners(type)) l.onServiceFound(found);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(found.getServiceName());
        resolved.setServiceType(type);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        for (NsdManager.ResolveListener l : nsd.getResolveListeners(found)) l.onServiceResolved(resolved);
        pass(0);
    }

    /** Delivers an intent to a broadcast receiver, an activity or a service, as the system would. */
    public void deliver(String kind, Intent intent) {
        switch (kind) {
            case "broadcast":
                app.sendBroadcast(intent);
                break;
            case "activity":
                app.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "service":
                app.startService(intent);
                break;
            default:
                throw new IllegalArgumentException("deliver to what? " + kind);
        }
        pass(0);
    }

    /**
     * The system's part for the app's own components: a started service of the app's runs (and
     * a stopped one ends), a started activity of the app's comes up, MainActivity (one task)
     * taking the intent. Every started intent is kept for the harness to show.
     */
    private void runOwn() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(i);
            Class<?> cls = own(i);
            if (cls == null) continue;
            ServiceController<? extends Service> c = running.get(cls.getName());
            if (c == null) {
                c = Robolectric.buildService(cls.asSubclass(Service.class), i).create();
                running.put(cls.getName(), c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
            Class<?> cls = own(i);
            ServiceController<? extends Service> c = cls == null ? null : running.remove(cls.getName());
            if (c != null) c.destroy();
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(i);
            Class<?> cls = own(i);
            if (cls == MainActivity.class) {
                controller.newIntent(i);
            } else if (cls != null) {
                ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
                resultRequest = asked != null && asked.intent.filterEquals(i) ? asked.requestCode : -1;
                launched = Robolectric.buildActivity(cls.asSubclass(Activity.class), i).setup();
            }
        }
        // An activity of the app's that finished: its result goes back to MainActivity if it asked.
        if (launched != null && launched.get().isFinishing()) {
            Activity done = launched.get();
            if (resultRequest >= 0) {
                dispatch(null, resultRequest, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            }
            launched.pause().stop().destroy();
            launched = null;
        }
    }

    /** Hands MainActivity a result the way the system does: who is null for an activity's. */
    private void dispatch(String who, int requestCode, int resultCode, Intent data) {
        try {
            Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
            dispatch.setAccessible(true);
            dispatch.invoke(activity, who, requestCode, resultCode, data, "host");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user taps a view, by its id's name, of the app's activity on top. */
    public void click(String view) {
        Activity top = launched != null ? launched.get() : activity;
        top.findViewById(app.getResources().getIdentifier(view, "id", app.getPackageName())).performClick();
        pass(0);
    }

    /** The user presses back, on the app's activity on top. */
    public void back() {
        ((androidx.activity.ComponentActivity) (launched != null ? launched.get() : activity)).getOnBackPressedDispatcher().onBackPressed();
        pass(0);
    }

    /** The user acts in the page shown last by one of the app's own WebViews (a script of theirs). */
    public void act(String js) {
        HostWebView.act(js);
        pass(200);
    }

    /** The app's own class an intent names, or null. */
    private Class<?> own(Intent i) {
        ComponentName c = i.getComponent();
        if (c == null || !c.getPackageName().equals(app.getPackageName())) return null;
        try {
            return Class.forName(c.getClassName());
        } catch (ClassNotFoundException e) {
            // An activity alias: its target.
            try {
                String target = app.getPackageManager().getActivityInfo(c, 0).targetActivity;
                return target == null ? null : Class.forName(target);
            } catch (Exception none) {
                return null;
            }
        }
    }

    /** The app leaves the screen and its running services end, as at the end of the process. */
    public void close() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> c : running.values()) c.destroy();
        running.clear();
        // An ended speech service's player thread releases the player and gives the audio focus
        // back as its last step; the process lives on, so the next start waits for that.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().equals("speech-player")) continue;
            try {
                t.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Builds an intent from {action, component, data, extras}: a component starting with "." is
     * the app's; in extras an object is a Bundle, an array of strings a String[].
     */
    public Intent intent(JSONObject spec) {
        Intent intent = new Intent();
        if (spec.has("action")) intent.setAction(spec.optString("action"));
        String component = spec.optString("component", "");
        if (!component.isEmpty()) {
            intent.setComponent(new ComponentName(app.getPackageName(),
                component.startsWith(".") ? app.getPackageName() + component : component));
        }
        if (spec.has("data")) intent.setData(Uri.parse(spec.optString("data")));
        JSONObject extras = spec.optJSONObject("extras");
        if (extras != null) intent.putExtras(bundle(extras));
        return intent;
    }

    private static Bundle bundle(JSONObject json) {
        Bundle b = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            Object v = json.opt(k);
            if (v instanceof JSONObject) b.putBundle(k, bundle((JSONObject) v));
            else if (v instanceof JSONArray) {
                JSONArray a = (JSONArray) v;
                String[] items = new String[a.length()];
                for (int i = 0; i < items.length; i++) items[i] = a.optString(i);
                b.putStringArray(k, items);
            } else if (v instanceof Boolean) b.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) b.putInt(k, (Integer) v);
            else if (v instanceof Long) b.putLong(k, (Long) v);
            else if (v instanceof Number) b.putDouble(k, ((Number) v).doubleValue());
            else b.putString(k, String.valueOf(v));
        }
        return b;
    }

    /** The notifications showing: "tag/id: title | text [actions]". */
    public List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification sbn : notes()) {
            Notification n = sbn.getNotification();
            StringBuilder line = new StringBuilder()
                .append(sbn.getTag() == null ? "" : sbn.getTag() + "/").append(sbn.getId()).append(": ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) {
                List<String> actions = new ArrayList<>();
                for (Notification.Action a : n.actions) actions.add(String.valueOf(a.title));
                line.append(" ").append(actions);
            }
            out.add(line.toString());
        }
        return out;
    }

    private StatusBarNotification[] notes() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /**
     * The user taps a notification (its tag or id), or one of its actions by title, typing reply
     * into the action's inline reply when it has one.
     */
    public void tap(String which, String action, String reply) {
        for (StatusBarNotification sbn : notes()) {
            if (!which.equals(sbn.getTag()) && !which.equals(String.valueOf(sbn.getId()))) continue;
            Notification n = sbn.getNotification();
            PendingIntent target = n.contentIntent;
            Intent fill = new Intent();
            if (action != null) {
                target = null;
                for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                    if (!action.contentEquals(a.title)) continue;
                    target = a.actionIntent;
                    if (reply != null && a.getRemoteInputs() != null) {
                        Bundle typed = new Bundle();
                        for (android.app.RemoteInput in : a.getRemoteInputs()) typed.putCharSequence(in.getResultKey(), reply);
                        android.app.RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, typed);
                    }
                }
            }
            if (target == null) throw new IllegalArgumentException("nothing to tap on " + which + " " + action);
            try {
                target.send(app, 0, fill);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
            pass(0);
            return;
        }
        throw new IllegalArgumentException("no notification " + which);
    }

    /** The camera app the app asked for a picture takes one of width x height, or, at 0, is cancelled. */
    public void camera(int width, int height) {
        pass(0);
        Activity a = launched.get();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        if (asked == null) throw new IllegalStateException("no camera was asked for");
        if (width > 0) {
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF3366CC);
            try (OutputStream out = app.getContentResolver().openOutputStream(asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(a).receiveResult(asked.intent, width > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        pass(0);
    }

    /** The device is at lat, lon: location is on and each provider reports this fix. */
    public void location(double lat, double lon, float accuracy) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
        }
        pass(0);
    }

    /** The launcher places a widget of this provider, drawn from layout; its id. */
    public int widget(Class<? extends AppWidgetProvider> provider, int layout) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        pass(0);
        return id;
    }

    /** The user resizes a widget to heightDp, and the launcher tells its provider. */
    public void resize(int id, int heightDp) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        // The options carry only the minimum height, and the provider is told directly rather than
        // by a broadcast; a launcher reports the minimum and maximum width and height together and
        // reaches the provider through the system.
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        pass(0);
    }

    /** What a widget shows: "view=text" for each text view, with its line limit. */
    public String widgetText(int id) {
        StringBuilder out = new StringBuilder();
        texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id), out);
        return out.toString().trim();
    }

    private void texts(View v, StringBuilder out) {
        if (v instanceof TextView && v.getId() != View.NO_ID) {
            TextView t = (TextView) v;
            out.append(app.getResources().getResourceEntryName(v.getId())).append('=').append(t.getText())
                .append(t.getMaxLines() < Integer.MAX_VALUE ? " (" + t.getMaxLines() + " lines)" : "").append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The user taps a view of a widget, by its id's name. */
    public void tapWidget(int id, String view) {
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
            .findViewById(app.getResources().getIdentifier(view, "id", app.getPackageName())).performClick();
        pass(0);
    }

    /**
     * An MP3 of seconds of silence, as a file the harness makes: MPEG-1 layer III frames, 128 kbit/s,
     * 44.1 kHz, mono, whose audio data is all zero.
     */
    public static byte[] silentMp3(double seconds) {
        int frames = (int) Math.ceil(seconds * 44100 / 1152);
        byte[] out = new byte[frames * 417];
        for (int f = 0; f < frames; f++) {
            out[f * 417] = (byte) 0xFF;
            out[f * 417 + 1] = (byte) 0xFB;
            out[f * 417 + 2] = (byte) 0x90;
            out[f * 417 + 3] = (byte) 0xC0;
        }
        return out;
    }

    /**
     * The user presses a media card's button (next, previous, play, pause) as the system's
     * controls do: on the card's session's player, on that player's thread. Robolectric joins no
     * controller to a session, so the host finds the session in the app's running services.
     */
    public void card(String sessionId, String button) {
        androidx.media3.session.MediaSession session = null;
        for (ServiceController<? extends Service> c : running.values()) {
            session = find(c.get(), sessionId, 3);
            if (session != null) break;
        }
        if (session == null) throw new IllegalArgumentException("no card " + sessionId);
        androidx.media3.common.Player player = session.getPlayer();
        new Handler(player.getApplicationLooper()).post(() -> {
            switch (button) {
                case "next": player.seekToNext(); break;
                case "previous": player.seekToPrevious(); break;
                case "play": player.play(); break;
                case "pause": player.pause(); break;
                default: throw new IllegalArgumentException("no button " + button);
            }
        });
        pass(300);
    }

    private static androidx.media3.session.MediaSession find(Object o, String id, int depth) {
        if (o instanceof androidx.media3.session.MediaSession && ((androidx.media3.session.MediaSession) o).getId().equals(id)) {
            return (androidx.media3.session.MediaSession) o;
        }
        if (o == null || depth == 0 || !o.getClass().getName().startsWith("com.ellavik")) return null;
        for (java.lang.reflect.Field f : o.getClass().getDeclaredFields()) {
            if (f.getType().isPrimitive()) continue;
            try {
                f.setAccessible(true);
                androidx.media3.session.MediaSession s = find(f.get(o), id, depth - 1);
                if (s != null) return s;
            } catch (Exception ignored) {
                // A field that cannot be read holds no session.
            }
        }
        return null;
    }

    /** The user gives (or takes away) the app's notification access, which lists media sessions to it. */
    public void notificationAccess(boolean on) {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
            on ? app.getPackageName() + "/" + com.ellavik.app.MediaAccessService.class.getName() : "");
    }

    /** A Bluetooth headset with a microphone connects. */
    public void headsetMic() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setAvailableCommunicationDevices(java.util.Collections.singletonList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build()));
    }

    /** "duck held|none, mic route TYPE|none, mode normal|communication" as the device has them. */
    public String audio() {
        pass(0);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo route = am.getCommunicationDevice();
        return "duck " + (com.ellavik.app.MicDuck.holding() ? "held" : "none") + ", mic route "
            + (route == null ? "none" : route.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ? "headset" : route.getType())
            + ", mode " + (am.getMode() == AudioManager.MODE_IN_COMMUNICATION ? "communication" : "normal");
    }

    /** The device tells who listens when the mic route has moved to the device asked for. */
    private void routeMoved() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo now = am.getCommunicationDevice();
        if (now != null && now != routed) shadowOf(am).callOnCommunicationDeviceChangedListeners(now);
        routed = now;
    }

    /** The user taps the screen-off tile in Quick Settings. */
    public void tile() {
        // Each tap builds a new tile service that is created, told to listen and clicked, and is
        // never bound or destroyed; the system instead binds one tile service and keeps it while
        // the Quick Settings panel is open.
        ServiceController<com.ellavik.app.ScreenOffTile> tile = Robolectric.buildService(com.ellavik.app.ScreenOffTile.class).create();
        tile.get().onStartListening();
        tile.get().onClick();
        pass(0);
    }

    /** The user starts the launcher's screen-off shortcut, which opens its activity alias. */
    public void shortcut() {
        app.startActivity(new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setComponent(new ComponentName(app.getPackageName(), "com.ellavik.app.ScreenOffShortcutTarget")));
        pass(0);
    }

    /** The user allows (or refuses) the app to modify system settings, as the settings screen does. */
    public void writeSettings(boolean allowed) {
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
            allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** The device's screen-off timeout, ms, as the user set it. */
    public void screenTimeout(int ms) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, ms);
    }

    /**
     * A touch on the screen: action down, move, up, pointer-down or pointer-up, at the points
     * given as x, y pairs (px), one pair a finger.
     */
    public void touch(String action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Pointer-down and pointer-up always name the last pointer given (index n - 1), so the
        // pairs must be ordered with that finger last; on a device any finger can come or go, and
        // its index is carried in the action.
        int code = action.equals("down") ? MotionEvent.ACTION_DOWN : action.equals("move") ? MotionEvent.ACTION_MOVE
            : action.equals("up") ? MotionEvent.ACTION_UP
            : (action.equals("pointer-down") ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        long now = SystemClock.uptimeMillis();
        if (code == MotionEvent.ACTION_DOWN) touchDown = now;
        // The event has source 0, device 0 and no meta state, and it goes straight to the decor
        // view; a device's touch events come from the touchscreen input source through the
        // window's input pipeline.
        MotionEvent e = MotionEvent.obtain(touchDown, now, code, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        pass(0);
    }

    /** The user taps the middle of the view over the app that shows text (or is described so). */
    public void touchText(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new IllegalArgumentException("nothing shows " + text);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        touch("down", x, y);
        touch("up", x, y);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if ((v instanceof TextView && ((TextView) v).getText().toString().contains(text))
            || (v.getContentDescription() != null && v.getContentDescription().toString().equals(text))) return v;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The media keys the app pressed (handed to whatever plays) since the last look, taken out. */
    public List<String> mediaKeys() {
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        List<String> out = new ArrayList<>();
        for (android.view.KeyEvent k : shadowOf(am).getDispatchedMediaKeyEvents()) {
            if (k.getAction() != android.view.KeyEvent.ACTION_DOWN) continue;
            switch (k.getKeyCode()) {
                case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: out.add("PLAY_PAUSE"); break;
                case android.view.KeyEvent.KEYCODE_MEDIA_NEXT: out.add("NEXT"); break;
                case android.view.KeyEvent.KEYCODE_MEDIA_PREVIOUS: out.add("PREVIOUS"); break;
                case android.view.KeyEvent.KEYCODE_MEDIA_REWIND: out.add("REWIND"); break;
                case android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: out.add("FAST_FORWARD"); break;
                default: out.add(String.valueOf(k.getKeyCode()));
            }
        }
        shadowOf(am).clearDispatchedMediaKeyEvents();
        return out;
    }

    /** The ambient light sensor reads lux (the device has one). */
    public void light(float lux) {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        SensorEvent e = SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
            .setValues(new float[] {lux}).build();
        shadowOf(sm).sendSensorEventToListeners(e);
        pass(0);
    }

    /** The screen turns off (or the user presses the power key). */
    public void screenOff() {
        // Only the broadcast is sent: the display and the power state stay as they were, so a
        // check of whether the device is interactive still answers as before, unlike a device,
        // where the screen has really gone off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        pass(0);
    }

    /** What lies over the app: the shown texts, the backlight and the screen timeout setting. */
    public String cover() {
        pass(100);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        for (int i = 1; i < decor.getChildCount(); i++) shownTexts(decor.getChildAt(i), shown);
        float backlight = activity.getWindow().getAttributes().screenBrightness;
        return (decor.getChildCount() > 1 ? "cover [" + shown.toString().trim() + "]" : "no cover")
            + ", backlight " + (backlight < 0 ? "system" : backlight)
            + ", timeout " + Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private static void shownTexts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append('"').append(((TextView) v).getText()).append("\" ");
        } else if (!(v instanceof ViewGroup) && v.getContentDescription() != null) {
            out.append('<').append(v.getContentDescription()).append("> ");
        } else if (v instanceof android.widget.ImageView) {
            out.append("<image> ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shownTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Toasts shown since the last look (the latest one's text). */
    public List<String> toasts() {
        List<String> out = new ArrayList<>();
        // However many toasts were shown since the last look, only the latest one's text is
        // returned, so any shown before it in the same span are not reported, while on a device
        // each one appears in turn.
        if (ShadowToast.shownToastCount() > toastsSeen) out.add(ShadowToast.getTextOfLatestToast());
        toastsSeen = ShadowToast.shownToastCount();
        return out;
    }

    /** Activities the app started since the last look, as intents, taken out. */
    public List<Intent> startedActivities() {
        return take(activities);
    }

    /** Services the app started since the last look, as intents, taken out. */
    public List<Intent> startedServices() {
        return take(services);
    }

    private static String read(InputStream in) {
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
