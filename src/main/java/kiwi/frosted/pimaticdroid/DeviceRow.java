/*
 * Holds an ordered list of Device objects built from JSON, picking a subclass from each object's
 * "template" string. addDevice starts from a BaseDevice and replaces it when the template matches
 * a known name, so an unknown or missing template still adds a BaseDevice. Lookups by ID scan the
 * list in order and return the first match or null, and updateDeviceAttribute uses that lookup and
 * ignores unknown IDs. The size counter goes up by one for each addDevice call.
 */
package kiwi.frosted.pimaticdroid;

import android.util.Log;

import java.util.ArrayList;

import kiwi.frosted.pimaticdroid.devices.BaseDevice;
import kiwi.frosted.pimaticdroid.devices.ButtonsDevice;
import kiwi.frosted.pimaticdroid.devices.ContactDevice;
import kiwi.frosted.pimaticdroid.devices.Device;
import kiwi.frosted.pimaticdroid.devices.DimmerDevice;
import kiwi.frosted.pimaticdroid.devices.HueZllDevice;
import kiwi.frosted.pimaticdroid.devices.IframeDevice;
import kiwi.frosted.pimaticdroid.devices.InputDevice;
import kiwi.frosted.pimaticdroid.devices.InputTimeDevice;
import kiwi.frosted.pimaticdroid.devices.IpCameraDevice;
import kiwi.frosted.pimaticdroid.devices.LedDevice;
import kiwi.frosted.pimaticdroid.devices.PresenceDevice;
import kiwi.frosted.pimaticdroid.devices.ShutterDevice;
import kiwi.frosted.pimaticdroid.devices.SwitchDevice;
import kiwi.frosted.pimaticdroid.devices.TemperatureDevice;
import kiwi.frosted.pimaticdroid.devices.ThermostatDevice;
import kiwi.frosted.pimaticdroid.devices.TimerDevice;
import kiwi.frosted.pimaticdroid.devices.VariablesDevice;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceRow {

    private ArrayList<Device> mDevices;

    /**
     * Incremented only in addDevice, so it matches the list length unless other package code
     * writes to it.
     */
    int size = 0;

    DeviceRow() {
        mDevices = new ArrayList<>(0);
    }

    void addDevice(JSONObject json) {

        // The fallback that stays if the template is unknown, missing, or a constructor below
        // throws.
        Device temp = new BaseDevice(json);

        try {
            // A missing "template" throws here and lands in the catch, keeping the BaseDevice.
            String template = json.getString("template");

            // Every branch needs an exact name except "huezll", which matches any template
            // beginning with it.
            if (template.equals("switch"))
                temp = new SwitchDevice(json);
            else if (template.equals("dimmer"))
                temp = new DimmerDevice(json);
            else if (template.equals("buttons"))
                temp = new ButtonsDevice(json);
            else if (template.equals("presence"))
                temp = new PresenceDevice(json);
            else if (template.equals("temperature"))
                temp = new TemperatureDevice(json);
            else if (template.equals("led-light"))
                temp = new LedDevice(json);
            else if (template.equals("device"))
                temp = new VariablesDevice(json);
            else if (template.equals("timer"))
                temp = new TimerDevice(json);
            else if (template.equals("thermostat"))
                temp = new ThermostatDevice(json);
            else if (template.equals("contact"))
                temp = new ContactDevice(json);
            else if (template.equals("shutter"))
                temp = new ShutterDevice(json);
            else if (template.equals("iframe"))
                temp = new IframeDevice(json);
            else if (template.equals("ipcamera"))
                temp = new IpCameraDevice(json);
            else if (template.startsWith("huezll"))
                temp = new HueZllDevice(json);
            else if (template.equals("input"))
                temp = new InputDevice(json);
            else if (template.equals("inputTime"))
                temp = new InputTimeDevice(json);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }

        // The device is added even after an exception, so each call adds exactly one entry.
        mDevices.add(temp);
        size++;
    }

    void updateDeviceAttribute(String deviceID, String attributeName, Object value) {
        Device d = getDeviceById(deviceID);
        // some error checking
        if (d == null) {
            return;
        }
        try {
            // Failures are logged and not rethrown, so callers get no sign that the update failed.
            d.updateAttribute(attributeName, value);
        } catch (JSONException e) {
            Log.e("ERROR", e.getMessage());
        }
    }

    Device getDevice(int index) {
        return mDevices.get(index);
    }

    Device getDeviceById(String id) {
        // A linear scan; a device whose getID throws is logged and skipped, and the search
        // continues.
        for (int i = 0; i < mDevices.size(); i++) {
            Device d = getDevice(i);

            try {
                if (d.getID().equals(id)) {
                    return d;
                }
            } catch (JSONException e) {
                Log.e("ERROR", e.getMessage());
            }
        }
        return null;
    }

    public int getSize() {
        return size;
    }
}
