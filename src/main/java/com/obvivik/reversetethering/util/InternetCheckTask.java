/*
 * A background thread that polls for internet access and runs the given task on this same thread
 * once a probe succeeds. Each probe is an HTTP GET to a URL from a system property or a built-in
 * default, with 5 s connect and read timeouts. After each failed probe it sleeps 1 s, so giving up
 * takes at least 10 s plus any timeouts.
 */
package com.obvivik.reversetethering.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A thread that runs a task once the internet is reachable. It probes up to 10 times, 1 s
 * apart; if every probe fails the task never runs.
 */
public class InternetCheckTask extends Thread {

    /**
     * System property naming the probe URL; runs and tests point it at this machine.
     */
    public static final String PROBE_URL_PROPERTY = "reversetethering.probe.url";
    private static final String DEFAULT_PROBE_URL = "http://connectivitycheck.gstatic.com/generate_204";

    private static final int TRIES = 10;
    private static final int TIMEOUT_MS = 5000;

    private final Runnable task;

    public InternetCheckTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (int i = 0; i < TRIES; i++) {
            if (isReachable()) {
                task.run();
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt during the pause stops polling without running the task or logging.
                return;
            }
        }
        AppLogger.log(this, "No internet");
    }

    /**
     * Any HTTP answer to a GET of the probe URL counts as reachable.
     */
    private static boolean isReachable() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(System.getProperty(PROBE_URL_PROPERTY, DEFAULT_PROBE_URL)).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setUseCaches(false);
            // Reading the status code sends the request; any status, even an error status, returns
            // true, and only an IOException, a timeout included, counts as unreachable.
            con.getResponseCode();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
