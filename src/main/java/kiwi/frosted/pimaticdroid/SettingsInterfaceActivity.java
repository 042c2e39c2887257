/*
 * Shows and edits display settings: group headers, presence icon style, night mode and theme
 * colors. onCreate applies night mode and theme before inflating the layout, then setupItems loads
 * each row from the named preference file and attaches checkbox listeners that save changes and
 * swap the label text. nightModeDialog and setColor open pickers whose choice is saved and then
 * applied by recreate(), which reruns onCreate so the new night mode and colors take effect. Night
 * mode and the checkboxes use the named preference file, while colors go to the default shared
 * preferences.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.polaric.colorful.ColorPickerDialog;
import org.polaric.colorful.Colorful;

public class SettingsInterfaceActivity extends AppCompatActivity {

    CheckBox mCheckBoxGroupHeaders;
    TextView mTextViewGroupHeaders;
    CheckBox mCheckboxPresenceIcon;
    TextView mTextViewPresenceIcon;
    TextView mTextViewNightMode;

    /**
     * Named preference file, the same name the other settings screens open; setColor writes to the
     * default preferences instead.
     */
    SharedPreferences mPrefs;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Global.setNightMode(this);

        Colorful.applyTheme(this, false);

        setContentView(R.layout.activity_settings_interface);

        mPrefs = getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", MODE_PRIVATE);

        // Setup Toolbar to sync theme and default Action Bar style.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setupItems();
    }


    public void setupItems() {
        // Setup Group Headers on startup
        mTextViewGroupHeaders = (TextView) findViewById(R.id.txtVGroupHeaders);
        mCheckBoxGroupHeaders = (CheckBox) findViewById(R.id.checkBoxGroupHeaders);

        // The listener is attached before setChecked below, so a stored value that differs from
        // the checkbox's initial state runs it and sets the label; if they match it does not run.
        mCheckBoxGroupHeaders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                mPrefs.edit().putBoolean("group_headers", isChecked).apply();

                if (isChecked) {
                    mTextViewGroupHeaders.setText(R.string.show_group_headers_true);
                } else {
                    mTextViewGroupHeaders.setText(R.string.show_group_headers_false);
                }
            }
        });

        // True when the key has never been written.
        mCheckBoxGroupHeaders.setChecked(mPrefs.getBoolean("group_headers", true));

        // Setup Presence Icon Type on startup
        mTextViewPresenceIcon = (TextView) findViewById(R.id.txtVPresenceIcon);
        mCheckboxPresenceIcon = (CheckBox) findViewById(R.id.checkBoxPresenceIcon);

        mCheckboxPresenceIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPrefs.edit().putBoolean("presenceIcon", isChecked).apply();

                if (isChecked) {
                    mTextViewPresenceIcon.setText(R.string.presence_icon_checkbox);
                } else {
                    mTextViewPresenceIcon.setText(R.string.presence_icon_circle);
                }
            }
        });

        // Same pattern as group headers, defaulting to true.
        mCheckboxPresenceIcon.setChecked(mPrefs.getBoolean("presenceIcon", true));

        // Setup nightMode on startup
        mTextViewNightMode = (TextView) findViewById(R.id.txtVNightMode);

        // An unset value follows the system and shows index 1, like any value other than NO or
        // YES.
        int nightMode = mPrefs.getInt("nightMode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        // The night_modes array is read by fixed position: 0 for NO, 2 for YES and 1 for
        // everything else; nightModeDialog maps taps using the same positions.
        if (nightMode == AppCompatDelegate.MODE_NIGHT_NO) {
            mTextViewNightMode.setText(getResources().getStringArray(R.array.night_modes)[0]);
        } else if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
            mTextViewNightMode.setText(getResources().getStringArray(R.array.night_modes)[2]);
        } else {
            mTextViewNightMode.setText(getResources().getStringArray(R.array.night_modes)[1]);
        }
    }

    /**
     * Presents a dialog window when the night mode should be changed
     * by the user.
     *
     * @param view View when the dialog shows up.
     */
    public void nightModeDialog(View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.night_mode_desc);

        List<String> typesList =
                new ArrayList<>(Arrays
                        .asList(this.getResources().getStringArray(R.array.night_modes)));

        builder.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, typesList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts at FOLLOW_SYSTEM, so row 1 keeps it; for example, tapping row 2 stores
                // MODE_NIGHT_YES.
                int nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;

                if (which == 0) {
                    nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                } else if (which == 2) {
                    nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                }

                mPrefs.edit().putInt("nightMode", nightMode).apply();
                mTextViewNightMode.setText(getResources().getStringArray(R.array.night_modes)[which]);
                // Sets the app-wide default, then recreate() rebuilds this screen so it redraws in
                // the new mode.
                AppCompatDelegate.setDefaultNightMode(nightMode);
                recreate();
            }
        });

        builder.create().show();
    }

    /**
     * The clicked view decides which preference key is written, so more than one color row can
     * share this handler.
     */
    public void setColor(View view) {

        ColorPickerDialog dialog = new ColorPickerDialog(this);
        final Context context = this;

        dialog.setOnColorSelectedListener(new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(Colorful.ThemeColor color) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // Any view other than viewAccentColor writes this key.
                String button = "primaryColor2";

                if (view == findViewById(R.id.viewAccentColor)) {
                    button = "accentColor";
                }

                // Stored in the default shared preferences, not in the named file that setupItems
                // uses.
                prefs.edit().putString(button, color.toString()).apply();

                Global.setThemeColors(context);
                // recreate() rebuilds the screen through onCreate, which runs Colorful.applyTheme
                // again.
                recreate();
            }
        });

        dialog.show();

    }
}
