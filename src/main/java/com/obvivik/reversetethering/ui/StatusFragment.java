/*
 * Displays the tethering status, traffic counters, connection count and elapsed time, and drives
 * the single connect button. onCreateView fills in idle defaults and hands statusListener to
 * MainActivity, which attaches it to each RTService it is given. The service's callbacks may come
 * from other threads, so each one posts its view update onto that view's own queue. onStateChanged
 * also records lastStatus, which decides whether a click toggles the service or the tethering.
 * While TimeLimiter reports recent activity and AppState is not connected, the button shows a
 * countdown and opens the shop instead.
 */
package com.obvivik.reversetethering.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvivik.reversetethering.RTService;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.InternetCheckTask;
import com.obvivik.reversetethering.util.RatePrompt;
import com.obvivik.reversetethering.util.Shop;
import com.obvivik.reversetethering.util.TimeLimiter;
import com.obvivik.reversetethering.util.UnitFormat;

/**
 * StatusFragment shows the connection status and statistics.
 */
public class StatusFragment extends Fragment {
    private LinearLayout detailsLayout;
    private TextView statusView;
    private TextView receivedView;
    private TextView connectionsView;
    private TextView sentView;
    private TextView timeView;
    private Button connectButton;
    private TextView descriptionView;

    /**
     * Last label and description requested by the setters. They are kept even while the time-limit
     * texts are shown, so updateConnectButton can put them back when the limit ends.
     */
    private String connectButtonText;
    private String descriptionText;
    /**
     * Status from the latest onStateChanged call; it is stored at once, before the posted view
     * update runs, and read by toggleListener.
     */
    private int lastStatus = 0;

    /**
     * Start of the current connection in milliseconds since the epoch; 0 means none, and every
     * status except 5 resets it to 0.
     */
    private long connectedSince;

    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Statuses 3 and 5 (the ones showing the connecting and connected texts, with Stop and
            // Disconnect) toggle tethering. Every other status, including the initial 0, toggles
            // the service.
            if (lastStatus != 5 && lastStatus != 3) {
                ((MainActivity) getActivity()).toggleService();
            } else {
                ((MainActivity) getActivity()).toggleTethering();
            }
        }
    };

    private View.OnClickListener upgradeListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startActivity(Shop.getIntent());
        }
    };

    /**
     * Each run calls startTimer, which reposts this same Runnable after 1000 ms, so the clock
     * keeps ticking until onStateChanged calls removeCallbacks(timerTask).
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            startTimer();
        }
    };

    private RTService.StatusListener statusListener = new RTService.StatusListener() {

        @Override
        public void onConnectionCountChanged(final int count) {
            // Callbacks may arrive off the main thread, so every update is posted to the target
            // view rather than set directly.
            connectionsView.post(new Runnable() {
                @Override
                public void run() {
                    connectionsView.setText(Integer.toString(count));
                }
            });
        }

        @Override
        public void onStateChanged(final int status, final boolean initial) {
            statusView.post(new Runnable() {
                @Override
                public void run() {
                    switch (status) {
                        case 3:
                            statusView.setText(R.string.status_connecting);
                            setDescriptionText(R.string.status_connecting_description);
                            timeView.removeCallbacks(timerTask);
                            connectedSince = 0;
                            setConnectButtonText(R.string.status_stop);
                            return;
                        // Keeps a timestamp already given by onConnectedSince; only when none is
                        // known does the connection count from now.
                        case 5:
                            if (connectedSince == 0) // Make sure non-zero
                                connectedSince = System.currentTimeMillis();
                            startTimer();

                            // Started on every status 5, including the replayed one; only the
                            // Runnable's own check on initial and getActivity keeps the rate
                            // prompt out of those cases.
                            new InternetCheckTask(new Runnable() {
                                @Override
                                public void run() {
                                    // Rate prompt (not for the state replayed to a new listener, or
                                    // when detached)
                                    if (!initial && getActivity() != null) {
                                        RatePrompt.countEvent(getActivity());
                                        if (!AppState.isConnected())
                                            RatePrompt.shouldShow(getActivity());
                                    }
                                }
                            }).start();

                            setConnectButtonText(R.string.status_disconnect);
                            statusView.setText(R.string.status_connected);
                            setDescriptionText(R.string.status_connected_description);
                            return;
                        // Any status other than 0, 3 and 5 lands here, including the 42 sent by
                        // onDisconnected. It is the only case that calls updateConnectButton,
                        // which may start the countdown.
                        default:
                            connectedSince = 0;
                            timeView.removeCallbacks(timerTask);
                            setDescriptionText(R.string.status_disabled_description);
                            statusView.setText(R.string.status_disabled);
                            setConnectButtonText(R.string.status_connect);
                            updateConnectButton();
                            return;
                        // Status 0 resets like the default case but leaves the click handler as it
                        // is and starts no countdown.
                        case 0:
                            setDescriptionText(R.string.status_disconnected_description);
                            statusView.setText(R.string.status_disconnected);
                            setConnectButtonText(R.string.status_connect);
                            timeView.removeCallbacks(timerTask);
                            connectedSince = 0;
                    }
                }
            });
            lastStatus = status;
        }

        @Override
        public void onRxBytes(final long bytesReceived) {
            receivedView.post(new Runnable() {
                @Override
                public void run() {
                    receivedView.setText(UnitFormat.formatBytes(bytesReceived));
                }
            });
        }

        @Override
        public void onTxBytes(final long bytesSent) {
            sentView.post(new Runnable() {
                @Override
                public void run() {
                    sentView.setText(UnitFormat.formatBytes(bytesSent));
                }
            });
        }

        @Override
        public void onConnectedSince(long timestamp) {
            // Only stores the value; the shown time changes on the next timer tick.
            connectedSince = timestamp;
        }
    };

    /**
     * While the limit applies, this reposts itself every 1000 ms and routes clicks to the shop.
     * Once the limit no longer applies, the stored text and the toggle handler come back. An
     * exception before postDelayed ends the countdown silently.
     */
    private void updateConnectButton() {
        // Show a countdown while the time limit applies
        if (!AppState.isConnected() && TimeLimiter.isRecentlyActive()) {
            try {
                connectButton.setOnClickListener(upgradeListener);
                // Remaining seconds are cast to int and formatted; with 125 seconds left, the
                // button shows the wait label followed by UnitFormat's form of 125.
                connectButton.setText(getString(R.string.status_wait) + " " + UnitFormat.formatDuration((int) TimeLimiter.getSecondsUntilReset()));
                connectButton.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectButton();
                    }
                }, 1000);
            } catch (Exception e) {
                // ignored
            }
            return;
        }
        // Besides the button, the description last stored by setDescriptionText is restored here,
        // replacing the upgrade text.
        connectButton.setOnClickListener(toggleListener);
        connectButton.setText(connectButtonText);
        descriptionView.setText(descriptionText);
    }

    private void startTimer() {
        timeView.post(new Runnable() {
            @Override
            public void run() {
                // Computed when the posted Runnable runs: with connectedSince 90,500 ms in the
                // past, duration is 90 seconds; with connectedSince 0 it stays 0.
                int duration = 0;
                if (connectedSince > 0) {
                    duration = (int) ((System.currentTimeMillis() - connectedSince) / 1000);
                }
                String durationString = UnitFormat.formatDuration(duration);
                timeView.setText(durationString);
            }
        });
        // Schedules timerTask, which calls startTimer again, giving one refresh per second.
        timeView.postDelayed(timerTask, 1000);
    }

    private void setConnectButtonText(int label) {
        // getString needs an attached fragment; if it throws, the catch drops this update and the
        // stored label stays as before.
        try {
            connectButtonText = getString(label);
            String text = connectButtonText;
            // The requested label is stored first, so the countdown can later restore it, while
            // the button shows the wait text for now.
            if (!AppState.isConnected() && TimeLimiter.isRecentlyActive()) {
                text = getString(R.string.status_wait) + " " + UnitFormat.formatDuration((int) TimeLimiter.getSecondsUntilReset());
            }
            connectButton.setText(text);
        } catch (Exception e) {
            // ignored
        }
    }

    private void setDescriptionText(int messageId) {
        try {
            descriptionText = getString(messageId);
            String text = descriptionText;
            // Show the upgrade text while the time limit applies
            if (!AppState.isConnected() && TimeLimiter.isRecentlyActive()) {
                text = getString(R.string.upgrade_dialog_text);
            }
            descriptionView.setText(text);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Initialised before the setters below, which query TimeLimiter.
        TimeLimiter.init(getActivity());

        View fragmentView = inflater.inflate(R.layout.fragment_status, container, false);

        statusView = fragmentView.findViewById(R.id.status);
        descriptionView = fragmentView.findViewById(R.id.description);


        // Connection details
        detailsLayout = fragmentView.findViewById(R.id.connection_details);
        receivedView = fragmentView.findViewById(R.id.received);
        connectionsView = fragmentView.findViewById(R.id.connections);
        sentView = fragmentView.findViewById(R.id.sent);
        timeView = fragmentView.findViewById(R.id.time);
        connectButton = fragmentView.findViewById(R.id.connect);

        // Idle defaults shown until the service reports its state; the views must be looked up
        // above before these calls.
        statusView.setText(R.string.status_disabled);
        setDescriptionText(R.string.status_disabled_description);
        receivedView.setText("0 B");
        sentView.setText("0 B");
        connectionsView.setText("0");
        timeView.setText(UnitFormat.formatDuration(0));
        setConnectButtonText(R.string.status_connect);

        ((MainActivity) getActivity()).setServiceListener(new MainActivity.ServiceListener() {
            @Override
            public void onDisconnected() {
                // Status 42 takes onStateChanged's default branch, so the display returns to the
                // disabled state and the countdown check runs.
                statusListener.onStateChanged(42, false);
            }

            @Override
            public void onConnected(RTService service) {
                service.setStatusListener(statusListener);
            }
        });
        // If MainActivity already holds a service, it receives statusListener directly here
        // instead of waiting for onConnected.
        if (((MainActivity) getActivity()).getService() != null)
            ((MainActivity) getActivity()).getService().setStatusListener(statusListener);

        // Start with the toggle handler; updateConnectButton replaces it with the shop handler
        // when the time limit applies.
        connectButton.setOnClickListener(toggleListener);
        updateConnectButton();

        return fragmentView;
    }
}
