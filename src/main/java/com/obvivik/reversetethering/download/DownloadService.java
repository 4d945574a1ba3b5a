/*
 * Hosts one DownloadQueue while downloads run. A start command either enqueues the URL in
 * EXTRA_URL or, for the cancel action sent by a notification button, cancels the download with the
 * given notification id. The service stops itself when the queue reports that it is idle.
 */
package com.obvivik.reversetethering.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * This service manages a queue of downloads.
 */
public class DownloadService extends Service
        implements DownloadQueue.OnIdleListener {

    private DownloadQueue queue;

    /**
     * We don't use the binder
     * @param intent    ignored
     * @return          null
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onIdle() {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Created on the first command and then reused, so later URLs join the same queue and
        // share the same id counter.
        if (queue == null) {
            queue = new DownloadQueue(this);
            queue.setIdleListener(this);
        }

        if (intent == null)
            return START_NOT_STICKY;

        if ("com.obvivik.reversetethering.DownloadManager.ACTION_CANCEL".equals(intent.getAction())) {
            if (intent.hasExtra("EXTRA_CANCEL_NOTIFICATION_ID"))
                queue.cancel(intent.getIntExtra("EXTRA_CANCEL_NOTIFICATION_ID", -1));
        } else {
            String url = intent.getStringExtra("EXTRA_URL");
            if (url != null) queue.enqueue(url);
        }

        return START_NOT_STICKY;
    }

}
