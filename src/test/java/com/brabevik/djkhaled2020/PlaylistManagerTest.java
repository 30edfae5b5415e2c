/*
 * Tests of the playlist manager service's LOAD, EXPAND, SAVE and CANCEL requests. Each test starts
 * request intents through Host and waits for the manager's local broadcasts. Each request ends
 * with a broadcast carrying an id, a file name or a status, and the stored status can also be read
 * back. setUp registers the listener on a fresh Host before any request, so every broadcast of the
 * test is collected. The private run method clears the collected broadcasts, starts one request
 * and waits for the named broadcast.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, with their statuses and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are this prefix followed by "action." or "broadcast." and a name.
     * Extras use EXTRA followed by a name.
     */
    private static final String PREFIX = "com.brabevik.djkhaled2020.Audio563285.PlaylistManager.";
    private static final String EXTRA = "com.brabevik.djkhaled2020.PlaylistManager.extra.";
    /**
     * The screen's own playlist file, shared by every test here.
     */
    private static final String FILE = "Audio563285_playlist.json";

    private Host host;
    private List<Intent> received;

    @Before
    public void setUp() {
        host = new Host();
        String broadcast = PREFIX + "broadcast.";
        received = host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "ERROR");
    }

    private Intent request(String action, String file) {
        // The explicit class makes Host deliver the request to the manager service's
        // onStartCommand.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio563285_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    /** Starts the request and returns the broadcast that it ends with. */
    private Intent run(Intent intent, final String broadcast) {
        // Only broadcasts from this request are searched, because earlier ones are cleared.
        received.clear();
        host.app.startService(intent);
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent reply : received) {
                    if (reply.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                        return true;
                    }
                }
                return false;
            }
        });
        // Returns the last broadcast collected. That is the awaited one unless others arrived
        // after it in the same pass.
        return received.get(received.size() - 1);
    }

    private void savePlaylist(long timestamp) throws Exception {
        Playlist playlist = new Playlist.Expander("saved", "Audio563285")
                .expand(new String[] { "tone_a.mp3" }, new String[] { "Saved" }, new String[] { "d" }, new String[] { "ASSET" }).build();
        // The timestamp sets the playlist's age, which LOAD compares with the current time.
        playlist.timestamp = timestamp;
        new Playlist.Loader(playlist).write(host.app, FILE);
    }

    private PlaylistStatus status() {
        return Audio563285_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void loadAcceptsAFreshPlaylistAndRefusesAStaleOne() throws Exception {
        // One second old counts as fresh.
        savePlaylist(System.currentTimeMillis() - 1000);
        Intent loaded = run(request("LOAD", FILE), "PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Saved", Audio563285_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        assertEquals(PlaylistStatus.FRESH, status());

        // Two days old is refused as stale.
        savePlaylist(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = run(request("LOAD", FILE), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // The load intent of a play request takes a playlist of any age.
        run(Audio563285_PlaylistManager.buildLoadIntent(host.app, FILE), "PLAYLIST_LOADED");
    }

    @Test
    public void loadReportsAMissingABrokenAndAnUnnamedFile() throws Exception {
        assertEquals("NOT_FOUND", run(request("LOAD", FILE), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A file that exists but cannot be parsed.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(request("LOAD", FILE), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is answered with the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        // The stored status is still ERROR_LOADING.
        assertEquals("ERROR_LOADING", run(request("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        // An empty expander with the screen's name and id, set as the current playlist and handed
        // to the audio service. EXPAND fills in the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.name = "Audio563285/playlist_0";
        expander.id = "screen";
        Audio563285_PlaylistManager.setCurrentPlaylist(expander.build());
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(Audio563285_PlaylistManager.getCurrentPlaylist());
        Intent expand = request("EXPAND", FILE);
        // The four resource arrays give the files, titles, descriptions and track types. With
        // SAVE_AFTER_EXPANDING set, the request ends with PLAYLIST_SAVED rather than
        // PLAYLIST_EXPANDED.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio563285_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio563285_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio563285_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio563285_track_types);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        assertEquals(FILE, run(expand, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The first broadcast after the clear is PLAYLIST_EXPANDED, so expanding is reported
        // before saving.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("screen", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, status());
        // The audio service that held the playlist now holds its expanded tracks.
        assertEquals(3, player.getPlaylist().getCount());
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, FILE);
        Playlist saved = new Playlist(loader, host.app);
        assertEquals(3, saved.getCount());
        assertEquals("Tone E", saved.getItem(2).title);
        // The folder in the saved file comes from the expander's name, here "Audio563285".
        assertEquals("Audio563285", saved.folder);

        // SAVE writes the current playlist; without a file name it fails.
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), run(request("SAVE", null), "ERROR").getStringExtra(EXTRA + "STATUS"));
        run(request("SAVE", FILE), "PLAYLIST_SAVED");
    }

    @Test
    public void cancelEndsTheWorkThatFollows() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "screen";
        Audio563285_PlaylistManager.setCurrentPlaylist(expander.build());
        // CANCEL is started without settling, so CANCEL and EXPAND both sit in the queue. runUntil
        // hands them on in order, and CANCEL reaches the manager first.
        host.app.startService(request("CANCEL", null));
        run(request("EXPAND", FILE), "ERROR");
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // Every broadcast collected for the EXPAND is an ERROR: the cancelled expansion sends no
        // expanded or saved broadcast.
        for (Intent reply : received) {
            assertEquals(PREFIX + "broadcast.ERROR", reply.getAction());
        }
    }
}
