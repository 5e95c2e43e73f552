/*
 * Shared setup for the Robolectric tests. startApp grants permissions, fakes a last known GPS fix
 * and builds FirstLevelActivity through its whole start-up, keeping the controller and activity in
 * fields that subclasses drive. waitFor steps the main looper's clock in 50 ms rounds and polls a
 * condition under a 30 second real-time limit, so tests wait for AsyncTask results instead of
 * sleeping. The view helpers walk shown views only; the executor helpers block or watch
 * AsyncTask's serial queue. After each test stopApp tears down the activity, the Parse user and
 * Parse's static setup.
 */
package it.calbenia.audia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import it.calbenia.audia.activity.FirstLevelActivity;

/** Starts the app as its launcher does, near the seed data, and waits for its background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHelper {
    /**
     * Null until startApp runs, which is why stopApp checks it; subclasses reassign activity after
     * controller.recreate.
     */
    protected ActivityController<FirstLevelActivity> controller;
    protected FirstLevelActivity activity;

    protected FirstLevelActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so its start-up already sees the permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        // Timestamped now; BrowseTest reads latitude 41.9 back from the activity.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.9);
        here.setLongitude(12.5);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // setup() runs create, start, resume and visible, so the first screen is attached on
        // return.
        controller = Robolectric.buildActivity(FirstLevelActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper, and its clock, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) {
        // The limit is real time, 30000 ms from now, not looper time.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round moves the looper clock 50 ms and runs what falls due, so delayed posts
            // come due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // Only Boolean.TRUE ends the wait; null or an exception, such as a view not
                // inflated yet, means not yet.
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Exception notYet) {
                // the screen is still loading
            }
            // The failure lists every visible text so the log shows which screen was stuck.
            if (System.currentTimeMillis() > end) fail("timed out waiting; screen shows: " + texts(root()));
            try {
                // A short real sleep lets AsyncTask worker threads progress between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    /** The texts of the visible text views under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Hidden subtrees are skipped whole, so texts inside a GONE list never appear.
        if (view == null || !view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, parent before its children, which gives layout order.
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
    }

    /** The visible view under root whose text contains the given text. */
    protected static TextView find(View view, String text) {
        if (view == null || !view.isShown()) return null;
        // Substring match, and the first hit in depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Holds the app's background steps (AsyncTask's serial executor) until the returned latch opens. */
    protected static CountDownLatch holdBackgroundTasks() {
        CountDownLatch held = new CountDownLatch(1);
        // The serial executor runs one task at a time, so every AsyncTask queued after this
        // runnable waits until the latch is counted down; callers must count it down or later
        // tasks never run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return held;
    }

    /** Runs the main looper for the given real time; returns what ended another thread meanwhile, or null. */
    protected Throwable crashWithin(long millis) throws InterruptedException {
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread in the window is recorded, and the loop stops at
        // the first one.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            for (long end = System.currentTimeMillis() + millis; crash[0] == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
        } finally {
            // The previous handler is put back even when the sleep is interrupted.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crash[0];
    }

    @After
    public void stopApp() throws Exception {
        // Torn down in lifecycle order so the activity's own pause, stop and destroy code runs.
        if (controller != null) controller.pause().stop().destroy();
        ParseUser.logOut();
        // Parse keeps its setup in static fields; the next test's application sets it up again
        Class<?> parse = Class.forName("com.parse.Parse");
        // The field and the method are private, so they are reached by reflection; if either is
        // absent the test fails here.
        Field queue = parse.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Method destroy = parse.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
