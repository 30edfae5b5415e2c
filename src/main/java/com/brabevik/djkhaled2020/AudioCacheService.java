/*
 * Keeps an in-memory map of cached audio items and drives its downloading, loading and saving by
 * starting other services with intents, then acting on their local-broadcast replies.
 * startDownload marks each URI pending, counts it in activeDownloads and puts the service in the
 * foreground; replies to the downloader and updater receivers count it off, and the last one saves
 * unsaved changes and leaves the foreground. Loads and saves are matched to replies by
 * loadingFilename and savingFilename. A static registry shared by all instances maps cache file
 * names to maps. onCreate must run before anything else, as it sets up the broadcast manager and
 * every receiver.
 */
package com.brabevik.djkhaled2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
  /**
   * Static, so every instance and every static caller share it and it outlives any one service; it
   * stays null until the first registerCache call with a non-empty name.
   */
  private static Map<String, AudioCacheMap> cacheRegistry;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Name of the cache file whose save is in flight, or "" when none; startSaving skips a second
   * save of the same name, and only saver replies carrying this name are acted on.
   */
  private String savingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the cache file whose load is in flight, or "" when none; loadCache skips a repeat of
   * this name, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when
   * they carry it.
   */
  private String loadingFilename;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of started downloads still awaiting a final reply: raised only in
   * startForegroundNotification, lowered by final replies and clamped at 0, where the service
   * saves and leaves the foreground.
   */
  private int activeDownloads;
  /**
   * URIs with a download in flight; an ArraySet, so adding one twice keeps a single entry. It is
   * created on first add and set back to null whenever it empties, which isPending treats as no
   * downloads.
   */
  private Set<String> pendingDownloads;
  /**
   * Time of the last status change or load, compared with lastSaveTime by hasUnsavedChanges.
   */
  private long lastCacheChangeTime;
  /**
   * Time the saver last confirmed a save of savingFilename.
   */
  private long lastSaveTime;
  /**
   * Set in onCreate; every broadcast goes through it, so only receivers registered in this process
   * with LocalBroadcastManager see them.
   */
  LocalBroadcastManager localBroadcastManager;

  /**
   * Passed as the first constructor argument of every AudioCacheMap this service creates.
   */
  static int getDefaultCacheSize() { return 1024; }

  /**
   * Ignores null or empty names and a second request for the name already loading. The name is
   * kept in loadingFilename so loader replies can be matched, and a queued load of the same name
   * is dropped because this call covers it.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 &&
            !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);
      if (filename.equals(queuedLoadName)) {
        queuedLoadName = "";
      }
    }
  }
  /**
   * The map is put in the static registry under the same name the intent carries before the saver
   * starts, so it can be found by that name through getCacheMap. A null or empty name, a null map,
   * or a name already being saved does nothing. ContextCompat.startForegroundService uses
   * startForegroundService on API 26 and later and startService below that.
   */
  private void startSaving(String filename, AudioCacheMap toSave) {
    if (filename != null && filename.length() > 0 && toSave != null &&
          !filename.equals(savingFilename)) {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      AudioCacheService.registerCache(filename, toSave);
      intent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", filename);
      savingFilename = filename;
      ContextCompat.startForegroundService(this, intent);
    }
  }
  /**
   * Saves the current map under filename whether or not it changed; the ONLY_IF_CHANGED check
   * lives in onStartCommand.
   */
  final void saveCache(String filename) {
    startSaving(filename, cacheMap);
  }

  /**
   * Saves under currentCacheName only when a change was stamped after the last confirmed save;
   * while that name is "" startSaving does nothing. Example: a change at 5000 ms and a last save
   * at 4000 ms give a save; once a save is confirmed at 6000 ms, further calls do nothing until
   * the next change.
   */
  private void saveCurrentIfChanged() {
    if (hasUnsavedChanges()) {
      startSaving(currentCacheName, cacheMap);
    }
  }

  /**
   * Makes filename the current cache. With no registered map, a fresh map is created, registered
   * under filename and a load of it is requested; when called from the loader's LOADED reply,
   * loadingFilename still holds that name, so loadCache skips it and no second load starts. With a
   * registered map, this instance's listeners are attached, since the map may have been registered
   * elsewhere without them, and when possiblyDownloadedOffline is set the entries of the map in
   * use are merged in before it replaces cacheMap.
   */
  final void switchCache(String filename, boolean possiblyDownloadedOffline) {
    AudioCacheMap replacement = getCacheMap(filename);
    if (replacement == null) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
      cacheMap.statusListener = statusBroadcastListener;
      AudioCacheService.registerCache(filename, cacheMap);
      loadCache(filename);
    } else {
      replacement.deleteListener = cacheEventListener;
      replacement.statusListener = statusBroadcastListener;
      if (possiblyDownloadedOffline && cacheMap != null &&
              replacement != cacheMap) {
        /* Merge the entries of the map in use into the registered one. */
        replacement.mergeFrom(cacheMap);
      }
      cacheMap = replacement;
    }
    // Set last on both paths; downloader replies compare their cache name with this to decide
    // whether they belong to the current cache.
    currentCacheName = filename;
  }

  /**
   * Plain request: keeps an existing cached file, with no autoplay and no callback.
   */
  public final boolean requestDownload(String fromUri) {
    return startDownload(fromUri, false, false, null);
  }

  /**
   * Returns true when the URI is already pending, already cached with its file on disk, or a
   * download was started, and false for a missing map, a null or empty URI, or unavailable
   * storage. overwriteCachedItem only decides whether the cached-file shortcut is tried; a cached
   * entry whose file is gone falls through to a new download.
   */
  public final boolean startDownload(String fromUri, boolean overwriteCachedItem,
                               boolean autoplayWhenDownloaded, PendingIntent completionCallback) {
    // Checked before the null test; isPending returns false for null, so a null URI still ends at
    // the next check.
    if (isPending(fromUri)) {
      /* Already downloading */
      return true;
    }
    if (cacheMap == null || fromUri == null || fromUri.length() == 0) {
      return false;
    }
    if (!overwriteCachedItem && cacheMap.isCached(fromUri)) {
      String existingPath = cacheMap.getPath(fromUri);
      if (new File(existingPath).exists()) {
        // The item is set READY and ALREADY_IN_CACHE is broadcast in place of any DOWNLOADING or
        // DOWNLOADED broadcast.
        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(fromUri, existingPath);
        return true;
      }
    }
    if (StorageChecks.isAvailable()) {
      // Only a download that is started puts the service in the foreground and raises
      // activeDownloads: each one is counted off by the downloader's reply.
      startForegroundNotification(getNotificationBuilder()
              .setContentText("")
              .build());
      // With statusBroadcastListener attached, this broadcasts STATUS_CHANGE and stamps
      // lastCacheChangeTime, so the cache counts as unsaved from here on.
      cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

      File dir = new File(cacheMap.getDirectory());
      // The result of mkdirs is not checked; it also returns false when the directory already
      // exists.
      dir.mkdirs();

      // The allocated path is stored on the item first, and TO_PATH reads it back from the map.
      String toFile = cacheMap.allocatePath(fromUri);
      cacheMap.setPath(fromUri, toFile);

      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.TO_PATH", cacheMap.getPath(fromUri));
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", autoplayWhenDownloaded);
      // Lets the replies say which cache file the download was for, so they can be matched even
      // after a switch to another cache.
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUDIO_CACHE_FILENAME", currentCacheName);
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.TIMESTAMP", System.currentTimeMillis());
      if (completionCallback != null) {
        downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY_INTENT", completionCallback);
      }
      // The downloader is always told not to overwrite; overwriteCachedItem has already been used
      // by the cache check above.
      downloadIntent.putExtra("com.brabevik.djkhaled2020.extra.OVERWRITE", false);
      ArrayList<String> unacceptable = new ArrayList<>();
      unacceptable.add("text/html");
      downloadIntent.putStringArrayListExtra("com.brabevik.djkhaled2020.extra.UNACCEPTABLE_MIME_TYPES",
                                             unacceptable);

      startService(downloadIntent);
      // Added after the service is started; from here a repeat request for the URI returns true at
      // the isPending check without a second download.
      addPendingDownload(fromUri);
      return true;
    }
    return false;
  }

  /**
   * Each broadcast helper below builds an intent with CATEGORY_DEFAULT and sends it through
   * localBroadcastManager; DELETED carries the item's URI and the path that was removed.
   */
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent deletedIntent = new Intent();
    deletedIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.DELETED");
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
    deletedIntent.putExtra("com.brabevik.djkhaled2020.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(deletedIntent);
  }
  /**
   * Sent by startDownload when the item's file already exists, in place of a download.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent cachedIntent = new Intent();
    cachedIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.ALREADY_IN_CACHE");
    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cachedIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
    cachedIntent.putExtra("com.brabevik.djkhaled2020.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(cachedIntent);
  }
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
    broadcast.putExtra("com.brabevik.djkhaled2020.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Sent after either kind of LOADED reply from the loader, with the name of the file that was
   * read.
   */
  final void broadcastLoaded(String filename) {
    Intent loadedIntent = new Intent();
    loadedIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.LOADED");
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(loadedIntent);
  }
  /**
   * Used both for a cancelled save and for a cancelled load.
   */
  final void broadcastCancelled(String filename) {
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.CANCELLED");
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(cancelledIntent);
  }
  /**
   * Generic error: FILE is "" and no ERROR_MESSAGE extra is set, so receivers cannot tell which
   * file failed.
   */
  final void broadcastError() {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.brabevik.djkhaled2020.extra.FILE", "");
    localBroadcastManager.sendBroadcast(errorIntent);
  }
  /**
   * Error tied to a file or URI with a readable message; ERROR broadcasts on the downloader path
   * are built inline in the same shape.
   */
  final void broadcastErrorMessage(String filename, String error) {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.brabevik.djkhaled2020.extra.ERROR_MESSAGE", error);
    errorIntent.putExtra("com.brabevik.djkhaled2020.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Declared above cacheMap because field initializers run in textual order, so the map created at
   * construction would otherwise receive a null listener. It turns a map's delete result into a
   * DELETED broadcast, or into an ERROR broadcast with a formatted message.
   */
  private AudioCacheMap.DeleteResultListener cacheEventListener =
          new AudioCacheMap.DeleteResultListener() {

            @Override
            public final void onDeleteResult(String fromUri, String toPath,
                                             boolean success) {
              if (success) {
                broadcastDeleted(fromUri, toPath);
              } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
              }
            }
          };
  /**
   * Created at construction without a status listener; onCreate attaches statusBroadcastListener.
   * It is replaced by switchCache and by a merging load and set to null in onDestroy, which is why
   * the accessors check for null.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
  private AudioCacheController.StatusListener externalStatusListener;
  /**
   * Stamps lastCacheChangeTime before broadcasting, so every status change marks the cache as
   * unsaved for saveCurrentIfChanged. The state travels as its enum name and the item key as FILE;
   * externalStatusListener, when set, is told after the broadcast.
   */
  private AudioCacheController.StatusListener statusBroadcastListener =
          new AudioCacheController.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState newState) {
              lastCacheChangeTime = System.currentTimeMillis();
              Intent statusIntent = new Intent();
              statusIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.STATUS_CHANGE");
              statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
              statusIntent.putExtra("com.brabevik.djkhaled2020.extra.STATUS", newState.name());
              statusIntent.putExtra("com.brabevik.djkhaled2020.extra.FILE", key);
              localBroadcastManager.sendBroadcast(statusIntent);
              if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, newState);
              }
            }
          };
  /**
   * Raises the count once per started download, but every call posts under the same notification
   * id, so one notification stands for all downloads and the latest call replaces its content.
   */
  private void startForegroundNotification(Notification notification) {
    ++activeDownloads;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * These accessors delegate to cacheMap and, while it is null after onDestroy, do nothing or
   * return false, "" or CacheItem.empty().
   */
  public final void setItemStatus(String key, CacheItem.CacheState newState) {
    if (cacheMap != null) {
      cacheMap.setStatus(key, newState);
    }
  }
  public final void setItemStatusAndProgress(String key, int progress, CacheItem.CacheState newState) {
    if (cacheMap != null) {
      cacheMap.setStatusAndProgress(key, progress, newState);
    }
  }
  public final void setItemProgress(String key, int progress) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, progress);
    }
  }
  public final boolean isItemCached(String key) {
    return cacheMap != null && cacheMap.isCached(key);
  }
  public final boolean isItemDownloaded(String key) {
    return cacheMap != null && cacheMap.isDownloaded(key);
  }
  public final void setItemFlag(String key, boolean cached) {
    if (cacheMap != null) {
      cacheMap.setFlag(key, cached);
    }
  }
  public final String getItemKey(String filename) {
    return cacheMap != null ? cacheMap.getKey(filename) : "";
  }
  public final String getItemPath(String key) {
    return cacheMap != null ? cacheMap.getPath(key) : "";
  }
  public final String getCacheDirectory() {
    return cacheMap != null ? cacheMap.getDirectory() : "";
  }
  public final CacheItem getItem(String key) {
    return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
  }
  public final boolean contains(String key) {
    return cacheMap != null && cacheMap.contains(key);
  }
  public final String getCacheFilePath(String fileName) {
    return new File(getCacheDirectory(), fileName).getAbsolutePath();
  }
  public final void setPlaybackPosition(String trackKey, int position) {
    if (cacheMap != null) {
      cacheMap.setPlaybackPosition(trackKey, position);
    }
  }
  /**
   * Returns true once the item is cached and storage is available, before the file is removed; the
   * outcome arrives later as a DELETED or ERROR broadcast. An existing file is deleted by
   * FileDeleteTask, and only its callback clears the cached flag and sets READY. When the file is
   * already gone the entry is cleared at once without a broadcast, and an empty stored path leaves
   * the entry untouched while still returning true.
   */
  public final boolean deleteItem(String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
            StorageChecks.isAvailable() &&
            cacheMap.isCached(fromUri)) {
      final String path = cacheMap.getPath(fromUri);
      if (path != null && path.length() > 0) {
        final String key = fromUri;
        if (new File(path).exists()) {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public final void onDeleteComplete(boolean successful) {
              if (successful) {
                cacheMap.setFlag(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                broadcastDeleted(key, path);
              } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        } else {
          cacheMap.setFlag(key, false);
          cacheMap.setStatus(key, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Persists a flag in the private preferences file "AudioCacheService" under "notfound_" plus the
   * name, e.g. "notfound_a.cache" for "a.cache"; apply writes it to disk in the background. Null
   * or empty names are ignored.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences preferences =
              context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  /**
   * Reads the flag set by markNotFound, giving false when it is absent; filename is dereferenced
   * before any check, so it must not be null.
   */
  static boolean isMarkedNotFound(Context context, String filename) {
    if (filename.length() > 0) {
      SharedPreferences preferences =
              context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (preferences != null) {
        return preferences.getBoolean("notfound_" + filename, false);
      }
    }
    return false;
  }
  /**
   * Strictly greater: a change stamped in the same millisecond as the save confirmation counts as
   * saved.
   */
  private boolean hasUnsavedChanges() {
    return lastCacheChangeTime > lastSaveTime;
  }

  /**
   * A null map removes the name's entry; null or empty names are ignored. The registry is created
   * on first use.
   */
  public static void registerCache(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheRegistry != null) {
        if (cacheMap != null) {
          cacheRegistry.put(filename, cacheMap);
        } else {
          cacheRegistry.remove(filename);
        }
      }
    }
  }
  /**
   * Returns null for a null or empty name, before any registration, or when the name has no entry.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheRegistry != null) {
      return cacheRegistry.get(filename);
    }
    return null;
  }

  /**
   * Built once and reused, so later calls only change content text and progress. It posts on the
   * "audio_cache" channel that onCreate creates on API 26 and later, with ongoing and alert-once
   * set so progress updates do not alert again.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                                                            "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * Creates the set on first use, since it is set to null whenever it empties.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(fromUri);
  }

  /**
   * Handles replies from FileDownloader. A reply is acted on when its cache name matches
   * currentCacheName, or when the current map reports the URI as downloaded; current also makes a
   * final reply count off activeDownloads even if the URI is not in pendingDownloads.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheName = intent.getStringExtra("com.brabevik.djkhaled2020.extra.AUDIO_CACHE_FILENAME");
      // False for a reply without a cache name, which then depends on isDownloaded alone.
      boolean current = cacheName != null && cacheName.equals(currentCacheName);
      // Re-adds the URI to pendingDownloads, so a download the service learns of only from this
      // reply is still tracked; activeDownloads is not raised here.
      if ("com.brabevik.djkhaled2020.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
                (current || cacheMap.isDownloaded(fromUri))) {
          String toPath = intent.getStringExtra("com.brabevik.djkhaled2020.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          addPendingDownload(fromUri);
          Intent downloadingIntent = new Intent();
          downloadingIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.DOWNLOADING");
          downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
          downloadingIntent.putExtra("com.brabevik.djkhaled2020.extra.FROM_URI", fromUri);
          downloadingIntent.putExtra("com.brabevik.djkhaled2020.extra.TO_PATH", toPath);
          localBroadcastManager.sendBroadcast(downloadingIntent);
        }
      }
      // Only this check and those after it form an else-if chain; DOWNLOADING is tested on its
      // own, which changes nothing since an intent has one action.
      if ("com.brabevik.djkhaled2020.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (current || cacheMap.isDownloaded(fromUri)) {
            String toPath = intent.getStringExtra("com.brabevik.djkhaled2020.extra.TO_PATH");
            cacheMap.setFlag(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            // The PendingIntent given to startDownload is sent only when AUTOPLAY is true; a
            // cancelled one is ignored.
            if (intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }
            // Read before the URI is removed below, so a tracked download still counts off.
            boolean wasPending = current || isPending(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(fromUri, toPath);
            if (wasPending) {
              --activeDownloads;
              // Clamped at 0 because final replies can outnumber starts: after the service is
              // recreated activeDownloads is 0, so a DOWNLOADING then DOWNLOADED pair takes it to
              // -1, it is reset to 0, and the service still saves and calls stopForeground(true),
              // which also removes the notification.
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentIfChanged();
                stopForeground(true);
              }
            }
          }

          /* Record the download in the cache file it was started for
           * when that is not the current one.
           */
          if (!current) {
            String path = intent.getStringExtra("com.brabevik.djkhaled2020.extra.TO_PATH");
            if (cacheName != null && !cacheName.isEmpty() &&
                    fromUri != null && !fromUri.isEmpty() &&
                    path != null && !path.isEmpty()) {
              // Every extra of the reply, including AUTOPLAY and AUTOPLAY_INTENT, is copied, then
              // the cache name, KEY and PATH are set for AudioCacheUpdater, whose replies arrive
              // at AudioCacheUpdaterReceiver. When the URI was also handled above, it was already
              // removed from pendingDownloads, so the updater's SAVED reply does not count it off
              // a second time.
              Intent updateIntent = new Intent("com.brabevik.djkhaled2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                               null,
                                               AudioCacheService.this.getApplicationContext(),
                                               AudioCacheUpdater.class);
              if (intent != null) {
                updateIntent.putExtras(intent.getExtras());
              }
              updateIntent.putExtra("com.brabevik.djkhaled2020.extra.AUDIO_CACHE_FILENAME", cacheName);
              updateIntent.putExtra("com.brabevik.djkhaled2020.extra.KEY", fromUri);
              updateIntent.putExtra("com.brabevik.djkhaled2020.extra.PATH", path);
              ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      } else if ("com.brabevik.djkhaled2020.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
                (current || cacheMap.isDownloaded(fromUri))) {
          long bytes = intent.getLongExtra("com.brabevik.djkhaled2020.extra.PROGRESS_BYTES", 0);
          long total = intent.getLongExtra("com.brabevik.djkhaled2020.extra.TOTAL_BYTES", 0);
          String fullPath = intent.getStringExtra("com.brabevik.djkhaled2020.extra.TO_PATH");
          // Keeps the part after the last '/', or after the last '\' when there is no '/', e.g.
          // "/sd/music/song.mp3" gives "song.mp3"; a path with neither is kept whole.
          String filePart = "";
          if (fullPath != null) {
            filePart = fullPath;
            String delimiter = "/";
            int delimPos = filePart.lastIndexOf(delimiter.charAt(0));
            if (delimPos < 0) {
              delimiter = "\\";
              delimPos = filePart.lastIndexOf(delimiter.charAt(0));
            }
            if (delimPos >= 0) {
              filePart = filePart.substring(delimPos + 1);
            }
          }
          // Byte counts are cast to int, so values above 2147483647 wrap to other numbers.
          Notification notification = getNotificationBuilder()
                  .setContentText(filePart)
                  .setProgress((int) total, (int) bytes, false)
                  .build();
          // Posting under the foreground notification id updates the notification started by
          // startDownload.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      } else if ("com.brabevik.djkhaled2020.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
                (current || cacheMap.isDownloaded(fromUri))) {
          // Cancelled and failed downloads count off like DOWNLOADED, but pendingDownloads is only
          // cleared when the download was pending or belongs to the current cache.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          boolean wasPending = current || isPending(fromUri);
          if (wasPending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.brabevik.djkhaled2020.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
                (current || cacheMap.isDownloaded(fromUri))) {
          // The downloader's message is passed on with the URI as FILE; without one the generic
          // broadcastError is sent.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
          String error = intent.getStringExtra("com.brabevik.djkhaled2020.extra.ERROR_MESSAGE");
          if (error != null && error.length() > 0) {
            Intent errorIntent = new Intent();
            errorIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.ERROR");
            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
            errorIntent.putExtra("com.brabevik.djkhaled2020.extra.ERROR_MESSAGE", error);
            errorIntent.putExtra("com.brabevik.djkhaled2020.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(errorIntent);
          } else {
            broadcastError();
          }
          boolean wasPending = current || isPending(fromUri);
          if (wasPending) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  /**
   * False while no downloads are tracked, since the set is null then, and for a null URL.
   */
  final boolean isPending(String url) {
    return pendingDownloads != null && url != null &&
            pendingDownloads.contains(url);
  }

  /**
   * Handles replies from AudioCacheUpdater, which startDownload's replies start for downloads that
   * finished for a cache other than the current one. Only a URI still in pendingDownloads counts
   * off activeDownloads, so one already counted off by the downloader reply is not counted twice.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String url = intent.getStringExtra("com.brabevik.djkhaled2020.extra.KEY");
        if (url != null && url.length() > 0) {
          String path = intent.getStringExtra("com.brabevik.djkhaled2020.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // SAVED broadcasts DOWNLOADED whether or not the URI was pending; only the pending case
          // also counts off.
          if (isPending(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(url, path);
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(url, path);
          }
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String url = intent.getStringExtra("com.brabevik.djkhaled2020.extra.KEY");
        if (url != null && url.length() > 0) {
          // CANCELLED and ERROR from the updater send no broadcast of their own and only count off
          // a pending URI.
          if (isPending(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String url = intent.getStringExtra("com.brabevik.djkhaled2020.extra.KEY");
        if (url != null && url.length() > 0) {
          if (isPending(url)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(url);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveCurrentIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheSaver, acting only on the name in savingFilename and dropping
   * replies for other names. Each outcome frees savingFilename and then starts a queued load, if
   * any, so that load waits for the save in progress.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // The time is taken when the reply arrives, not when the save started; hasUnsavedChanges
          // compares against it.
          lastSaveTime = System.currentTimeMillis();
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.brabevik.djkhaled2020.AudioCache.broadcast.SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.brabevik.djkhaled2020.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadCache(queuedLoadName);
            // loadCache already clears queuedLoadName when it starts that load; it is cleared here
            // as well for a load skipped because the name was already loading.
            queuedLoadName = "";
          }
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadCache(queuedLoadName);
            queuedLoadName = "";
          }
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          if (queuedLoadName != null && queuedLoadName.length() > 0) {
            loadCache(queuedLoadName);
            queuedLoadName = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheLoader. With MERGE_AND_DELETE set, the reply concerns a
   * separate file whose map is merged with the one in use and then discarded; without it, the
   * reply concerns a load of a whole cache.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isPartialLoad =
              intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.MERGE_AND_DELETE", false);
      if ("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          if (isPartialLoad) {
            /* Merge the map in memory into the one loaded from filename,
               make that the current one, then delete filename. */
            if (filename.length() > 0 &&
                    !filename.equals(currentCacheName)) {
              // Nothing happens unless the loaded map was registered under filename.
              AudioCacheMap toMerge =
                      AudioCacheService.getCacheMap(filename);
              if (toMerge != null) {
                toMerge.deleteListener = cacheEventListener;
                toMerge.statusListener = statusBroadcastListener;
                // Entries of the map in use are merged into the loaded map, which then becomes
                // cacheMap under currentCacheName; the merge is skipped when both are the same
                // object.
                if (toMerge != cacheMap && cacheMap != null) {
                  toMerge.mergeFrom(cacheMap);
                }
                cacheMap = toMerge;
                AudioCacheService.registerCache(currentCacheName, cacheMap);
                // filename is resolved in the app's private files directory; the file is deleted
                // through FileDeleteTask and the result is ignored.
                File doomed = getFileStreamPath(filename);
                final String doomedPath = doomed.getAbsolutePath();
                if (doomed.exists()) {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean successful) {
                    }
                  }).execute(doomedPath);
                }
                // Marked not found so isMarkedNotFound reports it from now on, and its registry
                // entry is dropped since its entries now live in cacheMap.
                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                  cacheRegistry.remove(filename);
                }
                // Stamped so that saveCurrentIfChanged writes the merged map.
                lastCacheChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // Only a load of the current cache's file is applied; LOADED replies for other names
            // are ignored here.
            if (filename.equals(currentCacheName)) {
              // switchCache runs while loadingFilename still holds filename, so if no map is
              // registered it does not start another load of the same file; loadingFilename is
              // cleared only afterwards.
              switchCache(filename, true);
              if (filename.equals(queuedLoadName)) {
                queuedLoadName = "";
              }
              lastCacheChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        // For a merge load a missing file is only recorded in preferences, and loadingFilename is
        // left as it is.
        if (isPartialLoad) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
        // Errors of merge loads are not reported.
        if (!isPartialLoad && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Name of a cache to load once the save in flight ends; "" means none.
   */
  private String queuedLoadName = "";
  /**
   * Name the current cacheMap is saved and registered under; it stays "" until switchCache sets
   * it.
   */
  String currentCacheName = "";
  /**
   * Each bind gets a new ServiceBinder built around this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }
  /**
   * Returning true makes the system call onRebind when clients bind again after all have unbound.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
  /**
   * Creates the notification channel on API 26 and later before any download notification can be
   * posted, gives cacheMap its status listener and registers the four receivers, each once, since
   * their fields are null only before registration or after onDestroy.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
              new NotificationChannel("audio_cache",
                      getString(R.string.audio_manager_notification_channel),
                      NotificationManager.IMPORTANCE_LOW);
      // Low importance, no badge, lights or vibration, and hidden on the lock screen.
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // A map that is null or the shared EMPTY_MAP is replaced first, so the status listener set
    // next is never attached to the shared instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheEventListener);
    }
    cacheMap.statusListener = statusBroadcastListener;
    // Each filter lists the actions its receiver tests for, plus CATEGORY_DEFAULT.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brabevik.djkhaled2020.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.brabevik.djkhaled2020.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.brabevik.djkhaled2020.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.brabevik.djkhaled2020.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.brabevik.djkhaled2020.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.brabevik.djkhaled2020.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  /**
   * Receivers are unregistered first so no reply reaches the map after this point; savingFilename
   * is cleared on the way, so the final saveCurrentIfChanged is not blocked by an earlier save of
   * the same file.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveCurrentIfChanged();
    // The map may stay in the static registry after this service is gone, so its listeners are
    // cleared and it no longer calls back into this instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  /**
   * Dispatches on the intent's action, which must be set since equals is called on it; START,
   * SET_ITEM and unknown actions only start the service. START_NOT_STICKY means the system does
   * not recreate the service after killing it, so no restart delivers a null intent here.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.START")) {
    } else if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.SAVE_CACHE")) {
      String cacheToSave = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
      // An empty or missing FILENAME falls back to currentCacheName; with both empty, startSaving
      // ignores the request.
      if ((cacheToSave == null || cacheToSave.length() == 0) &&
              currentCacheName != null && currentCacheName.length() > 0) {
        cacheToSave = currentCacheName;
      }
      // ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true.
      boolean onlyIfChanged = intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || hasUnsavedChanges()) {
        saveCache(cacheToSave);
      }
    } else if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.LOAD_CACHE")) {
      String cacheToLoad = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FILENAME");
      // Same fallback as for saving; loadCache ignores an empty name or one already loading.
      if ((cacheToLoad == null || cacheToLoad.length() == 0) &&
              currentCacheName != null && currentCacheName.length() > 0) {
        cacheToLoad = currentCacheName;
      }
      loadCache(cacheToLoad);
    } else if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.SET_ITEM")) {
    } else if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
      boolean overwriteCachedItem =
              intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.OVERWRITE", false);
      boolean autoplayWhenDownloaded =
              intent.getBooleanExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY", false);
      PendingIntent completionCallback =
              intent.getParcelableExtra("com.brabevik.djkhaled2020.extra.AUTOPLAY_INTENT");
      // Same path as requestDownload, but with the intent's overwrite, autoplay and callback
      // extras.
      startDownload(fromUri, overwriteCachedItem, autoplayWhenDownloaded, completionCallback);
    } else if (action.equals("com.brabevik.djkhaled2020.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.brabevik.djkhaled2020.extra.FROM_URI");
      // The boolean result is dropped; the outcome is reported by broadcast.
      deleteItem(fromUri);
    }
    return START_NOT_STICKY;
  }
}
