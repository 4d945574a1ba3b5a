/*
 * Tracks a 10-minute usage allowance in static fields and persists them through Preferences after
 * each change. init loads the state once. start records the session start and posts a
 * LimitRunnable on a Handler after getRemainingTime. stop charges the elapsed time and cancels the
 * task. When the runnable fires, it sets lastActive to now; for the next 20 minutes
 * isRecentlyActive is true and getRemainingTime returns 0. load also charges a session that was
 * still marked as running when the process ended.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;

import java.util.Locale;

public class TimeLimiter {

    /**
     * Non-null while a session is scheduled; stop and refund check it.
     */
    private static LimitRunnable limitTask;
    private static Handler handler;

    /**
     * -1 marks values not yet loaded; the getters log when they still see it.
     */
    private static long lastActive = -1;
    private static long usedTime = -1;
    private static long lastStopTime = -1;
    private static long sessionStart = -1;
    private static boolean initialized;
    private static Context context;

    /**
     * Keeps the application context and loads only on the first call; later calls do nothing.
     */
    public static void init(Context context) {
        if (!initialized) {
            TimeLimiter.context = context.getApplicationContext();
            load(context);
            initialized = true;
        }
    }

    /**
     * Saves sessionStart before scheduling, so load can charge the session if the process dies
     * mid-session. The no-argument Handler binds to the calling thread's Looper.
     */
    public static void start(Context context, LimitCallback callback) {

        if (limitTask != null) {
            AppLogger.log(context, "Trying to limit again");
        }

        sessionStart = System.currentTimeMillis();
        save(new Preferences(context));

        TimeLimiter.context = context;
        handler = new Handler();
        limitTask = new LimitRunnable(callback);

        // A delay of 0 (recently active) makes the callback run at once.
        handler.postDelayed(limitTask, getRemainingTime());
    }

    /**
     * Its construction time is the start that stop measures elapsed usage from.
     */
    private static class LimitRunnable implements Runnable {

        private long startTime;
        private LimitCallback callback;

        public LimitRunnable(LimitCallback callback) {

            this.callback = callback;
            startTime = System.currentTimeMillis();

        }

        public long getStartTime() {
            return startTime;
        }

        public LimitCallback getCallback() {
            return callback;
        }

        @Override
        public void run() {

            // Ends the session and sets lastActive to now, which starts the 20-minute window
            // checked by isRecentlyActive; setLastActive persists all fields.
            sessionStart = 0;
            lastStopTime = System.currentTimeMillis();
            TimeLimiter.setLastActive(System.currentTimeMillis());
            callback.onLimitReached();

        }
    }

    public interface LimitCallback {

        public void onLimitReached();
    }


    /**
     * Zeroes every counter and saves, which restores the full allowance and clears the
     * recent-activity window.
     */
    public static void reset(Preferences preferences) {

        lastActive = 0;
        usedTime = 0;
        lastStopTime = 0;
        sessionStart = 0;
        save(preferences);
    }

    public static long getUsedTime() {
        if (usedTime < 0) {
            AppLogger.log(TimeLimiter.class, "Init not called");
        }
        return usedTime;
    }

    public static long getLastActive() {
        if (lastActive < 0) {
            AppLogger.log(TimeLimiter.class, "Init not called");
        }
        return lastActive;
    }

    /**
     * Saves through the stored context, so init or start must have run first.
     */
    public static void setLastActive(long lastActive) {
        TimeLimiter.lastActive = lastActive;
        save(new Preferences(context));
    }

    /**
     * Accepts negative amounts, which refund uses to give time back.
     */
    public static void addUsedTime(long time) {
        usedTime += time;
        save(new Preferences(context));
    }

    /**
     * Reads four Base64-encoded decimal values. A missing or empty value ends the process through
     * Runtime.exit(0); non-numeric text throws NumberFormatException.
     */
    private static void load(Context context) {

        Preferences preferences = new Preferences(context);

        String usedString = preferences.getStringPref("kdanvahuvbd");
        if (usedString == null || usedString.length() == 0) {
            AppLogger.log(context, "Nice try");
            Runtime.getRuntime().exit(0);
        }
        byte[] decodedUsed = Base64.decode(usedString, Base64.DEFAULT);
        usedTime = Long.parseLong(new String(decodedUsed));

        String lastString = preferences.getStringPref("jkjkobcgadsvn");
        if (lastString == null || lastString.length() == 0) {
            AppLogger.log(context, "Nice try");
            Runtime.getRuntime().exit(0);
        }
        byte[] decodedLast = Base64.decode(lastString, Base64.DEFAULT);
        lastActive = Long.parseLong(new String(decodedLast));

        String lastStopString = preferences.getStringPref("dsfpoikl");
        if (lastStopString == null || lastStopString.length() == 0) {
            AppLogger.log(context, "Nice try");
            Runtime.getRuntime().exit(0);
        }
        byte[] decodedLastStop = Base64.decode(lastStopString, Base64.DEFAULT);
        lastStopTime = Long.parseLong(new String(decodedLastStop));

        String sessionString = preferences.getStringPref("kopadfstzcd");
        if (sessionString == null || sessionString.length() == 0) {
            AppLogger.log(context, "Nice try");
            Runtime.getRuntime().exit(0);
        }
        byte[] decodedSession = Base64.decode(sessionString, Base64.DEFAULT);
        sessionStart = Long.parseLong(new String(decodedSession));

        // A session was still running when the process ended; account for it now
        if (sessionStart > 0) {

            // For example, used 240000 ms and a session that began 300000 ms ago: 300000 < 360000,
            // so used becomes 540000. Had it run 400000 ms, lastActive becomes the moment the
            // allowance ran out and used resets.
            long remainingBeforeSession = 600000 - usedTime;
            long timeSpentOnSession = System.currentTimeMillis() - sessionStart;

            if (timeSpentOnSession < remainingBeforeSession) {
                usedTime += timeSpentOnSession;
            } else {
                lastActive = sessionStart + remainingBeforeSession;
                usedTime = 0;
            }

            sessionStart = 0;
            lastStopTime = System.currentTimeMillis();
            save(preferences);
        }
    }

    /**
     * Writes all four fields each time as 20-character zero-padded decimals (-1 becomes
     * "-0000000000000000001"), Base64-encoded, under the same keys load reads.
     */
    private static void save(Preferences preferences) {

        String binaryLastActive = String.format(Locale.US, "%020d", lastActive);
        byte[] byteStringLastActive = binaryLastActive.getBytes();
        String encodedLastActive = Base64.encodeToString(byteStringLastActive, Base64.DEFAULT);

        preferences.setString("jkjkobcgadsvn", encodedLastActive);

        String binaryUsed = String.format(Locale.US, "%020d", usedTime);
        byte[] byteStringUsed = binaryUsed.getBytes();
        String encodedUsed = Base64.encodeToString(byteStringUsed, Base64.DEFAULT);

        preferences.setString("kdanvahuvbd", encodedUsed);

        String binaryLastStop = String.format(Locale.US, "%020d", lastStopTime);
        byte[] byteStringLastStop = binaryLastStop.getBytes();
        String encodedLastStop = Base64.encodeToString(byteStringLastStop, Base64.DEFAULT);

        preferences.setString("dsfpoikl", encodedLastStop);

        String binarySession = String.format(Locale.US, "%020d", sessionStart);
        byte[] byteStringSession = binarySession.getBytes();
        String encodedSession = Base64.encodeToString(byteStringSession, Base64.DEFAULT);

        preferences.setString("kopadfstzcd", encodedSession);
    }

    /**
     * Also resets usedTime as a side effect. For example, used 240000 and last stop 5 minutes ago
     * returns 360000; a last stop over 20 minutes ago resets usage and returns 600000.
     */
    public static long getRemainingTime() {

        if (isRecentlyActive()) {

            usedTime = 0;
            save(new Preferences(context));
            return 0;
        } else {

            if (System.currentTimeMillis() - lastStopTime > 1200000) { // 20 minutes
                usedTime = 0;
                save(new Preferences(context));
            }

            return 600000 - getUsedTime(); // 10 minutes
        }
    }

    /**
     * Works only while a session runs. stop charges the elapsed time, the refund subtracts from
     * it, and restarting with the same callback recomputes the delay: 120000 elapsed minus a 30000
     * refund nets 90000.
     */
    public static void refund(long remaining) {

        if (limitTask != null) {

            LimitCallback callback = limitTask.getCallback();
            stop();
            addUsedTime(-remaining);
            start(context, callback);
        }
    }

    public static boolean isRecentlyActive() {
        return System.currentTimeMillis() - getLastActive() < 1200000; // 20 minutes
    }

    /**
     * Becomes negative once the 20 minutes have passed; integer division truncates to whole
     * seconds.
     */
    public static long getSecondsUntilReset() {
        return (1200000 - (System.currentTimeMillis() - getLastActive())) / 1000;
    }

    public static void stop() {

        if (limitTask != null) {

            // Clears sessionStart before addUsedTime saves, so the persisted state no longer shows
            // a running session.
            sessionStart = 0;
            long timeTermsOfService = System.currentTimeMillis() - limitTask.getStartTime();
            lastStopTime = System.currentTimeMillis();
            addUsedTime(timeTermsOfService);
            handler.removeCallbacks(limitTask);
            limitTask = null;
        } else {
            AppLogger.log(TimeLimiter.class, "Trying to stop although not running");
        }
    }
}
