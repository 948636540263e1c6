// Stand-in for another music app on the device (stubs/harness), for the handoff channel: its
// media session takes a search-and-play as a music app does and plays the track the search names,
// and the system lists the session to a listener the user gave notification access
// (HostMediaSessions). Robolectric joins no controller to a session, so the app's side of the
// session is answered here.
package com.ellavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MusicApp {
    public final MediaController controller;
    /** The searches the app was asked to play. */
    public final List<String> asked = new ArrayList<>();
    /** While true, a search plays at once with no artist or title until loaded(). */
    public boolean slow;
    /** The track the last search plays. */
    private MediaMetadata track;

    private MusicApp(Context app, String pkg) throws Exception {
        controller = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(controller).setPackageName(pkg);
        Object session = Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
            new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "playFromSearch": play((String) args[1], (Bundle) args[2]); break;
                    case "play": state(PlaybackState.STATE_PLAYING); break;
                    case "pause": state(PlaybackState.STATE_PAUSED); break;
                    default: break;
                }
                Class<?> r = method.getReturnType();
                return r == boolean.class ? false : r == int.class || r == long.class ? 0 : null;
            });
        Field binder = MediaController.class.getDeclaredField("mSessionBinder");
        binder.setAccessible(true);
        binder.set(controller, session);
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);
    }

    public static MusicApp install(Context app, String pkg) {
        try {
            return new MusicApp(app, pkg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Plays what the search names: its title and artist, three minutes long. */
    private synchronized void play(String query, Bundle extras) {
        String title = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_TITLE);
        String artist = extras == null ? null : extras.getString(MediaStore.EXTRA_MEDIA_ARTIST);
        asked.add(extras == null ? query : extras.getString(SearchManager.QUERY, query));
        track = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title != null ? title : query)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist != null ? artist : "")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, 180000).build();
        shadowOf(controller).setMetadata(slow ? new MediaMetadata.Builder().build() : track);
        state(PlaybackState.STATE_PLAYING);
    }

    /** The track a slow app is loading shows its artist and title. */
    public synchronized void loaded() {
        shadowOf(controller).setMetadata(track);
    }

    private void state(int state) {
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder()
            .setState(state, 0, state == PlaybackState.STATE_PLAYING ? 1f : 0f, SystemClock.elapsedRealtime()).build());
    }

    /** "playing|paused title / artist" of what the app plays now. */
    public synchronized String now() {
        PlaybackState s = controller.getPlaybackState();
        MediaMetadata m = controller.getMetadata();
        if (s == null || m == null) return "nothing";
        return (s.getState() == PlaybackState.STATE_PLAYING ? "playing " : "paused ")
            + m.getString(MediaMetadata.METADATA_KEY_TITLE) + " / " + m.getString(MediaMetadata.METADATA_KEY_ARTIST);
    }
}
