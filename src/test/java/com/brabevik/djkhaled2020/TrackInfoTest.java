/*
 * Checks Audio563285's Track info dialog against a local HTTP server that serves a tagged MP3,
 * untagged files, a slow file and a 7.html stats page. setUp starts the server on a free loopback
 * port and writes a six-track playlist whose remote URLs point at it, and tearDown stops the
 * server. Each test chooses Track info through trackInfo, which first closes any info dialog still
 * showing, then waits with awaitInfo. section and title read the dialog's views by resource name.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The track menu's Track info: ID3 tags of bundled and remote files, a live stream's stats. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile; false
     * makes /7.html answer 404.
     */
    private volatile boolean statsPage = true;

    @Before
    public void setUp() throws Exception {
        final byte[] tagged = Files.readAllBytes(Paths.get("src/main/assets/Audio563285/tone_c.mp3"));
        // Port 0 lets the system pick a free port, which is read back when base is built, and
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                // The one-second delay keeps the Slow track's lookup running long enough for the
                // cancel test to cancel it.
                if (path.equals("/slow.mp3")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // /tagged.mp3 serves the bundled tone_c.mp3 bytes, and every path but /7.html gets
                // 300 zero bytes, which carry no tags.
                byte[] body = path.equals("/7.html")
                        ? "<html><body>5,1,10,100,4,128,Live Song, Part 2</body></html>".getBytes()
                        : path.equals("/tagged.mp3") ? tagged : new byte[300];
                String range = exchange.getRequestHeaders().getFirst("Range");
                // The Range value itself is ignored: a body over 128 bytes is cut to its last 128,
                // the size of an ID3v1 block at a file's end, and status 206 follows any Range
                // header even when nothing is cut.
                if (range != null && body.length > 128) {
                    body = Arrays.copyOfRange(body, body.length - 128, body.length);
                }
                // A 404 for /7.html still carries the stats body, yet the dialog is expected to
                // drop the stats section.
                exchange.sendResponseHeaders(path.equals("/7.html") && !statsPage ? 404 : range != null ? 206 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Tracks are, by position, bundled, tagged remote, live stream, untagged remote, missing
        // asset and slow remote; the stream's stats come from base plus 7.html, while its own URL
        // is base plus stream.
        Playlist playlist = new Playlist.Expander(Audio563285.class.getName(), "Audio563285")
                .expand(new String[] { "tone_a.mp3", base + "tagged.mp3", base + "stream", base + "plain.mp3", "none.mp3", base + "slow.mp3" },
                        new String[] { "Own A", "Own remote", "Radio", "Plain", "Absent", "Slow" },
                        new String[] { "own a", "own remote", "a live radio", "plain file", "no such file", "" },
                        new String[] { "ASSET", "REMOTE_FILE", "LIVE_STREAM", "REMOTE_FILE", "ASSET", "REMOTE_FILE" }).build();
        playlist.timestamp = System.currentTimeMillis();
        new Playlist.Loader(playlist).write(host.app, "Audio563285_playlist.json");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Chooses Track info in the track's menu and waits for the info dialog. */
    private AlertDialog trackInfo(Audio563285 activity, int position) {
        // Confirms an info dialog that is still showing, so awaitInfo waits for the new one and
        // does not return the old.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown instanceof AlertDialog && shown.isShowing()) {
            ((AlertDialog) shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.settle();
            // Robolectric's showDialog prepares a dialog only when it makes it, unlike Android's.
            activity.removeDialog(2);
        }
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 is the Track info entry, and the item id is the track position.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return awaitInfo(activity);
    }

    private AlertDialog awaitInfo(final Audio563285 activity) {
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The activity's showingTrackInfo flag and a shown AlertDialog are both required
                // before the latest dialog is returned.
                return activity.showingTrackInfo && dialog instanceof AlertDialog && dialog.isShowing();
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The section's text, or null when it is hidden with its heading and line. */
    private static String section(AlertDialog dialog, String name) {
        // Ids are looked up by name in the app package as name_text and name_heading, so the name
        // artist maps to artist_text and artist_heading.
        int id = dialog.getContext().getResources().getIdentifier(name + "_text", "id", "com.brabevik.djkhaled2020");
        TextView text = (TextView) dialog.findViewById(id);
        // Any text that is not VISIBLE counts as hidden, but its heading must then be exactly
        // GONE.
        if (text.getVisibility() != View.VISIBLE) {
            int heading = dialog.getContext().getResources().getIdentifier(name + "_heading", "id", "com.brabevik.djkhaled2020");
            assertEquals(View.GONE, dialog.findViewById(heading).getVisibility());
            return null;
        }
        return text.getText().toString();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    private static void assertTags(AlertDialog dialog, String title) {
        assertEquals(title, title(dialog));
        // tone_a.mp3 and tone_c.mp3 carry the same artist, album and year, so one check serves
        // both, and files never show the shoutcast section.
        assertEquals("Test Artist", section(dialog, "artist"));
        assertEquals("Test Tones", section(dialog, "album"));
        assertEquals("2020", section(dialog, "year"));
        assertTrue(section(dialog, "description").startsWith("Generated"));
        assertEquals(null, section(dialog, "shoutcast"));
    }

    @Test
    public void theTagsOfBundledAndRemoteFilesAreShown() {
        Audio563285 activity = host.open();
        // Tags win over the playlist: track 0 is titled Own A there but shows Tone A.
        assertTags(trackInfo(activity, 0), "Tone A");
        assertTags(trackInfo(activity, 1), "Tone C");
    }

    @Test
    public void withoutTagsTheItemsOwnTextsServe() {
        Audio563285 activity = host.open();
        // Track 3 gets 300 zero bytes and track 4's asset is missing, so both fall back to the
        // playlist's title and description.
        for (int position : new int[] { 3, 4 }) {
            AlertDialog dialog = trackInfo(activity, position);
            assertEquals(position == 3 ? "Plain" : "Absent", title(dialog));
            assertEquals(position == 3 ? "plain file" : "no such file", section(dialog, "description"));
            assertEquals(null, section(dialog, "artist"));
            assertEquals(null, section(dialog, "year"));
        }
    }

    @Test
    public void aLiveStreamShowsItsServersStats() {
        Audio563285 activity = host.open();
        AlertDialog dialog = trackInfo(activity, 2);
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Live Song, Part 2", title(dialog));
        assertEquals("Status: online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 10" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", section(dialog, "shoutcast"));
        assertEquals("a live radio", section(dialog, "description"));

        // With /7.html at 404 the dialog falls back to the item's title and hides the stats.
        statsPage = false;
        dialog = trackInfo(activity, 2);
        assertEquals("Radio", title(dialog));
        assertEquals(null, section(dialog, "shoutcast"));
        assertEquals("a live radio", section(dialog, "description"));
    }

    @Test
    public void cancellingTheProgressCancelsTheLookupAndTheInfoSurvivesARestart() throws Exception {
        ActivityController<Audio563285> controller = host.launch();
        host.waitForPlaylist(controller.get());
        RoboMenuItem item = new RoboMenuItem(5);
        item.setGroupId(6);
        // Track 5 is Slow, so the server's delay keeps the lookup pending while its progress
        // dialog is cancelled.
        controller.get().onContextItemSelected(item);
        // Kept before the cancel so that the same task can be checked afterwards.
        BlinkTimer task = controller.get().pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertEquals(null, controller.get().pendingTrackInfoItem);

        trackInfo(controller.get(), 0);
        // recreate destroys and rebuilds the activity while the info dialog is showing, and
        // awaitInfo then expects the new instance to show the same tags.
        controller.recreate();
        host.settle();
        AlertDialog dialog = awaitInfo(controller.get());
        assertTrue(dialog.isShowing());
        assertEquals("Tone A", title(dialog));
        assertEquals("Test Artist", section(dialog, "artist"));
    }
}
