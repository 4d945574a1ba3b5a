/*
 * Runs each enqueued URL on its own DownloadThread and mirrors that thread's lifecycle in a system
 * notification. enqueue gives each thread a notification id from an increasing counter and keeps
 * the pair in activeDownloads. The shared listener shows or updates progress, and on finish, error
 * or cancel it removes both the notification and the map entry. A cancel request finds threads by
 * notification id and interrupts them. When the map becomes empty the idle listener is told, so
 * the owner of the queue can stop.
 */
package com.obvivik.reversetethering.download;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.obvivik.reversetethering.free.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadQueue {

    /**
     * Called when the last active download has ended, whether it finished, failed or was
     * cancelled.
     */
    public interface OnIdleListener {
        void onIdle();
    }





    // Notification Channel

    private void createNotificationChannel() {

        // Channels exist only from Android O on; creating a channel whose id already exists just
        // updates it, so calling this before every notification does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = context.getString(R.string.notification_channel_name_downloader);
            String description = context.getString(R.string.notification_channel_description_downloader);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String id = "reversetethering_downloader";

            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setSound(null, null);
            channel.setShowBadge(false);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    private void cancelNotification(DownloadThread thread) {

        // The id must still be in the map, which is why every listener callback cancels the
        // notification before it removes the entry.
        int notID = activeDownloads.get(thread);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notID);
    }

    private void showProgressNotification(DownloadThread thread, float percentage, boolean force) {

        int notID = activeDownloads.get(thread);

        DownloadInfo info = thread.getInfo();

        // With an unknown size (content length -1), plain progress updates are dropped; only the
        // forced start notification shows, with an indeterminate bar.
        if (info.getSize() == -1 && !force) return;


        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "reversetethering_downloader")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentText(thread.getInfo().getUrl())
                .setContentTitle(thread.getInfo().getFileName())
                .setProgress(100, (int) percentage, info.getSize() == -1);

        builder.setOngoing(true);



        // Cancel button

        Intent cancelIntent = new Intent(context, DownloadService.class);
        cancelIntent.setAction("com.obvivik.reversetethering.DownloadManager.ACTION_CANCEL");
        cancelIntent.putExtra("EXTRA_CANCEL_NOTIFICATION_ID", notID);

        // Using the notification id as the request code gives each download its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras, so download 3's button sends id 3 to
        // DownloadService.
        PendingIntent cancelPendingIntent = PendingIntent.getService(context, notID, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Action cancelAction = new NotificationCompat.Action(R.drawable.ic_stop, context.getString(R.string.download_cancel), cancelPendingIntent);
        builder.addAction(cancelAction);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notID, builder.build());
    }




    private Context context;
    private int nextId = 0;// increases every time a download starts
    private OnIdleListener idleListener;

    // Download threads remove their own entries while the main thread adds and cancels.
    ConcurrentHashMap<DownloadThread, Integer      /* notification id  */>
            activeDownloads = new ConcurrentHashMap<>();



    private void checkIdle() {
        if (activeDownloads.size() == 0 && idleListener != null) idleListener.onIdle();
    }

    public DownloadQueue(Context context) {
        this.context = context;
    }



    private void registerCompletedDownload(DownloadThread thread) {

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadInfo info = thread.getInfo();

        downloadManager.addCompletedDownload(
                info.getFileName(),
                info.getFileName(),
                true,
                info.getMimeType(),
                info.getPath(),
                info.getSize(),
                true
        );
    }

    /**
     * These callbacks run on the DownloadThread that reports them, not on the main thread, so
     * checkIdle and onIdle can also run there.
     */
    private DownloadThread.Listener downloadListener = new DownloadThread.Listener() {

        @Override
        public void onStarted(DownloadThread thread) {
            showProgressNotification(thread, 0, true);
        }

        @Override
        public void onProgress(DownloadThread thread, float percent) {
            showProgressNotification(thread, percent, false);
        }

        @Override
        public void onError(DownloadThread thread, final int errorCode) {
            cancelNotification(thread);
            activeDownloads.remove(thread);

            // Toast needs a Looper thread, so the message is posted to the main looper; the number
            // shown is the code the thread reported, for example 2 for a non-OK HTTP status.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(
                            context,
                            context.getString(R.string.download_error) + " " + errorCode,
                            Toast.LENGTH_LONG)
                            .show();
                }
            });

            checkIdle();
        }

        @Override
        public void onFinished(DownloadThread thread) {
            cancelNotification(thread);
            // Adds the saved file to the system DownloadManager's list; the size used is the final
            // file length that the thread set.
            registerCompletedDownload(thread);

            activeDownloads.remove(thread);
            checkIdle();
        }

        @Override
        public void onCancelled(DownloadThread thread) {
            cancelNotification(thread);
            activeDownloads.remove(thread);
            checkIdle();
        }
    };




    public void cancel(int notId) {
        // Rejects the -1 default that DownloadService uses when reading the id extra; real ids
        // start at 0.
        if (notId < 0) return;

        for (Map.Entry<DownloadThread, Integer> entry : activeDownloads.entrySet()) {
            // Interrupting only sets a flag; the thread sees it at its next chunk or through an
            // InterruptedIOException, and then reports onCancelled.
            if (entry.getValue() == notId) entry.getKey().interrupt();
        }
    }

    public void setIdleListener(OnIdleListener idleListener) {
        this.idleListener = idleListener;
    }

    public void enqueue(String url) {

        DownloadThread downloadThread = new DownloadThread(new DownloadInfo(url));
        downloadThread.setListener(downloadListener);

        // The listener is set and the entry is stored before start, so the thread's first callback
        // can find its notification id.
        activeDownloads.put(downloadThread, nextId++);
        downloadThread.start();
    }

}
