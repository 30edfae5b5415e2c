/*
 * Runs playlist work on an IntentService worker thread: load intents read a playlist file, expand
 * intents build a larger playlist from string-array resources, and save intents write the current
 * playlist back to a file. Each result is announced through local broadcasts. The static
 * currentPlaylist is replaced after a successful load or expand, and it is the input for later
 * expand and save intents. Every status change is stored in the `status` field and in
 * SharedPreferences, so the static is…/read helpers can report progress without a service
 * instance. A cancel intent is handled in onStartCommand on the main thread, while the worker may
 * still be busy.
 */
package com.brabevik.djkhaled2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves the current playlist in the background and reports the outcome through local broadcasts. The audio service obtains the current playlist through the static `Audio563285_PlaylistManager::getCurrentPlaylist` method.
public class Audio563285_PlaylistManager extends IntentService {

    // ----- Implementation -----

    // -- Properties --
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the Loader most recently created by loadPlaylist or saveState, so that onStartCommand
     * and onDestroy can mark it CANCELLED from another thread.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Expander expander;
    /**
     * Last status passed to setStatus; the error and not-loaded broadcasts report its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // -- ctor --
    public Audio563285_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio563285_PlaylistManager");
    }

    // -- Intents --
    // - load self -
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, which tests maxAgeMills >
        // 0. An intent without this extra instead gets the one-day default in onHandleIntent.
        Intent it = new Intent(ACTION_LOAD, null, context, Audio563285_PlaylistManager.class);
        it.putExtra(EXTRA_FILENAME, playlistFilename);
        it.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return it;
    }
    // - load self -
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMills) {
        // The new Loader is stored in the field before loading so a cancel can reach it. The
        // method returns null when the load was cancelled, failed, stale, missing or unreadable,
        // and it leaves the status explaining why.
        loader = new Playlist.Loader();
        Playlist loadedPlaylist = null;
        if (loader != null) {
            PlaylistStatus status = null;
            try {
                // Time is taken before the file is read, so the age is measured from the start of
                // this load.
                long nowMills = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                // In this branch no local status is set, so the persisted status stays whatever
                // the caller set, LOADING when called from onHandleIntent.
                if (loader.isFinished() || loader.state == Playlist.Loader.State.FAILED) { // if abandoned or error during loading
                    ; // leave empty handed
                }
                else {
                    // Example: with maxAgeMills 86400000 and loadedAt 90000000 ms before now, the
                    // age exceeds the limit and the result is STALE with null returned. A loadedAt
                    // later than now gives a negative age and is also STALE.
                    long ageMills = nowMills - loader.loadedAt;
                    if (maxAgeMills > 0 && (ageMills < 0 || ageMills > maxAgeMills)) { // if playlist is outdated or time not set or bogus
                        setStatus(PlaylistStatus.STALE);
                    }
                    else { // playlist is fresh, bless it & transmit to audio service
                        // AudioService receives the playlist here, before onHandleIntent decides
                        // whether to make it current.
                        loadedPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                }
            } catch (FileNotFoundException nex) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is a subclass of IOException. Either status is applied once, after the try.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException iex) {
                iex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return loadedPlaylist;
    }

    // - save self -
    private void saveState(Playlist pls, String filename) {
        // A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with
        // an error broadcast.
        if (pls != null && ! (filename == null || "".equals(filename))) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.Loader(pls);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename); // broadcast ON_PLAYLIST_SAVED
                    return;
                } catch (IOException e) {
                    // After an IOException, control falls through to the ERROR_SAVING path below.
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // if here, error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null); // broadcast ON_PLAYLIST_ERROR
    }

    // -- Life cycle --

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and Android runs onCreate before onStartCommand or
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a loader or expander that is still PENDING or RUNNING is cancelled. A loader that
        // is writing a save is skipped because of the SAVING check.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.Loader.State.PENDING || loader.state == Playlist.Loader.State.RUNNING)) {
            loader.state = Playlist.Loader.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This method runs on the main thread even while onHandleIntent is busy with an earlier
        // intent, which is why cancelling is done here rather than waiting in the queue.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf(); // will invoke onDestroy()
            }
        }
        // The superclass queues every intent, including cancel, for onHandleIntent, where cancel
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // -- Work --

    // ** onHandleIntent **
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding is true while the filename
                // is still being checked.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default limit is one day (86400000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename is null or empty here; broadcastError adds the filename extra
                    // only when it is non-null.
                    broadcastError(filename, null); // broadcast ON_PLAYLIST_ERROR
                    return;
                }

                // load playlist from file
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // check whether loading or expanding has been cancelled meanwhile
                if (cancelled || loader != null && loader.isFinished() || expander != null && expander.isFinished()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); // broadcast ON_PLAYLIST_ERROR
                }
                // playlist loaded: make it the current one and announce it
                else if (loadedPlaylist != null) {
                    // Receivers of this broadcast may call getCurrentPlaylist, so the static field
                    // is assigned before sendBroadcast.
                    Intent loadedIt = new Intent();
                    loadedIt.setAction(ON_PLAYLIST_LOADED);
                    loadedIt.addCategory(Intent.CATEGORY_DEFAULT);
                    // must set current playlist reference before broadcast
                    Audio563285_PlaylistManager.currentPlaylist = loadedPlaylist;
                    loadedIt.putExtra(EXTRA_FILENAME, filename);
                    loadedIt.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(loadedIt);
                }
                else {
                    // The status name tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // still LOADING when the loader ended FAILED without throwing.
                    Intent errIt = new Intent();
                    errIt.setAction(ON_PLAYLIST_NOT_LOADED);
                    errIt.addCategory(Intent.CATEGORY_DEFAULT);
                    errIt.putExtra(EXTRA_STATUS, status.name());
                    errIt.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errIt);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The playlist saved is whatever is current when this intent is handled, not when
                // it was sent.
                Playlist pls = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                saveState(pls, filename);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPls = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (currentPls != null) {
                    playlistId = currentPls.playlistId;
                    int fileResId, dispNamesResId, dispDescResId, trackTypeResId;
                    boolean save;
                    String filename;
                    // Each id must name a string-array resource, because getStringArray throws
                    // Resources.NotFoundException for an id that does not, including the default
                    // 0.
                    fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    dispNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    dispDescResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; saveState then rejects it with
                    // ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // first check whether we've been asked to cancel
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPls.playlistId); // broadcast ON_PLAYLIST_ERROR
                    }
                    else if (currentPls != null) {
                        Resources res = getResources();
                        if (res == null) {
                            ;
                        }
                        else {
                            // The expander is stored in the field before expanding so a cancel on
                            // the main thread can reach it.
                            expander = new Playlist.Expander(currentPls.playlistId, currentPls.folder);
                            if (expander == null) {
                                ;
                            }
                            else {
                                String[] sourceArray, names, desc, types;
                                sourceArray = res.getStringArray(fileResId);
                                names = res.getStringArray(dispNamesResId);
                                desc = res.getStringArray(dispDescResId);
                                types = res.getStringArray(trackTypeResId);
                                // copy the current playlist's settings to the expander
                                expander.source = currentPls.source;
                                expander.target = currentPls.target;
                                expander.base = currentPls.base;
                                expander.option = currentPls.option;

                                // ** expand playlist **
                                expandedPlaylist = expander.expand(sourceArray, names, desc, types)
                                        .build();
                            }
                        }
                    }
                    // check whether expansion has been cancelled
                    if (expander != null && expander.isFinished()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); // broadcast ON_PLAYLIST_ERROR
                        return;
                    }
                    if (expandedPlaylist != null) {
                        // The order of steps is: notify AudioService, replace currentPlaylist and
                        // broadcast, then optionally save. A save afterwards overwrites EXPANDED
                        // with SAVED or ERROR_SAVING and sends its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast message that current playlist has expanded
                            Intent expandedIt = new Intent();
                            expandedIt.setAction(ON_PLAYLIST_EXPANDED);
                            expandedIt.addCategory(Intent.CATEGORY_DEFAULT);
                            // must set current playlist reference before broadcast
                            Audio563285_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expandedIt);
                        }
                        if (save) {
                            saveState(expandedPlaylist, filename);
                        }
                    } else {
                        // This branch is reached when getResources returned null, so no expansion
                        // was attempted.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId); // broadcast ON_PLAYLIST_ERROR
                    }
                }
                else {
                    // With no current playlist there is neither a filename nor an id to include in
                    // the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // broadcast ON_PLAYLIST_ERROR
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Every status change goes through this method, so the in-memory field and the persisted value
     * stay equal.
     */
    private void setStatus(PlaylistStatus inStatus) {
        status = inStatus;
        persistStatus(STATUS_KEY, inStatus);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the caller goes on to send
     * a broadcast.
     */
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent ownIntent = new Intent();
        ownIntent.setAction(ON_PLAYLIST_SAVED);
        ownIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ownIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(ownIntent);
    }

    /**
     * The status name is always included; the filename and id are added only when non-null, so
     * receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent ownIntent = new Intent();
        ownIntent.setAction(ON_PLAYLIST_ERROR);
        ownIntent.addCategory(Intent.CATEGORY_DEFAULT);
        ownIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            ownIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            ownIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(ownIntent);
    }

    // ----- Universal constants -----
    private static final String ACTION_LOAD = getKeyPrefix() + "action.LOAD";
    /**
     * getKeyPrefix returns a literal, so calling it from these static initializers works no matter
     * in which order the fields are declared.
     */
    private static final String ACTION_EXPAND = getKeyPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getKeyPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getKeyPrefix() + "action.CANCEL";
    /**
     * Extra keys use a different literal prefix from the action and broadcast names, so changing
     * getKeyPrefix leaves these keys unchanged.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.brabevik.djkhaled2020.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.brabevik.djkhaled2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.brabevik.djkhaled2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.brabevik.djkhaled2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brabevik.djkhaled2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.brabevik.djkhaled2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brabevik.djkhaled2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.brabevik.djkhaled2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.brabevik.djkhaled2020.PlaylistManager.extra.STATUS";
    private static final String ON_PLAYLIST_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ON_PLAYLIST_EXPANDED = getKeyPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ON_PLAYLIST_SAVED = getKeyPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ON_PLAYLIST_NOT_LOADED = getKeyPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ON_PLAYLIST_ERROR = getKeyPrefix() + "broadcast.ERROR";

    public static String getKeyPrefix() {
        return "com.brabevik.djkhaled2020.Audio563285.PlaylistManager" + ".";
    }

    /**
     * The same preferences file is written by persistStatus and read by readStatus, including from
     * other components.
     */
    private static final String PREFS_NAME = "com.brabevik.djkhaled2020.Audio563285.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written after a successful load or expand and by setCurrentPlaylist; read as the input for
     * save and expand intents.
     */
    private static Playlist currentPlaylist; // global reference to the current playlist

    /**
     * Lets callers set the playlist that later expand and save intents operate on, without going
     * through a load.
     */
    static void setCurrentPlaylist(Playlist pls) {
        currentPlaylist = pls;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The static checks read the persisted status instead of the field, so they work from any
     * ContextWrapper, even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper container) {
        PlaylistStatus status = readStatus(container);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper container) {
        PlaylistStatus status = readStatus(container);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper container) {
        PlaylistStatus status = readStatus(container);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been stored.
     * persistStatus stores enum names, which valueOf maps back to the constants.
     */
    static PlaylistStatus readStatus(ContextWrapper container) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = container.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

}
