/*
 * Shows per-device preferences for the device whose ID arrives in the "deviceID" intent extra.
 * onCreate applies night mode and theme, sets up the toolbar with an up button, stores the ID and
 * adds DevicePreferenceFragment. The fragment reads that ID back from its host activity, so it
 * only works inside this activity. It builds its screen in code: a general category with a hide
 * checkbox and, for iframe devices, a full-height checkbox, then one category per number attribute
 * holding a rounding field. Every key starts with the device ID, and DeviceAdapter reads the hide
 * key back from the default shared preferences.
 */
package kiwi.frosted.pimaticdroid;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;

import kiwi.frosted.pimaticdroid.devices.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.polaric.colorful.Colorful;

/**
 * Show customizable settings for a device
 */
public class CustomDeviceSettingsActivity extends AppCompatActivity {

    String mDeviceID;
    PimaticServer mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Night mode and theme are applied before setContentView so the inflated layout picks them
        // up.
        Global.setNightMode(this);
        Colorful.applyTheme(this, false);

        setContentView(R.layout.activity_customdevicesettings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mDeviceID = intent.getStringExtra("deviceID");

        loadFragment();
    }

    /**
     * Load up settings fragment.
     */
    void loadFragment() {
        DevicePreferenceFragment fragment = DevicePreferenceFragment.newInstance();
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.add(R.id.fragment, fragment, "deviceSettings");
        trans.commit();
    }

    /**
     * Settings fragment.
     */
    public static class DevicePreferenceFragment extends PreferenceFragment {

        Device mDevice;
        PreferenceScreen mScreen;
        String mDeviceID;
        CustomDeviceSettingsActivity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast requires this host activity; since the fragment's onCreate runs after the
            // activity's onCreate has stored mDeviceID, the ID is already set here.
            activity = (CustomDeviceSettingsActivity) getActivity();
            mDeviceID = activity.mDeviceID;
            loadOptions();
        }

        public static DevicePreferenceFragment newInstance() {
            return new DevicePreferenceFragment();
        }

        /**
         * Dynamically construct setting menus based on the device and its attributes.
         */
        @SuppressWarnings("deprecation")
        void loadOptions() {
            mScreen = getPreferenceManager().createPreferenceScreen(activity);
            mDevice = PimaticServer.getInstance().getDeviceByID(mDeviceID);

            // Defaults to an empty string so that, if getTemplate throws, the iframe check below
            // is just false rather than failing.
            String template = "";

            try {
                template = mDevice.getTemplate();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PreferenceCategory prefCatGeneral = new PreferenceCategory(getActivity());
            mScreen.addPreference(prefCatGeneral);
            prefCatGeneral.setTitle(R.string.device_settings_general);

            // The hide checkbox is always added, so the general category is never empty.
            prefCatGeneral.addPreference(setupHideDevice());

            if (template.equals("iframe")) {
                prefCatGeneral.addPreference(setupIframeSize());
            }


            try {
                // The attributes array is read as a string and parsed again into a JSONArray.
                JSONArray attrArr = new JSONArray(mDevice.getJSON().getString("attributes"));

                for(int i = 0; i < attrArr.length(); i++) {
                    JSONObject attribute = attrArr.getJSONObject(i);
                    // Each attribute needs "type" and "name"; if one lacks either, the exception
                    // ends the loop and later attributes get no settings.
                    setupVariableSettings(attribute.getString("type"), attribute.getString("name"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }


            if (mScreen.getPreferenceCount() == 0) {
                Preference pref = new Preference(activity);
                pref.setTitle(R.string.no_options_available);
                mScreen.addPreference(pref);
            }

            setPreferenceScreen(mScreen);
        }

        void setupVariableSettings(String type, String name) {
            // The category is attached to the screen before options are added to it, then removed
            // again if the attribute type produced none, so only number attributes leave a
            // category.
            PreferenceCategory prefCatNumbers = new PreferenceCategory(getActivity());
            mScreen.addPreference(prefCatNumbers);
            // The attribute name becomes the header in capitals, e.g. "temperature" gives
            // "TEMPERATURE".
            prefCatNumbers.setTitle(name.toUpperCase());

            // Setup custom rounding option for numbers
            if (type.equals("number")) {
                prefCatNumbers.addPreference(setupCustomRounding(name));
            }

            if (prefCatNumbers.getPreferenceCount() == 0)
                mScreen.removePreference(prefCatNumbers);

        }

        Preference setupHideDevice() {
            CheckBoxPreference cb = new CheckBoxPreference(getActivity());
            cb.setTitle(R.string.device_settings_hide_device);
            // Key such as "<deviceID>.hide-device"; DeviceAdapter.shownDevices skips any device
            // whose key is true.
            cb.setKey(mDeviceID + ".hide-device");
            return cb;
        }

        @SuppressWarnings("deprecation")
        Preference setupCustomRounding(final String attributeName) {

            EditTextPreference editTextPref = new EditTextPreference(getActivity());
            editTextPref.setTitle(R.string.device_settings_custom_rounding);
            // For device "kitchen" and attribute "temperature" the key is
            // "kitchen.temperature.custom-rounding".
            editTextPref.setKey(mDeviceID + "." + attributeName + ".custom-rounding");
            // The listener returns true for every input, so each entered value is stored.
            editTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    return true;
                }
            });
            // Only the keyboard is numeric; EditTextPreference still stores the value as a string.
            editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            return editTextPref;
        }

        @SuppressWarnings("deprecation")
        Preference setupIframeSize() {
            CheckBoxPreference cb = new CheckBoxPreference(getActivity());
            cb.setTitle(R.string.device_settings_iframe_full_height);
            // Key such as "<deviceID>.iframe-full-height", set only for devices whose template is
            // "iframe".
            cb.setKey(mDeviceID + ".iframe-full-height");
            return cb;
        }

    }


}
