package com.ellavik.app.speech;

import android.media.AudioDeviceInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Names the audio output that playback is going out through, so a surface can
 * show whether it goes to headphones, a car or a Bluetooth device.
 *
 * <h2>The rule</h2>
 * <ul>
 *   <li>No external output: {@link #NONE}.
 *   <li>Otherwise: the kind ("bluetooth" / "external") always, and a name if
 *       exactly one named external device is found and none is unnamed.
 * </ul>
 *
 * <p>Pure logic on {@link android.media.AudioDeviceInfo#getType()} values, so it
 * unit-tests; callers use the kind constants here rather than hard-coding them.
 */
public final class OutputLabel {

  /**
   * Kind strings that callers compare against; a surface depends on these exact values.
   */
  public static final String EXTERNAL = "external";

  public static final String BLUETOOTH = "bluetooth";

  private OutputLabel() {}

  /** A route worth naming: wired, USB or Bluetooth, not the phone's own speaker. */
  static boolean isExternal(final int type) {
    // Every Bluetooth type counts as external too.
    return isBluetooth(type)
        || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
        || type == AudioDeviceInfo.TYPE_USB_DEVICE
        || type == AudioDeviceInfo.TYPE_USB_HEADSET;
  }

  /** The output found: a kind, and a device name when one can be given. A null name means none. */
  public static final class Pick {
    public final String name;
    public final String kind;

    Pick(final String name, final String kind) {
      this.name = name;
      this.kind = kind;
    }
  }

  /**
   * Both fields null: no kind and no name.
   */
  static final Pick NONE = new Pick(null, null);

  public static final class Output {
    final int type;
    final String name;

    public Output(final int type, final CharSequence name) {
      this.type = type;
      // Null and blank names both end up empty, and empty counts as unnamed.
      this.name = name == null ? "" : name.toString().trim();
    }
  }

  /**
   * Picks the label for the current output.
   *
   * @param phoneOutputs the phone's output devices, used when no route is known
   * @param routed the devices playback is routed to; when given, only these count
   * @param known a device name to leave unnamed, such as the phone's own
   */
  @NonNull
  public static Pick pick(
      final List<Output> phoneOutputs, final List<Output> routed, @Nullable final String known) {

    // The route, when there is one; all the phone's outputs otherwise.
    if (routed != null && !routed.isEmpty()) {
      boolean external = false;
      for (Output o : routed) external |= isExternal(o.type);
      // A route of only the phone's own outputs gives NONE even while headphones are plugged in,
      // since only the route counts.
      return external ? summarise(routed, known) : NONE;
    }
    // A null or empty route falls back to every output the phone has.
    return summarise(phoneOutputs, known);
  }

  @NonNull
  private static Pick summarise(final List<Output> outputs, @Nullable final String known) {
    // An empty or null name marks no device as the phone's own.
    final var localName = known == null ? "" : known.trim();
    int external = 0;
    boolean allBluetooth = true;
    boolean anyUnnamed = false;
    final Set<String> names = new LinkedHashSet<>();

    for (final var d : outputs) {
      if (!isExternal(d.type)) continue;
      external++;
      allBluetooth &= isBluetooth(d.type);
      // Bluetooth devices are never taken for the phone's own, even when they bear its name.
      final boolean isLocal =
          !isBluetooth(d.type) && !localName.isEmpty() && d.name.equalsIgnoreCase(localName);
      if (d.name.isEmpty() || isLocal) {
        anyUnnamed = true;
      } else {
        // The set merges repeats: a device reported as both A2DP and SCO named "Car" gives one
        // name, kind bluetooth and name "Car".
        names.add(d.name);
      }
    }

    if (external == 0) return NONE;
    // One wired and one Bluetooth output together give external.
    final var kind = allBluetooth ? BLUETOOTH : EXTERNAL;
    /* Only name the device when there is exactly one name and no unnamed
     * device that might be the one carrying the stream. */
    return new Pick(
        anyUnnamed || names.size() != 1 ? null : names.iterator().next(), kind);
  }

  /** Bluetooth outputs: classic, hearing aid and LE audio. */
  static boolean isBluetooth(final int type) {
    /* hearing aid (API 28), LE broadcast (API 33), LE headset and speaker (API 31) */
    return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        || type == AudioDeviceInfo.TYPE_HEARING_AID
        || type == AudioDeviceInfo.TYPE_BLE_BROADCAST
        || type == AudioDeviceInfo.TYPE_BLE_HEADSET
        || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
  }
}
