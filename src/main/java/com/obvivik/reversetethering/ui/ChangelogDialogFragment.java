/*
 * Shows the changelog as an alert dialog whose body is a WebView filled from an HTML string
 * resource. onCreateDialog inflates the view while building the dialog, and onActivityCreated,
 * which runs after that, loads the text into it. Only the OK button writes the "changelog shown"
 * preference, so closing the dialog any other way leaves that flag unset.
 */
package com.obvivik.reversetethering.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.Preferences;

public class ChangelogDialogFragment extends DialogFragment {
    private WebView webView;

    private View createView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View rootView = inflater.inflate(R.layout.changelog_dialog, null, false);

        webView = rootView.findViewById(R.id.changelog_web_view);
        // Returning true for every URL stops links in the changelog from loading anything inside
        // the dialog.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });

        return rootView;
    }

    private void loadChangelog() {
        webView.setVisibility(View.VISIBLE);
        // No base URL is given, so relative links and resources in the HTML have nothing to
        // resolve against.
        webView.loadDataWithBaseURL(null, getString(R.string.changelog), "text/html", "utf-8", null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadChangelog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.changelog_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is read at click time, while the dialog is still attached
                        // to its activity.
                        Preferences preferences = new Preferences(getActivity());
                        preferences.setBoolean(R.string.pref_changelog_shown, true);
                    }
                })
                .setView(createView())
                .create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
