/*
 * Test support that runs the app's screen, services and media player together under Robolectric.
 * The constructor resets the local broadcast manager, fixes every track's duration and creates
 * both services so that their binders answer the screen's binds. After that, tests launch the
 * screen and drive it with runUntil, settle and play. Each pass of runUntil hands every queued
 * start intent to the one cached service instance and then runs the main looper. Intents that
 * match a registered bind are left out, so a bind never turns into an onStartCommand call.
 */
package com.brabevik.djkhaled2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric, shared by the start and the tests: each service is made once,
 * its binder handed to the screen's binds, every started intent passed to its onStartCommand,
 * and every data source given to MediaPlayer plays for two seconds.
 */
final class Host {

    /**
     * The one Robolectric application that every intent, file, bind and package lookup in the
     * tests goes through.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Services keyed by class name, so a bind and all later start intents reach the same instance
     * for the life of this Host.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * The last start id handed out; it starts at 0, so the first onStartCommand gets 1 and each
     * later one gets the next number.
     */
    private int startId;
    /** Robolectric lists a bind among the started services; a real bind starts nothing. */
    private final List<Intent> bindIntents = new ArrayList<>();

    Host() {
        // The support library's singleton outlives Robolectric's application: each test starts with
        // a new one, so that no service of an earlier test receives this test's broadcasts.
        try {
            // With the static field set to null, the next getInstance call builds a new manager.
            // This runs before the services below are created, so any getInstance call they make
            // gets the fresh manager.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Replaces Robolectric's lookup for every data source: each track reports a duration of
        // 2000 ms and no preparation delay. That is why a track ends after play(2100). A test that
        // installs its own provider after this constructor overrides it.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        // The action and class set here form the intent that a bind must match. AudioCacheService
        // is registered with no action.
        bindable(AudioService.class, "com.brabevik.djkhaled2020.audio.action.START");
        bindable(AudioCacheService.class, null);
    }

    /**
     * Creates the service now, so its onBind result is what the shadow application returns to a
     * matching bindService. The intent is kept so that runUntil can skip it when Robolectric lists
     * it as started.
     */
    private void bindable(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
        bindIntents.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // create() runs the service's onCreate once, here, before it is cached. A class
                // that cannot be found becomes an IllegalArgumentException.
                service = Robolectric.buildService((Class<T>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return service(serviceClass.getName());
    }

    /** Launches the manifest's launcher activity. */
    ActivityController<Audio563285> launch() {
        // The intent comes from the manifest's launcher entry for this package. Tests may add
        // extras to that intent and pass it to launch(Intent).
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    ActivityController<Audio563285> launch(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and making it
        // visible. It returns the controller, so tests call get() to reach the activity.
        return Robolectric.buildActivity(Audio563285.class, intent).setup();
    }

    /** Opens the screen and waits for its playlist. */
    Audio563285 open() {
        Audio563285 activity = launch().get();
        waitForPlaylist(activity);
        return activity;
    }

    /** Hands on started intents and runs what is due on the main looper now. */
    void settle() {
        // A condition that is already true ends after exactly one pass: queued intents are
        // delivered and due looper tasks run, but the clock does not move.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
    }

    /** Lets the clock run on, as playback does. */
    void play(long millis) {
        // The clock moves in 100 ms steps, with a full settle after each one, so posted timers
        // fire in order. For example, play(1100) makes 11 steps and play(150) makes 2, so the
        // total always rounds up to a whole multiple of 100.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            settle();
        }
    }

    /** Hands on started intents and runs the main looper until done, for at most ten seconds. */
    void runUntil(Callable<Boolean> done) {
        // Wall-clock time, not the looper's clock: the limit bounds how long the test runs, not
        // how much simulated time passes.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                Intent intent;
                // Intents are taken from the queue in the order they were started. A service that
                // starts another intent while handling one sees it handled in the same inner loop.
                while ((intent = shadowOf(app).getNextStartedService()) != null) {
                    if (!isBind(intent)) {
                        // The component's class name selects the cached service, or creates it.
                        // The start flags are always 0.
                        service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                    }
                }
                // idle() runs only the tasks already due. Delayed tasks wait until play advances
                // the clock.
                shadowOf(Looper.getMainLooper()).idle();
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // The sleep gives background threads, such as a playlist manager's worker, time to
                // post their results.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Checked exceptions from done or from the sleep are wrapped. The timeout
            // AssertionError is an Error, so it passes through this catch unchanged.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Uses filterEquals, which compares action, data, type, class and categories but not extras. A
     * started intent that matches a bind intent in these ways is skipped even if its extras
     * differ.
     */
    private boolean isBind(Intent intent) {
        for (Intent bindIntent : bindIntents) {
            if (bindIntent.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Collects the local broadcasts of these actions. */
    List<Intent> listen(String... actions) {
        // Broadcasts are added on the thread the local manager delivers on. The list is returned
        // live, so callers see later arrivals as well.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too. Adding it lets such broadcasts through as well as those with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is not unregistered here. It stays registered until the next Host
        // constructor replaces the manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs until the screen shows its playlist. */
    void waitForPlaylist(final Audio563285 activity) {
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list counts as ready once it has rows and the manager is neither saving nor
                // expanding. Without that last check, a playlist that is still being replaced
                // could pass.
                return activity.recycler.getAdapter() != null && activity.recycler.getAdapter().getItemCount() > 0
                        && !Audio563285_PlaylistManager.isSavingOrExpanding(activity);
            }
        });
        // Lays out the rows at once, so row() and findViewByPosition find views right after
        // opening.
        layOut(activity);
    }

    /** Measures and lays out the list, so that its rows show the playlist as it is now. */
    static void layOut(Audio563285 activity) {
        // A fixed 1080 × 1500 area, measured exactly. Only positions that fit in that height get a
        // view, and findViewByPosition returns null for the others.
        activity.recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        activity.recycler.layout(0, 0, 1080, 1500);
    }

    static String title(Audio563285 activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(actionBar.getTitle());
    }

    static String text(Audio563285 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the list's rows, one "title | description" each. */
    static String row(Audio563285 activity, int position) {
        // The row must be laid out, and layOut should run first after any change to the list.
        // Otherwise the view is null and the cast line throws. The example "Saved tone | saved" is
        // a title, " | ", then a description.
        View row = activity.recycler.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.track_row_title)).getText() + " | "
                + ((TextView) row.findViewById(R.id.track_row_description)).getText();
    }
}
