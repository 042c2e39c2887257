/*
 * Tests the Tasker plug-in by acting as the host app. It opens the edit screens with host intents,
 * reads the bundle and blurb each screen returns, then sends those bundles as ordered broadcasts
 * to FireReceiver or QueryReceiver and reads the result code and extras. setUp registers a
 * receiver for ACTION_REQUEST_QUERY before the Host starts, so every request the app raises is
 * kept in requests. lastRequest finds the newest one for a condition screen, and query returns its
 * pass-through data and message id with QUERY_CONDITION. In these tests, 16 is the code for a
 * saved condition that matches the request and 17 for one that does not.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kiwi.frosted.pimaticdroid.tasker.FireReceiver;
import kiwi.frosted.pimaticdroid.tasker.QueryReceiver;
import kiwi.frosted.pimaticdroid.tasker.TaskerPlugin;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 14 to 17: the plug-in's settings and conditions, with this class playing the Tasker host:
 * it opens the edit screens, keeps their bundles, fires them and answers REQUEST_QUERY with
 * QUERY_CONDITION.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    /**
     * Short names for the Locale API extras that carry the saved bundle and its blurb in the edit
     * results.
     */
    static final String BUNDLE = com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
    static final String BLURB = com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB;

    /**
     * Built after the query receiver is registered and stopped after every test.
     */
    Host host;
    /**
     * The REQUEST_QUERY broadcasts that reached the host.
     */
    final List<Intent> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registered before Host.running, so requests raised while the host first connects are
        // also caught. connectionIsACondition relies on one being there without waiting.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent);
            }
        }, new IntentFilter(com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY));
        host = Host.running();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    static Intent editIntent(String action, int capabilities) {
        // Capabilities form a bit mask. Passing 0 means the host claims none of them.
        return new Intent(action).putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, capabilities);
    }

    static String data(Bundle bundle) {
        // For device actions and variables this payload is JSON. For conditions it is a bare
        // device id or a string such as "eventConnection 0".
        return bundle.getString(PluginBundleManager.BUNDLE_EXTRA_DATA);
    }

    static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling after setSelection lets posted work, such as the spinner's selection listener,
        // run before callers read the screen.
        Host.idle();
    }

    /**
     * An ordered broadcast to the receiver, as the host sends it; returns its result code and
     * extras.
     */
    Object[] send(Class<?> receiver, Intent intent) {
        Object[] result = new Object[2];
        // setClass makes the broadcast explicit, so only the given receiver gets it. The anonymous
        // receiver runs last and sees the code and extras that receiver left, starting from code 0
        // and no extras.
        host.app.sendOrderedBroadcast(intent.setClass(host.app, receiver), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
                // With false, getResultExtras returns null rather than a new Bundle when no extras
                // were set.
                result[1] = getResultExtras(false);
            }
        }, null, 0, null, null);
        // result[0] stays null until the final receiver has run, and that is what the wait polls
        // for.
        Host.waitUntil(() -> result[0] != null);
        return result;
    }

    int query(Bundle saved, Intent request) {
        Intent query = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_QUERY_CONDITION).putExtra(BUNDLE, saved);
        // With a null request, no pass-through data or message id is attached. That is how the
        // last query in attributeChangeIsACondition gets RESULT_CONDITION_UNKNOWN.
        if (request != null) {
            query.putExtra(TaskerPlugin.EXTRA_PASS_THROUGH_DATA, TaskerPlugin.Event.retrievePassThroughData(request));
            query.putExtra(TaskerPlugin.EXTRA_PASS_THROUGH_MESSAGE_ID, TaskerPlugin.Event.retrievePassThroughMessageID(request));
        }
        return (Integer) send(QueryReceiver.class, query)[0];
    }

    Intent lastRequest(Class<?> condition) {
        // Walks backwards so the newest request for that condition class wins. It returns null
        // when none has arrived, which the callers' waits poll on.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Intent request = requests.get(i);
            if (condition.getName().equals(request.getStringExtra(
                    com.twofortyfouram.locale.api.Intent.EXTRA_STRING_ACTIVITY_CLASS_NAME))) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void deviceActionIsSavedAndFired() throws Exception {
        // Declaring variable-replacement support makes the saved bundle list BUNDLE_EXTRA_DATA
        // under EXTRA_VARIABLE_REPLACE_KEYS, which is checked after the save.
        ActivityController<TaskerDeviceActionEditActivity> controller = Robolectric.buildActivity(TaskerDeviceActionEditActivity.class,
                editIntent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING,
                        TaskerPlugin.CAPABILITY_FIRE_VARIABLE_REPLACEMENT)).setup();
        TaskerDeviceActionEditActivity activity = controller.get();
        Host.idle();
        Spinner devices = activity.findViewById(R.id.deviceSpinner);
        // The spinner has one row per device name the PimaticServer instance holds.
        assertEquals(PimaticServer.getInstance().getDeviceNameList().size(), devices.getCount());
        Spinner actions = activity.findViewById(R.id.actionSpinner);
        assertEquals("getters are left out", List.of("turnOn", "turnOff", "changeStateTo"),
                List.of(actions.getItemAtPosition(0), actions.getItemAtPosition(1), actions.getItemAtPosition(2)));
        // Exactly three rows remain once getter actions are left out.
        assertEquals(3, actions.getCount());
        // Choosing changeStateTo fills the parameter list with one row per parameter, each
        // labelled as name and type, such as state (boolean).
        select(actions, 2);
        ListView params = activity.findViewById(R.id.listVParams);
        assertEquals("state (boolean)", ((TextView) params.getChildAt(0).findViewById(R.id.title)).getText().toString());
        ((EditText) params.getChildAt(0).findViewById(R.id.editText)).setText("true");
        // the screen turned off and on keeps what was chosen
        controller.pause().resume();
        Host.idle();

        // The blurb joins the device id, the action name and the parameters as JSON. A value typed
        // as the text true is kept as the string "true".
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle saved = result.getBundleExtra(BUNDLE);
        JSONObject settings = new JSONObject(data(saved));
        assertEquals("living-lamp", settings.getString("deviceID"));
        assertEquals("changeStateTo", settings.getString("actionName"));
        assertEquals("living-lamp: changeStateTo - {\"state\":\"true\"}", result.getStringExtra(BLURB));
        assertEquals(PluginBundleManager.BUNDLE_EXTRA_DATA, saved.getString(TaskerPlugin.EXTRA_VARIABLE_REPLACE_KEYS));

        // Firing the saved bundle acts on the lamp. The wait polls until its state attribute reads
        // true.
        send(FireReceiver.class, new Intent(com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING).putExtra(BUNDLE, saved));
        Host.waitUntil(() -> "true".equals(DeviceCardsTest.value("living-lamp", "state")));

        // saved before the service has connected, the screen closes
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, PimaticService.class));
        // Binding to the service is refused, so the screen never connects. Saving then only
        // finishes the screen.
        TaskerDeviceActionEditActivity early = Robolectric.buildActivity(TaskerDeviceActionEditActivity.class,
                editIntent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING, 0)).setup().get();
        shadowOf(early).clickMenuItem(R.id.action_save);
        assertTrue(early.isFinishing());
    }

    @Test
    public void variableIsSavedAndReturnedOnFire() throws Exception {
        // Declaring synchronous execution lets the result ask for a timeout, which is checked
        // below as 30000.
        ActivityController<TaskerVariableEditActivity> controller = Robolectric.buildActivity(TaskerVariableEditActivity.class,
                editIntent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING,
                        TaskerPlugin.CAPABILITY_SYNCHRONOUS_EXECUTION)).setup();
        TaskerVariableEditActivity activity = controller.get();
        Host.idle();
        // The device spinner follows the order of getDeviceIDList, so indexOf gives living-temp's
        // row.
        select(activity.findViewById(R.id.deviceSpinner), PimaticServer.getInstance().getDeviceIDList().indexOf("living-temp"));
        Spinner attributes = activity.findViewById(R.id.attributeSpinner);
        assertEquals(3, attributes.getCount());
        // Row 1 of living-temp's three attributes is humidity, as the blurb below names it.
        select(attributes, 1);
        ((CheckBox) activity.findViewById(R.id.checkBoxSuffix)).setChecked(true);
        // the screen turned off and on keeps what was chosen
        controller.pause().resume();
        Host.idle();
        // With the suffix box ticked, the preview appends the unit: 48.3 followed by % gives
        // 48.3%.
        assertEquals("48.3%", ((TextView) activity.findViewById(R.id.txtVPreview)).getText().toString());

        EditText name = activity.findViewById(R.id.editTxtVariable);
        name.setText("temp");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The name temp lacks a leading %, so saving shows this toast and leaves the screen open.
        assertEquals("Invalid variable name: use % and letters, e.g. %temp", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        name.setText("%temp");
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Set %temp to attribute humidity of living-temp", result.getStringExtra(BLURB));
        // The fallback is 0, so a result without a requested timeout fails here.
        assertEquals(30000, result.getIntExtra(TaskerPlugin.EXTRA_REQUESTED_TIMEOUT, 0));

        // Because the host declares it can take variables back, the receiver returns them in its
        // result extras under EXTRA_VARIABLES, keyed by the name with its %.
        Object[] fired = send(FireReceiver.class, new Intent(com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING)
                .putExtra(BUNDLE, result.getBundleExtra(BUNDLE))
                .putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.CAPABILITY_RETURN_VARIABLES));
        assertEquals(Activity.RESULT_OK, fired[0]);
        Bundle variables = ((Bundle) fired[1]).getBundle(TaskerPlugin.EXTRA_VARIABLES);
        assertEquals("48.3%", variables.getString("%temp"));

        // an attribute without a unit gives its value alone
        fired = send(FireReceiver.class, new Intent(com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING)
                .putExtra(BUNDLE, PluginBundleManager.generateBundle(host.app, new JSONObject().put("triggerType", "variable")
                        .put("deviceID", "living-temp").put("attributeName", "lowBattery").put("includeSuffix", true)
                        .put("variableName", "%low").toString()))
                .putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, TaskerPlugin.CAPABILITY_RETURN_VARIABLES));
        // lowBattery has no unit, so even with includeSuffix true the value stays a plain false.
        assertEquals("false", ((Bundle) fired[1]).getBundle(TaskerPlugin.EXTRA_VARIABLES).getString("%low"));
    }

    @Test
    public void attributeChangeIsACondition() throws Exception {
        // No capabilities are passed, so the screen is opened as a plain edit-condition request.
        TaskerEventEditActivity activity = Robolectric.buildActivity(TaskerEventEditActivity.class,
                new Intent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_CONDITION)).setup().get();
        Host.idle();
        ListView devices = activity.findViewById(R.id.tasker_dialog_list);
        // Tapping row 0 saves living-lamp straight away and closes the screen.
        shadowOf(devices).performItemClick(0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle lamp = result.getBundleExtra(BUNDLE);
        assertEquals("living-lamp", data(lamp));
        assertEquals("Attribute changed of: living-lamp", result.getStringExtra(BLURB));

        // A change made by another client raises a REQUEST_QUERY for this condition screen. The
        // wait below polls for it.
        host.otherClientCalls("living-lamp", "turnOn");
        Host.waitUntil(() -> lastRequest(TaskerEventEditActivity.class) != null);
        Intent request = lastRequest(TaskerEventEditActivity.class);
        assertEquals(16, query(lamp, request));
        // The same request matches the lamp condition (16) but not one saved for motion (17).
        // Without pass-through data, the receiver answers unknown.
        assertEquals(17, query(PluginBundleManager.generateBundle(host.app, "motion"), request));
        assertEquals(QueryReceiver.RESULT_CONDITION_UNKNOWN, query(lamp, null));
    }

    @Test
    public void connectionIsACondition() throws Exception {
        Bundle[] saved = new Bundle[2];
        // Rows 0 and 1 save "eventConnection 0" and "eventConnection 1", one edit screen per row.
        for (int state = 0; state < 2; state++) {
            TaskerConnectionEventEditActivity activity = Robolectric.buildActivity(TaskerConnectionEventEditActivity.class,
                    new Intent(com.twofortyfouram.locale.api.Intent.ACTION_EDIT_CONDITION)).setup().get();
            shadowOf((ListView) activity.findViewById(R.id.tasker_dialog_list)).performItemClick(state);
            saved[state] = shadowOf(activity).getResultIntent().getBundleExtra(BUNDLE);
        }
        assertEquals("eventConnection 0", data(saved[0]));
        assertEquals("eventConnection 1", data(saved[1]));

        Intent connected = lastRequest(TaskerConnectionEventEditActivity.class);
        // While connected, state 0 matches (16) and state 1 does not (17).
        assertEquals(16, query(saved[0], connected));
        assertEquals(17, query(saved[1], connected));

        SocketConnection.getInstance(host.app).disconnect();
        // The comparison is by identity, so the wait ends only once a newer request than the
        // connected one has arrived.
        Host.waitUntil(() -> lastRequest(TaskerConnectionEventEditActivity.class) != connected);
        Intent disconnected = lastRequest(TaskerConnectionEventEditActivity.class);
        // After the disconnect the answers swap: state 1 matches and state 0 does not.
        assertEquals(17, query(saved[0], disconnected));
        assertEquals(16, query(saved[1], disconnected));
    }
}
