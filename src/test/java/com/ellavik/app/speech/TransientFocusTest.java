package com.ellavik.app.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransientFocusTest {
    @Test
    public void theReplyHoldsFocusWhileItWantsItAndHearsWhatOthersDo() {
        Context app = RuntimeEnvironment.getApplication();
        List<String> told = new ArrayList<>();
        List<Boolean> music = new ArrayList<>();
        TransientFocus.Watcher w = on -> music.add(TransientFocus.speaking());
        TransientFocus.watch(w);
        TransientFocus f = new TransientFocus(app, new Handler(Looper.getMainLooper()), new TransientFocus.Owner() {
            public void lost(boolean permanent) { told.add("lost " + permanent); }
            public void granted() { told.add("granted"); }
            public void regained() { told.add("regained"); }
        });
        f.want(true);
        assertTrue(TransientFocus.speaking());
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        android.media.AudioManager.OnAudioFocusChangeListener l = shadowOf(am).getLastAudioFocusRequest().listener;
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(f.interrupted());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(f.interrupted());
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        f.resume();
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        f.release();
        l.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("[granted, lost false, regained, lost false, regained, lost true]", told.toString());
        assertFalse(TransientFocus.speaking());
        assertEquals("[true, false]", music.toString());
        TransientFocus.unwatch(w);
    }
}
