package kiwi.frosted.pimaticdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

/**
 * Edit screen for the connection condition. The user picks "connected" or "disconnected", and
 * picking a row ends the screen. The bundle holds the text that SocketConnection sends when the
 * connection is made or lost.
 */
public final class TaskerConnectionEventEditActivity extends Activity {

    /**
     * The list position, which is also TASKER_CONNECTION_CONNECTED or _DISCONNECTED; -1 until a
     * row is picked.
     */
    int mConnectionState = -1;
    String[] mStates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasker_event_edit);

        mStates = new String[2];
        mStates[Global.TASKER_CONNECTION_CONNECTED] = getString(R.string.status_connected);
        mStates[Global.TASKER_CONNECTION_DISCONNECTED] = getString(R.string.status_disconnected);

        ListView list = (ListView) findViewById(R.id.tasker_dialog_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mStates));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mConnectionState = position;
                finish();
            }
        });
    }

    @Override
    public void finish() {
        if (mConnectionState < 0) {
            setResult(RESULT_CANCELED);
        } else {
            final Intent returnIntent = new Intent();
            final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(),
                    Global.EVENT_TYPE_CONNECTION + " " + mConnectionState);
            returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, resultBundle);
            returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB,
                    getString(R.string.tasker_connection_title) + ": " + mStates[mConnectionState]);
            setResult(RESULT_OK, returnIntent);
        }
        super.finish();
    }
}
