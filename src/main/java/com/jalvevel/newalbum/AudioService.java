package com.jalvevel.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist on the platform MediaPlayer.
 * Screens bind it to read its state and send it play, pause, stop, next and prev intents; it
 * reports every change by local broadcast. It stays in the foreground while a track is playing,
 * so playback goes on after the screen is left.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, so the playlist manager can hand a loaded playlist over from its
     * worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Main looper, so hand-overs from the worker thread run on the thread that also runs
     * onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager localBroadcast;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int duration = -1;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * The track to play once the playlist this service waits for is handed over. Only used while
     * autoStart is set; clients reset both when they take over the player.
     */
    int startIndex;
    private boolean autoStart;
    private String waitingPlaylistId;

    String getPlayAction() {
        return "com.jalvevel.newalbum.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.jalvevel.newalbum.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.jalvevel.newalbum.audio.action.STOP";
    }

    String getNextAction() {
        return "com.jalvevel.newalbum.audio.action.NEXT";
    }

    String getPrevAction() {
        return "com.jalvevel.newalbum.audio.action.PREV";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    // The modes live on the playlist, which advance() reads; the field covers the time before one
    // is set.
    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or missing title falls back to the file name.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.name;
    }

    /** The track's length in milliseconds, or -1 until it is prepared. */
    int getDuration() {
        return duration;
    }

    /** The play position in milliseconds, or -1 when no prepared track is loaded. */
    int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a remote file or a live stream plays from its address. */
    boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.isRemote();
    }

    void seekTo(int position) {
        // Seeking needs a prepared player; while Preparing or Stopped the request is dropped and
        // nothing is broadcast.
        if (player != null && (isPlaying() || isPaused())) {
            player.seekTo(position);
            Intent intent = new Intent("com.jalvevel.newalbum.broadcast.POSITION_CHANGED");
            intent.putExtra("com.jalvevel.newalbum.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * A loaded and an expanded playlist go through the same check in playLoadedPlaylist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // Called on the playlist manager's worker thread, so the hand-over runs on the main thread.
    private static void handOver(final Playlist loaded) {
        // Read once into a local, since onDestroy may clear the field at any time.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoadedPlaylist(loaded);
                }
            });
        }
    }

    // Taken only when it is the list a play request waits for and it holds the requested track.
    private void playLoadedPlaylist(Playlist loaded) {
        if (autoStart && waitingPlaylistId != null && waitingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(startIndex)) {
            // Cleared before playing, so a later hand-over of the same list does not restart the
            // track.
            autoStart = false;
            waitingPlaylistId = null;
            setPlaylist(loaded);
            play(startIndex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy, so playlists that arrive with no running service are dropped.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra("com.jalvevel.newalbum.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.jalvevel.newalbum.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // A request for another playlist (download and play): that list is loaded first
                // and the track plays when the manager hands it over.
                waitingPlaylistId = playlistId;
                startIndex = index;
                autoStart = true;
                // Without a load intent the request stays pending until a matching list is handed
                // over.
                PendingIntent loadIntent = intent.getParcelableExtra(
                        "com.jalvevel.newalbum.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // A cancelled PendingIntent is ignored; the request then waits for a list
                        // handed over by other means.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
            } else if (playlist != null) {
                // The play button sends the list's current index, -1 before any track was chosen.
                if (index < 0) {
                    index = 0;
                }
                // The paused track resumes; any other request starts the track from its start.
                if (isPaused() && AudioItem.isSameItem(currentItem, playlist.getItemAt(index))) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // Pause is ignored unless playing, so a pause while Preparing is lost and the track
            // still starts once prepared.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // -1 means there is no track to go to; the current track then plays on.
                int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (index != -1) {
                    play(index);
                }
            }
        }
        // Not restarted by the system if the process is killed, so playback does not resume by
        // itself.
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the track at index: a local track from the assets (the playlist's folder
     * and its url), a remote or live one from its address. onPrepared starts it.
     */
    private void play(int index) {
        // An invalid index is ignored and the current track plays on.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Only one player exists at a time; releasing the old one also stops its callbacks.
        releasePlayer();
        // Set before the broadcasts, so receivers that read the playlist see the new index.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItemAt(index);
        duration = -1;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.jalvevel.newalbum.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.jalvevel.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.jalvevel.newalbum.extra.NOW_PLAYING_TEXT", getTitle());
        broadcast(textIntent);
        try {
            if (currentItem.isLocal()) {
                String folder = playlist.folder;
                // E.g. folder "music" and url "a.mp3" give "music/a.mp3"; an empty folder gives
                // "a.mp3".
                String path = folder == null || folder.length() == 0
                        ? currentItem.url : folder + "/" + currentItem.url;
                // openFd needs the asset stored uncompressed in the APK; a compressed one throws
                // an IOException, which ends in onError.
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has taken what it needs from the descriptor, so it can be closed
                // here.
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // Returns at once; onPrepared or onError follows on the main thread, where the player
            // was made.
            player.prepareAsync();
        } catch (IOException e) {
            // Handled like the player's own errors: stop, then an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    // The service ends once no screen is bound to it any more.
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the Playing state is broadcast, so its receivers can read the length.
        duration = mp.getDuration();
        mp.start();
        setState(PlaybackState.Playing);
        // Called for each track, which replaces the notification with the new title.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * At a track's end the playlist picks the next one as its repeat mode says: the same track
     * under ONE_TRACK, the next with wrapping under ALL_TRACKS; with repeat off playback stops
     * after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist there is no next track, so playback stops.
        int index = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (index != -1) {
            play(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Sent after the Stopped state, so the screen shows the message in place of the title.
        Intent intent = new Intent("com.jalvevel.newalbum.broadcast.ERROR");
        intent.putExtra("com.jalvevel.newalbum.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, getTitle(), what, extra));
        broadcast(intent);
        // True marks the error as handled, so the player does not call onCompletion after it.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.jalvevel.newalbum.broadcast.STATE_CHANGED");
        intent.putExtra("com.jalvevel.newalbum.extra.STATE", newState.name());
        // Sent as an ordinal, so receivers must read it against the same PlayerType order.
        intent.putExtra("com.jalvevel.newalbum.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.sendBroadcast(intent);
    }

    /** The playing track's title; a tap opens the album screen. */
    private Notification buildNotification() {
        // Channels exist only from API 26; creating one again with the same id does not add a
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
        Intent intent = new Intent(this, Audio618265.class);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), "audio_player")
                .setContentTitle(getTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))
                .setOngoing(true)
                .build();
    }
}
