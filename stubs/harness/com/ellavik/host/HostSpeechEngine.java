// Part of the host stand-in (stubs/harness): the phone's speech engine. It starts at once, and
// writes the file it is asked for (an MP3 of silence, 60 ms a character; it does not synthesize
// words) and reports it done from the engine's own thread, as a device's engine does.
package com.ellavik.host;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(TextToSpeech.class)
public class HostSpeechEngine extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        listener.onInit(TextToSpeech.SUCCESS);
    }

    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) throws IOException {
        super.synthesizeToFile(text, params, file, id);
        Files.write(file.toPath(), Host.silentMp3(text.length() * 0.06));
        new Thread(() -> {
            getUtteranceProgressListener().onStart(id);
            getUtteranceProgressListener().onDone(id);
        }, "speech-engine").start();
        return TextToSpeech.SUCCESS;
    }
}
