/*
 * Opens the Instructions tab through the drawer and checks that its HTML contains the base
 * instructions together with the workaround text that matches RootDetector's answer. It then sends
 * three kinds of links through the page's WebViewClient and inspects the intents that were
 * started. Finally it detaches and reattaches the pager's page, so that a rebuilt view must load
 * the same HTML again.
 */
package com.obvivik.reversetethering.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.webkit.WebView;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.RootDetector;

import org.junit.Test;

public class InstructionsFragmentTest extends MainWindow {

    /**
     * Asserts that the client took over the link instead of letting the WebView load it, and
     * returns the activity it started.
     */
    private Intent click(WebView web, String link) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void showsInstructionsWithTheWorkaroundAndRoutesItsLinks() {
        open();
        assertTrue(go(R.id.nav_instructions));
        WebView web = activity.findViewById(R.id.webview);
        assertTrue(host.waitFor(() -> shadowOf(web).getLastLoadData() != null, 3000));
        String html = shadowOf(web).getLastLoadData().data;
        assertTrue(html.contains(app.getString(R.string.instructions_html)));
        // The expected workaround depends on the root check, so the test passes on rooted and
        // unrooted hosts alike.
        assertTrue(html.contains(app.getString(RootDetector.isRooted(app)
                ? R.string.instructions_workaround_rooted : R.string.instructions_workaround_unrooted)));

        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, click(web, "http://usbdebugging").getAction());
        Intent share = click(web, "http://share/example.com/desktop");
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.com/desktop", share.getStringExtra(Intent.EXTRA_TEXT));
        Intent view = click(web, "https://example.com/help");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        // The pager keeps the page and builds its view again when it is detached and attached.
        FragmentManager pages = activity.getSupportFragmentManager().findFragmentByTag("MAIN").getChildFragmentManager();
        // MainFragment's child manager holds the pager's pages, and the first of them is the
        // Instructions page.
        Fragment page = pages.getFragments().get(0);
        pages.beginTransaction().detach(page).commitNow();
        pages.beginTransaction().attach(page).commitNow();
        WebView again = page.getView().findViewById(R.id.webview);
        // The lambda reads the fresh WebView's load and compares it with the HTML captured before
        // the detach.
        assertTrue(host.waitFor(() -> html.equals(shadowOf(again).getLastLoadData().data), 3000));
    }
}
