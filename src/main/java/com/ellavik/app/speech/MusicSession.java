package com.ellavik.app.speech;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.OptIn;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaStyleNotificationHelper;

import com.ellavik.app.Lang;
import com.ellavik.app.MainActivity;
import com.ellavik.app.R;

/**
 * The media session and media-style notification for one player: title,
 * artist and current chapter on the lock screen and in the shade, with
 * previous and next handed to the {@link Host}.
 *
 * <p>{@link #tick()} refreshes it every two seconds, because a chapter can
 * change with the playback position while the player itself reports nothing.
 */
final class MusicSession {

  /**
   * Also the request code of this card's tap intent in open(), so each session needs its own id or
   * the cards share one intent and one route.
   */
  static final int ID_MUSIC = 0x5a5202;

  private static final int COLOR = 0xff7fd1ae;

  private static final long TICK_MS = 2000;

  /**
   * Differs from ID_MUSIC so both cards can be up at once and their tap intents stay apart.
   */
  static final int ID_BOOK = 0x5a5203;

  /**
   * Used by both channel() and renameChannel(); every card is posted to this channel.
   */
  private static final String CH_MUSIC = "music";

  @NonNull private final Context context;
  @NonNull private final Handler handler;
  @NonNull private final ExoPlayer exo;
  @NonNull private final Host host;

  /** Where a tap on this card lands. */
  @NonNull private final String route;

  /** This card's notification id. */
  private final int notifyId;
  @NonNull private final MediaSession session;

  /** What the card currently shows ({@code null} until first shown). */
  @Nullable private String shownTitle;
  @Nullable private String shownArtist;
  @Nullable private String shownChapter;
  @Nullable private String shownArt;

  /** {@code null} until first shown: the first notification always has to be issued. */
  @Nullable private Boolean shownPlaying;

  /**
   * One instance, so removeCallbacks in release() matches what postDelayed posted; a fresh method
   * reference there would not be removed.
   */
  private final Runnable tick = this::tick;

  /** What the player is playing, and how to move through it. */
  interface Host {
    /** The item's title. */
    @NonNull String title();

    /** Its artist, if it has one. */
    @Nullable default String artist() {
      return null;
    }

    /** The artwork URI, or null. */
    @Nullable String art();

    /** The chapter at {@code seconds} into the item, or null. */
    @Nullable String chapterAt(double seconds);

    /**
     * When true the card is taken down on the next refresh.
     */
    boolean idle();

    void next();

    void previous();
  }

  /**
   * Starts the two-second tick at once; it keeps re-posting itself until release().
   */
  MusicSession(
      @NonNull Context context,
      @NonNull Handler handler,
      @NonNull ExoPlayer exo,
      @NonNull Host host,
      @NonNull String sessionId,
      int notifyId,
      @NonNull String route) {
    this.context = context;
    this.handler = handler;
    this.exo = exo;
    this.host = host;
    this.notifyId = notifyId;
    this.route = route;

    /* The player as the session sees it: previous and next go to the host
     * instead of the playlist. */
    final var sessionPlayer =
        new ForwardingPlayer(exo) {
          @Override
          @NonNull @OptIn(markerClass = UnstableApi.class)
          public Player.Commands getAvailableCommands() {
            /* Always offer next and previous, so controllers draw the buttons
             * even with a single item in the playlist. */
            return super.getAvailableCommands().buildUpon()
                .addAll(
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .build();
          }

          /* Checked against the widened command set above rather than the
           * wrapped player's. */
          @Override
          @OptIn(markerClass = UnstableApi.class)
          public boolean isCommandAvailable(@Player.Command int command) {
            return getAvailableCommands().contains(command);
          }

          @Override
          public void seekToNext() {
            host.next();
          }

          @Override
          public void seekToNextMediaItem() {
            host.next();
          }

          @Override
          public void seekToPrevious() {
            host.previous();
          }

          @Override
          public void seekToPreviousMediaItem() {
            host.previous();
          }
        };
    this.session =
        new MediaSession.Builder(context, sessionPlayer)
            .setId(sessionId)
            /* Tapping the session opens the app at this player's route. */
            .setSessionActivity(open())
            .build();
    // Created before anything is posted, since from Android 8 a notification on a missing channel
    // is not shown.
    channel(context);
    // Play, pause and state changes refresh at once instead of waiting up to TICK_MS for the tick.
    exo.addListener(
        new Player.Listener() {
          @Override
          public void onIsPlayingChanged(boolean playing) {
            refresh();
          }

          @Override
          public void onPlaybackStateChanged(int playbackState) {
            refresh();
          }
        });
    handler.postDelayed(tick, TICK_MS);
  }

  /** The music player's session. */
  MusicSession(
      @NonNull Context context,
      @NonNull Handler handler,
      @NonNull ExoPlayer exo,
      @NonNull Host host) {
    this(context, handler, exo, host, "ellavik-music", ID_MUSIC, "/media");
  }

  /** Call together with the player and before it. */
  void release() {
    // The tick goes first, so a pending one cannot post the card again after it is cancelled.
    handler.removeCallbacks(tick);
    cancel();
    session.release();
  }

  private void tick() {
    refresh();
    handler.postDelayed(tick, TICK_MS);
  }

  private void refresh() {
    /* Nothing to show: take the card down if one is up. */
    if (host.idle() || exo.getCurrentMediaItem() == null) {
      // shownPlaying is null only while no card is up, so cancel() runs once per take-down.
      if (shownPlaying != null) cancel();
      return;
    }

    final var title = host.title();
    final var artist = MusicNames.clean(host.artist());
    // Milliseconds to seconds: 90 500 ms asks for the chapter at 90.5.
    final var chapter = MusicNames.clean(host.chapterAt(exo.getCurrentPosition() / 1000.0));
    // Play-when-ready rather than is-playing, so a stall while buffering still counts as playing
    // and the card stays ongoing.
    final var playing = exo.getPlayWhenReady();
    final var art = host.art();

    // The play state is left out here; it is compared on its own below, so play and pause alone
    // re-post without rewriting the item.
    final var changed =
        !eq(title, shownTitle)
            || !eq(artist, shownArtist)
            || !eq(chapter, shownChapter)
            || !eq(art, shownArt);

    if (changed) {
      /* Controllers read the current item's metadata, so it is written there. */
      final var item = exo.getCurrentMediaItem();

      /* Artist and chapter on one line, for artist and subtitle alike. */
      final var line = MusicNames.artistLine(artist, chapter);
      final var meta =
          new MediaMetadata.Builder()
              .setTitle(title)
              .setDisplayTitle(title)
              .setArtist(line)
              .setSubtitle(line)
              .setDescription(MusicNames.thirdLine(artist, chapter))
              .setArtworkUri(art == null ? null : Uri.parse(art))
              .build();

      try {
          // The shown fields below are updated even when this throws, so a failing replace is not
          // retried on every tick.
          exo.replaceMediaItem(exo.getCurrentMediaItemIndex(), item.buildUpon().setMediaMetadata(meta).build());
      } catch (final RuntimeException ignored) {
          /* the item's metadata stays as it was */
      }

      shownTitle = title;
      shownArtist = artist;
      shownChapter = chapter;
      shownArt = art;
    }

    /* Re-post only when what is shown or the play state changed. */
    if (!changed && shownPlaying != null && shownPlaying == playing) return;
    // Recorded before posting, so a post refused for lack of permission is not retried until
    // something shown or the play state changes.
    shownPlaying = playing;
    post(title, MusicNames.artistLine(artist, chapter), playing);
  }

  private static boolean eq(@Nullable String a, @Nullable String b) {
    // Two nulls count as equal.
    return a == null ? b == null : a.equals(b);
  }

  /** Opens the app at this player's route. */
  @NonNull
  private PendingIntent open() {
    final var tap =
        new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .setAction("com.ellavik.app.OPEN_THREAD")
            .putExtra("route", route);
    // Intents that differ only in extras are matched as one, so the request code is what keeps
    // each card's route apart.
    return PendingIntent.getActivity(
        context, notifyId, tap, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * A null title falls back to the generic music title; an empty subtitle leaves the second line
   * off.
   */
  private void post(@Nullable String title, @NonNull String subtitle, boolean playing) {
    final var card =
        new NotificationCompat.Builder(context, CH_MUSIC)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(COLOR)
            .setContentTitle(title == null ? Lang.str(context, R.string.music_title) : title)
            .setContentText(subtitle.isEmpty() ? null : subtitle)
            .setContentIntent(open())
            .setStyle(new MediaStyleNotificationHelper.MediaStyle(session))
            /* Cannot be swiped away while playing. */
            .setOngoing(playing)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .build();
    try {
      NotificationManagerCompat.from(context).notify(notifyId, card);
    } catch (final SecurityException ignored) {
      /* notification permission not granted */
    }
  }

  private void cancel() {
    // With everything cleared, the next refresh treats all as changed and posts a fresh card.
    shownPlaying = null;
    shownTitle = null;
    shownArtist = null;
    shownChapter = null;
    shownArt = null;
    NotificationManagerCompat.from(context).cancel(notifyId);
  }

  private static void channel(@NonNull Context context) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final var manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    /* Low importance: no sound for a card that is re-posted as it changes. */
    final var channel =
        new NotificationChannel(
            CH_MUSIC, Lang.str(context, R.string.channel_music), NotificationManager.IMPORTANCE_LOW);
    channel.setDescription(Lang.str(context, R.string.channel_music_about));
    channel.setShowBadge(false);
    // For an existing id this updates the name and description, which is what renameChannel relies
    // on.
    manager.createNotificationChannel(channel);
  }

  /**
   * Re-creates the channel, if it already exists, so that its name and
   * description follow the current language.
   */
  static void renameChannel(@NonNull Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final var manager = context.getSystemService(NotificationManager.class);
    // Only when it exists, so a language change does not create the channel before any session
    // has.
    if (manager != null && manager.getNotificationChannel(CH_MUSIC) != null) channel(context);
  }
}
