/*
 * Lets the user pick one of the server's pages and hands back a Home screen shortcut that opens
 * it. onCreate starts and binds PimaticService, and only when the binding arrives does the
 * connection callback take the PimaticServer singleton and fill the list with page names, so the
 * list is empty until then. Tapping an entry builds an intent that opens PageActivity for that
 * page's ID, sets it as the activity result and finishes. onDestroy unbinds the same connection
 * that setupService created.
 */
package kiwi.frosted.pimaticdroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Provides a way for the user to set up shortcuts on the Android Home screen.
 */
public class CreateShortcutActivity extends AppCompatActivity {

    PimaticService mService;
    PimaticServer mServer;
    ServiceConnection mConnection;
    JSONArray pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_shortcut);
        setupService();
    }

    public void setupService() {
        final Intent serviceIntent = new Intent(this, PimaticService.class);
        Global.startService(this, serviceIntent);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                PimaticService.MyBinder sBinder = (PimaticService.MyBinder) service;
                mService = sBinder.getService();
                // The server is fetched only after the service connects, so populateList and
                // setupShortcut, which both read mServer, must not run before this callback.
                mServer = PimaticServer.getInstance();
                populateList();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Only the service reference is cleared; mServer keeps pointing at the singleton.
                mService = null;
            }
        };
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void populateList() {
        ListView lvOfPages = findViewById(R.id.pageListView);

        ArrayList<String> items = new ArrayList<>();
        // List positions match page indices 0 to count-1, so the clicked index can be passed
        // straight back to getPage in setupShortcut.
        for (int i = 0; i < mServer.getPageCount(); i++) {
            items.add(mServer.getPage(i).getName());
        }
        lvOfPages.setAdapter(new ArrayAdapter<>(CreateShortcutActivity.this, android.R.layout.simple_list_item_1, items));

        lvOfPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int index, long id) {
                setupShortcut(index);
                finish();
            }
        });
    }

    private void setupShortcut(int index) {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.setClassName(this, "kiwi.frosted.pimaticdroid.PageActivity");
        // PageActivity is launched with the chosen page's ID under the "pageID" extra, not its
        // list position.
        shortcutIntent.putExtra("pageID", mServer.getPage(index).getID());

        Intent intent = new Intent();
        // The legacy launcher shortcut extras carry the target intent, the page name as label and
        // the app icon.
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mServer.getPage(index).getName());
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        // The result is set before finish runs in the click handler; leaving without a tap sets no
        // result, so the caller gets Android's default RESULT_CANCELED.
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(mConnection);
    }
}
