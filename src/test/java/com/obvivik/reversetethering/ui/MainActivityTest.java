/*
 * Drives MainActivity through its drawer, its changelog dialog and its upgrade menu item. page
 * reads the fragment in the main container, and tab reads the pager's current index, where 0 is
 * Instructions and 1 is Status. changelog finds the dialog by its tag in the platform fragment
 * manager, not in the support one. The changelog test depends on the order of its three open
 * calls, because each call reads the preferences that the previous start left behind.
 */
package com.obvivik.reversetethering.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obvivik.reversetethering.free.R;

import org.junit.Test;

import adnetwork.BannerAd;

public class MainActivityTest extends MainWindow {

    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private int tab() {
        return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
    }

    private DialogFragment changelog() {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("changelog");
    }

    @Test
    public void drawerEntriesShowTheirPagesAndCloseTheDrawer() {
        open();
        assertEquals("Version 1.0 Free", text(R.id.version));
        // The banner must be the first child of the ad container.
        assertTrue(((ViewGroup) activity.findViewById(R.id.ad_container)).getChildAt(0) instanceof BannerAd);

        assertTrue(go(R.id.nav_settings));
        assertTrue(page() instanceof SettingsFragment);
        assertTrue(go(R.id.nav_about));
        assertTrue(page() instanceof AboutFragment);
        assertTrue(go(R.id.nav_instructions));
        // Instructions and Status are tabs of MainFragment rather than separate pages, so the
        // tests wait for the pager to switch.
        assertTrue(host.waitFor(() -> page() instanceof MainFragment && tab() == 0, 2000));
        assertTrue(go(R.id.nav_status));
        assertTrue(host.waitFor(() -> tab() == 1, 2000));
    }

    @Test
    public void changelogShowsOnEachStartUntilOkAndOnlyAFreshInstallOpensInstructions() {
        // With the default preferences cleared, the first open behaves as a fresh install.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        open();
        // Only the fresh install lands on the Instructions tab.
        assertEquals(0, tab());
        WebView text = changelog().getDialog().findViewById(R.id.changelog_web_view);
        assertEquals(app.getString(R.string.changelog), shadowOf(text).getLastLoadDataWithBaseURL().data);

        // The second start still shows the changelog because it hasn't been confirmed yet, but it
        // opens on Status, which is tab 1.
        open();
        assertEquals(1, tab());
        ((AlertDialog) changelog().getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click is handled on the looper, so it has to be pumped before the next
        // start reads the result.
        host.pump();

        open();
        assertNull(changelog());
        assertEquals(1, tab());
    }

    @Test
    public void upgradeItemOpensTheStoreAndASecondEditionAsksToUninstall() {
        open();
        // With only this edition installed, startup raises no DialogActivity.
        assertNull(startedDialog());
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_upgrade, 0);
        assertEquals("market://details?id=com.obvivik.reversetethering",
                shadowOf(app).getNextStartedActivity().getDataString());

        // Once a package with the other edition's id is installed, the next start asks for this
        // package to be uninstalled, sending a delete intent in the dialog's INTENT extra.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.obvivik.reversetethering";
        shadowOf(app.getPackageManager()).installPackage(pro);
        open();
        Intent uninstall = startedDialog().getParcelableExtra("INTENT");
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
