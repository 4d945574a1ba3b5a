/*
 * Provides the base class for the UI tests: each test gets a fresh AndroidHost, opens MainActivity
 * one or more times, and moves between pages through the drawer. Setup points the remote config at
 * a port that refuses connections and clears the time limit. Teardown shuts the host down and also
 * resets the static state that tests switch on, so that one test's changes can't leak into the
 * next. activity is replaced on every open, so helpers such as text and go always act on the most
 * recent window.
 */
package com.obvivik.reversetethering.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.Preferences;
import com.obvivik.reversetethering.util.TimeLimiter;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AndroidHost;

/** The page tests' start: MainActivity opened by a user and worked through its drawer. */
@RunWith(RobolectricTestRunner.class)
abstract class MainWindow {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created anew before every test and shut down after it; tests use it to wait, pump the looper
     * and reach services.
     */
    AndroidHost host;
    MainActivity activity;

    /** The remote config comes from a refused port here; the time limit starts clear. */
    @Before
    public void startHost() {
        System.setProperty("reversetethering.config.url", "http://127.0.0.1:9/");
        TimeLimiter.reset(new Preferences(app));
        host = new AndroidHost(app);
    }

    /** Also clears what the tests switch on: the time limit, full access, logging. */
    @After
    public void stopHost() throws Exception {
        host.shutdown();
        TimeLimiter.reset(new Preferences(app));
        setStatic(AppState.class, "allowed", false);
        AppLogger.setEnabled(app, false);
    }

    void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so the call simply lets the host run for 200 ms, giving the
        // work posted at startup time to finish.
        host.waitFor(() -> false, 200);
    }

    /** Opens the drawer, picks the entry and steps the drawer's closing to its end. */
    boolean go(int entry) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, so the item is picked with the drawer already fully
        // open.
        drawer.openDrawer(Gravity.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        // Nothing draws under Robolectric, so the animation's frames are run here.
        return host.waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerVisible(Gravity.START);
        }, 3000);
    }

    /**
     * Only valid for ids whose view is a TextView.
     */
    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next DialogActivity started, skipping other activities, or null. */
    Intent startedDialog() {
        Intent i;
        // Each call consumes one started intent, so intents skipped here are gone for later
        // getNextStartedActivity calls.
        do i = shadowOf(app).getNextStartedActivity();
        while (i != null && !new ComponentName(app, DialogActivity.class).equals(i.getComponent()));
        return i;
    }

    /**
     * Writes a static field, even a private one, by passing a null instance; it throws if the
     * field doesn't exist or the type doesn't match.
     */
    static void setStatic(Class<?> cls, String field, Object value) throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
