package com.obvivik.reversetethering.util;

import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obvivik.reversetethering.ui.ChangelogDialogFragment;

/**
 * Store pages, contact mail and the changelog. Nothing is bought in the app.
 */
public class Shop {

    /**
     * Package-private so that DuplicateInstallChecker can look the paid edition up by package
     * name.
     */
    static final String PRO_PACKAGE = "com.obvivik.reversetethering";
    private static final String CONTACT_MAIL = "contact@mail.example";

    /**
     * Opens the paid edition's store page.
     */
    public static Intent getIntent() {
        Intent intent = storePage(PRO_PACKAGE);
        // Unlike a plain storePage result, the returned intent already carries NEW_TASK, so
        // callers can start it from any Context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The store page of the given package.
     */
    static Intent storePage(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }

    /**
     * Same as getIntent().
     */
    public static Intent getUpgradeIntent() {
        return getIntent();
    }

    /**
     * Opens this app's store page; does nothing when no app can show it.
     */
    public static void openRatePage(Context context) {
        Intent intent = storePage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.log(Shop.class, "No store app");
        }
    }

    /**
     * Opens a mail to the contact address with the app name as subject; does nothing when no app
     * handles mailto.
     */
    public static void openContactEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + CONTACT_MAIL + "?subject=" + Uri.encode(AppIdentity.getAppName(context))));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.log(Shop.class, "No mail app");
        }
    }

    /**
     * Shows the changelog dialog unless it is already showing. The dialog itself stores that it
     * was shown.
     */
    public static void showChangelog(FragmentManager fm, Preferences prefs) {
        // Checking the tag first keeps a repeated call from stacking two changelog dialogs.
        if (fm.findFragmentByTag("changelog") == null) {
            new ChangelogDialogFragment().show(fm, "changelog");
        }
    }
}
