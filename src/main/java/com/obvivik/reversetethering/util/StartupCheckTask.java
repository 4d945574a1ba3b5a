/*
 * doInBackground does nothing, so executing the task only defers two checks to onPostExecute on
 * the main thread: first the trial check, then the licence binding through AppState.initialize,
 * which also marks AppState started.
 */
package com.obvivik.reversetethering.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs the checks that need the internet, on the main thread: the trial check and the licence
 * check.
 */
public class StartupCheckTask extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public StartupCheckTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        TrialManager.checkTrialState(context, null);
        AppState.initialize(context);
    }
}
