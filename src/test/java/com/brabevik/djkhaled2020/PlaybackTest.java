/*
 * Tests that play the screen's three-track playlist through AudioService, driven the way a user
 * would drive it. Each test opens the screen through Host, takes the one cached AudioService and
 * then taps rows, clicks buttons or menu items, or sends intents. After each action it settles or
 * advances the clock with play so that playback timers fire. Every track lasts 2000 ms under
 * Host's media provider, so play(2100) always runs past the end of the current track.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService playing the screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * A new Host for each test instance, which JUnit creates once per test, so services and
     * broadcasts never leak from one test to another.
     */
    private final Host host = new Host();
    /**
     * Set by open(). Tests that open the screen some other way fetch it themselves after the
     * screen is up.
     */
    private AudioService service;

    /**
     * The service is looked up only after the playlist shows, so it is the instance the screen has
     * bound to and started.
     */
    private Audio563285 open() {
        Audio563285 activity = host.open();
        service = host.service(AudioService.class);
        return activity;
    }

    private void tap(Audio563285 activity, int position) {
        // Lays out the rows first, so the tapped position has a view even after the list or its
        // activation changed.
        Host.layOut(activity);
        activity.recycler.getLayoutManager().findViewByPosition(position).performClick();
        // The click starts an intent for the service. settle hands that intent on and runs the
        // looper, so the service's state is current when the assertions run.
        host.settle();
    }

    private void click(Audio563285 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private static boolean shows(Audio563285 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() {
        Audio563285 activity = open();
        tap(activity, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone C", Host.text(activity, R.id.track_title));
        // A duration of 2000 ms shows as "0:02".
        assertEquals("0:02", Host.text(activity, R.id.time_total));
        assertTrue(shows(activity, R.id.pause));
        assertFalse(shows(activity, R.id.play));
        Host.layOut(activity);
        assertTrue(activity.recycler.getLayoutManager().findViewByPosition(1).isActivated());

        // Eleven 100 ms steps advance 1100 ms, so the time shows "0:01" and the seek bar has moved
        // at least 1000.
        host.play(1100);
        assertEquals("0:01", Host.text(activity, R.id.time_current));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        // Calling the listener with fromUser true acts like a user drag to 300 ms. After a settle,
        // the service's position is back below the 1000 ms it had reached.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        host.settle();
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void pausedTimeBlinksUntilPlayResumes() {
        Audio563285 activity = open();
        tap(activity, 0);
        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shows(activity, R.id.play));
        // After 600 ms of pause the current time is hidden; 500 ms later it shows again, so it
        // blinks while paused.
        host.play(600);
        assertFalse(shows(activity, R.id.time_current));
        host.play(500);
        assertTrue(shows(activity, R.id.time_current));
        host.play(500);
        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        // Play resumes the paused track at index 0 rather than moving on.
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        host.play(1100);
        assertTrue(shows(activity, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheTime() {
        Audio563285 activity = open();
        tap(activity, 0);
        host.play(1100);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.State.Stopped, service.getState());
        // Stopping resets the shown time to "0:00" and offers play again.
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertTrue(shows(activity, R.id.play));
    }

    @Test
    public void previousAndNextFollowTheShuffleOrderWhilePlaying() {
        Audio563285 activity = open();
        // Shuffle is turned on before the tap, so the order already exists when track 0 starts.
        click(activity, R.id.indicator_shuffle);
        tap(activity, 0);
        Playlist playlist = service.getPlaylist();
        // Where track 0 sits in the shuffled order; the expected tracks are counted from that slot
        // modulo the three tracks.
        int position = playlist.shuffleOrder.indexOf(0);
        click(activity, R.id.next);
        // next moves one slot forward in the shuffle order, wrapping. For example, with track 0 in
        // the last slot, (2 + 1) % 3 gives slot 0.
        assertEquals((int) playlist.shuffleOrder.get((position + 1) % 3), playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        // One next and two prevs leave a net step of minus one: from position p that is p − 1,
        // which modulo 3 is (p + 2) % 3.
        assertEquals((int) playlist.shuffleOrder.get((position + 2) % 3), playlist.getCurrentIndex());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Audio563285 activity = open();
        tap(activity, 0);
        // With repeat off, the end of track 0 moves on to track 1.
        host.play(2100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        tap(activity, 2);
        host.play(2100);
        // With repeat off, the end of the last track stops playback instead of wrapping.
        assertEquals(AudioService.State.Stopped, service.getState());

        // One click sets repeat to the current song, so track 1 starts again at its end.
        click(activity, R.id.indicator_repeat);
        tap(activity, 1);
        host.play(2100);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        // A second click sets repeat to all songs, so the end of the last track wraps to track 0.
        click(activity, R.id.indicator_repeat);
        tap(activity, 2);
        host.play(2100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void failuresAreShownAndCountedUntilEveryTrackFailed() {
        // This replaces Host's provider before the screen opens, so no data source gets media info
        // and every track fails.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return null;
            }
        });
        Audio563285 activity = open();
        tap(activity, 0);
        // Tapping track 0 tries tracks 0, 1 and 2 in turn. After three failures playback stops,
        // and the title names tone_e.mp3, the last track tried.
        assertEquals(3, service.errorCount);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(Host.text(activity, R.id.track_title).startsWith("Unable to play tone_e.mp3"));
    }

    @Test
    public void theStartIntentsTrackPlaysOnceTheServiceConnects() {
        Intent start = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The "AutoPlayTrack" extra picks track index 2, which plays once the screen has its
        // playlist and is connected to the service.
        Audio563285 activity = host.launch(start.putExtra("AutoPlayTrack", 2)).get();
        host.waitForPlaylist(activity);
        host.settle();
        service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Tone E", service.getCurrentItem().title);
    }

    @Test
    public void autoResumeDecidesWhetherALostFocusPauseResumes() {
        open();
        // Calling onStartCommand directly, with start id 1, bypasses Host's intent queue. The
        // following settle still runs the looper.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.brabevik.djkhaled2020.extra.TRACK_INDEX", 0), 0, 1);
        host.settle();
        service.setAutoResume(true);
        // A transient loss pauses playback whether or not auto-resume is on. Only the gain that
        // follows depends on the setting.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());

        service.setAutoResume(false);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThenPlays() throws Exception {
        open();
        // A second, two-track playlist with the id "other", written to a file the service does not
        // hold yet.
        Playlist other = new Playlist.Expander("other", "Audio563285")
                .expand(new String[] { "tone_a.mp3", "tone_e.mp3" }, new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "ASSET", "ASSET" }).build();
        new Playlist.Loader(other).write(host.app, "other.json");
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra("com.brabevik.djkhaled2020.extra.PLAYLIST_ID", "other");
        play.putExtra("com.brabevik.djkhaled2020.extra.TRACK_INDEX", 1);
        // The play request carries a pending intent for the manager's load request. The service is
        // expected to load "other.json" through it, then play track 1, "Two".
        play.putExtra("com.brabevik.djkhaled2020.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, Audio563285_PlaylistManager.buildLoadIntent(host.app, "other.json"), 0));
        host.app.startService(play);
        host.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        });
        assertEquals("other", service.getPlaylist().playlistId);
        assertEquals("Two", service.getCurrentItem().title);

        // A newer version of the playlist in the service replaces it, on the same track.
        other.getItem(1).title = "Two, renamed";
        new Playlist.Loader(other).write(host.app, "other.json");
        // Loading the rewritten file replaces the service's copy. Waiting on the current item's
        // title shows that the same index is still current.
        host.app.startService(Audio563285_PlaylistManager.buildLoadIntent(host.app, "other.json"));
        host.runUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Two, renamed".equals(service.getPlaylist().getCurrentItem().title);
            }
        });
    }
}
