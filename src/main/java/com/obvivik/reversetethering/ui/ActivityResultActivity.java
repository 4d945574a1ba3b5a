/*
 * Lets code without an activity of its own start an intent for a result. start stores the intent
 * and callback in static fields and launches this activity in a new task. onCreate moves the
 * callback into the instance, starts the intent with request code 1 and clears both statics. The
 * result is passed to the callback and the activity finishes. Because the pending pair is static,
 * a second start before onCreate runs replaces the first.
 */
package com.obvivik.reversetethering.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * An activity that forwards results to the caller
 */
public class ActivityResultActivity extends AppCompatActivity {
    private static ResultCallback pendingCallback;
    private static Intent pendingIntent;
    private ResultCallback resultCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Null when onCreate found no pending pair; the activity still finishes.
        if (resultCallback != null) {
            resultCallback.onResult(requestCode, resultCode, data);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values must be present; if either is null, nothing is started.
        if (pendingIntent != null && pendingCallback != null) {
            resultCallback = pendingCallback;

            startActivityForResult(pendingIntent, 1);

            pendingCallback = null;
            pendingIntent = null;
        }
    }

    /**
     * Starts an activity and forwards the result to the caller
     */
    public static void start(Context context, Intent intent, ResultCallback callback) {
        pendingIntent = intent;
        pendingCallback = callback;

        Intent i = new Intent(context.getApplicationContext(), ActivityResultActivity.class);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }

    public interface ResultCallback {
        boolean onResult(int requestCode, int resultCode, Intent data);
    }
}
