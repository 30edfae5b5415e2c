/*
 * Tests of the player screen's own controls: the saved playlist it adopts, refresh, shuffle and
 * repeat indicators with their toasts and menu checks, and next and previous while nothing plays.
 * Each test opens the screen through Host and clicks views or menu items, settling after each
 * click. Persisted modes are checked by opening a second screen in the same test and reading the
 * menu that screen prepares.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The player screen's playlist, refresh, shuffle, repeat and list controls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private final Host host = new Host();

    private Audio563285 open() {
        return host.open();
    }

    private void click(Audio563285 activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Reads a private field of the screen by name through reflection. A wrong name throws
     * NoSuchFieldException.
     */
    private static Object field(Audio563285 activity, String name) throws Exception {
        Field field = Audio563285.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    /** Whether the options menu, as the screen prepares it, checks this item. */
    private static boolean checked(Audio563285 activity, int id) {
        // A fresh menu, inflated and prepared by the screen itself, so its check states come from
        // the screen's current modes rather than from any menu already shown.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    private static Object colorOf(Audio563285 activity, int id) {
        // The color filter object read from the button; the tests compare it before and after a
        // mode change.
        return ((ImageButton) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void theScreenAdoptsASavedPlaylistAndRefreshExpandsItAgain() throws Exception {
        // The playlist id is the screen's class name and the file is the one the screen reads at
        // start, so the screen adopts this one-track playlist instead of building its own.
        Playlist saved = new Playlist.Expander(Audio563285.class.getName(), "Audio563285")
                .expand(new String[] { "tone_c.mp3" }, new String[] { "Saved tone" }, new String[] { "saved" }, new String[] { "ASSET" }).build();
        new Playlist.Loader(saved).write(host.app, "Audio563285_playlist.json");

        Audio563285 activity = open();
        assertEquals(1, activity.recycler.getAdapter().getItemCount());
        assertEquals("Saved tone | saved", Host.row(activity, 0));

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // While a refresh runs, the refresh item's action view is expanded.
        assertTrue(MenuItemCompat.isActionViewExpanded((MenuItem) field(activity, "refreshMenuItem")));
        final Audio563285 screen = activity;
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The refresh is done only when the list shows the three tracks from the resource
                // arrays and the manager reports that it saved them.
                return screen.recycler.getAdapter().getItemCount() == 3
                        && Audio563285_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED;
            }
        });
        assertEquals(3, activity.recycler.getAdapter().getItemCount());
        assertFalse(MenuItemCompat.isActionViewExpanded((MenuItem) field(activity, "refreshMenuItem")));
        Playlist.Loader loader = new Playlist.Loader();
        loader.load(host.app, "Audio563285_playlist.json");
        // The file on disk now holds the expanded three tracks, not the single saved track.
        assertEquals(3, new Playlist(loader, host.app).getCount());
    }

    @Test
    public void shuffleIsToggledShownAndKept() {
        Audio563285 activity = open();
        Object off = colorOf(activity, R.id.indicator_shuffle);
        assertTrue(checked(activity, R.id.shuffle_mode_off));

        click(activity, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertNotEquals(off, colorOf(activity, R.id.indicator_shuffle));

        // A new screen in the same test starts with shuffle on, so the mode survives a restart.
        Audio563285 restarted = open();
        assertTrue(checked(restarted, R.id.shuffle_mode_on));
        shadowOf(restarted).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(checked(restarted, R.id.shuffle_mode_off));
        assertEquals(off, colorOf(restarted, R.id.indicator_shuffle));
        click(restarted, R.id.indicator_shuffle);
        // Two clicks from off go on and then off again; only the latest toast is checked.
        click(restarted, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatCyclesOffOneAllAndIsKept() {
        Audio563285 activity = open();
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        Object off = repeat.getColorFilter();

        // Repeat cycles off → one song → all songs → off, one step per click. Each step shows its
        // own toast and icon.
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertNotEquals(off, repeat.getColorFilter());
        assertTrue(checked(activity, R.id.repeat_mode_single));
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());

        // Choosing the mode from the menu is also kept: the next screen opens with repeat-all
        // checked.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        Audio563285 restarted = open();
        assertTrue(checked(restarted, R.id.repeat_mode_all));
    }

    @Test
    public void previousAndNextMoveTheListWhileNothingPlays() {
        Audio563285 activity = open();
        click(activity, R.id.next);
        click(activity, R.id.next);
        // Two nexts end on row 1.
        assertTrue(rowIsCurrent(activity, 1));
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        // Two prevs from row 1 wrap past row 0 to row 2 of the three rows. Only the highlighted
        // row moves: the title stays "No track" because nothing starts playing.
        assertTrue(rowIsCurrent(activity, 2));
        assertFalse(rowIsCurrent(activity, 0));
        assertEquals("No track", Host.text(activity, R.id.track_title));
    }

    private boolean rowIsCurrent(Audio563285 activity, int position) {
        // Lays out the rows again, so their activated state reflects the latest move.
        Host.layOut(activity);
        return activity.recycler.getLayoutManager().findViewByPosition(position).isActivated();
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio563285 activity = open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With no track playing, going to the current track shows a toast instead.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
