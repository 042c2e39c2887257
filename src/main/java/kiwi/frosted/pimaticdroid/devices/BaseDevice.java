/*
 * Wraps a device's JSON description, as given to the constructor, and supplies the members shared
 * by every device type in this package. Getters read fields straight from that object, and
 * updateAttribute edits entries in its "attributes" array in place. getDeviceView here only
 * inflates a generic layout, and subclasses replace it with their own controls. deviceAction is
 * how any subclass sends a command: it packs the parameters into a broadcast Intent.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseDevice implements Device {
    /**
     * The device object as passed in. Every getter and updateAttribute works on it directly, so
     * nothing is read from elsewhere.
     */
    JSONObject mDevice;
    /**
     * The device's "attributes" array, cached by the constructor; subclasses scan it by attribute
     * name.
     */
    JSONArray mAttributes;

    public BaseDevice(JSONObject device) {
        mDevice = device;
        // If "attributes" is absent or not an array, the trace is printed and mAttributes stays
        // null.
        try {
            mAttributes = mDevice.getJSONArray("attributes");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() throws JSONException {
        return mDevice.getString("name");
    }

    @Override
    public String getID() throws JSONException {
        return mDevice.getString("id");
    }
    @Override
    public String getTemplate() throws JSONException {
        return mDevice.getString("template");
    }

    @Override
    public void updateAttribute(String attributeName, Object value) throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals(attributeName)) {
                attribute.put("value", value);
                mAttributes.put(i, attribute);
            }
        }
    }

    @Override
    public JSONObject getJSON() {
            return mDevice;
    }

    @Override
    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup viewGroup) throws JSONException {
        View deviceView = inflater.inflate(R.layout.device_view_other, viewGroup, false);
        return deviceView;
    }

    /**
     * Broadcasts an Intent whose action is "kiwi.frosted.pimaticdroid.SEND", with event
     * "DEVICE_ACTION" and the parameters as a JSON string. A receiver registered for that action
     * gets it.
     */
    public void deviceAction(JSONObject params, Context context) {
        Intent deviceAction = new Intent("kiwi.frosted.pimaticdroid.SEND");
        deviceAction.putExtra("event", "DEVICE_ACTION");
        deviceAction.putExtra("params", params.toString());
        context.sendBroadcast(deviceAction);
    }
}
