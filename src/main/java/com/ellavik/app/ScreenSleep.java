package com.ellavik.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ellavik.app.speech.SpeechService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Covers the activity in black and drops the system screen-off timeout to
 * its floor so the screen turns off; restore() puts the timeout, the system
 * bars and the window back. Writing the timeout needs the "modify system
 * settings" grant.
 */
final class ScreenSleep {
    /** Told which notice was tapped, by its session. */
    interface NoticeTap {
        /** @param session the session of the tapped notice */
        void tapped(String session);
    }

    /** Receives notice taps. */
    static NoticeTap onNoticeTap;

    /** Told when the caption is tapped; the cover comes down right after. */
    interface CaptionTap {
        /** @param text   the caption text as it is lifted
         *  @param offset the tapped character, in that text */
        void tapped(String text, int offset);
    }

    /** Receives caption taps. */
    static CaptionTap onCaptionTap;

    /** Run when the mic gesture asks for hands-free listening. */
    static Runnable onHandsFree;

    /** Receives player keys the page handles itself. */
    static PlayerKey onPlayerKey;

    /** Receives seeks on the player's line. */
    static PlayerSeek onPlayerSeek;

    private ScreenSleep() {
    }

    private static final String PREFS = "screen_sleep";
    private static final String SAVED = "timeout_ms";

    /** Whether the app may write the screen-off timeout. */
    static boolean allowed(Context context) {
        return Settings.System.canWrite(context);
    }

    /**
     * The timeout set while dark. A reading at or below it means the
     * timeout is already lowered and is not the user's.
     */
    private static final int SHORTEST_MS = 1_000;

    /** Caption text size, in sp. */
    private static final float CAPTION_SP = 34f;
    /** Grey ink on the black cover. */
    private static final int CAPTION_COLOR = 0xFF9A9A9A;
    /** Most caption lines shown; older text is dropped to fit. */
    private static final int CAPTION_LINES = 4;
    /** Ink of a notice card that has been opened. */
    private static final int NOTICE_DIM_COLOR = 0xFF808080;
    /** Size of the mic icon, in dp. */
    private static final float MIC_DP = 120f;

    /**
     * How long the cover stays once dark before it restores itself; also the
     * fallback screen-off timeout.
     */
    private static final long GIVE_UP_MS = 60_000L;

    /** Lowest backlight used while something on the cover has to be read. */
    private static final float MIN_LIT = 0.01f;

    /** Half of the mic's slow fade while it listens. */
    private static final long MIC_BREATH_MS = 1400L;

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Runnable giveUp = () -> {
        Activity a = ScreenSleep.activity;
        if (a != null) restore(a);
    };
    /** Turns ambient light into a backlight level; lastLux is the last reading. */
    private static final AmbientLight light = new AmbientLight();
    private static float lastLux = -1f;
    /** Feeds the last reading again when the light asks for it. */
    private static final Runnable lightDue = () -> feedLight(lastLux);
    /** The notices last handed in, kept for the next cover. */
    private static List<NoticeStack.Item> noticeItems = new ArrayList<>();
    /** The notice cards shown on the cover. */
    private static final NoticeStack notices = new NoticeStack();
    /** Moves the notice stack a little now and then while it sits dim. */
    private static final Random driftBy = new Random();
    private static final long DRIFT_MS = 60_000L;
    private static final float DRIFT_DP = 6f;
    private static final Runnable drift = () -> {
        LinearLayout box = ScreenSleep.noticeBox;
        Activity a = ScreenSleep.activity;
        // Once the cover is gone, drift stops without posting itself again.
        if (box == null || a == null || ScreenSleep.cover == null) return;
        if (notices.isEmpty() || notices.anyBright()) return;
        float step = DRIFT_DP * a.getResources().getDisplayMetrics().density;
        // nextFloat() * 2 - 1 lies in [-1, 1), so the offset is centred on the rest position.
        box.setTranslationX(step * (driftBy.nextFloat() * 2f - 1f));
        box.setTranslationY(step * (driftBy.nextFloat() * 2f - 1f));
        main.postDelayed(ScreenSleep.drift, DRIFT_MS);
    };

    private static boolean dark;
    private static Activity activity;
    private static View cover;
    private static TextView captionView;
    private static TextView countView;
    /** Column holding the notice cards. */
    private static LinearLayout noticeBox;
    private static ImageView micView;
    private static BroadcastReceiver receiver;
    private static boolean hiddenForSleep;
    private static boolean hadStatusBar;
    private static boolean hadNavigationBar;
    private static int hadBarsBehavior;
    /** Whether the window kept the screen on before the cover came up. */
    private static boolean hadKeepOn;

    /** Whether the black cover is up. */
    static boolean covered() {
        return cover != null;
    }

    static int coverNumber() {
        return covers;
    }

    /** Counts covers put up, so callers can tell one cover from the next. */
    private static int covers;

    /** The header text, kept across covers. */
    private static String headerText = "";
    /** Fades the header out. */
    private static final Runnable headerAway = () -> fadeHeader(false);
    /** Drops the screen timeout to its floor so the screen turns off. */
    private static final Runnable goDark = () -> {
        Activity a = activity;
        if (a == null) return;
        // While the player is up, going dark is only put off. hidePlayer() sees wantDark and runs
        // this again.
        if (ScreenSleep.playerShown) {
            ScreenSleep.wantDark = true;
            return;
        }
        dark = true;
        Context app = a.getApplicationContext();
        // Falls back to GIVE_UP_MS when the setting cannot be read.
        int safe = Settings.System.getInt(
                app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                (int) GIVE_UP_MS);
        // Already lowered: keep the value remembered earlier, or restore
        // would leave the screen on its floor.
        if (safe <= SHORTEST_MS) {
            safe = prefs(app).getInt(SAVED, (int) GIVE_UP_MS);
        }
        // Persist before changing shared system state, so a process death
        // cannot lose the only copy of the user's timeout.
        prefs(app).edit().putInt(SAVED, safe).apply();
        Settings.System.putInt(
                app.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT,
                SHORTEST_MS);
        // The window's keep-on flag would hold the screen on past the lowered timeout, so it is
        // cleared here. restore() puts it back from hadKeepOn.
        a.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        main.removeCallbacks(giveUp);
        // If the screen has not turned off GIVE_UP_MS after going dark, the cover takes itself
        // down. The screen-off receiver covers the case where it did turn off.
        main.postDelayed(giveUp, GIVE_UP_MS);
    };


    /** Puts the cover up and goes dark at once. */
    static void start(Activity activity) {
        start(activity, 0L);
    }

    /**
     * @param delayMs how long the screen stays lit before it goes dark; 0
     *                goes dark now, below 0 keeps it lit until goDark runs.
     */
    static void start(Activity activity, long delayMs) {
        if (receiver != null) {
            // Already covered: a new call to go dark now clears what the
            // cover shows and goes dark.
            if (delayMs == 0L && ScreenSleep.activity == activity && !dark) {
                caption("");
                countdown(0);
                hidePlayer(false);
                main.removeCallbacks(goDark);
                goDark.run();
            }
            return;
        }
        ScreenSleep.activity = activity;
        dark = false;
        // Raised for every new cover, so coverNumber() changes each time one goes up.
        covers++;
        notices.clear();
        notices.live(noticeItems, "");
        // Read before the keep-on flag is added below for a delayed start, so restore() puts back
        // the window's own setting and not the one this cover adds.
        hadKeepOn = (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;

        // Going dark now drops the timeout before anything is painted.
        if (delayMs == 0L) {
            goDark.run();
        } else {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // A negative delay posts nothing. The screen stays lit until a later start() with no
            // delay, or the end of a deferred player, runs goDark.
            if (delayMs > 0) main.postDelayed(goDark, delayMs);
        }
        // Backlight off unless there is a caption or a bright notice to read, or the mic shows.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // 0f turns the backlight off; -1f leaves it to the system. brightness() takes over from
        // here once something changes.
        params.screenBrightness = (captionText.trim().isEmpty()
                && !notices.anyBright() && !micOn) ? 0f : -1f;
        activity.getWindow().setAttributes(params);

        // Remember which bars were showing, and how they behaved, so
        // restore() can put them back as they were.
        View decor = activity.getWindow().getDecorView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decor);
        int legacy = decor.getSystemUiVisibility();
        // Root insets can be null, for example before the decor is attached. The legacy visibility
        // flags are the fallback in that case.
        hadStatusBar = insets != null
                ? insets.isVisible(WindowInsetsCompat.Type.statusBars())
                : (legacy & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        hadNavigationBar = insets != null
                ? insets.isVisible(WindowInsetsCompat.Type.navigationBars())
                : (legacy & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        hadBarsBehavior = WindowCompat.getInsetsController(
                activity.getWindow(), decor).getSystemBarsBehavior();
        // Set before hideBars(), which returns early while this is false.
        hiddenForSleep = true;
        hideBars(activity);

        FrameLayout layout = new FrameLayout(activity) {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                // A stale cover's focus callback must not hide the bars after restore() has put
                // them back.
                if (hasFocus && cover == this) hideBars(activity);
            }
        };
        layout.setBackgroundColor(Color.BLACK);
        // Hide the bars again whenever the insets show them while this cover
        // is up.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, appliedInsets) -> {
            if (cover == view && (appliedInsets.isVisible(WindowInsetsCompat.Type.statusBars())
                    || appliedInsets.isVisible(WindowInsetsCompat.Type.navigationBars()))) {
                // Hidden on a later pass rather than while the insets are being applied. The check
                // is repeated because the cover may be gone by the time the post runs.
                view.post(() -> {
                    if (cover == view) hideBars(activity);
                });
            }
            return appliedInsets;
        });
        cover = layout;

        TextView caption = new TextView(activity);
        caption.setTextColor(CAPTION_COLOR);
        caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, CAPTION_SP);
        caption.setGravity(Gravity.CENTER);
        caption.setMaxLines(CAPTION_LINES);
        caption.setClickable(false);
        caption.setFocusable(false);
        int padding = Math.round(
                24 * activity.getResources().getDisplayMetrics().density);
        caption.setPadding(padding, padding, padding, padding);
        // visibility and fit are set before the caption is attached.
        caption.setVisibility(captionText.trim().isEmpty()
                ? View.GONE : View.VISIBLE);
        captionView = caption;
        // Before attachment the width is 0, so nothing is dropped and the full text is set. The
        // width listener below re-fits it once a real width arrives.
        fitCaption(caption);
        caption.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // Re-fit when the width changes, if this caption is still the
            // one shown once the post runs.
            if (right - left != oldRight - oldLeft) {
                view.post(() -> {
                    if (captionView == view) fitCaption((TextView) view);
                });
            }
        });
        layout.addView(caption, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        // The mic sits at the centre, outside the caption's layout;
        // placeMic lifts it above the caption whenever the caption's height
        // changes.
        ImageView mic = new ImageView(activity);
        mic.setImageResource(R.drawable.ic_black_mic);
        mic.setColorFilter(CAPTION_COLOR);
        mic.setClickable(false);
        mic.setFocusable(false);
        mic.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        int micSize = Math.round(MIC_DP
                * activity.getResources().getDisplayMetrics().density);
        mic.setAlpha(0f);
        mic.setVisibility(View.GONE);
        layout.addView(mic, new FrameLayout.LayoutParams(micSize, micSize,
                Gravity.CENTER));
        micView = mic;
        caption.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // The mic's lift depends on the caption's height, so it is placed again whenever that
            // height changes.
            if (bottom - top != oldBottom - oldTop) {
                view.post(ScreenSleep::placeMic);
            }
        });
        // micOn outlives the cover, so a mic already listening shows on the new cover at once.
        if (micOn) showMic(true);

        TextView countdown = new TextView(activity);
        countdown.setTextColor(CAPTION_COLOR);
        countdown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
        countdown.setGravity(Gravity.CENTER);
        countdown.setClickable(false);
        countdown.setFocusable(false);
        countdown.setPadding(padding, padding, padding, padding * 2);
        countdown.setText(countdownLeft > 0 ? String.valueOf(countdownLeft) : "");
        countdown.setVisibility(countdownLeft > 0
                ? View.VISIBLE : View.GONE);
        layout.addView(countdown, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        countView = countdown;

        float density = activity.getResources().getDisplayMetrics().density;
        // Notices sit at the top, with room kept free on the right.
        LinearLayout noticeColumn = new LinearLayout(activity);
        noticeColumn.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams noticeLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP);
        noticeLayout.setMargins(
                Math.round(16 * density),
                Math.round(40 * density),
                Math.round(104 * density),
                0);
        layout.addView(noticeColumn, noticeLayout);
        noticeBox = noticeColumn;
        showNotice();
        buildHeader(activity, layout, density);
        buildPlayer(activity, layout);

        // BlackGestures classifies every touch on the cover; it is rebuilt
        // when the cover's size changes.
        // wake corner, touch slop and drag distance, in pixels
        float corner = 96f * density;
        // Twice the platform touch slop in pixels, so small finger drift still counts as a tap.
        float slop = 2f * ViewConfiguration.get(activity).getScaledTouchSlop();
        float drag = 80f * density;
        // A one-slot array so the touch listener can swap in a new classifier. A local variable
        // captured by a lambda cannot be reassigned.
        BlackGestures[] classifier = new BlackGestures[1];
        cover.setOnTouchListener((view, event) -> {
            BlackGestures gesture = classifier[0];
            // The classifier is only rebuilt on ACTION_DOWN. A size change in the middle of a
            // gesture does not replace the classifier that is tracking it.
            if (gesture == null || (event.getActionMasked()
                            == MotionEvent.ACTION_DOWN
                    && !gesture.sizedFor(view.getWidth(), view.getHeight()))) {
                gesture = new BlackGestures(
                        view.getWidth(), view.getHeight(), corner, slop, drag);
                classifier[0] = gesture;
            }
            long now = event.getEventTime();
            BlackGestures.Act act = BlackGestures.Act.NONE;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // give the classifier the caption and player boxes as
                    // they are at this touch
                    textBounds(gesture);
                    playerBounds(gesture);
                    gesture.player(playerShown);
                    // Any touch on the cover while the player is up restarts its idle timer.
                    if (playerShown) playerIdle();
                    gesture.down(event.getX(), event.getY(), now);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    gesture.pointerDown(
                            event.getPointerCount(), meanY(event));
                    break;
                case MotionEvent.ACTION_MOVE:
                    act = gesture.move(event.getPointerCount(),
                            event.getX(), event.getY(), meanY(event));
                    break;
                case MotionEvent.ACTION_UP:
                    act = gesture.up(event.getX(), event.getY(), now);
                    break;
                default:
                    break;
            }
            switch (act) {
                case CAPTION:
                    captionTapped(
                            activity, view, event.getX(), event.getY());
                    break;
                case PLAYER:
                    showPlayer(activity);
                    break;
                case PLAYER_AWAY:
                    hidePlayer(true);
                    break;
                default:
                    // NONE and every act not handled above land here; act() ignores the ones it
                    // does not know.
                    act(activity, view, act, gesture.speedSteps());
                    break;
            }
            // Every touch is consumed, so nothing reaches the activity under the cover.
            return true;
        });
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(cover, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // The screen turning off takes the cover down.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restore(activity);
            }
        };
        // Registered on the application context, because restore() unregisters from that same
        // context.
        ContextCompat.registerReceiver(
                activity.getApplicationContext(), receiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static String captionText = "";

    /** Sets the caption text; null clears it. */
    static void caption(String text) {
        captionText = text == null ? "" : text;
        TextView view = captionView;
        // The text is kept even with no cover up; the next cover's caption starts from it.
        if (view == null || cover == null) return;
        fitCaption(view);
        boolean empty = captionText.trim().isEmpty();
        view.setVisibility(empty ? View.GONE : View.VISIBLE);
        placeMic();
        // a caption is something to read, so the backlight follows it
        brightness();
        // Text arriving can bring the bars back into view, so they are hidden again.
        if (!empty && activity != null) hideBars(activity);
    }

    /** Whether the mic is listening. */
    private static boolean micOn;

    /** Shows or hides the listening mic. */
    static void mic(boolean listening) {
        if (listening == micOn) return;
        micOn = listening;
        // With no cover up, only the state is kept; start() shows the mic from it.
        if (cover == null) return;
        showMic(listening);
        // the mic is something to see, so the backlight follows it
        brightness();
    }

    private static void showMic(boolean listening) {
        ImageView view = micView;
        if (view == null) return;
        view.animate().cancel();
        if (listening) {
            view.setVisibility(View.VISIBLE);
            placeMic();
            breathe(view, true);
        } else if (view.getVisibility() == View.VISIBLE) {
            // fades out and is GONE by the end, unless listening came back
            view.animate().alpha(0f).setDuration(450)
                    .withEndAction(() -> {
                        // Checked again at the end because listening may have started during the
                        // fade.
                        if (!micOn) view.setVisibility(View.GONE);
                    }).start();
        }
    }

    private static void breathe(View view, boolean toward) {
        // Each end action starts the opposite fade, so the alpha swings between 1 and 0.55 every
        // MIC_BREATH_MS. One full cycle is 2800 ms. The chain stops once the mic is off or a newer
        // mic view has replaced this one.
        if (!micOn || micView != view) return;
        view.animate().alpha(toward ? 1f : 0.55f)
                .setDuration(MIC_BREATH_MS)
                .withEndAction(() -> breathe(view, !toward))
                .start();
    }

    /**
     * Lifts the mic to sit just above the caption's text, or back to the
     * centre when no caption is shown.
     */
    private static void placeMic() {
        ImageView view = micView;
        TextView text = captionView;
        if (view == null || text == null) return;
        float density = view.getResources().getDisplayMetrics().density;
        float lift = 0f;
        if (text.getVisibility() == View.VISIBLE && text.getHeight() > 0) {
            // both are centred, so move up by half of each, plus an 8dp gap,
            // less the caption's top padding
            lift = -(text.getHeight() / 2f
                    + view.getLayoutParams().height / 2f + 8f * density
                    - text.getPaddingTop());
        }
        if (view.getTranslationY() != lift) {
            view.animate().translationY(lift).setDuration(250).start();
        }
        // the move cancels the breath, so start it again once the move is done
        if (micOn) view.postDelayed(() -> breathe(view,
                view.getAlpha() < 0.8f), 270L);
    }

    /**
     * How much of the front of the caption fitCaption left out;
     * captionTapped maps taps back through it.
     */
    private static int captionDropped;

    /**
     * Fits the caption into CAPTION_LINES lines at full size by dropping text
     * from its start. The test is a StaticLayout built like the view's own,
     * so it counts the lines that will actually be drawn.
     */
    private static void fitCaption(TextView view) {
        String full = captionText;
        int width = view.getWidth() - view.getPaddingLeft()
                - view.getPaddingRight();
        int drop = 0;
        // With no width yet, or no text, nothing is dropped and the whole caption is set.
        if (width > 0 && !full.isEmpty()) {
            TextPaint paint = view.getPaint();
            CaptionFit.Fits fits = candidate -> layout(
                    view, paint, candidate, width).getLineCount()
                    <= CAPTION_LINES;
            StaticLayout fitted = layout(view, paint, full, width);
            int lines = fitted.getLineCount();
            if (lines > CAPTION_LINES) {
                // The start of the first line to keep is given as the starting point. Example: 6
                // lines with CAPTION_LINES of 4 gives the start of line 2.
                drop = CaptionFit.drop(full, fits,
                        fitted.getLineStart(lines - CAPTION_LINES));
            }
        }
        // Must match the text set below, because captionTapped() maps offsets back through it.
        captionDropped = drop;
        view.setText(CaptionFit.shown(full, drop));
    }

    /**
     * The layout TextView would build for this text, at the given width.
     */
    private static StaticLayout layout(TextView view, TextPaint paint,
            String text, int width) {
        // Each setting copies the view's own. If one differs, the line count here can differ from
        // what is drawn.
        return StaticLayout.Builder.obtain(
                        text, 0, text.length(), paint, width)
                .setBreakStrategy(view.getBreakStrategy())
                .setHyphenationFrequency(view.getHyphenationFrequency())
                .setIncludePad(view.getIncludeFontPadding())
                .setLineSpacing(view.getLineSpacingExtra(),
                        view.getLineSpacingMultiplier())
                .build();
    }

    /** May fire at any point during the cover's life. */
    private static void hideBars(Activity activity) {
        // Only hide them while ScreenSleep owns the bars.
        if (!hiddenForSleep) return;
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(
                        activity.getWindow(),
                        activity.getWindow().getDecorView());
        // Set only when it differs, to avoid setting the same behaviour each time the bars are
        // hidden.
        if (controller.getSystemBarsBehavior()
                != WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE) {
            // bars swiped in should only show for a moment
            controller.setSystemBarsBehavior(
                    WindowInsetsControllerCompat
                            .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // Hide the system bars only; cutouts, IME and system gestures are
        // left alone.
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    /** Going dark was put off while the player is up. */
    private static boolean wantDark;
    /** What the player shows; set by player(). */
    private static DimPlayer playerState = DimPlayer.NONE;

    /** Puts back a timeout left lowered while no cover is up. */
    static void restoreIfLeft(Context context) {
        // A cover is still up; its own restore() puts the timeout back.
        if (receiver != null) return;
        restoreTimeout(context);
    }

    static void setUserTimeout(Context context, int millis) {
        // Without the write grant, or with a non-positive value, nothing is stored or written.
        if (!allowed(context) || millis <= 0) return;
        SharedPreferences prefs = prefs(context);
        // A saved value means the timeout is lowered right now. Writing the setting directly would
        // be undone by restoreTimeout().
        if (prefs.contains(SAVED)) {
            // the timeout is lowered right now: update the saved value that
            // restoreTimeout() puts back.
            prefs.edit().putInt(SAVED, millis).apply();
        } else {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, millis);
        }
    }

    private static void restoreTimeout(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(SAVED)) return;
        // Used when no saved value can be read: GIVE_UP_MS, 60 000 ms.
        int fallback = (int) GIVE_UP_MS;
        // Writes the saved value back only while the setting still reads exactly SHORTEST_MS. Any
        // other value was set by something else meanwhile and is left alone. The saved copy is
        // removed either way.
        if (allowed(context) && Settings.System.getInt(
                context.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, -1) == SHORTEST_MS) {
            Settings.System.putInt(context.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT,
                    prefs.getInt(SAVED, fallback));
        }
        prefs.edit().remove(SAVED).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void restore(Activity activity) {
        // Drops every pending runnable on this handler: goDark, giveUp, drift, playerAway,
        // headerAway and lightDue. Runnables posted through a view's own post() are not on this
        // handler and are not dropped.
        main.removeCallbacksAndMessages(null);
        // Must run before activity is cleared below, because stopLight() needs the activity to
        // reach the sensor service.
        stopLight();
        light.reset();
        lastLux = -1f;
        headerUp = false;
        Context app = activity.getApplicationContext();
        BroadcastReceiver registered = receiver;
        // A null receiver means restore() has already run for this cover, so unregistering is
        // skipped.
        if (registered != null) {
            try {
                app.unregisterReceiver(registered);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
            receiver = null;
        }
        restoreTimeout(app);
        // Take the cover down and put the bars, backlight and keep-on flag
        // back as the cover found them.
        activity.runOnUiThread(() -> {
            View view = cover;
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) parent.removeView(cover);
                cover = null;
                captionView = null;
                micView = null;
                countView = null;
                noticeBox = null;
                playerView = null;
                playerTitle = playerTime = playerSpeed = null;
                playerProgress = null;
                playerKeep = null;
                playerReset = null;
                playerMainKeys = playerSecondKeys = null;
                headerView = null;
                // Only the shown cards are cleared. noticeItems is kept for the next cover.
                notices.clear();
            }
            // The bars are put back only once, and only if this cover hid them.
            if (hiddenForSleep) {
                WindowInsetsControllerCompat controller =
                        WindowCompat.getInsetsController(
                                activity.getWindow(),
                                activity.getWindow().getDecorView());
                controller.setSystemBarsBehavior(hadBarsBehavior);
                if (hadStatusBar) {
                    controller.show(WindowInsetsCompat.Type.statusBars());
                } else {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                }
                if (hadNavigationBar) {
                    controller.show(WindowInsetsCompat.Type.navigationBars());
                } else {
                    controller.hide(WindowInsetsCompat.Type.navigationBars());
                }
                hiddenForSleep = false;
            }
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(params);
            if (hadKeepOn) {
                activity.getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            hadKeepOn = false;
        });
        ScreenSleep.activity = null;
        dark = false;
        playerShown = false;
        wantDark = false;
        // Posted after the clear above, so this call is not dropped with the other callbacks.
        main.post(() -> AutoBlack.poke(activity));
    }

    /**
     * Carries out a cover gesture or player key. Transport keys go out as
     * media key events to whatever is playing.
     */
    private static void act(Activity activity, View view, BlackGestures.Act act) {
        act(activity, view, act, 1);
    }

    /**
     * @param steps how many speed steps the gesture moved
     */
    private static void act(Activity activity, View view,
            BlackGestures.Act act, int steps) {
        int key;
        switch (act) {
            case WAKE:
                restore(activity);
                return;
            case MIC:
                Runnable listen = ScreenSleep.onHandsFree;
                if (listen == null) return;
                // Puts the timeout back, keeps the screen on and cancels the give-up, so the
                // screen stays lit while listening.
                holdAwake(activity);
                listen.run();
                if (view != null) view.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY);
                return;
            case SLOWER:
            case FASTER:
                // Haptic feedback is given only when speedStep() reports a change.
                if (SpeechService.speedStep(act == BlackGestures.Act.FASTER, steps)
                        && view != null) {
                    view.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY);
                }
                return;
            case PLAY_PAUSE: key = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; break;
            case NEXT:       key = KeyEvent.KEYCODE_MEDIA_NEXT; break;
            case END:        key = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD; break;
            case PREVIOUS:   key = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case START:      key = KeyEvent.KEYCODE_MEDIA_REWIND; break;
            default: return;
        }

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // A key press is sent as a down event followed by an up event.
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        if (view != null) view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Keeps the screen on: stops going dark and puts the timeout back. */
    private static void holdAwake(Activity activity) {
        // Cleared so that hiding the player later does not go dark again.
        wantDark = false;
        // No longer dark, so a later start() with no delay goes dark again.
        dark = false;
        main.removeCallbacks(goDark);
        main.removeCallbacks(giveUp);
        restoreTimeout(activity.getApplicationContext());
        activity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // ===== ambient light ===============================================

    /** Ambient light listener, registered while something on the cover is lit. */
    private static SensorEventListener lightListener;

    /**
     * Backlight for the cover: off when nothing is shown, otherwise from the
     * light sensor, or the system's own level without one.
     */
    private static void brightness() {
        Activity a = activity;
        if (a == null || cover == null) return;
        boolean empty = captionText.trim().isEmpty();
        float level = 0f;
        // With nothing to read or see, the sensor is stopped and the backlight is set to 0.
        if (empty && !notices.anyBright() && !playerShown && !headerUp && !micOn) {
            stopLight();
        } else if (startLight(a)) {
            float current = light.current();
            // A negative level means there is no reading yet, so the system decides. Otherwise the
            // level is never below MIN_LIT, so anything shown stays readable.
            level = current < 0f ? -1f : Math.max(current, MIN_LIT);
        } else {
            level = -1f;
        }
        WindowManager.LayoutParams params = a.getWindow().getAttributes();
        // The window attributes are only set when the level actually changes.
        if (params.screenBrightness != level) {
            params.screenBrightness = level;
            a.getWindow().setAttributes(params);
        }
    }

    private static boolean startLight(Activity host) {
        if (lightListener != null) return true;
        SensorManager sensors = (SensorManager)
                host.getSystemService(Context.SENSOR_SERVICE);
        Sensor lightSensor = sensors == null ? null
                : sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Without a light sensor the backlight is left to the system.
        if (lightSensor == null) return false;
        lightListener = new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent event) {
                if (event.values.length > 0) feedLight(event.values[0]);
            }
            @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sensors.registerListener(lightListener, lightSensor,
                SensorManager.SENSOR_DELAY_NORMAL, main);
        return true;
    }

    private static void stopLight() {
        main.removeCallbacks(lightDue);
        SensorEventListener listener = lightListener;
        lightListener = null;
        if (listener == null || activity == null) return;
        SensorManager sensors = (SensorManager)
                activity.getSystemService(Context.SENSOR_SERVICE);
        if (sensors != null) sensors.unregisterListener(listener);
    }

    private static void feedLight(float value) {
        // Skips the -1 "no reading" value and any reading that arrives after stopLight().
        if (value < 0f || lightListener == null) return;
        lastLux = value;
        float before = light.current();
        float mapped = light.next(value, SystemClock.uptimeMillis());
        main.removeCallbacks(lightDue);
        long due = light.dueAt();
        // dueAt() below 0 schedules nothing. Otherwise lightDue feeds the last reading again at
        // that uptime, so the level can move on without a new sensor event.
        if (due >= 0) main.postAtTime(lightDue, due);
        // only touch the window when the level moved enough to matter
        if (before < 0f || Math.abs(mapped - before) >= AmbientLight.STEP) brightness();
    }

    // ===== notices =====================================================

    static void notices(List<NoticeStack.Item> items, String openedSession) {
        // A copy, so later changes to the caller's list do not reach the cover.
        noticeItems = new ArrayList<>(items);
        if (cover != null) notices.live(noticeItems, openedSession);
        showNotice();
        brightness();
    }

    /** Rebuilds the notice cards and starts or stops their drift. */
    private static void showNotice() {
        LinearLayout box = noticeBox;
        Activity a = activity;
        if (box == null || a == null) return;
        // All cards are rebuilt from the stack each time; none are reused.
        box.removeAllViews();
        float density = a.getResources().getDisplayMetrics().density;
        for (NoticeStack.Card card : notices.cards()) {
            // opened cards are drawn dimmer
            int ink = card.dim ? NOTICE_DIM_COLOR : CAPTION_COLOR;
            TextView line = new TextView(a);
            line.setTextColor(ink);
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
            // the card: a rounded outline in the ink, on true black
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(Color.BLACK);
            frame.setStroke(Math.round(1.5f * density), ink);
            frame.setCornerRadius(12f * density);
            line.setBackground(frame);
            int pad = Math.round(14f * density);
            line.setPadding(pad, pad, pad, pad);
            line.setText(card.text);
            String session = card.session;
            line.setOnClickListener(view -> {
                NoticeTap tap = onNoticeTap;
                view.performHapticFeedback(
                        HapticFeedbackConstants.VIRTUAL_KEY);
                // Mark it opened, then rebuild the stack.
                notices.opened(session);
                showNotice();
                brightness();
                // A notice with an empty session is marked opened but not delivered.
                if (tap != null && !session.isEmpty()) {
                    tap.tapped(session);
                }
            });
            // 8dp between cards
            LinearLayout.LayoutParams slot =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            if (box.getChildCount() > 0) {
                slot.topMargin = Math.round(8f * density);
            }
            box.addView(line, slot);
        }
        box.setVisibility(notices.isEmpty() ? View.GONE : View.VISIBLE);
        main.removeCallbacks(drift);
        // Drift runs only while every card is dim. A bright card puts the stack back in place.
        if (notices.isEmpty() || notices.anyBright()) {
            // back to rest
            box.setTranslationX(0f);
            box.setTranslationY(0f);
        } else {
            // drift reschedules itself every DRIFT_MS. Each time it moves the stack up to
            // ±DRIFT_DP on each axis, for example up to ±18 px at density 3.
            main.postDelayed(drift, DRIFT_MS);
        }
    }

    static void countdown(int seconds) {
        // Negative counts are treated as 0, and 0 hides the countdown. The value is kept for the
        // next cover.
        countdownLeft = Math.max(0, seconds);
        TextView view = countView;
        if (view == null || cover == null) return;
        view.setText(countdownLeft > 0 ? String.valueOf(countdownLeft) : "");
        view.setVisibility(countdownLeft > 0
                ? View.VISIBLE : View.GONE);
    }

    private static int countdownLeft;

    // ===== player ======================================================

    /** Ink of the player's text, keys and played line. */
    private static final int PLAYER_COLOR = 0xFF808080;
    /** Ink of the keep-reading key while it is off. */
    private static final int PLAYER_OFF_COLOR = 0xFF4A4A4A;
    /** Ink of the seek line's track and marks. */
    private static final int PLAYER_TRACK_COLOR = 0xFF262626;
    /** How far above the bottom the player sits, in dp. */
    private static final float PLAYER_LIFT_DP = 112f;

    /** The player column: title, time, seek line and two rows of keys. */
    private static View playerView;

    private static TextView playerTitle;
    private static TextView playerTime;
    private static SeekLine playerProgress;
    private static ImageView playerKeep;
    private static TextView playerSpeed;
    private static View playerReset;
    /** Start, previous, play/pause, next and end. */
    private static View[] playerMainKeys;
    /** Slower, faster and reset. */
    private static View[] playerSecondKeys;
    private static boolean playerShown;

    /** The player hides after this long without a touch. */
    private static final long PLAYER_IDLE_MS = 6_000L;
    /** Fade-in time for the player and the header. */
    private static final long PLAYER_IN_MS = 250L;
    /** Fade-out time for the player and the header. */
    private static final long PLAYER_OUT_MS = 450L;

    /** Builds the player, hidden, and sizes it to the cover. */
    private static void buildPlayer(Activity a, FrameLayout parent) {
        float density = a.getResources().getDisplayMetrics().density;
        LinearLayout column = new LinearLayout(a);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        // title on the left, time on the right
        LinearLayout heading = new LinearLayout(a);
        heading.setOrientation(LinearLayout.HORIZONTAL);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = playerText(a, 14f);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setEllipsize(TextUtils.TruncateAt.END);
        heading.addView(title, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView time = playerText(a, 14f);
        LinearLayout.LayoutParams timeLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        float side = 12f * density;
        timeLayout.setMarginStart(Math.round(side));
        heading.addView(time, timeLayout);
        LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        headingLayout.setMargins(Math.round(side), 0, Math.round(side),
                Math.round(6f * density));
        column.addView(heading, headingLayout);

        // the line's touch zone is taller than the line; negative margins
        // keep it from pushing the rows apart
        SeekLine line = new SeekLine(a);
        LinearLayout.LayoutParams lineLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(SeekLine.TOUCH_DP * density));
        // The 44 dp touch zone gives back 15 dp above and 11 dp below, so it takes up 18 dp of the
        // column.
        lineLayout.setMargins(Math.round(side), -Math.round(15f * density),
                Math.round(side), -Math.round(11f * density));
        column.addView(line, lineLayout);

        LinearLayout mainRow = playerRow(a);
        float[] mainDp = DimPlayerFit.MAIN_DP;
        View[] mainKeys = {
                playerKey(a, density, R.drawable.ic_black_start, null,
                        R.string.black_start, BlackGestures.Act.START, null,
                        mainDp[0], 8),
                playerKey(a, density, R.drawable.ic_black_previous, null,
                        R.string.black_previous, BlackGestures.Act.PREVIOUS,
                        BlackGestures.Act.START, mainDp[1], 8),
                playerKey(a, density, R.drawable.ic_black_play_pause, null,
                        R.string.black_play_pause,
                        BlackGestures.Act.PLAY_PAUSE, null, mainDp[2], 8),
                playerKey(a, density, R.drawable.ic_black_next, null,
                        R.string.black_next, BlackGestures.Act.NEXT,
                        BlackGestures.Act.END, mainDp[3], 8),
                playerKey(a, density, R.drawable.ic_black_end, null,
                        R.string.black_end, BlackGestures.Act.END, null,
                        mainDp[4], 8)
        };
        for (View key : mainKeys) {
            mainRow.addView(key);
        }
        column.addView(mainRow);

        LinearLayout secondRow = playerRow(a);
        ImageView keep = (ImageView) playerKey(a, density,
                R.drawable.ic_black_keep_reading, null,
                R.string.black_keep_reading_off,
                BlackGestures.Act.KEEP_READING, null, DimPlayerFit.SECOND_KEY_DP, 6);
        secondRow.addView(keep);
        View slower = playerKey(a, density, 0, "\u2212",
                R.string.black_slower, BlackGestures.Act.SLOWER, null,
                DimPlayerFit.SECOND_KEY_DP, 6);
        secondRow.addView(slower);
        TextView speed = playerText(a, 14f);
        speed.setGravity(Gravity.CENTER);
        speed.setMinWidth(Math.round(DimPlayerFit.SPEED_MIN_DP * density));
        secondRow.addView(speed, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View faster = playerKey(a, density, 0, "+",
                R.string.black_faster, BlackGestures.Act.FASTER, null,
                DimPlayerFit.SECOND_KEY_DP, 6);
        secondRow.addView(faster);
        View reset = playerKey(a, density, R.drawable.ic_black_reset, null,
                R.string.black_reset_speed, BlackGestures.Act.SPEED_RESET,
                null, DimPlayerFit.SECOND_KEY_DP, 6);
        secondRow.addView(reset);
        LinearLayout.LayoutParams secondLayout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        secondLayout.topMargin = Math.round(10f * density);
        column.addView(secondRow, secondLayout);

        column.setAlpha(0f);
        column.setVisibility(View.GONE);
        FrameLayout.LayoutParams columnLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        columnLayout.bottomMargin = Math.round(density * PLAYER_LIFT_DP);
        parent.addView(column, columnLayout);

        playerView = column;
        playerTitle = title;
        playerTime = time;
        playerProgress = line;
        playerKeep = keep;
        playerSpeed = speed;
        playerReset = reset;
        playerMainKeys = mainKeys;
        // fitPlayer() indexes this array as slower, faster, reset, so the order must match.
        playerSecondKeys = new View[]{slower, faster, reset};
        playerShown = false;
        // Fills in the current state and does a first fit; the layout listener below re-fits once
        // the width is known.
        showPlayerState();
        // refit when the cover's width changes
        parent.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                view.post(() -> {
                    if (cover == view) fitPlayer();
                });
            }
        });
    }

    private static LinearLayout playerRow(Activity a) {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        return row;
    }

    private static TextView playerText(Activity a, float sp) {
        TextView view = new TextView(a);
        view.setTextColor(PLAYER_COLOR);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setSingleLine(true);
        view.setClickable(false);
        view.setFocusable(false);
        return view;
    }

    static void player(DimPlayer state) {
        playerState = state == null ? DimPlayer.NONE : state;
        showPlayerState();
    }

    private static void showPlayerState() {
        DimPlayer p = playerState;
        View view = playerView;
        if (view == null) return;
        Activity a = activity;
        playerTitle.setText(p.title);
        playerTime.setText(p.time);
        // The title's parent is the heading row holding both title and time.
        View heading = (View) playerTitle.getParent();
        heading.setVisibility(!p.showsTitle() && !p.showsTime()
                ? View.GONE : View.VISIBLE);
        // an absent title keeps its space, so the time stays put
        playerTitle.setVisibility(p.showsTitle() ? View.VISIBLE : View.INVISIBLE);
        playerTime.setVisibility(p.showsTime() ? View.VISIBLE : View.GONE);
        playerProgress.setVisibility(p.showsProgress() ? View.VISIBLE : View.GONE);
        playerProgress.set(p.progress, p.marks);
        playerSpeed.setText(p.speed);
        playerKeep.setVisibility(p.showsKeep() ? View.VISIBLE : View.GONE);
        // keep-reading shows its state by ink, ring, selection and label
        int ink = p.keepOn() ? PLAYER_COLOR : PLAYER_OFF_COLOR;
        playerKeep.setColorFilter(ink);
        // playerKey() set this background as a GradientDrawable.
        GradientDrawable ring = (GradientDrawable) playerKeep.getBackground();
        float density = view.getResources().getDisplayMetrics().density;
        ring.setStroke(Math.round(1.5f * density),
                p.keepOn() ? PLAYER_COLOR : Color.BLACK);
        playerKeep.setSelected(p.keepOn());
        if (a != null) playerKeep.setContentDescription(a.getString(p.keepOn()
                ? R.string.black_keep_reading_on
                : R.string.black_keep_reading_off));
        playerReset.setEnabled(p.canReset());
        playerReset.setAlpha(p.canReset() ? 1f : 0.35f);
        fitPlayer();
    }

    /**
     * Sizes the player's keys, line and speed label to the cover's width,
     * clear of cutouts and system bars.
     */
    private static void fitPlayer() {
        View player = playerView;
        View coverView = cover;
        if (player == null || coverView == null || playerMainKeys == null) return;
        float density = player.getResources().getDisplayMetrics().density;
        // Before the first layout the cover's width is 0, so the display width is used instead.
        int width = coverView.getWidth() > 0
                ? coverView.getWidth()
                : player.getResources().getDisplayMetrics().widthPixels;
        int leftInset = 0;
        int rightInset = 0;
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(coverView);
        if (insets != null) {
            Insets cutout = insets.getInsets(
                    WindowInsetsCompat.Type.displayCutout()
                            | WindowInsetsCompat.Type.systemBars());
            leftInset = cutout.left;
            rightInset = cutout.right;
        }
        // Width and insets are passed in dp.
        float available = DimPlayerFit.available(
                width / density, leftInset / density, rightInset / density);
        // keep the column clear of cutouts and system bars
        ViewGroup.MarginLayoutParams colMargins =
                (ViewGroup.MarginLayoutParams) player.getLayoutParams();
        if (colMargins != null && (colMargins.leftMargin != leftInset
                || colMargins.rightMargin != rightInset)) {
            colMargins.leftMargin = leftInset;
            colMargins.rightMargin = rightInset;
            player.setLayoutParams(colMargins);
        }
        DimPlayerFit.Row mainRow = DimPlayerFit.main(available);
        for (int i = 0; i < playerMainKeys.length; ++i) {
            sizeKey(playerMainKeys[i], mainRow.sizes[i], mainRow.gap, density);
        }

        // the heading and the line span the main row, less 12dp each side
        int rowWidth = Math.round((mainRow.total - mainRow.gap * 2f) * density);
        int sidePad = Math.round(12f * density) * 2;
        int playerWidth = Math.max(0, rowWidth - sidePad);
        View[] headingAndLine = { (View) playerTitle.getParent(), playerProgress };
        for (View view : headingAndLine) {
            ViewGroup.LayoutParams layout = view.getLayoutParams();
            if (layout.width != playerWidth) {
                layout.width = playerWidth;
                view.setLayoutParams(layout);
            }
        }

        // the second row leaves the speed label room for its text
        TextView speed = playerSpeed;
        CharSequence speedText = speed.getText();
        float stringWidth = speed.getPaint().measureText(
                speedText == null ? "" : speedText.toString());
        // The measured text plus padding, divided by density, plus 4.
        float speedDp = (stringWidth + speed.getPaddingLeft()
                + speed.getPaddingRight()) / density + 4f;
        boolean withKeep = playerKeep.getVisibility() != View.GONE;
        DimPlayerFit.Row secondRow = DimPlayerFit.second(
                available, speedDp, withKeep);
        // The indexes assume secondRow.sizes lists the row in order. With the keep key that is
        // keep, slower, speed, faster, reset; without it, the same minus keep.
        int column = 0;
        if (withKeep) {
            sizeKey(playerKeep, secondRow.sizes[column++], secondRow.gap, density);
        }
        sizeKey(playerSecondKeys[0], secondRow.sizes[column++], secondRow.gap, density);
        LinearLayout.LayoutParams speedLayout = (LinearLayout.LayoutParams)
                speed.getLayoutParams();
        int speedWidth = Math.round(secondRow.sizes[column++] * density);
        int gap = Math.round(secondRow.gap * density);
        if (speedLayout.width != speedWidth || speedLayout.leftMargin != gap
                || speedLayout.rightMargin != gap) {
            speedLayout.width = speedWidth;
            speedLayout.setMargins(gap, 0, gap, 0);
            speed.setLayoutParams(speedLayout);
        }
        sizeKey(playerSecondKeys[1], secondRow.sizes[column++], secondRow.gap, density);
        sizeKey(playerSecondKeys[2], secondRow.sizes[column], secondRow.gap, density);
    }

    /**
     * Sizes a round key and its gaps; the icon padding or glyph size follows
     * the key's size.
     */
    private static void sizeKey(View view, float sizeDp, float gap, float density) {
        int size = Math.round(sizeDp * density);
        int margin = Math.round(gap * density);
        LinearLayout.LayoutParams keyLayout = (LinearLayout.LayoutParams)
                view.getLayoutParams();
        // Returns early when nothing changed. setLayoutParams() asks for a new layout, and
        // fitPlayer() runs from a layout listener, so setting equal values every time would keep
        // causing fresh layout passes.
        if (keyLayout.width == size && keyLayout.height == size
                && keyLayout.leftMargin == margin
                && keyLayout.rightMargin == margin) return;
        keyLayout.width = size;
        keyLayout.height = size;
        keyLayout.setMargins(margin, 0, margin, 0);
        view.setLayoutParams(keyLayout);
        if (view instanceof ImageView) {
            // The icon inset is a quarter of the key, so a 40 dp key gets 10 dp of padding on each
            // side.
            int inset = Math.round(sizeDp * 0.25f * density);
            view.setPadding(inset, inset, inset, inset);
        } else if (view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    glyphDp(sizeDp));
        }
    }

    /** Glyph size for a text key of the given size: 22dp on a 40dp key. */
    private static float glyphDp(float sizeDp) { return sizeDp * 22f / 40f; }

    /**
     * A round key carrying either a drawable or a text glyph; a tap runs
     * {@code tap}, a long press {@code hold} when there is one.
     */
    private static View playerKey(Activity a, float density, int drawable,
            String glyph, int label, BlackGestures.Act tap,
            BlackGestures.Act hold, float sizeDp, int gap) {
        View key;
        if (drawable != 0) {
            ImageView image = new ImageView(a);
            image.setImageResource(drawable);
            image.setColorFilter(PLAYER_COLOR);
            int inset = Math.round(0.25f * sizeDp * density);
            image.setPadding(inset, inset, inset, inset);
            key = image;
        } else {
            TextView text = new TextView(a);
            text.setText(glyph);
            text.setTextColor(PLAYER_COLOR);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, glyphDp(sizeDp));
            text.setGravity(Gravity.CENTER);
            key = text;
        }
        // true-black fill, 1.5dp ring
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(Color.BLACK);
        ring.setStroke(Math.round(1.5f * density), PLAYER_COLOR);
        key.setBackground(ring);
        key.setContentDescription(a.getString(label));
        key.setOnClickListener(view -> {
            Activity host = activity;
            // Taps and long presses are ignored unless the player is shown and a cover is up.
            if (host == null || !playerShown) return;
            playerIdle();
            press(host, view, tap);
        });
        if (hold != null) {
            key.setOnLongClickListener(view -> {
                Activity host = activity;
                // Returning false leaves the long press unconsumed.
                if (host == null || !playerShown) return false;
                playerIdle();
                press(host, view, hold);
                return true;
            });
        }
        int side = Math.round(sizeDp * density);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(side, side);
        int margin = Math.round(gap * density);
        layout.setMargins(margin, 0, margin, 0);
        key.setLayoutParams(layout);
        return key;
    }

    private static void press(Activity a, View view, BlackGestures.Act act) {
        PlayerKey page = onPlayerKey;
        if (playerState.toPage(act, page != null)) {
            // the page handles this key itself
            page.pressed(DimPlayer.pageKey(act));
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }
        switch (act) {
            case KEEP_READING:
                // nothing to do unless the page takes it
                break;
            case SPEED_RESET:
                if (SpeechService.speedReset()) {
                    view.performHapticFeedback(
                            HapticFeedbackConstants.VIRTUAL_KEY);
                }
                break;
            default:
                act(a, view, act);
        }
    }

    private static boolean headerUp;

    /** The page heading shown with the player. */
    private static TextView headerView;

    private static void showPlayer(Activity a) {
        View view = playerView;
        if (view == null || cover == null) return;
        playerIdle();
        // The idle timer is restarted even when the player is already up.
        if (playerShown) return;
        playerShown = true;
        // wake the screen while the player is up, and go dark again once it
        // leaves
        if (dark) {
            main.removeCallbacks(giveUp);
            restoreTimeout(a.getApplicationContext());
            a.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dark = false;
            wantDark = true;
        }
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(PLAYER_IN_MS).start();
        fadeHeader(true);
        brightness();
        cover.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /** Hides the player, and goes dark if that was put off for it. */
    private static void hidePlayer(boolean animated) {
        // A pending auto-hide is cancelled even when the player is not up.
        main.removeCallbacks(playerAway);
        View view = playerView;
        if (!playerShown) return;
        playerShown = false;
        fadeHeader(false);
        brightness();
        if (view != null) {
            view.animate().cancel();
            if (animated) {
                view.animate().alpha(0f).setDuration(PLAYER_OUT_MS)
                        .withEndAction(() -> {
                            if (!playerShown) {
                                view.setVisibility(View.GONE);
                            }
                        })
                        .start();
            } else {
                view.setAlpha(0f);
                view.setVisibility(View.GONE);
            }
        }
        if (wantDark) {
            wantDark = false;
            goDark.run();
        }
    }

    /** The page heading, top left, hidden until header() or the player shows it. */
    private static void buildHeader(Activity a, FrameLayout parent, float density) {
        TextView text = new TextView(a);
        text.setTextColor(PLAYER_COLOR);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setClickable(false);
        text.setFocusable(false);
        text.setText(headerText);
        text.setAlpha(0f);
        text.setVisibility(View.GONE);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        layout.setMargins(Math.round(16f * density),
                Math.round(10f * density), Math.round(104f * density), 0);
        parent.addView(text, layout);
        headerView = text;
    }

    static void header(String title) {
        String words = title == null ? "" : title.trim();
        // Compared after trimming, so the same title with different spacing does nothing.
        if (words.equals(headerText)) return;
        headerText = words;
        TextView view = headerView;
        // With no cover, the title is only kept; buildHeader() uses it for the next cover.
        if (view == null || cover == null) return;
        view.setText(words);
        if (words.isEmpty()) {
            fadeHeader(false);
        } else {
            fadeHeader(true);
            // shown for a moment, or for as long as the player is up
            if (!playerShown) main.postDelayed(headerAway, 3_000L);
        }
    }

    /** Fades the header in or out; the backlight follows. */
    private static void fadeHeader(boolean up) {
        main.removeCallbacks(headerAway);
        TextView view = headerView;
        if (view == null) return;
        view.animate().cancel();
        boolean was = headerUp;
        // An empty title never counts as up, so it cannot keep the backlight on.
        headerUp = up && !headerText.isEmpty();
        if (was != headerUp) brightness();
        if (headerUp) {
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(PLAYER_IN_MS).start();
        } else if (view.getVisibility() == View.VISIBLE) {
            view.animate().alpha(0f).setDuration(PLAYER_OUT_MS)
                    .withEndAction(() -> {
                        // Hidden only if the fade ran all the way to 0.
                        if (view.getAlpha() == 0f) {
                            view.setVisibility(View.GONE);
                        }
                    })
                    .start();
        }
    }

    private static final Runnable playerAway = () -> hidePlayer(true);

    /**
     * The player's seek line: a track, the played part, chapter marks and a
     * ring for the thumb.
     */
    private static final class SeekLine extends View {
        /** Height of the line's touch zone, in dp. */
        static final float TOUCH_DP = 44f;
        private static final float LINE_DP = 2f;
        private static final float THUMB_DP = 5f;
        private static final float MARK_DP = 6f;
        /** Marks closer than this to the last one drawn are skipped. */
        private static final float MARK_GAP_DP = 4f;

        private final DimSeek seek;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dp;

        private float done = -1f;
        private float[] marks = new float[0];
        /** Where the thumb was let go, shown until set() brings a position. */
        private float letGo = -1f;
        /** The mark last passed while dragging, so each mark ticks once. */
        private int onMark = -1;

        SeekLine(Context a) {
            super(a);
            dp = a.getResources().getDisplayMetrics().density;
            seek = new DimSeek(ViewConfiguration.get(a).getScaledTouchSlop());
            setFocusable(false);
            setContentDescription(a.getString(R.string.black_seek));
        }

        /** Position and chapter marks from the player. */
        void set(float fraction, float[] chapters) {
            // Any set() ends the let-go hold, and a held thumb always redraws even when the
            // position is unchanged.
            boolean settled = letGo >= 0f;
            letGo = -1f;
            boolean same = Arrays.equals(chapters, marks);
            if (fraction == done && !settled && same) return;
            done = fraction;
            marks = chapters;
            invalidate();
        }

        private float left() { return dp * THUMB_DP; }

        private float right() { return getWidth() - dp * THUMB_DP; }

        @Override
        protected void onDraw(Canvas canvas) {
            // while dragging the thumb follows the finger, then rests where
            // it was let go until the next position arrives
            float fraction;
            if (seek.dragging()) {
                fraction = DimSeek.snap(seek.at(), marks);
            } else if (letGo >= 0f) {
                fraction = letGo;
            } else {
                fraction = done;
            }
            float start = left(), end = right();
            float across = end - start;
            float middle = getHeight() / 2f;
            // The line is at least 1 px thick, so half is at least 0.5 px.
            float half = Math.max(1f, dp * LINE_DP) / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PLAYER_TRACK_COLOR);
            canvas.drawRect(start, middle - half, end, middle + half, paint);
            if (fraction >= 0f) {
                // the played part
                paint.setColor(PLAYER_COLOR);
                if (fraction > 0f) canvas.drawRect(start, middle - half,
                        start + across * fraction, middle + half, paint);
            }
            float mark = dp * MARK_DP / 2f;
            paint.setColor(PLAYER_TRACK_COLOR);
            float drawn = -Float.MAX_VALUE;
            for (float chapter : marks) {
                // no mark at the very start
                if (chapter <= 0.002f) continue;
                float x = start + across * chapter;
                // A mark closer than MARK_GAP_DP to the last one drawn is skipped, so crowded
                // marks do not merge into a bar.
                if (x - drawn < MARK_GAP_DP * dp) continue;
                drawn = x;
                canvas.drawRect(x - dp / 2f, middle - mark,
                        x + dp / 2f, middle + mark, paint);
            }
            if (fraction < 0f) return;
            float bead = start + across * fraction;
            paint.setColor(PLAYER_COLOR);
            // the thumb grows while dragged
            float radius = (seek.dragging() ? 7f : 5f) * dp - dp;
            paint.setColor(Color.BLACK);
            canvas.drawCircle(bead, middle, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp * 1.5f);
            paint.setColor(PLAYER_COLOR);
            canvas.drawCircle(bead, middle, radius, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            PlayerSeek page = onPlayerSeek;
            // a finger on the line belongs to the line, not to the cover
            ViewParent parent = getParent();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning false leaves the touch to the cover's own listener.
                    if (!playerShown || !playerState.canSeek(page != null)) {
                        return false;
                    }
                    if (parent != null) {
                        // Keeps the parent from taking over the drag once it starts.
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    playerIdle();
                    seek.down(event.getX(), event.getY());
                    onMark = -1;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    playerIdle();
                    float at = seek.move(event.getX(), event.getY(), left(),
                            right(), event.getEventTime());
                    // a mark is felt on entry, never while inside it
                    if (seek.dragging()) {
                        int snapped = DimSeek.nearest(
                                seek.at(), marks);
                        // onMark is -1 after a down, so the first mark reached gives no tick; each
                        // change to another mark after that does.
                        if (snapped >= 0 && snapped != onMark) {
                            if (onMark >= 0) {
                                performHapticFeedback(
                                        HapticFeedbackConstants.CLOCK_TICK);
                            }
                            onMark = snapped;
                        }
                        invalidate();
                    }
                    if (at >= 0f && page != null) {
                        page.seek(DimSeek.snap(at, marks), "move");
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    float releaseMark = seek.up(event.getX(), left(), right());
                    releaseMark = DimSeek.snap(releaseMark, marks);
                    // A negative release means no seek took place, so nothing is sent.
                    if (releaseMark >= 0f) {
                        letGo = releaseMark;      // held until set() arrives
                        if (page != null) page.seek(releaseMark, "end");
                        performHapticFeedback(
                                HapticFeedbackConstants.VIRTUAL_KEY);
                        // Reported as a click for accessibility services.
                        performClick();
                    }
                    invalidate();
                    return true;
                }
                case MotionEvent.ACTION_CANCEL:
                    if (seek.cancel() && page != null) {
                        // A cancelled drag reports 0 with the phase "cancel".
                        page.seek(0f, "cancel");
                    }
                    invalidate();
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

    }

    /** Told which page key the player pressed. */
    interface PlayerKey {
        void pressed(String key);
    }

    /** Told of seeks on the player's line. */
    interface PlayerSeek {
        /**
         * @param fraction where on the line, from 0 to 1
         * @param phase    "move" during a drag, "end" on release, "cancel"
         *                 when the drag is cancelled
         */
        void seek(float fraction, String phase);
    }

    private static void playerIdle() {
        main.removeCallbacks(playerAway);
        main.postDelayed(playerAway, PLAYER_IDLE_MS);
    }

    /** The caption's text box, when a caption is shown. */
    private static void textBounds(BlackGestures gesture) {
        TextView view = captionView;
        if (view == null || view.getVisibility() != View.VISIBLE
                || view.getText().length() == 0) {
            gesture.noTextBox();
            return;
        }
        // The box leaves out the padding and is in the cover's coordinates, since the caption is a
        // direct child of the cover.
        gesture.textBox(view.getLeft() + view.getPaddingLeft(),
                view.getTop() + view.getPaddingTop(),
                view.getRight() - view.getPaddingRight(),
                view.getBottom() - view.getPaddingBottom());
    }

    /** The player's box, while the player is shown. */
    private static void playerBounds(BlackGestures gesture) {
        View view = playerView;
        if (view == null || !playerShown
                || view.getVisibility() != View.VISIBLE) {
            gesture.noPlayerBox();
            return;
        }
        gesture.playerBox(view.getLeft(), view.getTop(),
                view.getRight(), view.getBottom());
    }

    /**
     * Hands the caption and the tapped character to onCaptionTap, then takes
     * the cover down.
     */
    private static void captionTapped(Activity a, View view, float x, float y) {
        TextView text = captionView;
        CaptionTap tap = onCaptionTap;
        if (text != null && tap != null) {
            // the offset is in the shown text; pageOffset maps it back into
            // the whole caption
            int offset = text.getOffsetForPosition(
                    x - text.getLeft(), y - text.getTop());
            tap.tapped(captionText,
                    CaptionFit.pageOffset(captionDropped,
                            offset, captionText.length()));
        }
        if (view != null) view.performHapticFeedback(
                HapticFeedbackConstants.VIRTUAL_KEY);
        // The cover comes down after the callback, even when no callback is set.
        restore(a);
    }

    private static float meanY(MotionEvent event) {
        float sum = 0f;
        for (int i = 0; i < event.getPointerCount(); i++) {
            sum += event.getY(i);
        }
        // A motion event always carries at least one pointer, so this never divides by zero.
        return sum / event.getPointerCount();
    }
}
