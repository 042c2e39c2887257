/*
 * Tasker action-plugin editor that lets the user pick a pimatic device, one of its actions and the
 * parameter values, then returns them to Tasker as a bundle. It binds to PimaticService; once
 * bound, it fills the device spinner from PimaticServer. Choosing a device fills the action
 * spinner, and choosing an action fills the parameter list. When opened with a valid saved bundle,
 * the restoreSettings flag drives a chain: saved device, then restoreAction, then
 * restoreParameters, which clears the flag. finish serialises the choice with getSettings into the
 * result bundle and blurb unless cancel was chosen.
 */
package kiwi.frosted.pimaticdroid;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;

import kiwi.frosted.pimaticdroid.tasker.TaskerPlugin;
import kiwi.frosted.pimaticdroid.tasker.bundle.BundleScrubber;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskerDeviceActionEditActivity extends AppCompatActivity {

    PimaticService mService;
    PimaticServer mServer;
    ServiceConnection mConnection;

    /**
     * Holds the chosen device's full actions array, including the actions skipped from the
     * spinner.
     */
    JSONArray mActionsJSON;
    JSONObject jsonParams, mParams;
    /**
     * mDeviceNameArray and mDeviceIDArray are parallel lists from the server; names holds the
     * action names shown in the action spinner.
     */
    ArrayList<String> mDeviceNameArray, mDeviceIDArray, names;
    /**
     * Only the actions shown in the spinner, so a spinner position indexes this list directly.
     */
    ArrayList<JSONObject> mActions;

    Spinner mDeviceSpinner, mActionSpinner;
    TitleEditArrayAdapter mParamsAdapter;

    Bundle localeBundle;
    /**
     * Saved device, action and parameter values from the Tasker bundle, held until the spinner
     * callbacks reach the matching step.
     */
    String tempDeviceID, tempActionName;
    JSONObject tempParams;
    /**
     * restoreSettings is true only while a saved configuration is being replayed; onCancel makes
     * finish return RESULT_CANCELED.
     */
    boolean restoreSettings, onCancel = false;
    /**
     * Current selection, empty until the listeners set it; both go into the result and the blurb.
     */
    String deviceID = "", actionName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //scrub the bundle from Tasker
        BundleScrubber.scrub(getIntent());
        // Values are read from the inner bundle only after both the intent and the bundle have
        // been scrubbed.
        localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
        BundleScrubber.scrub(localeBundle);

        setContentView(R.layout.activity_tasker_device_action_edit);

        //setup spinner variables
        mDeviceSpinner = (Spinner) findViewById(R.id.deviceSpinner);
        mActionSpinner = (Spinner) findViewById(R.id.actionSpinner);

        //setup toolbar
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        setTitle(R.string.tasker_name_action);

        //see if restoring settings is needed
        if (savedInstanceState == null && PluginBundleManager.isBundleValid(localeBundle)) {
            // Restoring happens only on a fresh start; after recreation savedInstanceState is
            // non-null and the restore is skipped.
            restoreSettings = true;
        }

        //setup the service
        setupService();
    }


    /**
     * The service is started as well as bound. The same mConnection is reused by onResume and
     * onPause.
     */
    public void setupService() {

        Intent intent = new Intent(this, PimaticService.class);

        Global.startService(this, intent);

        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                PimaticService.MyBinder b = (PimaticService.MyBinder) iBinder;
                mService = b.getService();
                mServer = PimaticServer.getInstance();
                // the spinners are filled once, so a resume keeps the chosen device and action
                if (mDeviceSpinner.getAdapter() != null) return;

                //setup spinner
                populateDeviceSpinner();

                //restore settings if needed
                if (restoreSettings) {
                    try {
                        // The saved configuration is the JSON string that getSettings produced,
                        // stored under this key.
                        restoreSettings(localeBundle.getString("kwii.frosted.pimaticdroid.extra.DATA"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                mService = null;
            }
        };

        bindService(intent, mConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Expects the shape getSettings writes: deviceID, actionName and parameters. It only moves the
     * device spinner; the action and parameter restore then runs from the spinner's listener. If
     * the saved ID is not found, the selection is left unchanged.
     */
    public void restoreSettings(String variables) throws JSONException {

        //load JSON object from tasker
        JSONObject obj = new JSONObject(variables);

        this.tempDeviceID = obj.getString("deviceID");
        this.tempActionName = obj.getString("actionName");
        this.tempParams = obj.getJSONObject("parameters");

        //find saved deviceID in the list
        for (int i = 0; i < mDeviceIDArray.size(); i++) {
            if (mDeviceIDArray.get(i).equals(tempDeviceID)) {
                mDeviceSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Matches the saved action by name within the filtered names list, since positions differ from
     * the raw actions array.
     */
    public void restoreAction() {

        //find saved actionID in the list
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equals(tempActionName)) {
                mActionSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Same row building as populateParameters, but values come from the saved parameters, and keys
     * missing there get "". It replaces the empty adapter just set and clears the flag, so later
     * action changes show empty values.
     */
    public void restoreParameters() {

        ArrayList<String> titleArray = new ArrayList<>();
        ArrayList<String> valueArray = new ArrayList<>();
        ArrayList<String> typeArray = new ArrayList<>();

        //loop through all parameters the action has
        Iterator<String> iter = mParams.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String type = "unknown";

            try {
                JSONObject paramObj = mParams.getJSONObject(key);
                type = paramObj.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            titleArray.add(key);
            typeArray.add(type);

            try {
                valueArray.add(tempParams.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
                valueArray.add("");
            }
        }

        ListView paramsListView = (ListView) findViewById(R.id.listVParams);
        paramsListView.setDivider(ContextCompat.getDrawable(this, R.drawable.divider));
        mParamsAdapter = new TitleEditArrayAdapter(this, titleArray, typeArray, valueArray, R.layout.list_item_title_edit);

        paramsListView.setAdapter(mParamsAdapter);

        restoreSettings = false;
    }

    public void populateDeviceSpinner() {

        //get all devices from the server
        mDeviceNameArray = mServer.getDeviceNameList();
        mDeviceIDArray = mServer.getDeviceIDList();

        //write names and id's to the spinner
        TwoLineArrayAdapter adapter = new TwoLineArrayAdapter(this, mDeviceNameArray, mDeviceIDArray, R.layout.list_item_spinner_two_line, R.layout.list_item_spinner_two_line_dropdown);
        mDeviceSpinner.setAdapter(adapter);
        mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                JSONObject jsonObj = mServer.getDevice(i).getJSON();

                try {
                    //set deviceID
                    deviceID = mDeviceIDArray.get(i);

                    //populate action spinner
                    populateActionSpinner(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Throws JSONException if the device has no "actions" array; the device listener catches it
     * and logs it, leaving the action spinner as it was.
     */
    public void populateActionSpinner(JSONObject deviceObj) throws JSONException {

        //get the actions of the device
        mActionsJSON = deviceObj.getJSONArray("actions");

        //setup array to store actions info
        names = new ArrayList<>();
        ArrayList<String> description = new ArrayList<>();
        mActions = new ArrayList<>();

        //loop through all actions and add the name & description
        int length = mActionsJSON.length();
        for (int i = 0; i < length; i++) {

            //get the JSON object of the action
            JSONObject actionObj = mActionsJSON.getJSONObject(i);

            //check if action isn't a getter or getter/setter action
            if (!actionObj.has("returns")) {

                //get name and description
                String name = actionObj.getString("name");
                String desc = actionObj.getString("description");

                //add action info to arrays
                names.add(name);
                description.add(desc);
                mActions.add(actionObj);
            }
        }

        //write names etc to the action spinner
        TwoLineArrayAdapter adapter = new TwoLineArrayAdapter(this, names, description, R.layout.list_item_spinner_two_line, R.layout.list_item_spinner_two_line_dropdown);
        mActionSpinner.setAdapter(adapter);
        mActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                JSONObject jsonObject = mActions.get(i);

                try {
                    //set actionname
                    actionName = jsonObject.getString("name");

                    // An action without params gets an empty object, so the parameter list shows
                    // no rows.
                    if (jsonObject.has("params")) {
                        mParams = jsonObject.getJSONObject("params");
                    } else {
                        mParams = new JSONObject();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.w("TEST", actionName + mParams.toString());

                //populate parameters
                populateParameters();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Runs after the listener is set, so the selection made by restoreAction reaches the
        // action listener.
        if (restoreSettings) {
            restoreAction();
        }
    }

    /**
     * Each key of the action's params becomes one row, typed by its "type" field or "unknown" if
     * that can't be read, with an empty value.
     */
    public void populateParameters() {

        ArrayList<String> titleArray = new ArrayList<>();
        ArrayList<String> valueArray = new ArrayList<>();
        ArrayList<String> typeArray = new ArrayList<>();

        //loop through all parameters the action has
        Iterator<String> iter = mParams.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String type = "unknown";

            try {
                JSONObject paramObj = mParams.getJSONObject(key);
                type = paramObj.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            titleArray.add(key);
            typeArray.add(type);
            valueArray.add("");
        }

        ListView paramsListView = (ListView) findViewById(R.id.listVParams);
        paramsListView.setDivider(ContextCompat.getDrawable(this, R.drawable.divider));
        mParamsAdapter = new TitleEditArrayAdapter(this, titleArray, typeArray, valueArray, R.layout.list_item_title_edit);

        paramsListView.setAdapter(mParamsAdapter);

        // During a restore the rows are rebuilt straight away with the saved values.
        if (restoreSettings) {
            restoreParameters();
        }
    }

    /**
     * Produces {"triggerType":"deviceAction","deviceID":...,"actionName":...,"parameters":{...}},
     * the shape restoreSettings reads back. The jsonParams field it sets is also used by finish
     * for the blurb.
     */
    public String getSettings() throws JSONException {

        //get settings from UX
        JSONObject obj = new JSONObject();

        obj.put("triggerType", "deviceAction");
        obj.put("deviceID", deviceID);
        obj.put("actionName", actionName);
        // No parameter list exists before an action was shown, e.g. for a device without one.
        jsonParams = mParamsAdapter != null ? mParamsAdapter.getParams() : new JSONObject();

        obj.put("parameters", jsonParams);

        return obj.toString();
    }

    @Override
    public void finish() {

        // Every finish without the cancel item returns RESULT_OK with the current selection.
        if (!onCancel) {
            Intent returnIntent = new Intent();

            //generate bundle
            Bundle bundle = new Bundle();

            try {
                // If building the settings fails, the empty Bundle created above is returned
                // instead.
                bundle = PluginBundleManager.generateBundle(getApplicationContext(), getSettings());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //put bundle in result
            returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, bundle);

            //add blurb
            String blurb = deviceID + ": " + actionName;
            // For example, "lamp" and "turnOn" give "lamp: turnOn"; with parameters {"level":"50"}
            // the blurb becomes "lamp: turnOn - {"level":"50"}".
            if (jsonParams.length() > 0) {
                blurb = deviceID + ": " + actionName + " - " + jsonParams.toString();
            }
            returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB, blurb);

            //add variable replace string extra
            if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(this)) {
                TaskerPlugin.Setting.setVariableReplaceKeys(bundle, new String[]{"kwii.frosted.pimaticdroid.extra.DATA"});
            }

            setResult(RESULT_OK, returnIntent);
        } else {
            setResult(RESULT_CANCELED);
        }

        super.finish();
    }

    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     *
     * @param menu menu
     * @return true/false
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //inflate menu
        getMenuInflater().inflate(R.menu.menu_tasker_variable_edit, menu);

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the unbind in onPause; on rebinding, the connection callback returns early
        // once the device spinner has an adapter.
        bindService(new Intent(this, PimaticService.class), mConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindService(mConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.action_save:
                finish();
                return true;
            case R.id.action_cancel:
                // Sets the flag before finish so the override returns RESULT_CANCELED instead of
                // saving.
                onCancel = true;
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
