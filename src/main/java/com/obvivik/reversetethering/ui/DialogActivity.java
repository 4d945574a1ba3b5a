/*
 * Shows a simple alert dialog from any context. start packs title, text, button labels and an
 * optional intent into extras and launches this activity in a new task. onCreate reads them back
 * to build the dialog. The positive button starts the stored intent if there is one and then
 * finishes; the optional negative button only finishes.
 */
package com.obvivik.reversetethering.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * An activity that shows a dialog
 */
public class DialogActivity extends Activity {
    /**
     * Launches a dialog activity
     *
     * @param positiveText Text for the positive option button
     * @param negativeText Text for the negative option button, no negative button if null
     * @param intent Intent that is launched when clicking the positive button
     */
    public static void start(Context context, String title, String text, String negativeText, String positiveText, Intent intent) {
        Intent i = new Intent(context.getApplicationContext(), DialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because an application context has no task of its own
        // to start into.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("TITLE", title);
        i.putExtra("TEXT", text);
        i.putExtra("NEGATIVE_TEXT", negativeText);
        i.putExtra("INTENT", intent);
        i.putExtra("POSITIVE_TEXT", positiveText);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String text = getIntent().getStringExtra("TEXT");
        String title = getIntent().getStringExtra("TITLE");
        String negativeText = getIntent().getStringExtra("NEGATIVE_TEXT");
        String positiveText = getIntent().getStringExtra("POSITIVE_TEXT");
        // Null when start was given a null intent; the positive button then only closes the
        // activity.
        final Intent intent = getIntent().getParcelableExtra("INTENT");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(text);

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (intent != null) {
                    startActivity(intent);
                }

                finish();
            }
        });

        // A null label, which is what a missing extra also reads back as, leaves the dialog with
        // the positive button only.
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
        }

        AlertDialog dialog = builder.create();

        dialog.show();
    }
}
