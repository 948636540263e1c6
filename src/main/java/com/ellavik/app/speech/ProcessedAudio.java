package com.ellavik.app.speech;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

/**
 * A renderers factory whose audio sink runs the sound through the given
 * processor. The processor list is set on the
 * {@link androidx.media3.exoplayer.audio.DefaultAudioSink.Builder} when the
 * sink is built.
 */
final class ProcessedAudio {

  private ProcessedAudio() {}

  @NonNull
  static DefaultRenderersFactory with(@NonNull Context context, @NonNull AudioProcessor processor) {
    // The same processor instance serves every sink this factory builds.
    return new DefaultRenderersFactory(context) {
      @NonNull
      @Override
      protected AudioSink buildAudioSink(
          @NonNull Context context, boolean floatOutput, boolean parametersSupported) {
        // The flags pass through as the factory chose them, so only the processor list sets this
        // sink apart.
        return new DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(floatOutput)
            .setEnableAudioTrackPlaybackParams(parametersSupported)
            .setAudioProcessors(new AudioProcessor[] {processor})
            .build();
      }
    };
  }
}
