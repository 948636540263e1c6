/*
 * Handles one ask named by the id and server in the launching intent, of three kinds: photo, dnd
 * or location. Each kind answers through PhoneAsk.answer on its own background thread, then posts
 * a toast to the main looper, and the activity finishes without waiting for the answer. For a
 * photo it launches the camera to write into a cache file named by the id, keeps that path across
 * recreation through saved state, shrinks the picture, uploads it and answers with its path and
 * size, then deletes the ask's files. A recreated dnd or location ask just finishes, so its action
 * runs once.
 */
package com.ellavik.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONObject;

public class PhoneAskActivity extends ComponentActivity {

  private static final String S_FILE = "file";

  private static final int MAX_SIDE = 1600;

  private String id;
  /**
   * Defaults to an empty string, so the background answers never get a null server.
   */
  private String server = "";
  private File out;

  private final ActivityResultLauncher<Uri> camera =
      registerForActivityResult(
          new ActivityResultContracts.TakePicture(), this::taken);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    id = getIntent().getStringExtra(PhoneAsk.X_ID);
    String serverExtra = getIntent().getStringExtra(PhoneAsk.X_SERVER);
    server = serverExtra == null ? "" : serverExtra;
    String kind = getIntent().getStringExtra(PhoneAsk.X_KIND);
    // A missing id or an unknown kind ends the activity without any answer.
    if (id == null || id.isEmpty() || !("photo".equals(kind) || "dnd".equals(kind)
        || "location".equals(kind))) {
      finish();
      return;
    }
    PhoneAsk.takeDown(this, server, id);
    if ("dnd".equals(kind)) {
      // The saved state is null only on first creation; a recreated activity finishes instead of
      // starting quiet or locating a second time.
      if (savedInstanceState == null) {
        quiet(getIntent().getLongExtra(PhoneAsk.X_UNTIL, 0));
      } else {
        finish();
      }
      return;
    }
    if ("location".equals(kind)) {
      if (savedInstanceState == null) {
        locate();
      } else {
        finish();
      }
      return;
    }
    // The activity was recreated while the camera was open: the saved path is restored and the
    // camera is not launched again, so taken reads this file.
    if (savedInstanceState != null && savedInstanceState.getString(S_FILE) != null) {
      out = new File(savedInstanceState.getString(S_FILE));
      return;
    }
    File dir = new File(getCacheDir(), "phone-ask");
    dir.mkdirs();
    // The photo is named by the ask id, which is how cleanUp finds it.
    out = new File(dir, id + ".jpg");
    try {
      camera.launch(FileProvider.getUriForFile(this,
          getPackageName() + ".fileprovider", out));
    } catch (Exception e) {
      // When launching fails, the ask is answered as allowed with an error body, not denied.
      send(null, "there is no camera app on the phone");
    }
  }

  private void quiet(long until) {
    Context app = getApplicationContext();
    String id = this.id;
    boolean allowed = Quiet.permitted(app);
    // A null error from Quiet.start is treated as success everywhere below.
    String error = allowed ? Quiet.start(app, until)
        : "Ellavik has no Do Not Disturb access on the phone";
    if (!allowed) {
      Toast.makeText(app, R.string.ask_no_dnd_access, Toast.LENGTH_LONG).show();
      try {
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
      } catch (Exception ignored) {}
    }
    new Thread(() -> {
      int message;
      try {
        JSONObject body = new JSONObject();
        if (error != null) {
          body.put("error", error);
        } else {
          body.put("on", true);
          // until is in milliseconds and is sent in seconds, so 90500 becomes 90.5.
          body.put("until", until / 1000.0);
        }
        int answer = PhoneAsk.answer(app, server, id, "allow", body);
        // A 409 after quiet was started locally makes this code end quiet on the phone again.
        if (error == null && answer == 409) {
          Quiet.end(app);
        }
        // A message of 0 shows no toast, which happens only when access was missing; the Settings
        // toast was already shown above.
        message = error != null ? (allowed ? R.string.ask_failed : 0)
            : answer == 200 ? R.string.ask_quiet_on
                : answer == 409 ? R.string.ask_closed : R.string.ask_failed;
      } catch (Exception e) {
        message = R.string.ask_failed;
      }
      if (message == 0) {
        return;
      }
      String time = DateFormat.getTimeFormat(app).format(new Date(until));
      String text = message == R.string.ask_quiet_on
          ? app.getString(R.string.ask_quiet_on, time) : app.getString(message);
      // Toasts are posted to the main looper because this runs on a worker thread.
      new Handler(Looper.getMainLooper()).post(
          () -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }, "phone-ask-quiet").start();
    // Finishes at once; the thread carries on with the application context.
    finish();
  }

  private void locate() {
    Context app = getApplicationContext();
    String id = this.id;
    Toast.makeText(app, R.string.ask_locating, Toast.LENGTH_SHORT).show();
    // With location asks turned off, an outcome with no fix and an error message is still sent as
    // an allow answer.
    if (!PhoneLocation.on(app, PhoneLocation.ASK)) {
      answerLocation(app, id, new PhoneLocation.Outcome(null,
          "location asks are off in Ellavik's Settings"));
      return;
    }
    PhoneLocation.current(app, outcome -> answerLocation(app, id, outcome));
  }

  private void answerLocation(Context app, String id, PhoneLocation.Outcome outcome) {
    new Thread(() -> {
      int message;
      try {
        int answer = PhoneAsk.answer(app, server, id, "allow",
            new JSONObject(outcome.json()));
        // A 409 wins over every other case; a 200 with no fix still shows the failure toast.
        message = answer == 409 ? R.string.ask_closed
            : answer == 200 && outcome.fix != null ? R.string.ask_location_sent
                : R.string.ask_location_failed;
      } catch (Exception e) {
        message = R.string.ask_location_failed;
      }
      int result = message;
      new Handler(Looper.getMainLooper())
          .post(() -> Toast.makeText(app, result, Toast.LENGTH_SHORT).show());
    }, "phone-ask-location").start();
    // The check keeps finish from running again if the activity is already finishing.
    if (!isFinishing()) {
      finish();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // out stays null for dnd and location asks, so nothing is saved for them.
    if (out != null) {
      outState.putString(S_FILE, out.getAbsolutePath());
    }
  }

  private void taken(Boolean ok) {
    // Any of these cases is answered as a deny, and this ask's files are removed.
    if (ok == null || !ok || out == null || !out.isFile() || out.length() == 0) {
      Context app = getApplicationContext();
      String id = this.id;
      new Thread(() -> {
        PhoneAsk.answer(app, server, id, "deny", null);
        cleanUp(app, id);
      }, "phone-ask-deny").start();
      finish();
      return;
    }
    send(out, null);
  }

  private void send(File photo, String error) {
    Context app = getApplicationContext();
    String id = this.id;
    Toast.makeText(app, R.string.ask_sending, Toast.LENGTH_SHORT).show();
    new Thread(() -> {
      int message;
      try {
        JSONObject body = new JSONObject();
        if (photo == null) {
          body.put("error", error);
        } else {
          // The small copy sits beside the original under the id, so cleanUp deletes it too.
          File small = new File(photo.getParentFile(), id + "-small.jpg");
          int[] size = shrink(photo, small);
          // A failed shrink skips the upload and goes down the same error path as a failed upload.
          String path = size == null ? null
              : PhoneAsk.upload(app, server, small, "photo-" + id + ".jpg");
          if (path == null) {
            body.put("error", "the photo could not be sent to the server");
          } else {
            body.put("path", path);
            body.put("width", size[0]);
            body.put("height", size[1]);
          }
        }
        int answer = PhoneAsk.answer(app, server, id, "allow", body);
        // Both a 200 and an uploaded path are needed for the sent toast; a 200 with an error body
        // shows the failed toast.
        message = answer == 200 && body.has("path") ? R.string.ask_sent
            : answer == 409 ? R.string.ask_closed : R.string.ask_failed;
      } catch (Exception e) {
        message = R.string.ask_failed;
      }
      // Runs after the answer whatever its outcome, including when an exception was caught.
      cleanUp(app, id);
      int result = message;
      new Handler(Looper.getMainLooper())
          .post(() -> Toast.makeText(app, result, Toast.LENGTH_SHORT).show());
    }, "phone-ask-send").start();
    finish();
  }

  /** Deletes this ask's photo and its small copy; other asks' photos stay. */
  private static void cleanUp(Context c, String id) {
    // listFiles gives null when the directory does not exist.
    File[] files = new File(c.getCacheDir(), "phone-ask").listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (!file.getName().equals(id + ".jpg") && !file.getName().equals(id + "-small.jpg")) {
        continue;
      }
      //noinspection ResultOfMethodCallIgnored
      file.delete();
    }
  }

  /**
   * Decodes with a power-of-two sample size, scales the longest side down to at most MAX_SIDE,
   * applies the EXIF rotation and writes a JPEG at quality 85; returns the final width and height,
   * or null on any failure.
   */
  static int[] shrink(File in, File out) {
    try {
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(in.getAbsolutePath(), bounds);
      int scale = 1;
      // For a 4000x3000 photo: 4000/2 = 2000 is at least 1600, so scale becomes 2; 4000/4 = 1000
      // is below it, so the loop stops and decoding gives about 2000x1500.
      while (Math.max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= MAX_SIDE) {
        scale *= 2;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = scale;
      Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath(), options);
      if (bitmap == null) {
        return null;
      }
      // For 2000x1500 the ratio is 1600/2000 = 0.8, giving 1600x1200; the min with 1 means a small
      // image is never enlarged.
      float ratio = Math.min(1f,
          (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
      Matrix matrix = new Matrix();
      matrix.postScale(ratio, ratio);
      ExifInterface exif = new ExifInterface(in.getAbsolutePath());
      int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      // Only the three plain rotations are applied; any other orientation value leaves the image
      // as decoded.
      if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90);
      } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180);
      } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270);
      }
      Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
          bitmap.getHeight(), matrix, true);
      try (OutputStream stream = new FileOutputStream(out)) {
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream);
      }
      // Read from the rotated bitmap, so a 90 or 270 rotation swaps width and height.
      return new int[] {scaled.getWidth(), scaled.getHeight()};
    } catch (Exception e) {
      return null;
    }
  }

}
