/*
 * Lets a plugin host pick one device ID to go with an event. The activity passes the incoming
 * intent and its nested bundle to `scrub`, starts and binds the Pimatic service, and fills a list
 * with the device IDs from the server singleton once the binding arrives. While the activity is
 * resumed, a broadcast receiver for the "RECEIVE" action refills the list. Tapping a row stores
 * that ID and calls finish, which packs the ID into the result bundle and blurb. Leaving without a
 * choice returns RESULT_CANCELED.
 */
package kiwi.frosted.pimaticdroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import kiwi.frosted.pimaticdroid.tasker.bundle.BundleScrubber;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

public final class TaskerEventEditActivity extends Activity {

    /**
     * Stays null until a row is tapped, and finish reads null as "cancelled".
     */
    String mDeviceID;
    /**
     * This is the same list object given to the adapter, so a clicked row position indexes
     * straight into it.
     */
    ArrayList<String> mDeviceArray;
    private ListView mList = null;
    PimaticService mService;
    ServiceConnection mConnection;
    PimaticServer mServer;
    boolean mTriggerOnReconnect;
    BroadcastReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleScrubber.scrub(getIntent());

        final Bundle localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);

        setContentView(R.layout.activity_tasker_event_edit);

        mList = (ListView) findViewById(R.id.tasker_dialog_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row positions match mDeviceArray because populateList built the adapter from it,
                // so tapping the third row picks element 2.
                mDeviceID = mDeviceArray.get(position);

                finish();
            }
        });
        // onResume runs after onCreate and registers mReceiver, so setupReceiver must have created
        // it by then.
        setupService();
        setupReceiver();
    }

    /**
     * Setup service connection
     */
    public void setupService() {
        Intent service = new Intent(TaskerEventEditActivity.this, PimaticService.class);
        Global.startService(this, service);
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The cast relies on the service handing back its own MyBinder when it is bound.
                PimaticService.MyBinder b = (PimaticService.MyBinder) binder;
                mService = b.getService();
                mServer = PimaticServer.getInstance();
                // The list is filled only here and in the receiver, because populateList
                // dereferences mServer and both places assign mServer first.
                populateList();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Setup broadcast receiver, see onResume / onPause
     */
    public void setupReceiver() {
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The server singleton is read again on each broadcast before the adapter is
                // rebuilt.
                mServer = PimaticServer.getInstance();
                populateList();
            }

        };
    }

    public void populateList() {
        mDeviceArray = this.mServer.getDeviceIDList();
        // A new adapter is set on each call, so the rows always show the latest ID list.
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, mDeviceArray));
    }

    @Override
    public void finish() {
        final Intent returnIntent = new Intent();

        // This also runs on back press, so mDeviceID may still be null; then the edit is
        // cancelled.
        final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), mDeviceID);
        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);

        final String resultBlurb = "Attribute changed of: " + mDeviceID;
        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", resultBlurb);

        // A null ID means no row was tapped (back press or similar), so the host gets
        // RESULT_CANCELED and should ignore the extras.
        this.setResult(mDeviceID == null ? RESULT_CANCELED : RESULT_OK, returnIntent);
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, PimaticService.class);
        // Each resume adds a binding through the shared mConnection, and onPause releases one with
        // unbindService.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE");
        // The receiver is registered only while the activity is resumed. onPause must unregister
        // it, so the register and unregister calls stay paired.
        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(this.mReceiver);
        unbindService(mConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
