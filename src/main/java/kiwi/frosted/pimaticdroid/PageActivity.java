/*
 * Shows a single page, whose ID comes from the "pageID" intent extra, in one PageFragment with the
 * page's name as the toolbar title. Like the main screen, it starts and binds PimaticService and
 * registers a receiver in onResume, releasing both in onPause. A completed binding and the page,
 * attribute and connect broadcasts all call onUpdate. On the UI thread, onUpdate finds or adds the
 * fragment, refreshes its devices and sets the title.
 */
package kiwi.frosted.pimaticdroid;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import org.polaric.colorful.Colorful;

public class PageActivity extends AppCompatActivity {
    PimaticServer mServer;
    SharedPreferences mPrefs;
    PimaticService mService;
    ServiceConnection mConnection;
    BroadcastReceiver mReceiver;
    /**
     * Null if the launching intent has no "pageID" extra.
     */
    String mPageID;
    PageFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Global.setNightMode(this);
        Colorful.applyTheme(this, false);

        mServer = PimaticServer.getInstance();
        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", MODE_PRIVATE);

        // used to make app compatible with animated VectorDrawable
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // The binding result is delivered later, after onCreate returns, so setContentView below
        // has created page_container before onUpdate adds the fragment.
        setupService();
        setupReceiver();

        // retrieve page ID from intent
        mPageID = getIntent().getStringExtra("pageID");

        setContentView(R.layout.activity_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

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
                // Once bound, add or refresh the fragment and set the title.
                onUpdate(null);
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
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String evt = intent.getStringExtra("event");

                // UPDATE_PAGES and CONNECTED refresh all devices, and UPDATE_ATTRIBUTE refreshes
                // only the named one. Other events, DISCONNECTED included, are ignored here.
                if (evt.equals("UPDATE_PAGES")) {
                    onUpdate(null);
                } else if (evt.equals("UPDATE_ATTRIBUTE")) {
                    String id = intent.getStringExtra("deviceID");
                    onUpdate(id);
                } else if (evt.equals("CONNECTED")) {
                    onUpdate(null);
                }
            }
        };
    }

    /**
     * A null id refreshes every device on the page; otherwise only that device is refreshed. The
     * work is posted to the UI thread.
     */
    public void onUpdate(final String id) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mServer == null) return;

                // Looked up on every update, so the title follows a renamed page; null when the
                // server has no page with that ID.
                Page page = mServer.getPageByID(mPageID);

                // The fragment is created on the first update, added once under the tag "PAGE",
                // and reused afterwards, also when the activity is recreated, e.g. on rotation.
                if (mFragment == null)
                    mFragment = (PageFragment) getSupportFragmentManager().findFragmentByTag("PAGE");
                if (mFragment == null) {
                    mFragment = PageFragment.newInstance(mPageID);
                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                    trans.add(R.id.page_container, mFragment, "PAGE");
                    // The commit runs asynchronously, so the new fragment has no view or adapter
                    // yet and the refresh below does nothing. The fragment builds its view from
                    // current data when that view is created.
                    trans.commit();
                }

                if (id == null) {
                    mFragment.updateDevices();
                } else {
                    mFragment.updateDevice(id);
                }

                // The title stays unchanged while the page is unknown.
                if (page != null) {
                    getSupportActionBar().setTitle(page.getName());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // set up service binding
        bindService(
                new Intent(this, PimaticService.class),
                mConnection,
                Context.BIND_AUTO_CREATE
        );

        // set up receiver
        IntentFilter filter =
                new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE");
        // This is the same action the main screen listens on.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        unbindService(mConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
