/*
 * Settings hub screen that applies the app's night mode and theme. It offers click handlers for
 * managing hidden pages and hidden devices, sending a support email, reporting an issue, and
 * opening the interface and connection settings screens. Hidden-page and hidden-device flags live
 * in the default shared preferences as "<id>.hiddenPage" and "<id>.hide-device" booleans. That
 * file is separate from the named preferences file held in mPrefs.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.polaric.colorful.Colorful;

public class SettingsActivity extends AppCompatActivity {
    SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode and theme are applied before setContentView so the inflated layout picks them
        // up.
        Global.setNightMode(this);
        Colorful.applyTheme(this, false);
        setContentView(R.layout.activity_settings);
        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", Context.MODE_PRIVATE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Lists every page ID from PimaticServer, pre-checked from its hiddenPage flag. Each tick is
     * written at once, so the OK button only closes the dialog and there is nothing to undo. The
     * list is empty if no pages have been loaded yet.
     */
    public void manageHiddenPages(View v) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final ArrayList<String> pages = PimaticServer.getInstance().getPageIds();
        boolean[] hiddenPages = new boolean[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            hiddenPages[i] = prefs.getBoolean(pages.get(i) + ".hiddenPage", false);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_pages_to_hide)
                .setMultiChoiceItems(pages.toArray(new CharSequence[pages.size()]), hiddenPages, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        prefs.edit().putBoolean(pages.get(which) + ".hiddenPage", isChecked).apply();
                    }
                })
                .setNeutralButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        builder.create().show();
    }

    public void manageHiddenDevices(View v) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> allPrefs = prefs.getAll();
        final ArrayList<String> hiddenDevicesKeys = new ArrayList<>();
        for (Map.Entry<String, ?> allPref : allPrefs.entrySet()) {
            // Keeps keys that contain ".hide-device" and are set to true. The value is cast to
            // Boolean, so every such key must hold a boolean. The device ID is the text before the
            // first dot, e.g. "lamp.hide-device" gives "lamp".
            if (allPref.getKey().contains(".hide-device") && (Boolean) allPref.getValue()) {
                hiddenDevicesKeys.add(allPref.getKey().split("\\.")[0]);
            }
        }
        // Indices of checked rows. remove uses Integer.valueOf so the index is removed as a value,
        // not as a list position.
        final List<Integer> selectedItems = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_devices_to_show)
                .setMultiChoiceItems(hiddenDevicesKeys.toArray(new CharSequence[hiddenDevicesKeys.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            selectedItems.add(which);
                        } else if (selectedItems.contains(which)) {
                            // Else, if the item is already in the array, remove it
                            selectedItems.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The checked devices are un-hidden, by setting their flag to false, only
                        // when OK is pressed. Cancel or dismissing the dialog leaves every flag as
                        // it was.
                        for (int i : selectedItems) {
                            String devId = hiddenDevicesKeys.get(i);
                            prefs.edit().putBoolean(devId + ".hide-device", false).apply();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });
        builder.create().show();
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the handlers to email apps, and the subject line is
     * pre-filled.
     */
    public void contactMe(View v) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[PimaticDroid] <subject>");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(intent);
    }

    public void reportIssue(View v) {
        // ACTION_VIEW on a web URI hands the page to whatever browser the device resolves.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tracker.example/project/issues/new"));
        startActivity(intent);
    }

    public void startInterfaceSettings(View v) {
        Intent intent = new Intent(this, SettingsInterfaceActivity.class);
        startActivity(intent);
    }

    public void startConnectionSettings(View v) {
        Intent intent = new Intent(this, SettingsConnectionActivity.class);
        startActivity(intent);
    }
}
