package com.ellavik.app.speech;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the app talks into and listens from.
 *
 * <p>Two independent routes: the speaker route is a stored preference that playback reads
 * through {@link #speakerDevice(Context)}, the mic route a communication device (Android 12),
 * with communication mode set only when the system was in normal mode.</p>
 *
 * <p>The communication route is held only while the user talks, with a lingering release so
 * push-to-talk taps do not bounce the route.</p>
 */
public final class AudioRoute {
    private AudioRoute() {}

    public static final String PHONE = "phone";
    public static final String EARBUDS = "earbuds";

    private static final String PREFS = "audio_route";

    /** How long the mic route lingers after push is released. */
    static final long LINGER_MS = 2500L;
    /** Longest wait for the headset mic to take the route before going on anyway. */
    static final long UP_MS = 2000L;

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The app hears through these while the mic is up. Anything unknown means the phone. */
    public static String mic(Context c) {
        // Any stored value other than earbuds reads as the phone; setMic stores only these two
        // values.
        return EARBUDS.equals(prefs(c).getString("mic", PHONE)) ? EARBUDS : PHONE;
    }

    /** Where the app plays. Unknown means earbuds, which is the default. */
    public static String speaker(Context c) {
        return PHONE.equals(prefs(c).getString("speaker", EARBUDS)) ? PHONE : EARBUDS;
    }

    public static void setMic(Context c, String route) {
        prefs(c).edit().putString("mic", EARBUDS.equals(route) ? EARBUDS : PHONE).apply();
    }

    public static void setSpeaker(Context c, String route) {
        prefs(c).edit().putString("speaker", PHONE.equals(route) ? PHONE : EARBUDS).apply();
        // Let watchers follow the new speaker route.
        for (Runnable w : WATCHERS) w.run();
    }

    /** The floor the mic route needs. Below it, push-to-talk keeps the phone's microphone. */
    public static boolean micSupported() {
        // SDK 31 is Android 12, where the communication-device calls used below first exist.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /** Whether a headset-type output is connected right now, as Android reports it. */
    public static boolean headsetOut(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return false;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isHeadset(d.getType())) return true;
        }
        return false;
    }

    /** The connected outputs, plus the media route where Android can tell it, labelled for this phone's model. */
    public static OutputLabel.Pick output(Context c) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return OutputLabel.NONE;
        List<OutputLabel.Output> all = new ArrayList<>();
        for (AudioDeviceInfo info : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            all.add(new OutputLabel.Output(info.getType(), info.getProductName()));
        }
        List<OutputLabel.Output> media = null;
        // getAudioDevicesForAttributes needs SDK 33. A null media list, either below 33 or after a
        // failure, tells pick there is no known media route.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                AudioAttributes audio = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                media = new ArrayList<>();
                for (AudioDeviceInfo info : am.getAudioDevicesForAttributes(audio)) {
                    media.add(new OutputLabel.Output(info.getType(), info.getProductName()));
                }
            } catch (RuntimeException e) {
                media = null;
            }
        }
        return OutputLabel.pick(all, media, Build.MODEL);
    }

    /** The friendly name of the headset mic, when Android will give one. Null means "just say earbuds". */
    public static String micName(Context c) {
        AudioDeviceInfo head = headsetMic(c);
        if (head == null || head.getProductName() == null) return null;
        String n = head.getProductName().toString().trim();
        return n.isEmpty() ? null : n;
    }

    /** The headset microphone when one is really connected, otherwise null. */
    public static AudioDeviceInfo headsetMic(Context c) {
        if (!micSupported()) return null;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return null;
        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices()) {
            int t = d.getType();
            // Only Bluetooth SCO and BLE headsets count as headset mics. Wired headsets are never
            // chosen here.
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || t == AudioDeviceInfo.TYPE_BLE_HEADSET) return d;
        }
        return null;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * held, letGo and ownMode are read and written only on the main thread: micUp reposts itself
     * there and micDown posts there.
     */
    private static boolean held;
    private static Runnable letGo;
    /** Whether this class moved the system into communication mode, so release can undo it. */
    private static boolean ownMode;
    private static final List<Runnable> WATCHERS = new CopyOnWriteArrayList<>();

    /** Anyone who has to hear the speaker route changing. */
    static void watch(Runnable r) { WATCHERS.add(r); }

    static void unwatch(Runnable r) { WATCHERS.remove(r); }

    /**
     * The exact device a playback should sit on, or null when the system should route it
     * wherever it likes. Where the speaker route says the phone, the built-in speaker is
     * handed to the player.
     */
    static AudioDeviceInfo speakerDevice(Context c) {
        if (!PHONE.equals(speaker(c))) return null;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return null;
        for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return d;
        }
        return null;
    }

    static boolean ownsMode() {
        return ownMode;
    }

    /**
     * The user started talking. Routes to the chosen headset mic when it is really there,
     * otherwise the phone's own.
     */
    public static void micUp(Context c, Runnable whenRouted) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Hop to the main thread so the route state is never touched from two threads.
            MAIN.post(() -> micUp(c, whenRouted));
            return;
        }
        // A new press inside the linger window cancels the pending release, so the route stays up.
        if (letGo != null) { MAIN.removeCallbacks(letGo); letGo = null; }
        AudioDeviceInfo dev = EARBUDS.equals(mic(c)) ? headsetMic(c) : null;
        if (dev == null || !micSupported()) {
            // No headset mic: clear any earlier request and hand it to the phone's own microphone.
            release(c);
            whenRouted.run();
            return;
        }
        headsetUp(c, dev, whenRouted);
    }

    private static void headsetUp(Context c, AudioDeviceInfo dev, Runnable whenRouted) {
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo current = am.getCommunicationDevice();
        // This device is already held, so there is nothing to wait for.
        if (held && current != null && current.getId() == dev.getId()) { whenRouted.run(); return; }
        // The caller is told "go" once the headset carries the route, on failure, or after
        // UP_MS at the latest; whichever comes first, exactly once.
        boolean[] armed = {false};
        AudioManager.OnCommunicationDeviceChangedListener[] arrived = {null};
        Runnable whenSettled = () -> {
            if (armed[0]) return;
            armed[0] = true;
            if (arrived[0] != null) am.removeOnCommunicationDeviceChangedListener(arrived[0]);
            whenRouted.run();
        };
        // Only this device arriving ends the wait.
        arrived[0] = device -> {
            // Arrivals of other devices are ignored.
            if (device != null && device.getId() == dev.getId()) MAIN.post(whenSettled);
        };
        try {
            am.addOnCommunicationDeviceChangedListener(c.getMainExecutor(), arrived[0]);
            // Mode changes only from normal. If a call or another app already set a mode, it is
            // left alone and ownMode stays false.
            if (am.getMode() == AudioManager.MODE_NORMAL) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                ownMode = true;
            }
            // held takes the result of the request, so a refusal leaves held false.
            if (!(held = am.setCommunicationDevice(dev))) {
                Log.i("EllavikListen", "mic: the headset refused, the phone's mic it is");
                // Release before going on, so the caller starts on the phone's mic with any mode
                // change undone.
                release(c);
                whenSettled.run();
                return;
            }
        } catch (RuntimeException e) {
            Log.i("EllavikListen", "mic: no headset route (" + e + ")");
            release(c);
            whenSettled.run();
            return;
        }
        // A route that ends up on another device still gets heard, late, rather than never.
        MAIN.postDelayed(whenSettled, UP_MS);
    }

    /** Push released. Linger first, so back-to-back taps keep one route and its settle time. */
    public static void micDown(Context c) {
        MAIN.post(() -> {
            // Nothing to release, so no linger is scheduled.
            if (!held && !ownMode) return;
            // Repeated releases restart the linger from the latest one.
            if (letGo != null) MAIN.removeCallbacks(letGo);
            // letGo clears itself first, so a later micUp does not try to cancel a callback that
            // has already run.
            letGo = () -> { letGo = null; release(c); };
            MAIN.postDelayed(letGo, LINGER_MS);
        });
    }

    private static void release(Context c) {
        if (!held && !ownMode) return;
        AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        try {
            // clearCommunicationDevice exists only from SDK 31.
            if (held && micSupported()) am.clearCommunicationDevice();
            // Undo only what this class requested: mode is device-wide state and someone
            // else (a call, another app) may legitimately own it.
            if (ownMode && am.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                am.setMode(AudioManager.MODE_NORMAL);
            }
        } catch (RuntimeException ignored) {}
        held = false;
        ownMode = false;
    }

    /** Output types that mean the user is wearing something. */
    static boolean isHeadset(int type) {
        // A2DP counts as worn here, although headsetMic never offers it as a microphone.
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }
}
