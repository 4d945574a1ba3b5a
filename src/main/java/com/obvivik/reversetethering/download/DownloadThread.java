/*
 * Downloads one URL over HTTP into the public Downloads directory on its own thread and reports
 * each stage through a Listener. run connects, requires a 200 status, records the size and MIME
 * type, picks a file name that does not yet exist, reports the start, checks free space, then
 * copies the body in 4 KiB chunks with throttled progress. After the streams close it records the
 * final file length and reports either cancelled or finished. Error paths report a code and
 * return, so they never reach those final callbacks.
 */
package com.obvivik.reversetethering.download;

import android.os.Environment;

import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.FileNameResolver;
import com.obvivik.reversetethering.util.FileNameUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread {

    private DownloadInfo info;

    /**
     * Starts at 0 so the first chunk always reports progress; after that, updates come at most
     * about every 500 ms.
     */
    private long lastUpdateTime = 0L;
    private boolean wasCancelled = false;

    public DownloadThread(DownloadInfo info) {
        this.info = info;
    }




    private Listener listener;

    public interface Listener {
        void onStarted(DownloadThread thread);
        void onProgress(DownloadThread thread, float percent);
        void onError(DownloadThread thread, int code);
        void onFinished(DownloadThread thread);
        void onCancelled(DownloadThread thread);
    }

    private void notifyProgress(float percent) {
        if (listener != null) listener.onProgress(this, percent);
    }

    private void notifyError(int code) {
        if (listener != null) listener.onError(this, code);
    }

    private void notifyStarted() {
        if (listener != null) listener.onStarted(this);
    }

    private void notifyFinished() {
        if (listener != null) listener.onFinished(this);
    }

    private void notifyCancelled() {
        if (listener != null) listener.onCancelled(this);
    }

    public DownloadInfo getInfo() {
        return info;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }




    @Override
    public void run() {

        HttpURLConnection connection = null;
        InputStream stream = null;
        OutputStream outputStream = null;
        String path = null;


        try {

            URL url = new URL(info.getUrl());

            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            int responseCode = connection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK) {
                // Error codes used here: 2 for a non-OK status, 1 for too little space, and -1 for
                // any other exception.
                notifyError(2);
                return;
            }

            // getContentLength returns -1 when the server sends no length; this value drives both
            // the free-space check and the percentage.
            info.setSize(connection.getContentLength());
            info.setMimeType(connection.getContentType());

            stream = connection.getInputStream();

            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            String contentDisposition = connection.getHeaderField("Content-Disposition");

            String suggestedFileName = FileNameResolver.guessFileName(
                    info.getUrl(), contentDisposition, connection.getContentType());
            String strippedFileName = FileNameUtils.stripExtension(suggestedFileName);
            String extension = FileNameUtils.getExtension(suggestedFileName);
            File targetFile = new File(dir, strippedFileName + extension);

            // If a file with this name already exists, resolve conflict by
            // adding a number to the name.

            int startAt = 1;

            // If report.pdf is taken, this tries report-1.pdf, then report-2.pdf, and so on until
            // a name is free; the extension is appended exactly as returned, with no dot added.
            while (targetFile.exists()) {
                targetFile = new File(dir, strippedFileName + "-" + startAt + extension);
                startAt++;
            }

            info.setFileName(targetFile.getName());
            path = targetFile.getPath();
            info.setPath(path);

            // Sent only after the name is chosen, so the first notification can show it as its
            // title.
            notifyStarted();


            // Check if file will fit

            if (dir.getFreeSpace() < info.getSize()) {
                // An unknown size of -1 never fails this check, so such downloads go ahead without
                // it.
                notifyError(1);
                return;
            }


            outputStream = new FileOutputStream(new File(path));

            byte[] buffer = new byte[4 * 1024];

            long fileProgress = 0;
            int bytesRead;

            while((bytesRead = stream.read(buffer)) != -1) {

                // Checked after each read, so a cancel takes effect at the next chunk, and the
                // chunk just read is not written.
                if (isInterrupted()) {
                    wasCancelled = true;
                    break;
                }

                fileProgress += bytesRead;

                if (System.currentTimeMillis() - lastUpdateTime > 500) {
                    // Uses integer division, so 1,500 of 6,000 bytes gives 25.
                    notifyProgress((int)(100 * fileProgress / info.getSize()));
                    lastUpdateTime = System.currentTimeMillis();
                }

                outputStream.write(buffer, 0, bytesRead);
            }

        } catch (Exception ex) {
            // A blocking read that throws InterruptedIOException is treated as a cancel, not as an
            // error.
            if (ex instanceof InterruptedIOException) {
                wasCancelled = true;
            } else {
                AppLogger.log(this, "Error while downloading: " + ex);
                notifyError(-1);
                // Returning here skips the final size update and the completion callbacks below
                // the finally block.
                return;
            }

        } finally {
            try {

                if (outputStream != null)
                    outputStream.close();

                if (stream != null)
                    stream.close();

            } catch (IOException ignored) { }

            if ( connection != null)
                connection.disconnect();
        }

        if (path != null) {
            // Replaces the advertised length, which may be -1, with the bytes actually on disk;
            // the queue registers this size when the download finishes.
            info.setSize(new File(path).length());
        }


        if (wasCancelled)
            notifyCancelled();
        else
            notifyFinished();
    }
}
