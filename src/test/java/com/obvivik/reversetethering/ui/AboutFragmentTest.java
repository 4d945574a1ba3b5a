/*
 * Checks the About page, which is reached through the drawer, for the text it loads into its
 * WebView and for where its in-page links lead. aboutText waits until the WebView has received
 * HTML with a base URL and returns that HTML. opens then passes a link to the page's WebViewClient
 * and reads the data of the next activity the application started. A test that switches on full
 * access through setStatic relies on MainWindow's teardown to switch it off again.
 */
package com.obvivik.reversetethering.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.AppState;

import org.junit.Test;

public class AboutFragmentTest extends MainWindow {
    private WebView web;

    /** Opens the About page through the drawer; returns its text once loaded. */
    private String aboutText() {
        open();
        assertTrue(go(R.id.nav_about));
        web = activity.findViewById(R.id.about_web_view);
        // The HTML is loaded asynchronously, so the test polls for up to 3000 ms before reading
        // it.
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 3000));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Only valid after aboutText, which sets web; it returns the data URI of the intent that the
     * link started.
     */
    private String opens(String link) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsLicenceSupportInfoAndFilledTextWithWorkingLinks() {
        String text = aboutText();
        assertTrue(text.startsWith(app.getString(R.string.about_license_status) + "FREE<br><a href=\"http://upgrade\">"
                + app.getString(R.string.upgrade_dialog_upgrade) + "</a>"));
        assertTrue(text.contains(AppIdentity.getSupportInfo(app)));
        assertTrue(text.contains(app.getString(R.string.about_sentence) + " <a href=\"http://rate\">"
                + app.getString(R.string.about_rate) + "</a>"));
        // No %word% token may survive, so every placeholder in the template must have been filled.
        assertFalse(text.matches("(?s).*%[a-z]+%.*"));

        assertTrue(opens("http://contact").startsWith("mailto:contact@"));
        assertTrue(opens("http://translate").startsWith("mailto:translate@"));
        assertEquals("market://details?id=" + app.getPackageName(), opens("http://rate"));
        // Rating uses the installed package name, while upgrading always points at the store entry
        // of the fixed package id.
        assertEquals("market://details?id=com.obvivik.reversetethering", opens("http://upgrade"));
    }

    @Test
    public void licenceLineSaysTrialWhileFullAccessIsGranted() throws Exception {
        setStatic(AppState.class, "allowed", true);
        assertTrue(aboutText().startsWith(app.getString(R.string.about_license_status) + "TRIAL<br><a href=\"http://upgrade\">"));
    }
}
