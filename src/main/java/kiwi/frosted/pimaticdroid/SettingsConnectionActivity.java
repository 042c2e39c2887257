/*
 * Shows and edits the background connection settings: the connection type, a
 * persistent-notification checkbox and a Wi-Fi-only switch, all kept in the app's named preference
 * file. onCreate sets up the theme, the toolbar and the preferences, then setupItems fills each
 * row from stored values and attaches listeners that write changes back. Changing either toggle
 * stops and restarts PimaticService through Global.startService, while connectionTypeDialog only
 * rewrites the stored type and its label. Three resource arrays are read as parallel lists by
 * index: identifiers are stored, types are displayed, and descriptions appear in the picker.
 */
package kiwi.frosted.pimaticdroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.polaric.colorful.Colorful;

/**
 * Connection Settings class file.
 */
public class SettingsConnectionActivity extends AppCompatActivity {

    // Define elements in Settings UI.
    TextView mTextViewConnectionType;
    TextView mTextViewPersistent;
    TextView mTextViewWifiOnly;
    CheckBox mCheckBoxPersistent;
    Switch mSwitchWifiOnly;

    /**
     * Opened in onCreate before setupItems, which both reads and writes it; every write here goes
     * through apply(), which saves in the background.
     */
    SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Theme setup runs before setContentView so that the inflated layout uses it.
        Global.setNightMode(this);

        Colorful.applyTheme(this, false);

        setContentView(R.layout.activity_settings_connection);

        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", MODE_PRIVATE);

        // Setup Toolbar to sync theme and default Action Bar style.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setupItems();
    }

    public void setupItems() {
        // Setup Connection Type on startup
        mTextViewConnectionType = (TextView) findViewById(R.id.txtVConnectionType);
        // On first run the stored type defaults to the first identifier, so the lookup below
        // starts from a stored value.
        if (!mPrefs.contains("connection_type")) {
            mPrefs.edit()
                    .putString("connection_type", this.getResources()
                            .getStringArray(R.array.background_connection_identifiers)[0])
                    .apply();
        }

        String[] identifiers = this.getResources().getStringArray(R.array.background_connection_identifiers);
        String[] types = this.getResources().getStringArray(R.array.background_connection_types);
        String conType = "";

        // Identifiers and types are parallel arrays: if the stored value equals identifiers[1],
        // the label shows types[1]; with no match the label stays empty.
        for (int i = 0; i < identifiers.length; i++) {
            if (identifiers[i].equals(mPrefs.getString("connection_type", ""))) {
                conType = types[i];
                break;
            }
        }

        mTextViewConnectionType.setText(conType);

        // Setup Persistent Notification on startup
        mTextViewPersistent = (TextView) findViewById(R.id.txtVPersistent);
        mCheckBoxPersistent = (CheckBox) findViewById(R.id.checkBoxPersistent);

        // Kept for the anonymous listeners, where this would refer to the listener object.
        final SettingsConnectionActivity context = this;
        mCheckBoxPersistent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("persistentNotification", isChecked).apply();

                if (isChecked) {
                    mTextViewPersistent.setText(R.string.persistent_notification_enabled);
                } else {
                    mTextViewPersistent.setText(R.string.persistent_notification_disabled);
                }

                // Restart service.
                Intent i = new Intent(context, PimaticService.class);
                // Stopping and then starting replaces any running service with a fresh one after
                // each change.
                stopService(i);
                Global.startService(context, i);
            }
        });
        // The listener is attached first, but CompoundButton runs it only when this value differs
        // from the checkbox's current state; in that case it also writes the same value back and
        // restarts the service, and otherwise the label keeps its layout text.
        mCheckBoxPersistent.setChecked(mPrefs.getBoolean("persistentNotification", true));

        // Enable/disable wifi switch
        mTextViewWifiOnly = (TextView) findViewById(R.id.txtVWifiOnly);
        mSwitchWifiOnly = (Switch) findViewById(R.id.switchWifiOnly);

        mSwitchWifiOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("wifiOnly", isChecked).apply();

                if (isChecked) {
                    mTextViewWifiOnly.setText(R.string.wifi_only_enabled);
                } else {
                    mTextViewWifiOnly.setText(R.string.wifi_only_disabled);

                }

                // Restart service.
                Intent i = new Intent(context, PimaticService.class);
                stopService(i);
                Global.startService(context, i);
            }
        });

        // Defaults to false; as with the checkbox, the listener runs here only if this differs
        // from the switch's initial state.
        mSwitchWifiOnly.setChecked(mPrefs.getBoolean("wifiOnly", false));
    }

    /**
     * Presents a dialog window when the connection type should be changed
     * by the user.
     *
     * @param view View when the dialog shows up.
     */
    public void connectionTypeDialog(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.background_connection_dialog_title);

        ArrayList<String> typesList =
                new ArrayList<String>(Arrays
                        .asList(this.getResources().getStringArray(R.array.background_connection_types)));
        ArrayList<String> descList =
                new ArrayList<String>(Arrays
                        .asList(this.getResources().getStringArray(R.array.background_connection_descriptions)));

        // which is the tapped row's index in the types list and is reused to index identifiers, so
        // the types, descriptions and identifiers arrays must share order and length. Only the
        // preference and the label change here; the service is not restarted.
        builder.setAdapter(new TwoLineArrayAdapter(this, typesList, descList, R.layout.list_item_dialog_two_line), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mPrefs.edit()
                        .putString("connection_type", getResources()
                                .getStringArray(R.array.background_connection_identifiers)[which])
                        .apply();
                mTextViewConnectionType.setText(getResources().getStringArray(R.array.background_connection_types)[which]);
            }
        });


        builder.create().show();
    }

    /**
     * Handles <code>OnClick</code> event on the Server button in the preferences
     * screen.
     *
     * @param view Handled view.
     */
    public void startServerSettings(View view) {
        Intent i = new Intent(this, SettingsServerActivity.class);
        startActivity(i);
    }
}
