/*
 * The main screen shows the server's visible pages as scrollable tabs and keeps them in step with
 * PimaticService through a binding and a broadcast receiver. onCreate applies the theme, builds
 * the drawer and its header gradient, starts and binds the service, creates the receiver and
 * attaches an adapter that has no pages yet. A completed binding and every page, attribute or
 * connection broadcast all lead to onUpdate. onUpdate runs on the UI thread, recounts the visible
 * pages into mPageCount, which the adapter reads, restores a saved tab once, and refreshes the
 * devices in each PageFragment. Receiver and binding are registered in onResume and released in
 * onPause.
 */
package kiwi.frosted.pimaticdroid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.polaric.colorful.Colorful;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set when the binding to PimaticService completes and cleared to null when the connection
     * drops.
     */
    PimaticService mService;
    PimaticServer mServer;
    SocketConnection mSocket;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ServiceConnection mConnection;
    BroadcastReceiver mReceiver;
    SharedPreferences mPrefs;

    /**
     * -1 means no tab to restore; otherwise the saved tab index, applied and reset by the first
     * page update.
     */
    int restorePage = -1;
    /**
     * Returned by getCount, so the pager stays empty until the first onUpdate with pagesChanged
     * computes the number of visible pages.
     */
    int mPageCount = 0;

    ViewPager mViewPager;
    TabLayout mTabLayout;
    TextView txtVConnectedTo;
    TextView txtVConnection;
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode and theme are applied before setContentView so that the inflated views pick
        // up the theme colors.
        Global.setNightMode(this);
        Colorful.applyTheme(this, false);
        setContentView(R.layout.activity_main);

        mServer = PimaticServer.getInstance();
        mSocket = SocketConnection.getInstance(this);

        // Holds the "user" and "hostname" values shown in the drawer header.
        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs",MODE_PRIVATE);

        // used to make app compatible with animated VectorDrawable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int i) {
                // refresh the connection state shown in the drawer header
                super.onDrawerStateChanged(i);
                setNavigationHeader(mSocket.isConnected());
            }
        });
        // Matches the toolbar's drawer icon to the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);

        //Set dynamic sidenav background gradient
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
            // Grab primary color
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(
                    R.attr.colorPrimary, typedValue, true
            );
            // With resolveRefs set to true, data holds the resolved color value of the attribute.
            int primary = typedValue.data;
            // Grab secondary color
            typedValue = new TypedValue();
            getTheme().resolveAttribute(
                    R.attr.colorPrimaryDark, typedValue, true);
            int primaryDark = typedValue.data;
            // Set gradient
            GradientDrawable sidenavGradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] {primaryDark, primary});
            // This replaces the TOP_BOTTOM orientation passed to the constructor, so the gradient
            // runs from primaryDark at the bottom left to primary at the top right.
            sidenavGradient.setOrientation(GradientDrawable.Orientation.BL_TR);
            header.setBackground(sidenavGradient);
        }

        // The receiver is only created here and is registered in onResume, which runs after
        // onCreate.
        setupService();
        setupReceiver();

        // The adapter is attached before any data is loaded; until onUpdate runs it reports zero
        // pages.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        if (savedInstanceState != null) {
            // The tab cannot be selected yet because no pages exist, so onUpdate applies it once
            // pages are counted; a missing key gives 0.
            restorePage = savedInstanceState.getInt("pageItem", 0);
        }
    }

    /**
     * Starts the service so it runs independently of this binding, then binds with a connection
     * whose callbacks set or clear mService.
     */
    public void setupService() {
        Intent svc = new Intent(this, PimaticService.class);
        /* start the service before binding to it */
        Global.startService(this, svc);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                //bound
                PimaticService.MyBinder binder = (PimaticService.MyBinder) iBinder;
                mService = binder.getService();
                // Once the service is available, recount the pages and refresh every device.
                onUpdate(true, null);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                //unbind
                mService = null;
            }
        };

        bindService(svc, mConnection, BIND_AUTO_CREATE);
    }

    public void setupReceiver() {
        // Maps the "event" extra to refreshes: UPDATE_PAGES rebuilds the pages, UPDATE_ATTRIBUTE
        // refreshes one device, CONNECTED rebuilds and marks the header connected, DISCONNECTED
        // only updates the header. Any other event is ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String evt = intent.getStringExtra("event");
                // The singleton is fetched again on each broadcast, so updates use the current
                // server instance.
                mServer = PimaticServer.getInstance();

                switch (evt) {
                    case "UPDATE_PAGES":
                        onUpdate(true, null);
                        break;
                    case "UPDATE_ATTRIBUTE":
                        String id = intent.getStringExtra("deviceID");
                        // Only the named device is redrawn, in each page fragment.
                        onUpdate(false, id);
                        break;
                    case "CONNECTED":
                        onUpdate(true, null);
                        serverConnected(true);
                        break;
                    case "DISCONNECTED":
                        serverConnected(false);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void serverConnected(final boolean connected) {
        setNavigationHeader(connected);
    }

    /**
     * May be called from the receiver or the service connection and posts its work to the UI
     * thread. When pagesChanged is true, the page count and tabs are rebuilt first. A null id
     * refreshes all devices; otherwise only that device is refreshed.
     */
    public void onUpdate(final boolean pagesChanged, final String id) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mServer == null) return;
                if (pagesChanged) {
                    // Hidden pages are excluded; for example, five server pages with two hidden
                    // give mPageCount 3.
                    mPageCount = mServer.getPageCount(Global.getHiddenPageIds(getApplicationContext()));
                    // Makes the pager re-read getCount and call getItemPosition for each existing
                    // fragment.
                    mSectionsPagerAdapter.notifyDataSetChanged();
                    if (restorePage >= 0) {
                        mViewPager.setCurrentItem(restorePage);
                    }
                    // Reset, as we only want to restore state once
                    restorePage = -1;
                    // A page update is taken as proof of a live connection, so the header shows
                    // connected even after UPDATE_PAGES.
                    setNavigationHeader(true);
                }

                // Fragments of other classes are skipped by the exact class check.
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                if (fragments != null) {
                    for (int i = 0; i < fragments.size(); i++) {
                        Fragment fragment = fragments.get(i);
                        if (fragment == null) continue;
                        if (fragment.getClass() == PageFragment.class) {
                            PageFragment page = (PageFragment) fragment;
                            if (id == null) {
                                page.updateDevices();
                            } else {
                                page.updateDevice(id);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The header views are looked up on every call; if either one is not found, nothing changes.
     */
    public void setNavigationHeader(boolean connected) {
        txtVConnectedTo = (TextView) findViewById(R.id.txtVConnectedTo);
        txtVConnection = (TextView) findViewById(R.id.txtVConnected);

        // Missing preferences fall back to the defaults, giving "user@host".
        String connectedTo =
                mPrefs.getString("user", "user") + "@" +
                        mPrefs.getString("hostname", "host");

        if (txtVConnectedTo != null && txtVConnection != null) {
            txtVConnectedTo.setText(connectedTo);

            if (connected) {
                txtVConnection.setText(R.string.connected_to);
            } else {
                txtVConnection.setText(R.string.connected_to_none);
                // When disconnected, the status line shows no connection and the user@host text is
                // blanked.
                txtVConnectedTo.setText("");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // set up service binding
        bindService(
                new Intent(this, PimaticService.class),
                mConnection,
                BIND_AUTO_CREATE
        );

        // set up receiver
        IntentFilter filter =
                new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE");
        // Broadcasts are only received between onResume and onPause.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // IllegalArgumentException is thrown when the receiver or the connection is not
        // registered; it is logged. If unregisterReceiver throws, unbindService is skipped.
        try {
            unregisterReceiver(mReceiver);
            unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back into restorePage.
        outState.putInt("pageItem", mViewPager.getCurrentItem());
    }

    /**
     * Positions count only visible pages, with the hidden page IDs excluded. Each fragment's
     * arguments carry both its page ID and the position it was created for.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getPage maps a visible position to a page, skipping hidden ones.
            Fragment fragment = PageFragment.newInstance(mServer
                    .getPage(position, Global.getHiddenPageIds(getApplicationContext()))
                    .getID()
            );
            // The position is stored so that getItemPosition can check whether the same page still
            // sits there.
            fragment.getArguments().putInt("position", position);
            return fragment;
        }

        @Override
        public int getCount() {
            return mPageCount;
        }

        // A tab keeps its fragment, and with it the selection, while its page stays at its
        // position. A page that moved, was hidden or is gone gives the tab a new fragment.
        @Override
        public int getItemPosition(Object object) {
            Bundle args = ((Fragment) object).getArguments();
            int position = args.getInt("position");
            // Example: a fragment made for position 2 after the count drops from 3 to 2 fails the
            // bound check and gets POSITION_NONE.
            return position < mPageCount && mServer.getPage(position, Global.getHiddenPageIds(getApplicationContext()))
                    .getID().equals(args.getString(PageFragment.ARG_PAGEID)) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the page's name, or null if the name cannot be read.
            return mServer.getPage(position, Global.getHiddenPageIds(getApplicationContext())).getName();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Only settings and graph open an activity; any other item just closes the drawer.
        int id = item.getItemId();

        if (id == R.id.nav_settings) {
            Intent intentSettings = new Intent(this, SettingsActivity.class);
            this.startActivity(intentSettings);
        } else if (id == R.id.nav_graph) {
            Intent intentGraph = new Intent(this, GraphActivity.class);
            this.startActivity(intentGraph);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true shows the item as selected.
        return true;
    }
}
