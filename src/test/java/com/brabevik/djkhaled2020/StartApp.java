/*
 * Launches Audio563285 through Host as the launcher would and waits for its playlist. It prints
 * the title, every row and the now-playing texts, then renders the window to a PNG. Finally it
 * checks the bundled playlist: three tracks, with nothing playing yet.
 */
package com.brabevik.djkhaled2020;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as its launcher would, prints what the player screen shows and writes a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void theScreenOpensWithItsPlaylist() throws Exception {
        Host host = new Host();
        Audio563285 activity = host.launch().get();
        host.waitForPlaylist(activity);

        int count = activity.recycler.getAdapter().getItemCount();
        System.out.println("Title: " + Host.title(activity));
        for (int i = 0; i < count; i++) {
            System.out.println("Track " + (i + 1) + ": " + Host.row(activity, i));
        }
        System.out.println("Now: " + Host.text(activity, R.id.track_title) + "  " + Host.text(activity, R.id.time_current)
                + " / " + Host.text(activity, R.id.time_total));

        // The decor view is measured and laid out at exactly 720 by 1280 so the drawing fills the
        // bitmap of the same size, and NATIVE graphics mode makes draw produce real pixels.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not exist; PNG is lossless, so the quality of 100 has no effect.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertEquals("Audio", Host.title(activity));
        assertEquals(3, count);
        assertEquals("Tone A | A 440 Hz sine", Host.row(activity, 0));
        // Nothing has played yet, so the player shows No track and zero times.
        assertEquals("No track", Host.text(activity, R.id.track_title));
        assertEquals("0:00", Host.text(activity, R.id.time_current));
        assertEquals("0:00", Host.text(activity, R.id.time_total));
    }
}
