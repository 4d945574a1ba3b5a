/*
 * Checks TimeLimiter's ten-minute budget across simulated process restarts. reset stops pending
 * handler work and clears TimeLimiter's static fields, so that the next init has to load
 * everything again from the stored preferences, which stay intact. session sets up a running
 * session with a chosen amount of time already used, by starting and stopping once and then
 * topping up the used time. callback counts how often the limit fires.
 */
package com.obvivik.reversetethering.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimeLimiterTest {
    private static final long MINUTE = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    private int limits;
    private final TimeLimiter.LimitCallback callback = () -> limits++;

    /** Forgets TimeLimiter's loaded state as a new process would; the stored values stay. */
    public static void reset() throws Exception {
        Handler handler = (Handler) field("handler").get(null);
        // Pending limit tasks must be removed before the handler is dropped, or an old task could
        // fire during a later test.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        for (String name : new String[]{"limitTask", "handler", "context"}) field(name).set(null, null);
        for (String name : new String[]{"lastActive", "usedTime", "lastStopTime", "sessionStart"}) {
            // The long fields are set to -1, and initialized is set to false below, so that init
            // reloads.
            field(name).setLong(null, -1);
        }
        field("initialized").setBoolean(null, false);
    }

    private static Field field(String name) throws Exception {
        Field f = TimeLimiter.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void restart() throws Exception {
        reset();
        TimeLimiter.init(app);
    }

    private void session(long usedBefore) {
        TimeLimiter.start(app, callback);
        TimeLimiter.stop();
        // Adds the difference from the current used time, so usedBefore becomes the total whatever
        // time earlier tests left behind.
        TimeLimiter.addUsedTime(usedBefore - TimeLimiter.getUsedTime());
        TimeLimiter.start(app, callback);
    }

    @Before
    public void setUp() throws Exception {
        reset();
        new Preferences(app);
        TimeLimiter.init(app);
    }

    @Test
    public void usedTimeIsStoredAndForgivenAfterAPauseOverTwentyMinutes() throws Exception {
        session(4 * MINUTE);
        Thread.sleep(50);
        TimeLimiter.stop();
        long used = TimeLimiter.getUsedTime();
        // Four minutes plus at least the 50 ms of sleep, with up to 5 s allowed for slow runs.
        assertTrue(used >= 4 * MINUTE + 50 && used < 4 * MINUTE + 5000);

        restart();
        assertEquals(used, TimeLimiter.getUsedTime());
        // The total budget is 10 minutes, so the remaining time is 10 minutes minus the used time.
        assertEquals(10 * MINUTE - used, TimeLimiter.getRemainingTime());
        // A stop more than 20 minutes ago forgives the used time, which brings back the full
        // budget.
        field("lastStopTime").setLong(null, System.currentTimeMillis() - 20 * MINUTE - 1000);
        assertEquals(10 * MINUTE, TimeLimiter.getRemainingTime());
    }

    @Test
    public void sessionLeftRunningByACrashIsChargedOnceAtLoad() throws Exception {
        session(MINUTE);
        Thread.sleep(50);
        // The session was never stopped, so loading charges the time that passed since it started.
        restart();
        long used = TimeLimiter.getUsedTime();
        assertTrue(used >= MINUTE + 50 && used < MINUTE + 5000);
        // A second load must not charge that time again.
        restart();
        assertEquals(used, TimeLimiter.getUsedTime());
        assertTrue(!TimeLimiter.isRecentlyActive());

        // Longer than the budget left: the lockout starts instead.
        session(10 * MINUTE);
        // 10 minutes already used plus the time that passed exceed the budget, so loading starts
        // the lockout and sets used back to 0.
        restart();
        assertTrue(TimeLimiter.isRecentlyActive());
        assertEquals(0, TimeLimiter.getUsedTime());
    }

    @Test
    public void refundGivesTimeBackToTheRunningSessionOnly() {
        // With 6 of 10 minutes used, 240 s are left; the refund makes that 360 s, so the limit
        // hasn't fired at 355 s and has fired at 365 s.
        session(6 * MINUTE);
        TimeLimiter.refund(2 * MINUTE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(355));
        assertEquals(0, limits);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, limits);

        TimeLimiter.stop();
        long used = TimeLimiter.getUsedTime();
        // Once stopped, a refund leaves the stored used time unchanged.
        TimeLimiter.refund(MINUTE);
        assertEquals(used, TimeLimiter.getUsedTime());
    }
}
