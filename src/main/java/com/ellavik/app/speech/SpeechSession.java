/*
 * Wraps the reply ExoPlayer in a media session whose transport commands are redirected to a Host
 * instead of the playlist. A ForwardingPlayer always advertises play/pause, skip and seek. Each
 * command first goes to the song through songButton; if the song does not take it, the Host
 * handles it as a reply action or sends it elsewhere. Every player event calls refresh, which
 * shows, updates or removes the notification card and skips rebuilding when the title and text
 * have not changed.
 */
package com.ellavik.app.speech;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaStyleNotificationHelper;

import com.ellavik.app.Lang;
import com.ellavik.app.MainActivity;
import com.ellavik.app.R;

/**
 * The spoken replies' media session and card. The phone's keys go to the {@link Host} instead of
 * the playlist: while a song is up each key is offered to the song first; while a reply plays,
 * play/pause pauses or resumes it, next and previous skip a sentence, fast-forward and rewind go
 * to its end or start; with no reply they go elsewhere. The card shows the reply's title and
 * text while a reply plays.
 */
@OptIn(markerClass = UnstableApi.class)
final class SpeechSession {
    /**
     * Used both as the notification id and as the PendingIntent request code.
     */
    static final int ID_SPEECH = 0x5a5204;
    private static final int COLOR = 0xff7fd1ae;

    interface Host {
        boolean replying();
        void press(boolean heldDown);
        void elsewhere();
        void skip(boolean next);
        void edge(boolean end);
        void skipElsewhere(boolean next);
        String title();
        String text();
        boolean songButton(SongKeys.Key k);
    }

    private final Context context;
    private final Host host;
    private final MediaSession session;
    private String shown;

    SpeechSession(Context context, Handler handler, ExoPlayer exo, Host host) {
        this.context = context;
        this.host = host;
        // The commands are added even when ExoPlayer has nothing queued, so the system keeps
        // delivering the keys here.
        ForwardingPlayer keys = new ForwardingPlayer(exo) {
            @Override
            public Player.Commands getAvailableCommands() {
                return super.getAvailableCommands().buildUpon()
                        .addAll(Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_TO_NEXT,
                                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_FORWARD,
                                Player.COMMAND_SEEK_BACK)
                        .build();
            }

            @Override
            public boolean isCommandAvailable(int command) {
                // Answers from the widened command set, matching getAvailableCommands.
                return getAvailableCommands().contains(command);
            }

            // host.press receives true for pause and false for play.
            @Override public void play() { playPause(false); }
            @Override public void pause() { playPause(true); }
            @Override public void seekToNext() { skip(true); }
            @Override public void seekToNextMediaItem() { skip(true); }
            @Override public void seekToPrevious() { skip(false); }
            @Override public void seekToPreviousMediaItem() { skip(false); }
            // Seeking to a reply's end or start happens only while replying; otherwise the key is
            // ignored.
            @Override public void seekForward() { if (host.replying()) host.edge(true); }
            @Override public void seekBack() { if (host.replying()) host.edge(false); }
        };
        Intent tap = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        session = new MediaSession.Builder(context, keys)
                .setId("ellavik-speech")
                .setSessionActivity(PendingIntent.getActivity(context, ID_SPEECH, tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        exo.addListener(new Player.Listener() {
            @Override
            public void onEvents(Player player, Player.Events events) {
                refresh();
            }
        });
    }

    /** Play/pause: the song's first, then the reply's new pause state, or elsewhere. */
    private void playPause(boolean pause) {
        // songButton returning true means the song consumed the key.
        if (host.songButton(SongKeys.Key.PLAY_PAUSE)) return;
        if (host.replying()) host.press(pause);
        else host.elsewhere();
    }

    private void skip(boolean next) {
        if (host.songButton(next ? SongKeys.Key.NEXT : SongKeys.Key.PREVIOUS)) return;
        if (host.replying()) host.skip(next);
        else host.skipElsewhere(next);
    }

    /** The card while a reply plays; it is taken down otherwise. */
    private void refresh() {
        if (!host.replying()) {
            // Cancel is called only when a card is actually up.
            if (shown != null) NotificationManagerCompat.from(context).cancel(ID_SPEECH);
            shown = null;
            return;
        }
        String title = host.title();
        String text = host.text();
        String key = title + "\n" + text;
        // An unchanged title and text skip the rebuild, since every player event reaches this
        // method.
        if (key.equals(shown)) return;
        shown = key;
        NotificationCompat.Builder card = new NotificationCompat.Builder(context, SpeechService.CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(COLOR)
                .setContentTitle(title == null || title.isEmpty() ? Lang.str(context, R.string.channel_speech) : title)
                .setContentText(text)
                .setContentIntent(session.getSessionActivity())
                .setStyle(new MediaStyleNotificationHelper.MediaStyle(session))
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT);
        try {
            NotificationManagerCompat.from(context).notify(ID_SPEECH, card.build());
        } catch (SecurityException ignored) {
            // notification permission not granted
        }
    }

    void release() {
        NotificationManagerCompat.from(context).cancel(ID_SPEECH);
        session.release();
    }
}
