package com.brabevik.djkhaled2020;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio563285 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackMenuListener
{
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;
    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, onPrepareDialog scrolls back to it after setting the description, and each
     * new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold what the track info dialog shows. The lookup callbacks fill them
     * together, they survive recreation through the saved instance state, and an empty or null
     * value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up while the progress dialog is open. A non-null value
     * means a lookup is in progress, and onCreate then passes a max age of 0 to the playlist load.
     * It is cleared when the lookup succeeds, fails or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task currently fetching track info. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    BlinkTimer pendingTask;
    /**
     * Location of the live stream whose last statistics lookup came back empty. onPrepareDialog
     * skips the network request for this one location and shows empty statistics directly. The
     * value is saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Track list view; onCreate sets it, and many methods get the TrackAdapter from it to redraw
     * rows after a state change.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog should be visible. onPrepareDialog fills the dialog only
     * when this is set, and both the OK and the cancel handler clear it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    /**
     * Sound type waiting on a permission grant, as one of the ringtone, notification or alarm
     * group IDs, paired with pendingTrackIndex below. A value of -1 in either field means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position for the pending sound action. It is set together with pendingRequestCode and
     * reset together with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text pushed to the track title. It is saved in the instance state and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private Playlist playlist;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Bound playback service. onServiceConnected sets it and onDestroy nulls it, and it is null
     * until the first bind completes, so every use checks it first.
     */
    private AudioService audioService;
    private Toast toast = null;
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;
    /**
     * Bound cache service. It is null until cacheConnection connects and again after onStop
     * unbinds; while it is null, download and delete actions start AudioCacheService with intents
     * instead.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheController;
    private boolean cacheBound;
    /**
     * Tint for the playback icons and the time and title text. applyThemeColors recomputes it from
     * the toolbar theme or from a swatch colour.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Tint used for the shuffle and repeat indicators in their default state. applyThemeColors
     * derives it from iconColor.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when neither is set, and onStop unbinds when either is set, so a
     * bind that is still pending is released too.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Decide which sound and share entries the track context menu offers. onContextItemSelected
     * checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = false;
    /**
     * autoPlayPending asks for track 0 to start once both a playlist and the service exist, and
     * onCreate resets it to false. retainingInstance is set while a non-configuration instance is
     * retained and cleared again in onPause.
     */
    private boolean autoPlayPending, retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareVisible = false;
    /**
     * True when the playlist manager service loads, expands and saves the playlist. False when
     * onCreate builds the playlist inline from the track string arrays.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each blinker tick, so the elapsed-time label alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Handler created with the activity. Lookup callbacks post through it so that dialog changes
     * and field updates happen on the thread that owns the views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Blinks the elapsed-time label while playback is paused. startBlinking schedules this
     * runnable, and resetBlink stops it and makes the label visible again.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Visibility is applied before the flag flips. Because blinkVisible starts false,
                // the first tick hides the label and the second shows it again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by
     * whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and the
     * service, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Receives the playback service, syncs the service's playlist with this screen's, runs any
     * pending auto-play and refreshes the shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            // The binder carries a reference to the service, and the cast assumes the bound
            // service is an AudioService. The null checks below cover a reference that yields
            // nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so the seek bar, times
            // and buttons match the service as it is on arrival.
            updatePlaybackUi();
            // A service already paused on this playlist sends no new state broadcast, so the blink
            // is started here.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                startBlinking();
            if (playlist != null && audioService != null)
            {
                Playlist targetPlaylist = audioService.getPlaylist();
                // A service without tracks takes this playlist as is, with its error count cleared
                // and auto-resume turned off.
                if (targetPlaylist == null || targetPlaylist.getCount() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(targetPlaylist))
                {
                    playlist = targetPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    TrackAdapter trackAdapter = (TrackAdapter)recycler.getAdapter();
                    if (trackAdapter != null)
                        trackAdapter.setPlaylist(targetPlaylist);
                }
                // An explicit auto-play index is served before the play-first-track request. Both
                // flags are cleared here so that refreshPlaylistView does not start playback a
                // second time.
                if (autoPlayIndex >= 0)
                {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the saved modes, so they are refreshed even when no playlist was
            // present.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the bound flag changes here; the audioService reference is kept until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, switches the cache service to the shared audio_cache.dat cache, asks
     * AudioCacheLoader to merge this screen's own cache file into it, and starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            // A cache loaded under another non-empty name is registered and saved before the
            // switch with false. An empty name switches with true, and with no cache map at all
            // the switch passes false.
            if (cacheService.cacheMap != null)
            {
                // The else below belongs to the inner if, so nothing happens when audio_cache.dat
                // is already the current cache.
                if (!"audio_cache.dat".equals(cacheService.currentCacheName))
                    if (cacheService.currentCacheName != null && cacheService.currentCacheName.length() > 0)
                    {
                        AudioCacheService.registerCache(cacheService.currentCacheName, cacheService.cacheMap);
                        cacheService.saveCache(cacheService.currentCacheName);
                        cacheService.switchCache("audio_cache.dat", false);
                    } else
                        cacheService.switchCache("audio_cache.dat", true);
            } else
                cacheService.switchCache("audio_cache.dat", false);
            // The merge is requested only when Audio563285_cache.dat is not marked as not found
            // and is not the current cache. MERGE_AND_DELETE is passed as true to the loader.
            if (!AudioCacheService.isMarkedNotFound(cacheService, "Audio563285_cache.dat") && !"Audio563285_cache.dat".equals(cacheService.currentCacheName))
            {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", "Audio563285_cache.dat");
                intent.putExtra("com.brabevik.djkhaled2020.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The sync also needs a playlist. When none is loaded yet, startCacheSync does
            // nothing, and refreshPlaylistView starts the sync later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            // The cache reference is kept until onStop, which nulls cacheService after unbinding.
            cacheController = null;
        }
    };
    /**
     * Only one sync runs at a time. A new one starts only when this is null or finished, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Moves the seek bar and elapsed-time label once per second. It reposts itself only while the
     * service reports isPlaying, so a pause or stop ends the loop after its next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int currentPosition = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is known. The bar still gets -1,
                // which ProgressBar clamps to its minimum, and the label reads 0:00.
                if (currentPosition != -1)
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else
                {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio563285.this.progressUpdater, 1000L);
            }
        }
    };
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Resolves the repeat mode from the saved preference first, then the playlist, then the
     * service, with OFF as the last default. loadSavedRepeatMode turns a missing preference into
     * OFF, so the playlist and service branches are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode persistedRepeatMode = Playlist.RepeatMode.OFF;
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode != null)
            persistedRepeatMode = repeatMode;
        else if (this.playlist != null)
            persistedRepeatMode = this.playlist.repeatMode;
        else if (this.audioService != null)
            persistedRepeatMode = this.audioService.getRepeatMode();
        return persistedRepeatMode;
    }
    /**
     * Resolves the shuffle mode in the same order as getRepeatMode: saved preference, then
     * playlist, then service, then SEQUENTIAL. A missing preference already reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode persistedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode != null)
            persistedShuffleMode = shuffleMode;
        else if (this.playlist != null)
            persistedShuffleMode = this.playlist.shuffleMode;
        else if (this.audioService != null)
            persistedShuffleMode = this.audioService.getShuffleMode();
        return persistedShuffleMode;
    }
    /**
     * String resource of the source name used in the fallback share text. onCreate resolves it
     * when it is still -1.
     */
    int sourceNameRes = -1;
    /**
     * Builds the context menu of the track at the given playlist position.
     * 
     * @param menu
     *            The context menu.
     * @param index
     *            The track position within the playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int index)
    {
        // Each item ID carries the track position, so onContextItemSelected can read it back with
        // getItemId, while the group ID selects the action. An invalid index or a missing playlist
        // leaves the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(index))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also requires a phone radio, as reported by hasTelephony.
            if (this.ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Group IDs of the context menu actions. onContextItemSelected switches on them, and the
     * ringtone, notification and alarm values are also used as permission request codes.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * The download, cancel, play, pause, stop, rewind and delete cases in onContextItemSelected
     * use these group IDs and the literal values 13 to 19.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    /**
     * IDs passed to showDialog. The progress dialog starts the lookup in onPrepareDialog, and the
     * info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Called when an item in the track context menu is selected.
     * 
     * @param item
     *            The menu item.
     * @return The return value from the default Activity implementation of the
     *         method, or true if the method was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item ID is the track position written by onCreateTrackMenu. -1 belongs to no track,
        // so such items go to the default handling.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId)
        {
        // Track info is requested through the progress dialog: onPrepareDialog for that ID reads
        // pendingTrackInfoItem and starts the lookup.
        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case CONTEXT_MENU_GROUP_RINGTONE:
            if (this.ringtoneEnabled)
            {
                // Setting a system sound first needs the write-settings permission, which
                // canWriteSettings treats as granted below API 23. Without it the user is asked
                // first, and the action resumes in onActivityResult.
                if (canWriteSettings())
                    setAsSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
            }
            break;
        case CONTEXT_MENU_GROUP_NOTIFICATION:
            // The notification and alarm cases follow the same permission path as the ringtone
            // case, each guarded by its own enable flag.
            if (this.notificationEnabled)
                if (canWriteSettings())
                    setAsSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
            break;
        case CONTEXT_MENU_GROUP_ALARM:
            if (this.alarmEnabled)
                if (canWriteSettings())
                    setAsSoundWithPermission(CONTEXT_MENU_GROUP_ALARM, position);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
            break;
        case CONTEXT_MENU_GROUP_SHARE:
            if (this.shareEnabled)
            {
                // A missing item or a missing playlist shows a toast and leaves shareIntent null,
                // so no chooser opens.
                Intent shareIntent = null;
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String text = buildNowPlayingText(audioItem);
                        // When the built text is empty, the text falls back to the source name.
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, Utils.getSourceName(this, this.sourceNameRes));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        // Builds a PLAY intent for AudioService with this position and the playlist's ID, wraps it
        // and a playlist-load intent in PendingIntents, and passes them to the download so
        // playback can be started from there. Live streams and items that are not downloadable are
        // skipped.
        case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // Each PendingIntent gets its own request code from RequestCodeGenerator, so
                    // the load and play intents do not replace each other.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.brabevik.djkhaled2020.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    // The key prefix and a pending load of Audio563285_playlist.json go along with
                    // the play intent for the receiving side.
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYLIST_MANAGER_PREFIX", Audio563285_PlaylistManager.getKeyPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.brabevik.djkhaled2020.extra.TITLE", title);
                    Intent loadIntent = Audio563285_PlaylistManager.buildLoadIntent(this, "Audio563285_playlist.json");
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null)
                    {
                        // With the cache service bound, the download goes straight to it.
                        // Otherwise an intent starts AudioCacheService with the same source, the
                        // autoplay flag and the pending intent.
                        if (this.cacheService != null)
                            this.cacheService.startDownload(audioItem.location, false, true, autoplayIntent);
                        else
                        {
                            Intent downloadIntent = new Intent("com.brabevik.djkhaled2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", audioItem.location);
                            downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        // Record stats
                        getEventKey();
                        getActivityTitleForAnalytics();
                    } else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case CONTEXT_MENU_GROUP_DOWNLOAD:
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                // A plain download applies the same downloadable and not-live checks but sets
                // AUTOPLAY to false, or uses requestDownload when the service is bound.
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (this.cacheService == null)
                    {
                        Intent downloadIntent = new Intent("com.brabevik.djkhaled2020.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", audioItem.location);
                        downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else
                        this.cacheService.requestDownload(audioItem.location);
                }
            }
            break;
        case 13:
            // Cancel a queued or running download
            if (this.playlist != null && this.cacheService != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    AudioCacheService service = this.cacheService;
                    String fromUri = audioItem.location;
                    // Only queued or downloading items get a cancel. The intent goes to
                    // FileDownloader with the source, the current time and the current cache file
                    // name.
                    if (service.cacheMap != null && fromUri != null && fromUri.length() > 0)
                    {
                        CacheItem.CacheState cacheState = service.cacheMap.getState(fromUri);
                        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                        {
                            Intent cancelIntent = new Intent("com.brabevik.djkhaled2020.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
                            cancelIntent.putExtra("com.brabevik.djkhaled2020.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.brabevik.djkhaled2020.extra.AUDIO_CACHE_FILENAME", service.currentCacheName);
                            service.startService(cancelIntent);
                        }
                    }
                }
            }
            break;
        // Groups 14 and 15 both start playback at the chosen position.
        case 14:
        case 15:
            playTrackAt(position);
            // Record stats
            getEventKey();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause the current track
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
            {
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. The error count and auto-resume are cleared before the
                // intent is sent.
                this.audioService.errorCount = 0;
                this.audioService.setAutoResume(false);
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 17:
            // Stop the current track
            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
            {
                this.audioService.errorCount = 0;
                this.audioService.setAutoResume(false);
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
        case 18:
            // Rewind the track to the start
            if (this.audioService != null && this.playlist != null)
            {
                // For the track the service is on, it seeks to 0 and the cached resume position is
                // cleared as well. For any other track only the cached position is cleared, and
                // without a cache service nothing changes.
                boolean changed = false;
                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
                {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoResume(false);
                    this.audioService.seekTo(0);
                    if (this.cacheService != null)
                        this.cacheService.setPlaybackPosition(this.playlist.getTrackKey(position), 0);
                    changed = true;
                } else if (this.cacheService != null)
                {
                    this.cacheService.setPlaybackPosition(this.playlist.getTrackKey(position), 0);
                    changed = true;
                }
                // Any change redraws every row, so the rows show the cleared position.
                if (changed)
                {
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            // Delete the cached file
            if (this.playlist != null)
            {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null)
                {
                    // Without a bound cache service, the delete goes out as an intent to
                    // AudioCacheService. Otherwise deleteItem is called directly.
                    if (this.cacheService == null)
                    {
                        Intent deleteIntent = new Intent("com.brabevik.djkhaled2020.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", audioItem.location);
                        startService(deleteIntent);
                    } else
                        this.cacheService.deleteItem(audioItem.location);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every known group returns true, even when its checks failed and nothing was done.
        return true;
    }
    /**
     * Creates the track info and the progress dialogs.
     * 
     * @param id
     *            The dialog ID.
     * @return The specified dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
            // can reach its text and scroll views.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.track_info_dialog_title);
            dialog = dialogBuilder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(final DialogInterface dialog, int which)
                {
                    // Both ways of dismissing the dialog clear showingTrackInfo, so a later
                    // recreation does not show it again.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling has an effect only while a lookup task exists: the task is cancelled, the
            // item is forgotten, and the dialog is removed so the next request builds a new one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(final DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    /**
     * Prepares the track info dialog, or starts fetching the track info.
     * 
     * @param id
     *            The dialog ID.
     * @param dialog
     *            The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Managed dialogs are prepared on every showDialog and again after recreation. For that
        // reason the info sections are reset each time, and a restored pendingTrackInfoItem starts
        // its lookup again here.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while the dialog should be showing and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // Title
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));

                // Artist
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream statistics, description)
                // shows or hides its heading, divider and text together, so an empty heading is
                // never left behind.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out; scrolling before layout would have no content height to move
                        // through.
                        final ScrollView s;
                        if ((s = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview)) != null)
                            s.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    s.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item;
            // A pending item starts a lookup. With no pending item, the progress dialog is just
            // removed in a posted runnable.
            if ((item = this.pendingTrackInfoItem) != null)
                if (item.type.isLiveStream())
                {
                    // Skip the lookup for a location known to return bad HTML
                    if (isNewHtml(item.location))
                    {
                        this.pendingTrackInfoItem = item;
                        // Both listener paths end in showTrackInfo. The error path passes empty
                        // statistics, which makes showTrackInfo record the location in
                        // lastBadHtml.
                        MetadataTask metadataTask = new MetadataTask(new ShoutcastListener()
                        {
                            @Override
                            public void onStats(final ShoutcastStats stats)
                            {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final Exception e)
                            {
                                showTrackInfo(item, ShoutcastStats.empty());
                            }
                        });
                        // The task is stored so that cancelling the progress dialog or onDestroy
                        // can stop it.
                        this.pendingTask = metadataTask;
                        metadataTask.execute(item.location);
                    } else
                        showTrackInfo(item, ShoutcastStats.empty());
                } else
                {
                    this.pendingTrackInfoItem = item;
                    // Success and failure both clear the pending state, then close the progress
                    // dialog and open the info dialog on the UI thread. A failure falls back to
                    // the item's own title and description and leaves the other fields empty.
                    TagReader.TagReaderListener onStatsListener = new TagReader.TagReaderListener()
                    {
                        @Override
                        public void onStats(final TagReader.Tags id3Tags)
                        {
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // Each tag getter takes the item along with the tag data.
                                        trackInfoTitle = id3Tags.getTitle(item);
                                        trackInfoAlbum = id3Tags.getAlbum(item);
                                        trackInfoArtist = id3Tags.getArtist(item);
                                        trackInfoYear = id3Tags.getYear(item);
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = id3Tags.getComments(item);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }

                        @Override
                        public void onError(final Exception e)
                        {
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    };
                    // Assets are opened relative to the playlist folder when it is set. For
                    // example, folder music and file a.mp3 give music/a.mp3, and an empty or null
                    // folder uses a.mp3 alone.
                    if (item.isAsset())
                    {
                        AssetTask assetTask = new AssetTask(onStatsListener);
                        this.pendingTask = assetTask;
                        try
                        {
                            final String fileName = item.location;
                            final String folder = playlist.folder;
                            String fullPath = (folder == null || "".equals(folder)) ? fileName : (folder + "/" + fileName);
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullPath);
                            assetTask.execute(assetFileDescriptor);
                        } catch (final IOException ex)
                        {
                            // An asset that cannot be opened takes the same fallback as a failed
                            // tag read: item title and description only.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                        }
                    } else
                    {
                        // Any track that is neither a live stream nor an asset is read remotely by
                        // its location.
                        RemoteTask remoteTask = new RemoteTask(onStatsListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(item.location);
                    }
                }
            else if (this.uiHandler != null)
                this.uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
        }
    }
    /**
     * Initialize the contents of the Activity's standard options menu.
     * 
     * @param menu
     *            The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return
     *         false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu is inflated fresh each time, so the share and refresh items are removed or kept
        // again on every call.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is pinned to the action bar with its own icon.
        if (this.shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // Only manager-built playlists get a refresh item. The item is kept so expandRefreshAction
        // can animate it, and a refresh requested before the menu existed is applied now through
        // startProgressPending.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressPending)
                this.expandRefreshAction();
        } else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Checks the current shuffle and repeat modes in the options menu.
     * 
     * @param menu
     *            The options menu as last shown or first initialized by
     *            onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed; if you return
     *         false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the shuffle submenu entry that matches the resolved mode; any mode other than
        // SEQUENTIAL checks the on entry.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                final MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // ONE_TRACK checks the single entry and ALL_TRACKS the all entry; OFF and any
                // other value check the off entry.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOption = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    repeatOption = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatOption = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                final MenuItem checkedRepeatItem = repeatMenu.findItem(repeatOption);
                if (checkedRepeatItem != null)
                    checkedRepeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Handles the options menu items.
     * 
     * @param item
     *            The menu item that was selected.
     * @return Return false to allow normal menu processing to proceed, true to
     *         consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle items apply their mode but leave handled false, so the superclass also gets
        // them. The repeat items count as handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            // goto_current_track only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (this.audioService != null)
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            handled = true;
            break;
        case R.id.share:
        {
            // Share text prefers the service: its now-playing text unless it equals no_track,
            // followed by the current item's location when that item is shareable. Without a
            // prepared service it uses the playlist's current item, and last of all the source
            // name.
            String title = "";
            if (this.audioService != null && this.audioService.isPrepared())
            {
                String nowTitle = this.audioService.getNowPlayingText();
                if (nowTitle != null && nowTitle.length() > 0 && !nowTitle.equals(getString(R.string.no_track)))
                    title = getString(R.string.listening_to, nowTitle);
                final AudioItem itemInfo;
                if ((itemInfo = this.audioService.getCurrentItem()) != null && itemInfo.isShareable())
                    title = ((title.length() > 0 ? (title + " ") : title) + itemInfo.location);
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                title = buildNowPlayingText(this.playlist.getCurrentItem());
            if (title.length() == 0)
                title = getString(R.string.listening_to, Utils.getSourceName(this, this.sourceNameRes));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.refresh:
            // The scroll position is saved before re-expanding, so refreshPlaylistView can restore
            // it when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            // Record stats
            getEventKey();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Refresh action menu item.
     */
    private MenuItem refreshMenuItem;
    /**
     * The activity initialization method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every receiver in this class is registered on this local broadcast manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio563285_activity_title);

        // Inflate the player controls
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the player controls layout. With NO_ID, the inflated root keeps
        // the ID from its own layout instead of taking one from the stub.
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Playback button listeners
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        // Each control button routes its clicks to onClick, which tells them apart by view ID.
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Playlist setting shortcuts
        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // Populate the list
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView avoid relayout of itself when only the adapter
        // contents change.
        recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(this.layoutManager);

        // Determine the source's string
        if (sourceNameRes == -1)
            sourceNameRes = Utils.getSourceNameRes(this);

        // Restore variables
        boolean gettingTrackInfo = false;
        // Restores the info dialog state, the refresh progress flags and the expandable flag. A
        // restored status text goes straight to the title view. The key LastBad7Html must match
        // the one used in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null)
                gettingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            this.startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startIntent;
        if ((startIntent = getIntent()) != null)
        {
            // AutoPlayTrack is -1 when the extra is absent, which leaves auto-play off.
            this.autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        this.autoPlayPending = false;

        // Get the Playlist
        if (!Audio563285_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // A saved playlist may be up to a day old: 86,400,000 ms = 24 × 60 × 60 × 1000.
                // While the track info dialog is showing or a lookup is pending, a max age of 0 is
                // passed instead.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else
            {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio563285/playlist_0";
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                Resources resources = getResources();
                String[] locations = resources.getStringArray(R.array.Audio563285_track_files);
                String[] titles = resources.getStringArray(R.array.Audio563285_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio563285_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio563285_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.STARTED;
                boolean cancelled = false;
                // All four arrays must be present and equally long. Otherwise the expander gets no
                // items but still finishes with a timestamp.
                if (locations != null && titles != null && descriptions != null && trackTypes != null && locations.length == titles.length && locations.length == descriptions.length && locations.length == trackTypes.length)
                {
                    expander.items = new ArrayList<>(locations.length);
                    int nLocations = locations.length;
                    for (int i = 0; i < nLocations; i++)
                    {
                        // A CANCELLED state stops the build and leaves the expander without a
                        // FINISHED state or timestamp.
                        if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }
                        String fileName = locations[i];
                        // valueOf throws IllegalArgumentException for a type string that matches
                        // no AudioItem.Type constant.
                        AudioItem.Type trackType = AudioItem.Type.valueOf(trackTypes[i]);
                        final AudioItem.Builder audioItemBuilder = new AudioItem.Builder();
                        audioItemBuilder.fileName = fileName;
                        audioItemBuilder.title = titles[i];
                        audioItemBuilder.description = descriptions[i];
                        audioItemBuilder.type = trackType;
                        AudioItem audio = audioItemBuilder.build();
                        expander.items.add(audio);
                    }
                }
                if (!cancelled)
                {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.FINISHED;
                }
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The inline playlist starts with the resolved saved modes and the activity class
                // name as its ID.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                // This path has no manager broadcast to wait for, so the list is filled right
                // away.
                refreshPlaylistView();
            }
        } else
        {
            // With the manager busy, a fresh start recomputes the expandable flag and a running
            // expansion shows the refresh progress. The finished result then arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null)
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this);
            if (Audio563285_PlaylistManager.isExpanding(this))
                expandRefreshAction();
        }

        // Let the user raise or lower the volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once at creation.
        if (display != null)
            this.displayRotation = display.getRotation();

        // -1 means no swatch, so the icon colour is taken from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Invoked when the activity may be temporarily destroyed, save the instance
     * state here.
     * 
     * @param outState
     *            Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a lookup in progress stores its item, so a missing key on restore means no lookup
        // was running.
        if (this.pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is absent and onCreate reads 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Turns stream statistics into the info dialog's fields on the UI thread. The title gets the
     * current song appended after a blank line, and a block lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Empty statistics leave that block empty.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        this.pendingTask = null;
        this.pendingTrackInfoItem = null;
        if (this.uiHandler != null)
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String metadata = "";
                    trackInfoTitle = item.title;

                    // ShoutcastStats.empty() is compared by reference, both here and in the check
                    // that records lastBadHtml.
                    if (stats != null && stats != ShoutcastStats.empty())
                    {
                        final String delim = System.getProperty("line.separator");
                        final StringBuilder sBuilder = new StringBuilder();
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = (trackInfoTitle + delim + delim + stats.getSongTitle());
                        // A status of 0 counts as offline; any other value counts as online.
                        sBuilder.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sBuilder.append(delim).append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        sBuilder.append(delim).append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        sBuilder.append(delim).append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        sBuilder.append(delim).append(getString(R.string.metadata_bitrate, stats.bitrate));
                        metadata = sBuilder.toString();
                    }
                    trackInfoShoutcast = metadata;

                    // Standard track info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Display the dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A failed lookup marks the location, so the next request skips it
                    if (stats == ShoutcastStats.empty() && isNewHtml(item.location))
                        lastBadHtml = item.location;
                }
            });
    }

    private boolean isNewHtml(final String location)
    {
        // True for any non-null location other than the last one that failed.
        return location != null && !location.equals(this.lastBadHtml);
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL resets the icon and tints with activeColor; SHUFFLE keeps the current
        // drawable and tints with iconColor.
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = activeColor;
                break;
            case SHUFFLE:
                color = iconColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Set the playlists' shuffle modes
        if (this.playlist != null)
        {
            // The local playlist reshuffles only when switching to SHUFFLE; going back to
            // SEQUENTIAL keeps its shuffle order.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist activePlaylist = null;
        if (this.audioService != null)
            activePlaylist = this.audioService.getPlaylist();
        if (activePlaylist != null)
        {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Reuse our shuffle order when it fits the service's playlist
                boolean ok = false;
                // The service playlist reuses this playlist's order when it has no items or the
                // sizes match, so both walk the tracks in one order. Example: a 10-entry order
                // with 10 service items is copied, while 12 service items trigger a separate
                // shuffle.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (activePlaylist.items == null || activePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == activePlaylist.items.size()))
                {
                    // A copy is made so a later reshuffle of one list leaves the other as it was.
                    activePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    ok = true;
                }
                if (!ok)
                    activePlaylist.shuffle();
            }
        }

        // Reflect the change in the UI
        updateShuffleIndicator(shuffleMode);

        // Save in the app states
        SharedPreferences states = getPrefs();
        if (states != null)
        {
            SharedPreferences.Editor editor = states.edit();
            if (editor != null)
            {
                // The saved name is what loadSavedShuffleMode reads back, and getShuffleMode gives
                // it priority over the playlist's and the service's modes.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }

        // Show the toast but only if passed in so the caller can explicitly handle it
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK shows the single-track icon, and OFF and ALL_TRACKS the plain repeat icon. OFF
        // is tinted with activeColor, while ONE_TRACK and ALL_TRACKS get iconColor through the
        // filter set after the switch.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = iconColor;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                color = iconColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Set the audio service's repeat mode
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        // Set the playlist's repeat mode too
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        // Reflect the change in the UI
        updateRepeatIndicator(repeatMode);

        // Save in the app states
        SharedPreferences states = getPrefs();
        if (states != null)
        {
            SharedPreferences.Editor editor = states.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast but only if passed in so the caller can explicitly handle it
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void showConfirmDialog(final String title, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(final boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; in every other case
        // play shows. The button views are looked up lazily and cached in fields.
        boolean isOurPlaylist = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
        {
            if (isOurPlaylist)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
        {
            if (isOurPlaylist)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTrackClicked(final int index)
    {
        // A negative index means no row, so nothing starts.
        if (index < 0)
            return;
        playTrackAt(index);

        // Record stats
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play hands this playlist to the service and starts at the playlist's current index,
            // or at 0 when there is no playlist. Nothing happens until the service is bound.
            if (id == R.id.play)
            {
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    // Record stats
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.stop)
            {
                if (this.audioService != null)
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            } else if (id == R.id.prev)
            {
                // Prev and next go through the service while it plays this playlist. Otherwise
                // they only move the playlist's current index and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recycler.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle)
            {
                // The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode())
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Formats title (artist, album, year) with only the non-empty parts, separated by commas,
        // and appends the location when the item is shareable. Example: title Song, artist A and
        // year 1999 give Song (A, 1999). Without a title the location alone is used, and with
        // neither an empty text is wrapped.
        String displayedText = "";
        if (audioItem != null)
            if (audioItem.title == null || audioItem.title.length() <= 0)
            {
                if (audioItem.location != null && audioItem.location.length() > 0)
                {
                    displayedText = audioItem.location;
                }
            } else
            {
                String title = audioItem.title;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += audioItem.artist;
                        if (hasAlbum)
                        {
                            title += ", " + audioItem.album;
                        }
                        if (hasYear)
                        {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasAlbum)
                    {
                        title += audioItem.album;
                        if (hasYear)
                        {
                            title += ", " + audioItem.year;
                        }
                    } else if (hasYear)
                    {
                        title += audioItem.year;
                    }
                    title += ")";
                }
                if (audioItem.isShareable())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.location;
                }
                displayedText = title;
            }

        // The result is always wrapped in the listening_to string, including when displayedText is
        // empty.
        return getString(R.string.listening_to, displayedText);
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so quick successive messages replace its text instead of
            // queuing new toasts.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Compares by isSameAs, not by reference, so an equal playlist loaded again still counts
        // as the one playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void applyThemeColors(final int swatchColor)
    {
        // -1 takes the icon colour from the toolbar theme when that attribute resolves, and
        // otherwise keeps the current iconColor. activeColor starts equal to iconColor and is
        // derived from the theme when one exists.
        if (swatchColor == -1)
        {
            // Take the icon color from the toolbar theme
            int toolbarTheme;
            if ((toolbarTheme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0)
                this.iconColor = ThemeUtil.getIconColor(ThemeUtil.wrapTheme(this, toolbarTheme));
        } else
            this.iconColor = swatchColor;

        this.activeColor = this.iconColor;
        int toolbarTheme;
        if ((toolbarTheme = ThemeUtil.resolveThemeAttr(this, R.attr.toolbar_theme)) != 0)
            this.activeColor = ThemeUtil.getActiveColor(ThemeUtil.wrapTheme(this, toolbarTheme), this.iconColor);

        // Buttons and text get iconColor, and the shuffle and repeat indicators get activeColor. A
        // later indicator update retints its icon by mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(this.iconColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(this.iconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(iconColor);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        int stringId = -1;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            // Only the three RingtoneManager types have a name; any other value throws.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    private void setTrackAsRingtone(int position, final int ringtoneType)
    {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and a phone radio for ringtones. Each failed check shows its own toast.
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position))
                    item = this.playlist.getItem(position);
                if (item != null)
                    if (!item.type.isLiveStream())
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // SetRingtoneService gets the item, the playlist folder and the type;
                            // its answer comes back as a broadcast to SetRingtoneReceiver.
                            Intent startIntent = new Intent(this, SetRingtoneService.class);
                            startIntent.putExtra("com.brabevik.djkhaled2020.SetRingtoneService.AUDIO_ITEM", item);
                            startIntent.putExtra("com.brabevik.djkhaled2020.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            startIntent.putExtra("com.brabevik.djkhaled2020.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(startIntent);
                        } else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text)
    {
        // The view is looked up once and cached; onStop does not clear this field.
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so the text survives recreation and
        // updatePlaybackUi can compare it with the no_track string.
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView)findViewById(R.id.track_title);
        if (this.titleView != null)
            this.titleView.setText(text);
    }

    /**
     * Loads the playlist.
     * 
     * @param maxAgeMilliseconds
     *            The maximum allowed age of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // latter leads to expandPlaylist.
        Intent loadIntent = new Intent("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.action.LOAD", null, this, Audio563285_PlaylistManager.class);
        loadIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.FILENAME", "Audio563285_playlist.json");
        loadIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }
    /**
     * Expands the playlist.
     */
    private void expandPlaylist()
    {
        // A seed playlist with name, modes and ID goes to the manager through its static setter,
        // and the track arrays go by resource ID. SAVE_AFTER_EXPANDING is set true, and the result
        // arrives as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio563285_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio563285/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio563285_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.FILES_RES_ID", R.array.Audio563285_track_files);
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio563285_track_titles);
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio563285_track_descriptions);
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio563285_track_types);
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.FILENAME", "Audio563285_playlist.json");
        expandIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh progress, or queues it when the menu item does not exist yet.
        expandRefreshAction();
    }
    /**
     * Refreshes the playlist view.
     */
    private void refreshPlaylistView()
    {
        // Nothing can be shown before onCreate has set up the recycler.
        if (this.recycler == null)
            return;

        // Update the list
        if (this.recycler.getAdapter() == null)
            this.recycler.setAdapter(new TrackAdapter(this, this, this, this.playlist));
        else
        {
            TrackAdapter trackAdapter = (TrackAdapter)this.recycler.getAdapter();
            if (trackAdapter != null)
                trackAdapter.setPlaylist(this.playlist);
        }
        // Scrolls back to the saved row, then checks the new tracks against the cache.
        restoreListPosition();
        startCacheSync();

        // If we have an index to auto-play and there's a playlist, do it
        if (this.playlist != null && this.audioService != null)
            if (this.autoPlayIndex >= 0)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    playTrackAt(this.autoPlayIndex);
                this.autoPlayIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                this.autoPlayPending = false;
            }
    }

    /**
     * Checks the shown playlist against the cache, once both are there.
     */
    private void startCacheSync()
    {
        // A sync needs both a playlist and the cache service, and a new one never overlaps a
        // running one.
        if (this.cacheService != null && this.playlist != null && (this.cacheTask == null || this.cacheTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            this.cacheTask = new CacheSyncTask();
            this.cacheTask.activity = this;
            this.cacheTask.execute();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the track it is
     * currently on.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Gives the service the new playlist while keeping the track it is on. If the activity's
        // playlist differs in any listed field from the service's and the new playlist is not the
        // same one per isSameAs, nothing is handed over.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist current = this.audioService.getPlaylist();
            if (current != null)
            {
                Playlist.verify();
                boolean same = true;
                // same stays true when the activity already holds the service's instance or
                // matches it in every compared field.
                if (this.playlist != current)
                {
                    if (this.playlist instanceof Playlist)
                    {
                        Playlist other = this.playlist;
                        if (!EqualsUtil.equal(current.name, other.name) || !EqualsUtil.equal(current.playlistId, other.playlistId)
                                || !EqualsUtil.equal(current.updateMode, other.updateMode) || !EqualsUtil.equal(current.folder, other.folder)
                                || !EqualsUtil.equal(current.shuffleMode, other.shuffleMode) || !EqualsUtil.equal(current.currentIndex, other.currentIndex)
                                || !EqualsUtil.equal(current.repeatMode, other.repeatMode) || !EqualsUtil.equal(current.timestamp, other.timestamp)
                                || !EqualsUtil.equal(current.items, other.items) || !EqualsUtil.equal(current.shuffleOrder, other.shuffleOrder))
                            same = false;
                    } else
                        same = false;
                }
                if (!same)
                {
                    if (!current.isSameAs(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    // The service playlist's index is reused when it still points at the track the
                    // service is on. Otherwise the new playlist is searched, first with equals and
                    // then by location ignoring case; for example a service on A.MP3 finds a.mp3
                    // at position 3.
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem()))
                    {
                        // Find the service's current track in the new playlist
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                            }
                            if (index == -1)
                            {
                                String location = currentItem.location;
                                if (newPlaylist.items != null && location != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                        if (location.equalsIgnoreCase(newPlaylist.items.get(i).location))
                                        {
                                            index = i;
                                            break;
                                        }
                                }
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's player state is copied onto the new playlist, so the rows keep
                // showing the current state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.errorCount = 0;
        }
    }

    private void startBlinking()
    {
        if (this.progressBlinker != null)
        {
            ProgressBlinker blinker = this.progressBlinker;
            // The running flag keeps repeated pause broadcasts from stacking blink callbacks; the
            // first tick comes after the blinker's interval.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisiblePosition;
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's player state and current index.
            if ((firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            // getPreferences is scoped to this activity's class, unlike the mode settings in
            // getPrefs.
            SharedPreferences states = getPreferences(MODE_PRIVATE);
            if (states != null)
            {
                SharedPreferences.Editor editor = states.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences states = getPreferences(MODE_PRIVATE);
        if (states != null)
        {
            // Defaults to row 0 when nothing was saved.
            int firstVisiblePosition = states.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }
    /**
     * Loads the saved repeat mode.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences states = getPrefs();
        if (states != null)
            savedRepeatMode = Playlist.RepeatMode.valueOf(states.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return savedRepeatMode;
    }
    /**
     * Loads the saved playlist mode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences states = getPrefs();
        if (states != null)
            savedShuffleMode = Playlist.ShuffleMode.valueOf(states.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return savedShuffleMode;
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file holds the shuffle and repeat modes, separate from the
        // per-activity file used for the list position.
        return getSharedPreferences("com.brabevik.djkhaled2020.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Background check that brings each playlist track's cache record in line with the files on
     * disk and, when the service holds this playlist, with playback. It reports whether anything
     * changed, so onPostExecute redraws the list once. It reads the activity's fields from a
     * worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by startCacheSync before execute.
         */
        Audio563285 activity;

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final Boolean doInBackground(final Void... params)
        {
            boolean playlistChanged = false;
            if (this.activity.playlist != null && this.activity.cacheService != null)
            {
                // Confirm file existence
                boolean haveStorage = false;
                final String storageState;
                // Read-only storage also counts, because this task only checks that files exist.
                if (Environment.MEDIA_MOUNTED.equals(storageState = Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))
                    haveStorage = true;
                boolean haveNetwork = StorageChecks.isNetworkAvailable();

                // Check cache status
                if (this.activity.audioService != null)
                {
                    boolean isCurrentPlaylist;
                    // The current track only matters for this playlist; otherwise
                    // AudioItem.empty() is compared instead.
                    final AudioItem currentItem = ((isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist())) ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int nTracks = this.activity.playlist.getCount();
                    // The loop checks isCancelled on each step, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < nTracks && !isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.location;
                            boolean isCurrentTrack = false;
                            // Locations are normalized and compared ignoring case before a row
                            // counts as the current track.
                            if (currentItem != null && item.location != null && currentItem.location != null)
                                isCurrentTrack = AudioItem.normalizeUri(item.location).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.location));

                            // Make sure the cache state is consistent
                            if (this.activity.cacheService.contains(fromUri))
                            {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                                final String filePath;
                                // A cached item whose file is gone loses its flag. A DOWNLOADED
                                // item gets its flag when the file exists and is reset to NONE
                                // when it does not; both outcomes of that branch count as a
                                // change.
                                if (cacheItem.cached)
                                {
                                    // The item has a cached file. Make sure it's
                                    // still there.
                                    boolean fileExists = false;
                                    if (haveStorage && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        filePath = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.cacheService.setItemFlag(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if the downloaded file is still there
                                    boolean fileExists = false;
                                    if (haveStorage && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        filePath = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }
                                    if (fileExists)
                                        this.activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }

                                // Restart queued downloads; stop items that are no
                                // longer playing
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With a network, queued downloadable non-live items are requested
                                // again. PLAYING or STREAMING records for anything other than the
                                // service's current track become STOPPED.
                                if (haveNetwork && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        this.activity.cacheService.requestDownload(item.location);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // Mark the state
                            if (isCurrentPlaylist && isCurrentTrack)
                                if (this.activity.audioService.isPlaying())
                                    if (this.activity.audioService.isStreaming())
                                    {
                                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else
                                    {
                                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                else if (this.activity.audioService.isPaused())
                                {
                                    this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                        }
                    }

                } else
                {
                    // Check if the playlist is in cache
                    final int nTracks = this.activity.playlist.getCount();
                    for (int i = 0; i < nTracks && !isCancelled(); i++)
                    {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String fromUri = item.location;

                            // Make sure the cache state is consistent
                            if (this.activity.cacheService.contains(fromUri))
                            {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(fromUri);
                                final String filePath;
                                if (cacheItem.cached)
                                {
                                    // The item has a cached file. Make sure
                                    // it's still there.
                                    boolean fileExists = false;
                                    if (haveStorage && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        filePath = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }
                                    if (!fileExists)
                                    {
                                        this.activity.cacheService.setItemFlag(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check if the downloaded file is still there
                                    boolean fileExists = false;
                                    if (haveStorage && this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        filePath = this.activity.cacheService.getCacheFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists())
                                            fileExists = true;
                                    }
                                    if (fileExists)
                                        this.activity.cacheService.setItemFlag(fromUri, true);
                                    else
                                        this.activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(final Boolean playlistChanged)
        {
            // A cancelled task skips the redraw, even when its partial pass changed records.
            if (!isCancelled())
                if (playlistChanged && this.activity.recycler != null)
                {
                    RecyclerView.Adapter itemAdapter = this.activity.recycler.getAdapter();
                    if (itemAdapter != null)
                        itemAdapter.notifyDataSetChanged();
                }
        }
    }

    private void playTrackAt(int position)
    {
        // The index is set before the adapter lookup, so the playlist moves even when the service
        // is not bound.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        TrackAdapter trackAdapter = (TrackAdapter)this.recycler.getAdapter();
        AudioItem trackItem;
        // Playback starts only when the adapter has an item at that position and the service
        // reference exists.
        if ((trackItem = (trackAdapter != null ? (AudioItem)trackAdapter.getItem(position) : null)) != null)
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.errorCount = 0;
                this.audioService.setAutoResume(false);
                Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                startIntent.putExtra("com.brabevik.djkhaled2020.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing the cached title view lets updatePlaybackUi put in the new track's
                // title.
                this.titleView = null;
                // When the connection is not bound, the play intent is also used to bind, and
                // onServiceConnected refreshes the UI once it arrives.
                if (!this.serviceBound)
                {
                    this.serviceBinding = true;
                    bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else
                    updatePlaybackUi();
            }
    }

    private void updatePlaybackUi()
    {
        // Refreshes the seek bar, times, title and buttons from the service only while it holds
        // this playlist; otherwise everything resets to 0:00 and the no_track title.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
            if (this.audioService != null && isPlayingCurrentPlaylist())
            {
                // It's our playlist. Check if the audio service is ready
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared())
                {
                    // The bar's maximum is the track duration, so progress is the position in the
                    // same unit.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no view is cached, no status text exists, or
                    // it still shows no_track, so a shown error message stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(this.audioService.getNowPlayingText());
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Starts the once-per-second progress loop only while playing.
                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                } else
                    this.seekBar.setProgress(0);
                // A user drag seeks the service only while it holds this playlist, but the label
                // follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            Audio563285.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar)
                    {

                    }

                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else
            {
                // It's not our playlist. Clear the progress bar and the time
                // labels.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // The blink stops, and the list is redrawn so no row stays marked as playing.
                resetBlink();
                RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
    }

    private void resetBlink()
    {
        // The blinker is stopped only when the time view has been looked up, because it also has
        // to be made visible again.
        if (this.progressBlinker != null && this.currentTimeView != null)
        {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaylist()
    {
        // The playlist goes to the manager through the same static slot used for expanding; the
        // intent itself only names the file.
        Intent saveIntent = new Intent("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.action.SAVE", null, this, Audio563285_PlaylistManager.class);
        saveIntent.putExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.FILENAME", "Audio563285_playlist.json");
        Audio563285_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Binds to the playback service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service
        if (!this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent startIntent = new Intent("com.brabevik.djkhaled2020.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brabevik.djkhaled2020.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the cache service
        if (!this.cacheBound)
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Instantiate the broadcast listeners
        if (this.audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brabevik.djkhaled2020.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brabevik.djkhaled2020.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brabevik.djkhaled2020.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brabevik.djkhaled2020.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brabevik.djkhaled2020.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter ringtoneSetFilter = new IntentFilter("com.brabevik.djkhaled2020.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.brabevik.djkhaled2020.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneSetFilter);
        }
        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
        }

        // Brings the controls up to date with whatever service reference is already held.
        updatePlaybackUi();
    }
    /**
     * The activity is about to be destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Clean up any async tasks
        if (this.pendingTask != null)
        {
            // The lookup task is cancelled so its callbacks do not post dialogs after the activity
            // is gone.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackInfoItem = null;

        this.audioService = null;
        super.onDestroy();
    }
    /**
     * The activity is no longer visible (it is now "stopped").
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (this.playlistExpandable && !Audio563285_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // Stop tasks
        if (this.cacheTask != null)
        {
            // Cancelling stops the sync loop at its next isCancelled check and skips
            // onPostExecute.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind the service, also while its bind is still pending
        if (this.serviceBound || this.serviceBinding)
        {
            // unbindService is called even while a bind is still pending, which releases that
            // connection as well.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The cache service reference is dropped along with the binding, so actions fall back to
        // intents until the next start.
        if (this.cacheBound)
        {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dereference objects
        this.titleView = null;
        // Cached views are dropped so they are looked up again after the restart.
        this.seekBar = null;

        // Stop the refresh progress
        collapseRefreshAction();
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Saving the scroll position here covers leaving the screen by any route;
        // restoreListPosition reads it after the next playlist refresh.
        saveListPosition();
        this.retainingInstance = false;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * The activity is about to resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * Called when the activity comes to the foreground following a call to
     * onStop().
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For manager-built playlists, the manager's saved status decides what happens: EXPANDED
        // expands again and SAVED reloads with a one-day max age.
        if (this.playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus status = Audio563285_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained; onPause clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Handles the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback from
            // elsewhere never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.brabevik.djkhaled2020.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the player state
                String stateName = intent.getStringExtra("com.brabevik.djkhaled2020.extra.STATE");

                // valueOf needs a non-null name that matches an AudioService.State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                // Stopped resets progress and buttons, stops the blink, and empties the title
                // unless it already shows no_track.
                case Stopped:
                    if (Audio563285.this.seekBar == null)
                        Audio563285.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (Audio563285.this.seekBar != null)
                        Audio563285.this.seekBar.setProgress(0);
                    Audio563285.this.setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetBlink();
                    if (Audio563285.this.statusText != null && !Audio563285.this.statusText.equals(getString(R.string.no_track)))
                        Audio563285.this.setTrackTitle("");
                    break;
                // Playing does a full UI refresh, which also restarts the progress loop and clears
                // any blink.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                // Paused shows play and blinks the elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // Preparing already shows pause and resets progress to 0 while the track loads.
                case Preparing:
                    if (Audio563285.this.audioService != null)
                        setTrackTitle(Audio563285.this.audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetBlink();
                    if (Audio563285.this.seekBar != null)
                        Audio563285.this.seekBar.setProgress(0);
                    Audio563285.this.setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so the row markers follow the state.
                final RecyclerView.Adapter adapter;
                if ((adapter = Audio563285.this.recycler.getAdapter()) != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.brabevik.djkhaled2020.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.brabevik.djkhaled2020.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.brabevik.djkhaled2020.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.brabevik.djkhaled2020.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped becomes empty unless the
                // title already shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.brabevik.djkhaled2020.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.brabevik.djkhaled2020.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.brabevik.djkhaled2020.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();
            if ("com.brabevik.djkhaled2020.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            } else if ("com.brabevik.djkhaled2020.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // A loaded or expanded playlist replaces the activity's, keeps the saved repeat and
            // shuffle modes, and is synced to the service.
            String action = intent.getAction();
            if ("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // updateService is decided before the playlist is replaced, by comparing the
                // service with the old playlist; a service without a playlist also counts.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio563285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back right away.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Refreshes the controls and resumes the blink when the service is paused on
                    // this playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                        startBlinking();
                }
            } else if ("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing saved could be loaded, so the playlist is built again.
                expandPlaylist();
            } else if ("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except that the expanded playlist is not saved
                // here.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio563285_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The refresh progress stops whether or not a playlist came back.
                collapseRefreshAction();
            } else if ("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.brabevik.djkhaled2020.Audio563285.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.brabevik.djkhaled2020.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws for a status name that matches no PlaylistStatus constant;
                    // only ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        collapseRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {}
    }

    /**
     * Expands the toolbar refresh button, or remembers to do so once the menu
     * item is ready.
     */
    private void expandRefreshAction()
    {
        // Without a menu item yet, the request is remembered, and onCreateOptionsMenu applies it
        // once the item exists.
        if (this.refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressPending = false;
        } else
            this.startProgressPending = true;
    }
    /**
     * Collapses the toolbar refresh button.
     */
    private void collapseRefreshAction()
    {
        if (this.refreshMenuItem != null)
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        // Clearing the flag also drops a queued request from before the menu existed.
        this.startProgressPending = false;
    }
    /**
     * Returns the activity type used for reporting analytics.
     * 
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventKey()
    {
        // Evaluates to audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * Determines if the activity is a detail activity.
     * 
     * @return true if this is a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    /**
     * Gets the parent activity classes array for this app.
     * 
     * @return The class names array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }
    /**
     * Determines if this activity has a toolbar.
     * 
     * @return true if this activity has a toolbar
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    /**
     * Sets the content view for the activity.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Gets the activity title for reporting analytics.
     * 
     * @return the activity title
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio563285_activity_title);
    }
    /**
     * Applies the toolbar swatch colors to the player controls.
     * 
     * @param selectedSwatchRgb
     *            The selected RGB value.
     * @param bodyTextColor
     *            The body text color from the swatch.
     */
    @Override
    protected void onToolbarSwatchReady(final int selectedSwatchRgb, final int bodyTextColor)
    {
        // -1 means no swatch: the controls keep their background, and applyThemeColors gets
        // bodyTextColor, which takes the theme route when it is also -1.
        if (selectedSwatchRgb != -1)
        {
            this.toolbarColor = selectedSwatchRgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    private void setAsSoundWithPermission(final int soundType, final int trackIndex)
    {
        // Save the pending actions for a permission callback
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request uses the stored pendingRequestCode, which
                            // onRequestPermissionsResult maps back to a sound type.
                            ActivityCompat.requestPermissions(Audio563285.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
        } else
        {
            // With storage permission already granted, the action runs now and the pending state
            // is cleared.
            switch (soundType)
            {
            case CONTEXT_MENU_GROUP_RINGTONE:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Result of requesting a permission.
     * 
     * @param requestCode
     *            The request code.
     * @param permissions
     *            The list of permissions.
     * @param grantResults
     *            The grant results for the corresponding permissions which is
     *            either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes are the sound group IDs. A grant resumes with pendingTrackIndex, and the
        // pending state is cleared afterwards in every case, including denials and unrelated
        // codes.
        switch (requestCode)
        {
        case CONTEXT_MENU_GROUP_RINGTONE:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case CONTEXT_MENU_GROUP_NOTIFICATION:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case CONTEXT_MENU_GROUP_ALARM:
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
    {
        // Stores the pending action, then offers the system write-settings screen for this
        // package.
        this.pendingRequestCode = soundType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, final int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    // The answer is read in onActivityResult under request code 50.
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Resumes a pending sound setting once the write settings permission was
     * granted.
     * 
     * @param requestCode
     *            The request code originally supplied to
     *            startActivityForResult().
     * @param resultCode
     *            The result code returned by the child activity.
     * @param data
     *            The result data.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            // The result code is ignored and canWrite is checked directly. A grant resumes through
            // setAsSoundWithPermission, which may still ask for storage permission.
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
            } else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings()
    {
        // Below API 23, write-settings access needs no runtime check, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        final TelephonyManager tm;
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no phone radio.
        if ((tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE)) != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted()
    {
        // Only storage mounted for writing counts, unlike the sync task, which also accepts
        // read-only storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reloads the ads once the delayed ad load is due.
     */
    @Override
    public void onDelayedAdLoad()
    {
        // The content ad is loaded again into the same layout as in onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
