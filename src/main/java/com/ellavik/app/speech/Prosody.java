package com.ellavik.app.speech;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Pace and loudness as prosody percentages: {@code "+0%"}, {@code "-20%"}.
 * Parses them, clamps them to the bounds below, writes them back in signed
 * form, and turns a rate into a speech-rate multiplier.
 */
final class Prosody {

  private Prosody() {}

  /** The bounds a rate and a volume are clamped to. */
  static final int RATE_MIN = -50;
  static final int RATE_MAX = 50;
  static final int VOLUME_MIN = -90;
  static final int VOLUME_MAX = 0;

  /** The percentage in {@code prosody}, or 0 if it is missing or unreadable. */
  static int percent(@Nullable final String prosody) {
    if (prosody == null) return 0;
    var s = prosody.trim();
    // "-20 %" reads as -20, and "+5" as 5.
    if (s.endsWith("%")) s = s.substring(0, s.length() - 1).trim();
    if (s.startsWith("+")) s = s.substring(1);
    try {
      // Anything not a whole number, such as "1.5%", reads as 0.
      return Integer.parseInt(s);
    } catch (final NumberFormatException e) {
      return 0;
    }
  }

  static int rate(@Nullable final String prosody) {
    // "+80%" clamps to 50.
    return Math.max(RATE_MIN, Math.min(RATE_MAX, percent(prosody)));
  }

  static int volume(@Nullable final String prosody) {
    // The top bound is 0, so volume can only be lowered.
    return Math.max(VOLUME_MIN, Math.min(VOLUME_MAX, percent(prosody)));
  }

  /** The signed form: {@code +50%}, {@code -20%}. */
  @NonNull
  static String ssml(final int percent) {
    // Zero gets a plus sign too: "+0%".
    return (percent >= 0 ? "+" : "") + percent + "%";
  }

  /** The speech-rate multiplier for a rate: 50 is {@code 1.5}. */
  static float speechRate(final int rate) {
    // -50 gives 0.5 and 20 gives 1.2.
    return 1f + rate / 100f;
  }
}
