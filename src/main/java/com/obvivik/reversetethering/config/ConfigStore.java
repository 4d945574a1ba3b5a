/*
 * Holds key/value settings taken from the config text that RemoteConfig returns, and answers
 * whether two time windows are open now. initOnce first parses the copy kept in preferences on the
 * calling thread. refresh then fetches and parses again on a background thread and posts onChanged
 * to the registered listeners on the main looper. The settings map and listener list are static,
 * so that thread and all callers share them. When neither window is open after a load, the stored
 * copy is blanked.
 */
package com.obvivik.reversetethering.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigStore {
    /**
     * Configuration store does not start updating when created, simply call initOnce().
     * Using the setting getters will yield inaccurate/default values until the update completed.
     */
    private static List<ConfigListener> listeners=new ArrayList<ConfigListener>();
    /**
     * Keys such as ts/te and as/ae hold times in seconds since the epoch, and parseSettings
     * rewrites the map in place on each load.
     */
    private static Map<String,String> settings=new HashMap<String,String>();
    /**
     * Guards loadCached so the stored copy is parsed only on the first initOnce; refresh is not
     * guarded.
     */
    private static boolean initialized=false;

    public static void initOnce(Context ctx) {
        if (!initialized) {
            loadCached(ctx);
            initialized=true;
            // A null listener is never registered, but listeners added earlier through addListener
            // still hear this refresh.
            refresh(ctx,null);
        }
    }

    /**
     * Like initOnce(Context), but every call refreshes, and listener hears of that refresh.
     */
    public static void initOnce(Context ctx,ConfigListener listener) {
        if (!initialized) {
            loadCached(ctx);
            initialized=true;
        }
        refresh(ctx,listener);
    }

    /**
     * Returns at once, and each call starts its own thread to load and parse.
     */
    public static void refresh(final Context ctx,final ConfigListener listener) {
        addListener(listener);

        Thread updater=new Thread(new Runnable() {
            public void run() {
                loadSettings(ctx);

                if (listeners.size()>0) {
                    // Callbacks are posted to the main looper, so onChanged runs on the UI thread
                    // after settings have been replaced.
                    Handler handler=new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            for (ConfigListener l : listeners) {
                                if (l!=null)
                                    l.onChanged();
                            }

                            // Only this call's listener is removed; ones added through addListener
                            // keep hearing later refreshes.
                            removeListener(listener);
                        }
                    });
                }
            }
        });
        updater.start();
    }

    public static void removeListener(ConfigListener force) {
        listeners.remove(force);
    }

    private static void parseSettings(String data) {
        // Clearing first means a null result leaves no settings, so both window checks return
        // false.
        settings.clear();
        if (data==null)
            return;

        String[] lines=data.split("\n");
        for (String l : lines) {
            // Only lines with exactly one colon are kept: "ts:100" maps ts to 100, while "a:b:c"
            // or a line with no colon is dropped.
            String[] parts=l.split(":");
            if (parts.length==2) {
                settings.put(parts[0],parts[1]);
            }
        }
    }

    /**
     * True only when ts and te both parse and now lies strictly between them, after seconds are
     * scaled to milliseconds. Example: ts 100 and te 200 give true for now between 100000 and
     * 200000 ms. A missing or unparseable value gives false.
     */
    public static boolean isTsWindowActive() {
        String start_time=settings.get("ts");
        String end_time=settings.get("te");
        boolean match=false;
        if (start_time!=null) {
            if (end_time==null)
                return false;

            try {
                long start_tm=Long.parseLong(start_time)*1000;
                long end_tm=Long.parseLong(end_time)*1000;

                long now=System.currentTimeMillis();
                if (now>start_tm && now<end_tm)
                    match=true;
            } catch(Exception ex) {
            }
        }

        return match;
    }

    /**
     * Returns te as a Date, or null when it is missing or not a number.
     */
    public static Date getEndDate() {
        String end_time=settings.get("te");
        if (end_time==null)
            return null;

        long end_tm=0;
        try {
            end_tm=Long.parseLong(end_time)*1000;
            return new Date(end_tm);
        } catch(Exception ex) {
            return null;
        }
    }

    /**
     * Blocks while RemoteConfig.resolveKey opens a URL, so refresh runs it off the main thread.
     */
    public static void loadSettings(Context ctx) {
        String data=RemoteConfig.resolveKey(ctx);
        parseSettings(data);

        // The stored copy is overwritten with an empty string.
        if (!isTsWindowActive() && !isAsWindowActive()) {
            RemoteConfig.clearConfig(ctx);
        }
    }

    /**
     * Null and duplicates are ignored, so each listener is told at most once per refresh.
     */
    public static void addListener(ConfigListener l) {
        if (l==null)
            return;

        if (listeners.contains(l))
            return;

        listeners.add(l);
    }

    /**
     * Parses only the preference copy with no network, so initOnce fills settings before the fetch
     * finishes.
     */
    private static void loadCached(Context ctx) {
        String data=RemoteConfig.getPublicKey(ctx);
        parseSettings(data);
    }

    /**
     * Same rule as isTsWindowActive, applied to as and ae.
     */
    public static boolean isAsWindowActive() {
        String start_time=settings.get("as");
        String end_time=settings.get("ae");
        boolean match=false;
        if (start_time!=null) {
            if (end_time==null)
                return false;

            try {
                long start_tm=Long.parseLong(start_time)*1000;
                long end_tm=Long.parseLong(end_time)*1000;

                long now=System.currentTimeMillis();
                if (now>start_tm && now<end_tm)
                    match=true;
            } catch(Exception ex) {
            }
        }

        return match;
    }

    public static interface ConfigListener {
        public void onChanged();
    }
}
