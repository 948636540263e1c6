package com.ellavik.app.speech;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The phone's own text-to-speech engine: speaks text aloud, or synthesizes it
 * into a file.
 *
 * <p>{@link #note} writes every step to logcat and to a ring buffer that
 * {@link #log()} returns, so what the engine did can be read back afterwards.
 */
final class PhoneVoice {

  private static final String TAG = "EllavikVoice";

  /** How many lines the ring buffer keeps. */
  private static final int LOG_MAX = 400;

  /** {@link android.speech.tts.TextToSpeech.OnInitListener#onInit onInit}'s argument,
   *  or {@link Integer#MIN_VALUE} until it arrives. Volatile because the init callback
   *  writes it while {@link #awaitReady} polls it unlocked. */
  private static volatile int status = Integer.MIN_VALUE;

  /**
   * Guarded by the class lock everywhere except in awaitReady, which only reads it.
   */
  private static TextToSpeech tts;

  /** The recent log lines, oldest first. */
  private static final ArrayDeque<String> events = new ArrayDeque<>();

  /** Elapsed realtime when the engine was created and when it became ready. */
  private static long createdAt;
  private static long readyAt;

  /**
   * request numbers say() calls and synths numbers syntheses; their ids ("r1s0" against "f1")
   * never overlap, so speech never releases a synthesis waiter.
   */
  private static int request;
  private static int synths;
  private static int words;
  private static long requestAt;

  /** Utterances whose first word has been seen, so {@code onRangeStart} logs once per
   *  utterance rather than once per word. Cleared by {@link #say}. */
  private static final Set<String> worded = new HashSet<>();

  /** One pending synthesis: released when the engine reports on its utterance. */
  private static final class Waiter {
    final CountDownLatch done = new CountDownLatch(1);
    volatile String error;
  }

  /** Engine is async, so {@code synthesizeToFile} returns before a byte exists: answer by utterance id. */
  private static final Map<String, Waiter> waiters = new ConcurrentHashMap<>();

  private static final long READY_MS = 8_000;
  private static final long SYNTH_MS = 30_000;

  private PhoneVoice() {}

  /** Idempotent: does nothing once the engine exists. */
  static synchronized void start(@NonNull final Context context) {
    if (tts != null) return;
    createdAt = SystemClock.elapsedRealtime();
    // The application context, so the engine does not hold on to an activity.
    tts = new TextToSpeech(context.getApplicationContext(), s -> {
      status = s;
      readyAt = SystemClock.elapsedRealtime();
      note("init " + (s == TextToSpeech.SUCCESS ? "ok" : "failed " + s)
          + " in " + (readyAt - createdAt) + " ms");
    });
    /* Played as assistant speech. */
    tts.setAudioAttributes(
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build());
    tts.setOnUtteranceProgressListener(
        new UtteranceProgressListener() {
          @Override
          public void onStart(String id) {
            note("start " + id);
          }

          @Override
          public void onDone(String id) {
            // finish() returns true only for a synthesis someone waits on; those are logged by
            // synthesize(), the rest are logged here.
            if (!finish(id, null)) note("done " + id);
          }

          /* A stopped or failed utterance has to release its waiter, or synthesize()
           * sits out the whole SYNTH_MS for a file that is never going to be written. */
          @Override
          public void onStop(String id, boolean interrupted) {
            if (!finish(id, "stopped")) note("stopped " + id);
          }

          @Override
          public void onError(String id) {
            if (!finish(id, "error")) note("error " + id);
          }

          @Override
          public void onError(String id, int code) {
            if (!finish(id, "error " + code)) note("error " + id + " " + code);
          }

          /* One callback per word: every word is counted, and only the first per
           * utterance is logged. */
          @Override
          public void onRangeStart(String id, int start, int end, int frame) {
            synchronized (PhoneVoice.class) {
              words++;
              // worded is cleared by say(), so the first word of each request is logged again.
              if (worded.add(id)) note("word " + id + " [" + start + "," + end + ")");
            }
          }
        });
  }

  static synchronized void stop() {
    if (tts == null) return;
    tts.stop();
    tts.shutdown();
    tts = null;
    // With tts null and status reset, a later awaitReady fails at once with "voice not started".
    status = Integer.MIN_VALUE;
    /* Fail whoever is waiting rather than leaving them to time out. */
    for (final String id : new ArrayList<>(waiters.keySet())) finish(id, "voice stopped");
  }

  /**
   * Writes {@code text} into {@code out} in the engine's own format, at normal
   * speed. Throws if the engine is not ready, refuses, fails or takes too long.
   */
  static void synthesize(
      @NonNull final String text, @Nullable final String voice, @NonNull final File out)
      throws Exception {
    synthesize(text, voice, out, 1);
  }

  /** {@link #synthesize} at the given speech rate. */
  static void synthesize(
      @NonNull final String text, @Nullable final String voice, @NonNull final File out,
      final float pace) throws Exception {
    // Polled outside the class lock, so the init callback's note() and other callers are not held
    // up during the wait.
    awaitReady();

    final var wait = new Waiter();
    final String id;
    synchronized (PhoneVoice.class) {
      if (tts == null) throw new IllegalStateException("voice stopped");
      // The voice is only switched when it differs from the current one.
      if (voice != null
          && (tts.getVoice() == null || !voice.equals(tts.getVoice().getName()))) {
        final Voice v = find(voice);
        if (v != null) tts.setVoice(v);
        else Log.w(TAG, "no voice " + voice + "; the engine's default");
      }
      // The rate is engine-wide; say() sets its own before speaking.
      tts.setSpeechRate(pace);
      id = "f" + (++synths);
      /* Before synth: the listener fires on an engine thread and may be first. */
      waiters.put(id, wait);
      // On refusal the waiter is removed at once, so it does not sit in the map.
      if (tts.synthesizeToFile(text, null, out, id) != TextToSpeech.SUCCESS) {
        waiters.remove(id);
        throw new IllegalStateException("synthesizeToFile refused");
      }
    }
    /* Waits outside the class lock, so say() and hush() are not held up. */
    final var begun = SystemClock.elapsedRealtime();
    // await returns false on timeout; the waiter is removed so a late callback finds nobody and
    // only logs.
    if (!wait.done.await(SYNTH_MS, TimeUnit.MILLISECONDS)) {
      waiters.remove(id);
      throw new TimeoutException("voice took over " + SYNTH_MS + " ms");
    }
    // error is written before countDown, and the latch makes it visible here.
    if (wait.error != null) throw new IllegalStateException("voice: " + wait.error);
    Log.i(TAG, id + " " + text.length() + " chars in "
        + (SystemClock.elapsedRealtime() - begun) + " ms");
  }

  /** Blocks for the engine's start-up, for at most {@link #READY_MS}. */
  private static void awaitReady() throws Exception {
    final var deadline = SystemClock.elapsedRealtime() + READY_MS;
    // Polled every 50 ms, so READY_MS of 8 000 allows about 160 polls.
    while (status == Integer.MIN_VALUE) {
      if (tts == null) throw new IllegalStateException("voice not started");
      if (SystemClock.elapsedRealtime() > deadline) {
        throw new IllegalStateException("voice never became ready");
      }
      Thread.sleep(50);
    }
    if (status != TextToSpeech.SUCCESS) {
      throw new IllegalStateException("voice failed to start (" + status + ")");
    }
  }

  /**
   * Releases the waiter for utterance {@code id} with {@code error} (null on success).
   * Returns false if nobody was waiting for it.
   */
  private static boolean finish(final String id, final String error) {
    // Removing makes each utterance release its waiter at most once, whichever callback comes
    // first.
    final var wait = waiters.remove(id);
    if (wait == null) return false;
    wait.error = error;
    wait.done.countDown();
    return true;
  }

  /** Stops whatever is being spoken. */
  static synchronized void hush() {
    if (tts != null) tts.stop();
    note("hush");
  }

  /** Records one line to logcat and the ring buffer, stamped with the milliseconds
   *  since the last {@link #say} request (-1 before the first). */
  private static synchronized void note(final String what) {
    final var now = SystemClock.elapsedRealtime();
    // requestAt is 0 until the first say(), hence -1.
    final var since = requestAt > 0 ? now - requestAt : -1;
    final var line = String.format(Locale.ROOT, "+%d %s", since, what);
    Log.i(TAG, line);
    events.add(line);
    while (events.size() > LOG_MAX) events.removeFirst();
  }

  /** The engine's state and the last {@link #LOG_MAX} lines, oldest first, as JSON. */
  static synchronized String log() {
    final var log = new LinkedHashMap<String, Object>();
    log.put("status", status);
    // -1 until the init callback has run.
    log.put("init_ms", readyAt > 0 ? readyAt - createdAt : -1L);
    log.put("request", request);
    log.put("words", words);
    /* A copy of the deque, not the deque itself. */
    log.put("events", new ArrayList<>(events));
    return Json.write(log);
  }

  /** The engine, its current voice and every voice it offers, as JSON. */
  static synchronized String voices() {
    final var rows = new ArrayList<Map<String, Object>>();
    if (tts != null && status == TextToSpeech.SUCCESS) {
      final Set<Voice> all = tts.getVoices();
      if (all != null) {
        for (final Voice v : all) {
          final var row = new LinkedHashMap<String, Object>();
          row.put("name", v.getName());
          row.put("locale", v.getLocale().toLanguageTag());
          row.put("quality", v.getQuality());
          row.put("latency", v.getLatency());
          row.put("network", v.isNetworkConnectionRequired());
          row.put("installed", !v.getFeatures().contains(
              TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED));
          rows.add(row);
        }
      }
    }
    final var out = new LinkedHashMap<String, Object>();
    out.put("engine", tts == null ? null : tts.getDefaultEngine());
    out.put("current", tts != null && tts.getVoice() != null
        ? tts.getVoice().getName() : null);
    out.put("voices", rows);
    return Json.write(out);
  }

  /** Speaks {@code text} aloud, one utterance per sentence, and answers as JSON. */
  static synchronized String say(
      final String text,
      final float pace,
      final @Nullable String voice) {
    final var r = new LinkedHashMap<String, Object>();
    if (tts == null || status != TextToSpeech.SUCCESS) {
      r.put("ok", false);
      r.put("why", tts == null ? "not started" : "engine not ready (" + status + ")");
      return Json.write(r);
    }
    if (voice != null && !voice.isEmpty()) {
      final Voice v = find(voice);
      if (v == null) {
        r.put("ok", false);
        r.put("why", "no voice " + voice);
        return Json.write(r);
      }
      tts.setVoice(v);
    }
    tts.setSpeechRate(pace);
    request++;
    requestAt = SystemClock.elapsedRealtime();
    // Each request starts a fresh log and word count, so log() describes the latest request.
    events.clear();
    worded.clear();
    words = 0;
    /* The first sentence replaces anything queued; the rest follow it. */
    final var parts = sentences(text);
    // An engine may report no current voice; it then speaks in its default one.
    final Voice speaking = tts.getVoice();
    final String current = speaking != null ? speaking.getName() : null;
    note("request " + request + " · " + parts.size() + " sentences at " + pace + "x · " + current);
    for (int i = 0; i < parts.size(); i++) {
      tts.speak(parts.get(i), i == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
          "r" + request + "s" + i);
    }
    r.put("ok", true);
    r.put("request", request);
    r.put("sentences", parts.size());
    r.put("voice", current);
    return Json.write(r);
  }

  private static Voice find(final String name) {
    final Set<Voice> all = tts.getVoices();
    if (all == null) return null;
    for (final Voice v : all) {
      if (v.getName().equals(name)) return v;
    }
    return null;
  }

  /** Splits after '.', '!' or '?' followed by whitespace; drops empty pieces. */
  static List<String> sentences(final String text) {
    final var out = new ArrayList<String>();
    // The lookbehind keeps the mark with its sentence: "Hi. Go!  Now" gives "Hi.", "Go!", "Now";
    // "3.5" is not split, and blank text gives an empty list.
    for (final String s : text.trim().split("(?<=[.!?])\\s+")) {
      if (!s.trim().isEmpty()) out.add(s.trim());
    }
    return out;
  }
}
