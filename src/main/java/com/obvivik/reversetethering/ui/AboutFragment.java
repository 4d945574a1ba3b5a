/*
 * Builds the About screen. A view with a progress bar and a hidden WebView is inflated first. Once
 * the activity exists, a background task assembles an HTML page from a license-status header,
 * support info and the raw about resource, with its placeholders filled in. When the task
 * finishes, the progress bar is hidden and the page is shown, unless the fragment has lost its
 * activity or the task was cancelled. Links in the page never load as pages. The WebView client
 * matches keywords in the URL and turns them into a contact email, a translation email, the rate
 * page or the upgrade screen.
 */
package com.obvivik.reversetethering.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.Shop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutFragment extends Fragment {
    /**
     * Kept so onDestroy() can cancel it. It is set to null once the text has been shown.
     */
    private AsyncTask<Void, Void, String> loadTask;
    /**
     * Both views are assigned in createContentView, which runs from onCreateView before
     * onActivityCreated starts the task that uses them.
     */
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Creates a new task on each call and stores it in loadTask so onDestroy can cancel it.
     */
    private void loadAboutText() {
        loadTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // The raw resource is read line by line below. Each line gets a "\n" appended
                // because readLine strips line endings.
                InputStream inputStream = getActivity().getResources().openRawResource(R.raw.about);

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                StringBuilder output = new StringBuilder();
                String line;

                String stateString;
                // Three outcomes: connected and pro gives "PRO"; connected and not pro gives
                // "TRIAL" plus an upgrade link; not connected gives "FREE" plus the same link. The
                // link's URL contains "upgrade", so the WebView client below routes it to the
                // upgrade intent.
                if (AppState.isConnected()) {
                    if (AppIdentity.isPro(getActivity())) {
                        stateString = "PRO";
                    } else {
                        stateString = "TRIAL<br><a href=\"http://upgrade\">"+
                                getActivity().getString(R.string.upgrade_dialog_upgrade)+"</a>";
                    }
                } else {
                    stateString = "FREE<br><a href=\"http://upgrade\">"+
                            getActivity().getString(R.string.upgrade_dialog_upgrade)+"</a>";
                }
                // The header is the localized label, then the state, then two breaks. Support info
                // follows it, and the resource text comes last.
                String licenseStatus = getActivity().getString(R.string.about_license_status) + stateString  + "<br><br>";

                output.append(licenseStatus);
                output.append(AppIdentity.getSupportInfo(getActivity()));

                // A read error ends the loop and is swallowed, so the page keeps whatever lines
                // were read before it.
                try {
                    while ((line = bufferedReader.readLine()) != null) {
                        output.append(line);
                        output.append("\n");
                    }

                    bufferedReader.close();
                } catch (IOException e) {
                    // ignore
                }

                // replace placeholders in text
                String text = output.toString()
                        .replace("%contact%", getString(R.string.about_contact))
                        .replace("%rate%", getString(R.string.about_rate))
                        .replace("%sentence%", getString(R.string.about_sentence))
                        .replace("%translate%", getString(R.string.about_translate))
                        .replace("%licensestitle%", getString(R.string.about_license_title));

                // String.replace substitutes every occurrence. Placeholders that appear in the
                // header or support info are replaced as well as those in the resource.
                return text;
            }

            @Override
            protected void onPostExecute(String text) {
                super.onPostExecute(text);

                // The views are updated only while getActivity() is non-null and the task was not cancelled.
                if (getActivity() != null) {
                    if (isCancelled()) {
                        return;
                    }

                    progressBar.setVisibility(View.INVISIBLE);
                    webView.setVisibility(View.VISIBLE);

                    // shows html text
                    webView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);

                    loadTask = null;
                }
            }
        }.execute();
    }

    private View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Inflated without a parent, so the container passed to onCreateView plays no part in the
        // layout.
        View rootView = inflater.inflate(R.layout.fragment_about, null, false);

        progressBar = rootView.findViewById(R.id.about_indeterminate_progress);
        webView = rootView.findViewById(R.id.about_web_view);
        // The checks run in order using contains, so a URL holding several keywords takes the
        // first match: contact, translate, rate, then upgrade. Returning true for every URL stops
        // the WebView from navigating, and a URL matching no keyword does nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("contact")) {
                    Shop.openContactEmail(getActivity());
                } else if (url.contains("translate")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    String mail = "translate@mail.example";
                    String subject = "Translate " + AppIdentity.getAppName(getActivity());
                    String body = "I want to help translate this app to";

                    // Subject and body are appended to the mailto URI as query parameters by plain
                    // string concatenation.
                    intent.setData(Uri.parse("mailto:" + mail
                            + "?subject=" + subject + "&body=" + body));

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getActivity(), getString(R.string.error), Toast.LENGTH_SHORT).show();
                    }
                } else if (url.contains("rate")) {
                    Shop.openRatePage(getActivity());
                } else if (url.contains("upgrade")) {
                    Intent intent = Shop.getUpgradeIntent();
                    startActivity(intent);
                }
                return true;
            }
        });

        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        return createContentView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so webView and progressBar are already set when onPostExecute
        // reaches them.
        loadAboutText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loadTask != null) {
            // Passing true also interrupts the background thread. A cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so the views are not touched.
            loadTask.cancel(true);
        }
    }
}
