/*
 * Builds the settings for a plugin action that copies one device attribute into a named variable.
 * After the service binds, the device spinner is filled from the server. Picking a device fills
 * the attribute spinner from that device's JSON "attributes" array, and picking an attribute
 * updates a preview of its value, with the unit appended when the suffix box is checked. On first
 * creation with a valid incoming bundle, the stored JSON is replayed: the device is selected
 * first, and the attribute once that device's attributes have loaded. Save or back runs finish,
 * which returns the choices as a JSON string only when the variable name validates. Cancel returns
 * RESULT_CANCELED.
 */
package kiwi.frosted.pimaticdroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import kiwi.frosted.pimaticdroid.tasker.TaskerPlugin;
import kiwi.frosted.pimaticdroid.tasker.bundle.BundleScrubber;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskerVariableEditActivity extends AppCompatActivity {

    Spinner mDeviceSpinner;
    Spinner mAttributeSpinner;
    PimaticServer mServer;
    JSONArray mAttributes;
    /**
     * Device ID and attribute name read from the stored settings. They are held here until the
     * matching spinner entries exist.
     */
    String tempDeviceID;
    String tempAttrName;
    ServiceConnection mConnection;
    PimaticService mService;
    EditText varEdit;
    /**
     * getSettings sets this, and finish checks it immediately afterwards.
     */
    boolean validVar;

    /**
     * Only the cancel menu item sets this, and finish then skips building a result.
     */
    boolean onCancel = false;
    /**
     * True only on a fresh start with a valid incoming bundle. restoreAttribute clears it after
     * one use, so later device changes don't reselect the stored attribute.
     */
    boolean restoreSettings;
    /**
     * These fields hold the current choices that getSettings and the preview read. They stay empty
     * until a spinner fires its selection listener.
     */
    String deviceID = "";
    String attrName = "";
    String varName = "";
    String valueText = "";
    String suffixText = "";
    boolean includeSuffix = false;

    CheckBox chckBoxSuffix;
    ArrayList<String> mDeviceNameArray;
    ArrayList<String> mDeviceIDArray;

    Bundle localeBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleScrubber.scrub(getIntent());
        localeBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(localeBundle);

        setContentView(R.layout.activity_tasker_variable_edit);

        mDeviceSpinner = (Spinner) findViewById(R.id.deviceSpinner);
        mAttributeSpinner = (Spinner) findViewById(R.id.attributeSpinner);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.tasker_variable_title);

        varEdit = (EditText) findViewById(R.id.editTxtVariable);

        chckBoxSuffix = (CheckBox) findViewById(R.id.checkBoxSuffix);
        chckBoxSuffix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When restoreSettings calls setChecked, this listener also runs, so the field and
                // the preview follow restored values too.
                includeSuffix = isChecked;
                updatePreview();
            }
        });

        // A null savedInstanceState means a fresh launch rather than a recreation, so stored
        // settings are replayed only once.
        if (savedInstanceState == null && PluginBundleManager.isBundleValid(localeBundle))
        {
            restoreSettings = true;
        }

        setupService();
    }

    public void setupService() {
        Intent service = new Intent(TaskerVariableEditActivity.this, PimaticService.class);
        Global.startService(this, service);
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                PimaticService.MyBinder b = (PimaticService.MyBinder) binder;
                mService = b.getService();
                mServer = PimaticServer.getInstance();
                // the spinners are filled once, so a resume keeps the chosen device and attribute
                if (mDeviceSpinner.getAdapter() != null) return;
                populateDeviceSpinner();

                if (restoreSettings)
                {
                    try {
                        // If the stored string is not valid JSON or lacks a key, restoreSettings
                        // throws. The exception is logged, and the spinners keep their default
                        // selection.
                        String data = localeBundle.getString("kwii.frosted.pimaticdroid.extra.DATA");
                        restoreSettings(data);
                    }
                    catch (JSONException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };
        bindService(service, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void restoreSettings(String data) throws JSONException {
        // Expects an object like
        // {"deviceID":"lamp","attributeName":"state","includeSuffix":true,"variableName":"%state"},
        // as written by getSettings.
        JSONObject obj = new JSONObject(data);
        tempDeviceID = obj.getString("deviceID");
        tempAttrName = obj.getString("attributeName");
        chckBoxSuffix.setChecked(obj.getBoolean("includeSuffix"));
        varEdit.setText(obj.getString("variableName"));

        // This is a linear search by ID. If nothing matches, the device selection is left
        // unchanged.
        for (int i = 0; i < mDeviceIDArray.size(); i++)
        {
            String strDevice = mDeviceIDArray.get(i);
            if (strDevice.equals(tempDeviceID)) {
                // Changing the selection fires the device listener. That listener loads the
                // attributes and, while restoreSettings is still true, calls restoreAttribute.
                mDeviceSpinner.setSelection(i);

                break;
            }
        }
    }

    public void restoreAttribute() throws JSONException {
        // Matching is done on "name", but the spinner shows labels. Index i is the same in
        // mAttributes and the spinner because populateAttributeSpinner builds both in array order.
        for (int i = 0; i < mAttributes.length(); i++)
        {
            JSONObject object = mAttributes.getJSONObject(i);
            String name = object.getString("name");
            if (name.equals(tempAttrName)) {
                mAttributeSpinner.setSelection(i);
                break;
            }
        }

        // This is cleared even when no attribute matched, so the restore is attempted only once.
        restoreSettings = false;
    }

    public void populateDeviceSpinner()
    {
        // The name and ID lists are shown side by side and indexed by the same position, so they
        // must have the same order and length.
        mDeviceNameArray = this.mServer.getDeviceNameList();
        mDeviceIDArray = this.mServer.getDeviceIDList();
        mDeviceSpinner.setAdapter(new TwoLineArrayAdapter(this, mDeviceNameArray, mDeviceIDArray, R.layout.list_item_spinner_two_line, R.layout.list_item_spinner_two_line_dropdown));
        mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Looks the device up by spinner position, which assumes the server's device order
                // matches mDeviceIDArray.
                final JSONObject device = mServer.getDevice(position).getJSON();
                try {
                    deviceID = mDeviceIDArray.get(position);
                    populateAttributeSpinner(device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void populateAttributeSpinner(JSONObject device) throws JSONException {
        // Every attribute must have "label" and "description". Otherwise the JSONException ends
        // the fill and propagates to the caller, which logs it.
        mAttributes = device.getJSONArray("attributes");
        ArrayList<String> labels = new ArrayList<String>();
        ArrayList<String> descriptions = new ArrayList<String>();

        for (int i = 0; i < mAttributes.length(); i++) {
            final JSONObject attribute = mAttributes.getJSONObject(i);
            String label = attribute.getString("label");
            String description = attribute.getString("description");
            labels.add(label);
            descriptions.add(description);
        }

        mAttributeSpinner.setAdapter(new TwoLineArrayAdapter(this, labels, descriptions, R.layout.list_item_spinner_two_line, R.layout.list_item_spinner_two_line_dropdown));
        mAttributeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject selectedAttribute = null;
                try {
                    selectedAttribute = mAttributes.getJSONObject(position);
                    attrName = selectedAttribute.getString("name");
                    valueText = selectedAttribute.getString("value");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // "unit" is optional, and a missing key leaves an empty suffix. For example,
                    // value "21.5" with unit "°C" previews as "21.5°C" when the box is checked.
                    suffixText = selectedAttribute.getString("unit");
                }
                catch (JSONException ex)
                {
                    suffixText = "";
                    ex.printStackTrace();
                }
                if (suffixText == null)
                    suffixText = "";
                updatePreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The attribute is restored only after the adapter is set, so the stored attribute's
        // position exists in the spinner.
        if (restoreSettings)
            restoreAttribute();
    }

    public void updatePreview()
    {
        TextView txtVPreview = (TextView) findViewById(R.id.txtVPreview);

        if (includeSuffix)
            txtVPreview.setText(valueText + suffixText);
        else txtVPreview.setText(valueText);
    }

    public String getSettings() throws JSONException {
        // Produces the JSON that restoreSettings reads back, plus "triggerType":"variable".
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("triggerType", "variable");
        jsonObject.put("deviceID", deviceID);
        jsonObject.put("attributeName", attrName);
        jsonObject.put("includeSuffix", includeSuffix);

        // The variable name is read from the text field only at save time. Validating it here
        // means finish must call this method before checking validVar.
        varName = varEdit.getText().toString();
        validVar = TaskerPlugin.variableNameValid(varName);

        jsonObject.put("variableName", varName);

        return jsonObject.toString();
    }

    @Override
    public void finish() {
        if (!onCancel) {
            final Intent returnIntent = new Intent();
            Bundle resultBundle = new Bundle();
            try {
                // If getSettings throws, resultBundle stays an empty Bundle and validVar keeps its
                // previous value.
                resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (validVar) {
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
                returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
                        "Set " + varName + " to attribute " + attrName + " of " + deviceID);
                if (TaskerPlugin.Setting.hostSupportsSynchronousExecution(getIntent().getExtras())) {
                    // A 30000 ms timeout is requested only when the host's extras say it supports
                    // synchronous execution.
                    TaskerPlugin.Setting.requestTimeoutMS(returnIntent, 30000);
                }
                this.setResult(RESULT_OK, returnIntent);
            }
            else
            {
                Toast.makeText(this, R.string.tasker_variable_invalid, Toast.LENGTH_LONG).show();
                // Returning without super.finish keeps the activity open so the name can be
                // corrected. This also applies to back presses.
                return;
            }
        } else {
            this.setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, PimaticService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the binding that onResume made with the same connection.
        unbindService(mConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tasker_variable_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.action_cancel:
            {
                onCancel = true;
                finish();
                return true;
            }

            case R.id.action_save:
            {
                finish();
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
