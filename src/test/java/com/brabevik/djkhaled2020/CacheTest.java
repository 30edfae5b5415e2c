package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** AudioCacheService and its helpers, downloading from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String EXTRA = "com.brabevik.djkhaled2020.extra.";
    private static final String ACTION = "com.brabevik.djkhaled2020.AudioCache.action.";
    private static final String BROADCAST = "com.brabevik.djkhaled2020.AudioCache.broadcast.";
    /**
     * Every non-HTML reply sends these bytes; /slow paths send them twice.
     */
    static final byte[] AUDIO = "ID3 pretend audio bytes".getBytes();

    private final Host host = new Host();
    private List<Intent> received;
    private HttpServer server;
    private String base;
    /**
     * Written on the server's thread and read on the test thread, hence volatile; it holds the
     * Accept header of the latest request.
     */
    private volatile String acceptHeader;
    /** Holds the /slow.mp3 reply until released. */
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (String name : new String[] { "audio_cache.dat", "other_cache.dat", "Audio563285_cache.dat" }) {
            // Every cache name the tests use is registered as null, so switching to it loads the
            // map from storage again instead of reusing one left by an earlier test.
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
                byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
                if (path.startsWith("/slow")) {
                    // The declared length is twice the body, so the client's progress stops at
                    // exactly half until the latch opens and the second half is written.
                    exchange.sendResponseHeaders(200, body.length * 2L);
                    exchange.getResponseBody().write(body);
                    exchange.getResponseBody().flush();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    exchange.getResponseBody().write(body);
                } else {
                    // A /broken path still sends audio bytes and an audio type; only its status
                    // code tells it apart.
                    exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Listens for every cache broadcast the tests wait on; received gathers them in order of
        // arrival.
        received = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "LOADED", BROADCAST + "SAVED", BROADCAST + "DOWNLOADING");
    }

    @After
    public void tearDown() {
        // Opens the latch so a handler still holding a /slow reply can finish before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Runs the app until a broadcast with that action has arrived, then returns the latest one;
     * tests clear received first when an earlier broadcast of the same action must not count.
     */
    private Intent await(final String broadcast) {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last(broadcast) != null;
            }
        });
        return last(broadcast);
    }

    private Intent last(String broadcast) {
        // Scans from the end, so the most recent matching broadcast wins.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(BROADCAST + broadcast)) {
                return received.get(i);
            }
        }
        return null;
    }

    private AudioCacheService cache() {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Picks the default cache only when none has been chosen yet, so a cache switched to by
        // the screen is kept.
        if (service.currentCacheName.isEmpty()) {
            service.switchCache("audio_cache.dat", false);
        }
        return service;
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private void request(String action, String uri) {
        // The action and the source URI are the only inputs the cache service needs for a download
        // or a delete.
        Intent intent = new Intent(ACTION + action, null, host.app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        host.app.startService(intent);
    }

    /** A saved playlist of the screen whose tracks are files on the test server. */
    private void saveRemotePlaylist() throws Exception {
        // Two remote tracks, a.mp3, which downloads at once, and slow.mp3, which holds at half,
        // both saved under the name the screen loads its playlist from.
        Playlist playlist = new Playlist.Expander(Audio563285.class.getName(), "Audio563285")
                .expand(new String[] { base + "a.mp3", base + "slow.mp3" }, new String[] { "Remote A", "Slow" },
                        new String[] { "", "" }, new String[] { "REMOTE_FILE", "REMOTE_FILE" }).build();
        // A fresh timestamp, so the screen treats the saved playlist as current.
        playlist.timestamp = System.currentTimeMillis();
        new Playlist.Loader(playlist).write(host.app, "Audio563285_playlist.json");
    }

    private void select(Audio563285 activity, int group, int position) {
        // The menu item's id carries the track position and its group id names the action, which
        // the track menu reads in onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    @Test
    public void aDownloadIsCachedAndRefusedWhenNotAudio() throws Exception {
        final AudioCacheService service = cache();
        request("DOWNLOAD", base + "slow.mp3");
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the notification shows the first half, which is all the server sends
                // before the latch opens.
                return notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == AUDIO.length;
            }
        });
        assertEquals("audio_cache", notification().getChannelId());
        // The progress maximum comes from the declared content length, twice the body.
        assertEquals(2 * AUDIO.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(base + "slow.mp3").state);
        release.countDown();
        Intent downloaded = await("DOWNLOADED");
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(2 * AUDIO.length, Files.readAllBytes(file.toPath()).length);
        assertEquals(service.getCacheDirectory(), file.getParent());
        // The cache asks the server for audio only.
        assertEquals("audio/*", acceptHeader);
        assertTrue(service.isItemCached(base + "slow.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(base + "slow.mp3").state);

        // A second request for a file that is already cached is answered without downloading and
        // names the same path.
        request("DOWNLOAD", base + "slow.mp3");
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing was downloaded, so no download notification stays behind.
        assertNull(notification());

        // An HTML reply and a 500 status are both refused: the entry is marked ERROR and no file
        // is left at its path.
        for (String refused : new String[] { "page.html", "broken.mp3" }) {
            received.clear();
            request("DOWNLOAD", base + refused);
            await("ERROR");
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + refused).state);
            assertFalse(new File(service.getItemPath(base + refused)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        AudioCacheService service = cache();
        request("DOWNLOAD", base + "a.mp3");
        File file = new File(await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        request("DELETE", base + "a.mp3");
        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // DELETED names the removed file, and the entry is no longer counted as cached.
        assertFalse(file.exists());
        assertFalse(service.isItemCached(base + "a.mp3"));

        // A cached path that is a folder holding a file cannot be deleted.
        String stuck = base + "stuck.mp3";
        // The entry's path is made a folder that holds a file, so deleting it fails and the
        // service reports the path in its error message.
        File folder = new File(service.cacheMap.allocatePath(stuck));
        assertTrue(new File(folder, "inside").mkdirs());
        service.cacheMap.setPath(stuck, folder.getPath());
        service.setItemFlag(stuck, true);
        received.clear();
        request("DELETE", stuck);
        assertEquals("Unable to delete " + folder.getPath(), await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void aSavedCacheLoadsBackAndAMissingOneIsAnError() throws Exception {
        AudioCacheService service = cache();
        // A queued state and a playback position are the values that must survive a save and a
        // reload.
        service.setItemStatus("http://x/1.mp3", CacheItem.CacheState.QUEUED);
        service.setPlaybackPosition("http://x/1.mp3", 1234);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE"), 0, 1);
        await("SAVED");
        received.clear();
        // With nothing changed since the last save, ONLY_IF_CHANGED starts no further work.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5); // a change in the millisecond of the save counts as saved
        service.setItemStatus("http://x/2.mp3", CacheItem.CacheState.NONE);
        // After a real change the conditional save does write.
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        await("SAVED");

        // Clears the registration so the new service reads the file just saved rather than the map
        // held in memory.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.switchCache("audio_cache.dat", false);
        host.settle();
        await("LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getItem("http://x/1.mp3").state);
        assertEquals(1234, fresh.getItem("http://x/1.mp3").playbackPosition);
        assertTrue(fresh.contains("http://x/2.mp3"));

        received.clear();
        // Loading a file that does not exist is reported as ERROR.
        fresh.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"), 0, 1);
        await("ERROR");
    }

    @Test
    public void theScreenSwitchesToTheSharedCacheMergesTheOldOneAndSyncsIt() throws Exception {
        saveRemotePlaylist();
        // An old per-screen cache: a.mp3 is flagged as cached at a path that does not exist, and
        // slow.mp3 is queued.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setPath(base + "a.mp3", "/gone/a.mp3");
        old.setFlag(base + "a.mp3", true);
        old.setStatus(base + "slow.mp3", CacheItem.CacheState.QUEUED);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("Audio563285_cache.dat", 0))) {
            old.write(out);
        }
        ActivityController<Audio563285> screen = host.launch();
        host.waitForPlaylist(screen.get());
        final AudioCacheService service = host.service(AudioCacheService.class);
        // Waits until the old cache file has been handled and marked as not found, which shows the
        // screen has moved to the shared cache.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AudioCacheService.isMarkedNotFound(host.app, "Audio563285_cache.dat");
            }
        });
        assertEquals("audio_cache.dat", service.currentCacheName);
        // The old per-screen file is removed after its entries are merged.
        assertFalse(host.app.getFileStreamPath("Audio563285_cache.dat").exists());
        // The screen syncs the merged entries with the cache when it shows again.
        screen.pause().stop().restart().resume();
        await("DOWNLOADING");
        // The merged a.mp3 is not counted as cached, since its file is missing, while the queued
        // slow.mp3 becomes pending and starts downloading.
        assertFalse(service.isItemCached(base + "a.mp3"));
        assertTrue(service.isPending(base + "slow.mp3"));
        release.countDown();
        await("DOWNLOADED");

        // A track that streams is marked so once the screen syncs again.
        AudioService player = host.service(AudioService.class);
        // Playing track 0 while it is not cached makes the player stream it.
        player.onStartCommand(new Intent(player.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0), 0, 1);
        host.settle();
        screen.pause().stop().restart().resume();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The next sync records the streamed track as STREAMING in the cache.
                return host.service(AudioCacheService.class).getItem(base + "a.mp3").state == CacheItem.CacheState.STREAMING;
            }
        });
    }

    @Test
    public void theTrackMenuDownloadsAndPlaysCancelsRewindsAndDeletes() throws Exception {
        saveRemotePlaylist();
        Audio563285 activity = host.open();
        AudioCacheService service = host.service(AudioCacheService.class);
        AudioService player = host.service(AudioService.class);

        // Group 11 downloads the track and then plays it: a.mp3 arrives at once and plays from the
        // file, not as a stream.
        select(activity, 11, 0);
        await("DOWNLOADED");
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(AudioService.class).isPlaying();
            }
        });
        assertEquals("Remote A", player.getCurrentItem().title);
        assertFalse(player.isStreaming());

        // Group 12 starts a download of slow.mp3, which holds at half.
        select(activity, 12, 1);
        await("DOWNLOADING");
        String partial = service.getItemPath(base + "slow.mp3");
        // Group 13 cancels that download; once the rest of the reply is released the entry becomes
        // CANCELLED and the partial file is removed.
        select(activity, 13, 1);
        release.countDown();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(AudioCacheService.class).getItem(base + "slow.mp3").state == CacheItem.CacheState.CANCELLED;
            }
        });
        assertFalse(new File(partial).exists());

        service.setPlaybackPosition(base + "slow.mp3", 5000);
        // Group 18 resets the stored playback position to 0.
        select(activity, 18, 1);
        assertEquals(0, service.getItem(base + "slow.mp3").playbackPosition);

        String path = service.getItemPath(base + "a.mp3");
        // Group 19 deletes the cached file.
        select(activity, 19, 0);
        await("DELETED");
        assertFalse(new File(path).exists());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCache() throws Exception {
        saveRemotePlaylist();
        Audio563285 activity = host.open();
        AudioCacheService service = host.service(AudioCacheService.class);
        // Starts download-and-play for slow.mp3 in the shared cache, then switches to another
        // cache before the download ends.
        select(activity, 11, 1);
        await("DOWNLOADING");
        AudioCacheService.registerCache("audio_cache.dat", null);
        service.switchCache("other_cache.dat", false);
        release.countDown();
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.service(AudioService.class).isPlaying();
            }
        });
        // The track still plays once its download completes after the switch.
        assertEquals("Slow", host.service(AudioService.class).getCurrentItem().title);
        AudioCacheService.registerCache("audio_cache.dat", null);
        // A fresh service reading the shared cache from storage sees slow.mp3 as cached, so the
        // finished download was written into the cache it began in.
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.switchCache("audio_cache.dat", false);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return last("LOADED") != null;
            }
        });
        assertTrue(reader.isItemCached(base + "slow.mp3"));
        assertNotNull(service.getItem(base + "slow.mp3"));
    }

    @Test
    public void theOldestOfTooManyEntriesGoesWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Built with capacity 1024 and a listener that records each removed entry and whether its
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(1024, new AudioCacheMap.DeleteResultListener() {
            @Override
            public void onDeleteResult(String fromUri, String toPath, boolean success) {
                deleted.add(fromUri + " " + success);
            }
        });
        File first = new File(map.allocatePath("http://x/0.mp3"));
        first.getParentFile().mkdirs();
        try (OutputStream out = new java.io.FileOutputStream(first)) {
            out.write(AUDIO);
        }
        map.setPath("http://x/0.mp3", first.getPath());
        // Entries 0 to 1023 fill the map to its capacity of 1024, so nothing is removed yet.
        for (int i = 1; i < 1024; i++) {
            map.setStatus("http://x/" + i + ".mp3", CacheItem.CacheState.NONE);
        }
        assertTrue(deleted.isEmpty());
        // The 1025th entry pushes out the oldest, 0.mp3; its file is deleted and the listener
        // reports success.
        map.setStatus("http://x/1024.mp3", CacheItem.CacheState.NONE);
        assertEquals("[http://x/0.mp3 true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.contains("http://x/0.mp3"));
    }
}
