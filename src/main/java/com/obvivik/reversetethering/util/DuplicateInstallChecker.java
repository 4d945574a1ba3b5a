/*
 * Checks from an activity whether the paid package is installed next to this free one and, if so,
 * asks through DialogActivity whether to uninstall the free edition.
 */
package com.obvivik.reversetethering.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.ui.DialogActivity;

/**
 * Notices when the paid edition is installed beside this free one.
 */
public class DuplicateInstallChecker {

    /**
     * When both editions are installed, shows a dialog whose positive button uninstalls this
     * one. Otherwise does nothing.
     */
    public static void checkDuplicateInstall(Activity activity) {
        if (AppIdentity.isPro(activity)) {
            return;
        }
        try {
            // A successful lookup means the paid package is installed; NameNotFoundException means
            // it is not and ends the check.
            activity.getPackageManager().getPackageInfo(Shop.PRO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }

        // ACTION_DELETE on this app's package URI opens the system uninstall screen for this
        // edition; DialogActivity starts it from the positive button.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + activity.getPackageName()));
        DialogActivity.start(activity,
                activity.getString(R.string.duplicate_install_title),
                activity.getString(R.string.duplicate_install_text),
                activity.getString(R.string.prompt_later),
                activity.getString(R.string.duplicate_install_uninstall),
                intent);
    }
}
