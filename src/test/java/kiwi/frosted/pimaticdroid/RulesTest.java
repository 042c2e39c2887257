/*
 * Checks the app's rules with no server or service. server() fills a PimaticServer directly from
 * JSON, and cards are built through DeviceRow inside a SettingsActivity that only serves as their
 * host. The card buttons report their actions as broadcasts, and sent() reads the params of the
 * latest one, so each check must come right after the click it belongs to. Preferences are written
 * before the code that reads them, and each test builds its own activity and data.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kiwi.frosted.pimaticdroid.devices.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules that the jobs rest on, without a server: page and group order, hidden pages, the
 * server address, and the limits and fallbacks of the cards.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts.
     */
    static PimaticServer server(String devices, String groups, String pages) throws Exception {
        PimaticServer server = new PimaticServer();
        server.setDevices(new JSONArray(devices));
        server.setGroups(new JSONArray(groups));
        server.setPages(new JSONArray(pages));
        return server;
    }

    @Test
    public void hiddenPagesAreSkippedAndGroupsFollowTheServersOrder() throws Exception {
        // Page a names a device, gone, that is not among the devices.
        PimaticServer server = server(
                "[{id: 'x', name: 'X', template: 'switch', attributes: []}, {id: 'y', name: 'Y', template: 'switch', attributes: []},"
                        + " {id: 'z', name: 'Z', template: 'switch', attributes: []}]",
                "[{id: 'g1', name: 'One', devices: ['z']}, {id: 'g2', name: 'Two', devices: ['y']}]",
                "[{id: 'a', name: 'A', devices: [{deviceId: 'x'}, {deviceId: 'y'}, {deviceId: 'z'}, {deviceId: 'gone'}]},"
                        + " {id: 'b', name: 'B', devices: []}, {id: 'c', name: 'C', devices: []}]");

        // Only pages whose hiddenPage is true are hidden: b is set to false and c is not set, so
        // neither is hidden.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("a.hiddenPage", true).putBoolean("b.hiddenPage", false).commit();
        ArrayList<String> hidden = Global.getHiddenPageIds(app);
        assertEquals(List.of("a"), hidden);
        // Counting and indexing with the hidden list skip a, so index 0 is B and index 1 is C.
        assertEquals(2, server.getPageCount(hidden));
        assertEquals("B", server.getPage(0, hidden).getName());
        assertEquals("C", server.getPage(1, hidden).getName());

        List<String> groups = new ArrayList<>();
        // getPage(0) without the hidden list is still A. Its groups follow the server's order, One
        // and then Two, and the ungrouped x falls under unknown, while gone appears nowhere.
        for (Page.DeviceGroup group : server.getPage(0).getDeviceGroups(server)) {
            groups.add(group.groupName + group.devices);
        }
        assertEquals(List.of("One[z]", "Two[y]", "unknown[x]"), groups);
    }

    @Test
    public void serverAddressPartsAreEncoded() {
        // As encoded here, @ becomes %40, a space %20, & %26 and + %2B, while ! is left as it is.
        assertEquals("p%40ss%20w0rd%26x%2By!", Global.encodeURIComponent("p@ss w0rd&x+y!"));
        assertNull(Global.encodeURIComponent(null));
        assertEquals("http://null:null", Global.getBaseURL(app));
    }

    /**
     * The card of a device built from JSON, in an activity, as DeviceAdapter makes it.
     */
    static View card(AppCompatActivity activity, String json) throws Exception {
        // DeviceRow builds the Device from the JSON, and getDevice(0) is the one just added.
        DeviceRow row = new DeviceRow();
        row.addDevice(new JSONObject(json));
        Device device = row.getDevice(0);
        return device.getDeviceView(activity, LayoutInflater.from(activity), null);
    }

    /**
     * The parameters of the last device action the cards sent.
     */
    JSONObject sent() throws Exception {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Reads the latest broadcast, whose params extra holds a JSON string; this throws if
        // nothing was broadcast yet.
        return new JSONObject(broadcasts.get(broadcasts.size() - 1).getStringExtra("params"));
    }

    @Test
    public void inputsStopAtTheirLimits() throws Exception {
        // SettingsActivity only serves as an AppCompat context for inflating the cards.
        AppCompatActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View time = card(activity, "{id: 't', name: 'T', template: 'inputTime', config: {min: '06:00', max: '09:00', step: 15},"
                + " configDefaults: {}, attributes: [{name: 'input', value: '06:10'}]}");
        time.findViewById(R.id.btnMinus).performClick();
        // 06:10 minus the 15-minute step is 05:55, below the 06:00 minimum, so the value stops at
        // 06:00.
        assertEquals("06:00", sent().getString("value"));
        ((TextView) time.findViewById(R.id.txtVTime)).setText("08:55");
        // The shown text is the base for a step: 08:55 plus 15 is 09:10, above the 09:00 maximum,
        // so the result is 09:00.
        time.findViewById(R.id.btnPlus).performClick();
        assertEquals("09:00", sent().getString("value"));
        // without a lower limit, a step back from midnight goes to the evening before
        View midnight = card(activity, "{id: 'm', name: 'M', template: 'inputTime', config: {step: 15},"
                + " configDefaults: {}, attributes: [{name: 'input', value: '00:00'}]}");
        midnight.findViewById(R.id.btnMinus).performClick();
        // 00:00 minus 15 minutes wraps around to 23:45.
        assertEquals("23:45", sent().getString("value"));

        View number = card(activity, "{id: 'n', name: 'N', template: 'input', config: {type: 'number', min: 0},"
                + " configDefaults: {step: 3}, attributes: [{name: 'input', value: '1'}]}");
        number.findViewById(R.id.btnMinus).performClick();
        // The step comes from configDefaults because config has none: 1 minus 3 is -2, below the
        // minimum of 0, so the result is 0.
        assertEquals("0", sent().getString("value"));
        // an unset value steps from 0
        View unset = card(activity, "{id: 'u', name: 'U', template: 'input', config: {type: 'number'},"
                + " configDefaults: {step: 3}, attributes: [{name: 'input', value: null}]}");
        unset.findViewById(R.id.btnPlus).performClick();
        assertEquals("3", sent().getString("value"));

        View text = card(activity, "{id: 's', name: 'S', template: 'input', config: {type: 'string'},"
                + " configDefaults: {}, attributes: [{name: 'input', value: null}]}");
        // String inputs hide the step buttons, and a null value shows as empty text.
        assertEquals(View.GONE, text.findViewById(R.id.btnPlus).getVisibility());
        assertEquals("", ((TextView) text.findViewById(R.id.editTxtInput)).getText().toString());
    }

    @Test
    public void missingValuesFallBack() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View thermostat = card(activity, "{id: 'th', name: 'Th', template: 'thermostat', config: {},"
                + " attributes: [{name: 'temperatureSetpoint', value: null}]}");
        assertEquals("0", ((TextView) thermostat.findViewById(R.id.txtVTempSetpoint)).getText().toString());
        thermostat.findViewById(R.id.btnIncrease).performClick();
        // A null setpoint shows as 0, and Increase adds 0.5 to it.
        assertEquals("0.5", sent().getString("temperatureSetpoint"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("te.t.custom-rounding", "one").commit();
        View temperature = card(activity, "{id: 'te', name: 'Te', template: 'temperature',"
                + " attributes: [{name: 't', value: 20.123, unit: 'C'}, {name: 'state', value: 'n/a'}]}");
        // A rounding setting that is not a number leaves the value unrounded: 20.123 with unit C,
        // then the state text on a second line.
        assertEquals("20.123C\nn/a", ((TextView) temperature.findViewById(R.id.tempString)).getText().toString());

        View contact = card(activity, "{id: 'c', name: 'C', template: 'contact',"
                + " attributes: [{name: 'contact', value: false, labels: ['Closed', 'Opened']}]}");
        // labels holds the true label first, so false shows the second label, Opened.
        assertEquals("Opened", ((TextView) contact.findViewById(R.id.contactText)).getText().toString());
    }

    @Test
    public void hueLightsOfferWhatTheirTemplateCan() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each light gets the same attributes, so only the template decides which controls appear.
        String attributes = "attributes: [{name: 'state', value: true}, {name: 'dimlevel', value: 50}, {name: 'ct', value: 400}]}";
        View onoff = card(activity, "{id: 'h1', name: 'H1', template: 'huezllonoff', " + attributes);
        assertEquals(View.GONE, onoff.findViewById(R.id.zllSeekBar).getVisibility());
        // The on/off template hides both the dimmer and the colour circle.
        assertEquals(View.GONE, onoff.findViewById(R.id.colorCircle).getVisibility());

        // without colour only the temperature is offered, and sent
        View colortemp = card(activity, "{id: 'h2', name: 'H2', template: 'huezllcolortemp', " + attributes);
        colortemp.findViewById(R.id.colorCircle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.colorPicker).getVisibility());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("changeCtTo", sent().getString("actionName"));
        // The colour-temperature light's dialog hides the colour picker, and confirming it sends
        // changeCtTo with the current ct of 400.
        assertEquals(400, sent().getInt("ct"));
    }
}
