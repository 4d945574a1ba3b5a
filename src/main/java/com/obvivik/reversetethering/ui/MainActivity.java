/*
 * Hosts the navigation drawer and swaps one of three retained fragments (main pager, settings,
 * about) into the container. It also keeps the link to the tethering service. On resume it binds
 * if the service reports running, and it listens for a local "STARTED" broadcast to bind later. On
 * pause it drops the status listener, unbinds and unregisters. The bound service goes to a single
 * ServiceListener, and toggleService and toggleTethering act on it. onCreate sets up logging,
 * one-time app state, the changelog, the first page, the drawer and the ad banner.
 */
package com.obvivik.reversetethering.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obvivik.reversetethering.RTService;
import com.obvivik.reversetethering.config.ConfigStore;
import com.obvivik.reversetethering.free.R;
import com.obvivik.reversetethering.util.AdBannerView;
import com.obvivik.reversetethering.util.AppIdentity;
import com.obvivik.reversetethering.util.AppLogger;
import com.obvivik.reversetethering.util.AppState;
import com.obvivik.reversetethering.util.DuplicateInstallChecker;
import com.obvivik.reversetethering.util.Preferences;
import com.obvivik.reversetethering.util.Shop;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragments are created on first use and marked retained, so switching sections reuses the
     * same instances and their state.
     */
    private Fragment settingsFragment;
    private Fragment aboutFragment;
    private MainFragment mainFragment;
    private AdBannerView adManager;
    /**
     * Stores the service from the local binder and forwards connect and disconnect events to
     * serviceListener, which may be null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.service = ((RTService.LocalBinder) service).getService();

            if (serviceListener != null) {
                serviceListener.onConnected(MainActivity.this.service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.service = null;

            if (serviceListener != null) {
                serviceListener.onDisconnected();
            }
        }
    };

    static {
        // Runs once when the class is loaded, before onCreate can call the native k() and s().
        System.loadLibrary("reversetethering");
    }

    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // replace removes whatever fragment currently occupies the container before adding this
        // one.
        transaction.replace(R.id.container, fragment, tag);
        transaction.commit();
    }

    private void showInstructions() {
        showMainFragment();
        // This works even before the fragment has a view: MainFragment keeps the request in
        // pendingPage and applies it when its view is created.
        mainFragment.showInstructionsPage();
    }

    private void showStatus() {
        showMainFragment();
        mainFragment.showStatusPage();
    }

    private void showSettings() {
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            settingsFragment.setRetainInstance(true);
        }

        showFragment(settingsFragment, "SETTINGS");
    }

    private void showAbout() {
        if (aboutFragment == null) {
            aboutFragment = new AboutFragment();
            aboutFragment.setRetainInstance(true);
        }

        showFragment(aboutFragment, "ABOUT");
    }

    private void showMainFragment() {
        if (mainFragment == null) {
            mainFragment = new MainFragment();
            mainFragment.setRetainInstance(true);
        }

        showFragment(mainFragment, "MAIN");
    }

    private void startTetheringService() {
        Intent i = new Intent(this, RTService.class);
        i.putExtra("com.obvivik.reversetethering.RTService.ENABLE", true);
        startService(i);
    }

    // implemented in the native library, values are handed to AppState
    private static native String k();

    private static native byte[] s();

    public static interface ServiceListener {
        void onConnected(RTService service);

        void onDisconnected();
    }

    /**
     * Binds only while no service is held, so repeated STARTED broadcasts do not stack bindings.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.obvivik.reversetethering.RTService.STARTED".equals(intent.getAction())
                    && service == null) {
                bindToService();
            }
        }
    };
    private ServiceListener serviceListener;
    private RTService service;

    /**
     * Only one listener is kept. A new one replaces the previous one, and null stops forwarding.
     */
    public void setServiceListener(ServiceListener listener) {
        this.serviceListener = listener;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.nav_instructions) {
            showInstructions();
        } else if (id == R.id.nav_status) {
            showStatus();
        } else if (id == R.id.nav_settings) {
            showSettings();
        } else if (id == R.id.nav_about) {
            showAbout();
        }

        // The drawer closes after any item, including unrecognised ids. Returning true marks the
        // item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    public RTService getService() {
        return service;
    }

    /**
     * With no bound service, sends the ENABLE start intent. With a bound, connected service,
     * starts tethering. A bound service that is not connected is left alone.
     */
    public void toggleService() {
        if (getService() == null) {
            startTetheringService();
        } else if (getService().isConnected()) {
            getService().startTethering();
        }
    }

    /**
     * Does nothing without a bound service. A connected service only stops tethering; otherwise
     * the whole service is stopped.
     */
    public void toggleTethering() {
        if (getService() == null) {
            return;
        }
        if (getService().isConnected()) {
            getService().stopTethering();
        } else {
            getService().stop();
        }
    }

    public void bindToService() {
        Intent i = new Intent(this, RTService.class);
        // The flags lack BIND_AUTO_CREATE, so binding never creates the service. The connection
        // arrives only once the service is running, which is why this is called after isRunning or
        // the STARTED broadcast.
        bindService(i, serviceConnection, BIND_ABOVE_CLIENT);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preferences preferences = new Preferences(this);
        // Logging is switched on only when the preference is set; init runs either way.
        if (preferences.getBooleanPref(R.string.pref_key_logging)) {
            AppLogger.setEnabled(this, true);
        }
        AppLogger.init(this);

        if (!AppIdentity.isPro(this)) {
            ConfigStore.initOnce(this);
        }

        // The isStarted guard means token, bytes and initialization happen once, not on every
        // recreation of this activity.
        if (!AppState.isStarted()) {
            AppState.setToken(k());
            AppState.setBytes(s());

            AppState.initialize(this);
        }

        if (!preferences.getBooleanPref(R.string.pref_changelog_shown)) {
            Shop.showChangelog(getFragmentManager(), preferences);
        }

        // An unmigrated install opens on the status page; a migrated one opens on the instructions
        // page.
        if (!preferences.wasMigrated()) {
            // The fragment is committed before setContentView. This works because commit only
            // schedules the transaction, so the container exists by the time it runs.
            showStatus();
        } else {
            showInstructions();
        }

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header 0 is the navigation header that holds the version text.
        ViewGroup header = (ViewGroup) navigationView.getHeaderView(0);
        TextView versionTextView = header.findViewById(R.id.version);
        String versionString = AppIdentity.getVersion(this);
        versionTextView.setText(versionString);

        FrameLayout adContainer = findViewById(R.id.ad_container);
        adManager = new AdBannerView(adContainer);

        DuplicateInstallChecker.checkDuplicateInstall(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only non-pro builds get a menu, and onOptionsItemSelected treats any of its items as an
        // upgrade request.
        if (!AppIdentity.isPro(this)) {
            getMenuInflater().inflate(R.menu.main_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppState.release(this);

        if (adManager != null) {
            adManager.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!AppIdentity.isPro(this)) {
            // upgrade
            Intent intent = Shop.getUpgradeIntent();
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The listener is cleared before unbinding so the service stops calling into a paused UI.
        // A bind still waiting for its service is released too; an unbind failure is ignored and
        // service is still reset.
        if (service != null) {
            service.setStatusListener(null);
        }
        try {
            unbindService(serviceConnection);
        } catch (Exception ignore) {
        }
        service = null;

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        } catch (Exception ignore) {
        }

        if (adManager != null) {
            adManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // isRunning covers a service that started while this activity was paused, since the
        // broadcast receiver was unregistered then.
        if (RTService.isRunning() && service == null) {
            bindToService();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver,
                new IntentFilter("com.obvivik.reversetethering.RTService.STARTED"));

        if (adManager != null) {
            adManager.onResume();
        }
    }
}
