/*
 * Plays playlist tracks through a new MediaPlayer per track. onStartCommand turns the play, pause,
 * stop, previous and next actions into play, resume, pause and stop. play prepares asynchronously;
 * onPrepared starts playback, onCompletion moves on and onError counts failures. The static hooks
 * hand loaded playlists to the running instance on the main thread, and a pending request is used
 * there. Every state change is mirrored into the playlist and broadcast locally, and audio focus
 * loss pauses playback.
 */
package com.brabevik.djkhaled2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist through MediaPlayer: bundled files, files on a server and live
 * streams. Screens bind it and send it the play, pause, stop, previous and next actions; it tells
 * them of its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.brabevik.djkhaled2020.audio.action.";
    private static final String EXTRA_PREFIX = "com.brabevik.djkhaled2020.extra.";
    private static final String BROADCAST_PREFIX = "com.brabevik.djkhaled2020.broadcast.";

    /** The service that runs now, which the playlist manager's hooks hand new playlists to. */
    private static volatile AudioService instance;

    /** Failures in a row; playback stops once every track of the playlist failed. */
    int errorCount;
    /**
     * Changes only through setState, which also copies it into the playlist and broadcasts it.
     */
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next release. Position, duration, seek and resume all
     * check it.
     */
    private boolean prepared;
    /**
     * Read only when audio focus comes back.
     */
    private boolean autoResume;
    /**
     * Set only when a focus loss paused playback, so a pause by the user is never resumed
     * automatically.
     */
    private boolean pausedForFocusLoss;
    /**
     * Taken from each playlist set and written back to the playlist on change.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * Set when a play command names a playlist that is not loaded yet, and used by handToService
     * when that playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Playlist hooks may be called from any thread; posting to this handler runs the hand-over on
     * the main thread, where the start commands also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The field is cleared only if it still points here, so a newer instance that already
        // registered is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 means no index was given; play() replaces any invalid index.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Not the playlist held here: have it loaded, and play once it arrives.
                Playlist managed = Audio563285_PlaylistManager.getCurrentPlaylist();
                // The manager's current playlist is used at once when its id matches. Otherwise
                // the request is kept until a hook delivers that playlist.
                if (managed != null && playlistId.equals(managed.playlistId)) {
                    setPlaylist(managed);
                    play(index);
                } else {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                    if (loadIntent != null) {
                        try {
                            // Sending the load intent asks its owner to load the playlist; the
                            // answer comes back later through onPlaylistLoaded.
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // A cancelled load drops the pending request, so a later load does not
                            // start playback by surprise. Without a load intent the request stays
                            // pending.
                            pendingPlaylistId = null;
                        }
                    }
                }
            } else if (state == State.Paused && (index == -1 || playlist != null && playlist.isCurrentIndex(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            // With no playlist or an empty one, previous and next are ignored.
            if (playlist != null && playlist.getCount() > 0) {
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // A stopped service only moves the current track; the screens redraw on its state.
                if (state == State.Stopped) {
                    setState(State.Stopped);
                } else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    // -- Playlist hooks of the playlist manager --

    /** A loaded playlist replaces the same one in the running service, or plays a pending request. */
    static void onPlaylistLoaded(Playlist loaded) {
        handToService(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handToService(expanded);
    }

    private static void handToService(final Playlist newPlaylist) {
        final AudioService service = instance;
        // When no service is running, or the playlist is null, the hand-over is dropped.
        if (service == null || newPlaylist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A pending request wins: its saved index is played on the new playlist, and the
                // request is cleared first.
                if (newPlaylist.playlistId != null && newPlaylist.playlistId.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(newPlaylist);
                    service.play(index);
                } else if (newPlaylist.isSameAs(service.playlist)) {
                    newPlaylist.setCurrentIndex(service.playlist.getCurrentIndex());
                    newPlaylist.playerState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    // -- Playback --

    private void play(int index) {
        // Does nothing without tracks, so the state is left unchanged.
        if (playlist == null || playlist.getCount() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current track 3 plays track 3; with no current track it
            // plays track 0.
            index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released first, so its late callbacks fail the mp != player checks.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "music" and location "a.mp3" open "music/a.mp3"; with no
                // folder the location is opened as given.
                String path = folder == null || folder.isEmpty() ? currentItem.location : folder + "/" + currentItem.location;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once setDataSource has returned, while the player goes
                // on using the file.
                fd.close();
            } else {
                player.setDataSource(cachedPathOrLocation(currentItem.location));
            }
            // The screens get Preparing and the new title before preparation starts; Playing comes
            // later from onPrepared.
            setState(State.Preparing);
            sendNowPlayingText();
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure while setting up goes through onFailure, which may go on to the next
            // track.
            onFailure(e.toString());
        }
    }

    /** A downloaded copy of the track plays from the cache. */
    private String cachedPathOrLocation(String location) {
        // Only the map registered as "audio_cache.dat" is checked, with the track's location as
        // the key.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.isCached(location)) {
            String path = map.getPath(location);
            // Both the cached flag and an existing file are needed; a stale entry falls back to
            // the network location.
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return location;
    }

    private void resume() {
        // Before preparation, resume does nothing and the state stays as it was.
        if (player != null && prepared) {
            requestFocus();
            player.start();
            pausedForFocusLoss = false;
            setState(State.Playing);
        }
    }

    private void pause() {
        // Pausing works only from Playing; in any other state it is ignored.
        if (player != null && prepared && state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        pausedForFocusLoss = false;
        if (audioManager != null) {
            // Focus is given up only on stop, not on pause.
            audioManager.abandonAudioFocus(this);
        }
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void requestFocus() {
        if (audioManager != null) {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Focus is requested just before starting; the result of the request is not checked.
        requestFocus();
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // A track that plays to the end resets the run of failures.
        errorCount = 0;
        // When next() reports no further track, the service stops and gives up focus.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            onFailure("error " + what + ", " + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Reports the failure and goes on to the next track until every track has failed in a row. */
    private void onFailure(String reason) {
        // The count is checked before advancing. With three tracks that all fail, the first two
        // failures move on, and the third makes the count 3, which is not below 3, so playback
        // stops.
        errorCount++;
        releasePlayer();
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", "Unable to play " + currentItem.location + ": " + reason);
        if (playlist != null && errorCount < playlist.getCount() && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            broadcast(error);
            play(playlist.getCurrentIndex());
        } else {
            // Stopped first: the screens clear their title on a stop, and keep the error shown.
            setState(State.Stopped);
            broadcast(error);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A loss that allows ducking matches neither branch, and playback goes on unchanged.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            if (state == State.Playing) {
                pause();
                // The flag is set after pause(), so it is true only for pauses caused by focus
                // loss.
                pausedForFocusLoss = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // The flag is cleared whether or not the track resumes.
            if (pausedForFocusLoss && autoResume && state == State.Paused) {
                resume();
            }
            pausedForFocusLoss = false;
        }
    }

    // -- State for the screens --

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state so that whoever holds it can read it.
            playlist.playerState = newState;
        }
        Intent changed = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(changed);
    }

    private void sendNowPlayingText() {
        Intent changed = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(changed);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers' filters must include it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The repeat mode follows each new playlist; a null playlist keeps the last mode.
            repeatMode = playlist.repeatMode;
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            // The mode is stored both here and in the playlist so the two never differ.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is returned when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in milliseconds, -1 when unknown. */
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, -1 when unknown. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing from the network rather than from a bundled or downloaded file. */
    public boolean isStreaming() {
        // True when a non-asset track's location was not replaced by a cached file path.
        return currentItem != null && !currentItem.isAsset()
                && currentItem.location != null && currentItem.location.equals(cachedPathOrLocation(currentItem.location));
    }

    public String getNowPlayingText() {
        // Returns "" while stopped or before any track; otherwise the title, or the location when
        // the title is empty.
        if (currentItem == null || state == State.Stopped) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.location;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Seeking is ignored before preparation, and POSITION_CHANGED is sent only when a seek is
        // made.
        if (player != null && prepared) {
            player.seekTo(position);
            Intent changed = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(changed);
        }
    }

    public String getPlayAction() {
        // Each action is the shared prefix plus the command name, and these are the strings
        // onStartCommand compares against.
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
