/*
 * Shows the instructions page. A single AsyncTask per fragment instance builds an HTML document
 * from a style resource, the instructions resource and a workaround chosen by whether the device
 * appears rooted. onCreateView starts that task the first time. When the view is rebuilt later, it
 * loads the finished result into the new view. Links are intercepted: "usbdebugging" opens
 * developer settings, "share" sends the rest of the URL as plain text, and anything else opens
 * through ACTION_VIEW.
 */
package com.obvivik.reversetethering.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.RootDetector;

public class InstructionsFragment extends Fragment {

    /**
     * webView and progressBar are used in onPostExecute; they are set in onCreateView before execute,
     * and again each time the view is built.
     */
    private AsyncTask<Void, Void, String> loadTask = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            try {
                String style = getActivity().getString(R.string.instructions_html_style);
                String html = getActivity().getString(R.string.instructions_html);
                String workaround;

                // Exactly one workaround string is appended, and it sits inside the body after the
                // main instructions.
                if (RootDetector.isRooted(getActivity())) {
                    workaround = getActivity().getString(R.string.instructions_workaround_rooted);
                    html += workaround;
                } else {
                    workaround = getActivity().getString(R.string.instructions_workaround_unrooted);
                    html += workaround;
                }

                return "<html><head><style>" + style + "</style></head><body>" + html + "</body></html>";
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String html) {
            webView.loadData(html, "text/html", "utf-8");
            progressBar.setVisibility(View.GONE);
        }
    };
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_instructions, container, false);

        webView = root.findViewById(R.id.webview);
        progressBar = root.findViewById(R.id.progress);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Intent i;

                if (url.contains("usbdebugging")) {
                    i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
                } else if (url.contains("share")) {
                    url = "http://" + url.substring(url.indexOf("/", 8) + 1);
                    i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, url);
                } else {
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // Every intercepted URL starts an activity and returns true, so the WebView itself
                // never navigates.
                startActivity(i);

                return true;
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        webView.setBackgroundColor(Color.parseColor("#fffafafa"));

        // A task runs only once: when the kept fragment builds its view again, the finished
        // task's page is loaded into the new view (a running one reaches it in onPostExecute).
        if (loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.execute();
        } else if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            try {
                // get() returns at once for a finished task. If it throws, the progress bar stays
                // visible and the page stays empty.
                webView.loadData(loadTask.get(), "text/html", "utf-8");
                progressBar.setVisibility(View.GONE);
            } catch (Exception ignore) {
            }
        }

        return root;
    }
}
