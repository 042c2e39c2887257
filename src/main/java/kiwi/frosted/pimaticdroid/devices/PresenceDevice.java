/*
 * Shows a presence device as a named checkbox row. getDeviceView inflates the layout, sets the
 * inherited name and checks the box from the "presence" attribute in mAttributes. A stored
 * preference decides whether the default checkbox drawable is swapped for a circle.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PresenceDevice extends BaseDevice implements Device {

    public PresenceDevice(JSONObject device) {
        super(device);
    }

    /**
     * Returns the value of the first attribute named "presence". A JSON null value or no such
     * attribute gives false, and a non-boolean value throws JSONException.
     */
    private boolean getPresence() throws JSONException {
        for (int i=0; i<mAttributes.length(); i++) {
            JSONObject itemJSON = mAttributes.getJSONObject(i);

            if (itemJSON.getString("name").equals("presence")) {
                if (!itemJSON.isNull("value")) return itemJSON.getBoolean("value");
                else return false;
            }
        }
        return false;
    }

    public View getDeviceView(Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_presence, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.presenceName);
        CheckBox deviceCheckBox = (CheckBox)rootView.findViewById(R.id.presenceBox);

        deviceName.setText(getName());
        deviceCheckBox.setChecked(getPresence());

        // Reads the named private preferences file. "presenceIcon" defaults to true, so the circle
        // drawable appears only once the preference is stored as false.
        SharedPreferences prefs = context.getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", Context.MODE_PRIVATE);
        if (!prefs.getBoolean("presenceIcon", true))
            deviceCheckBox.setButtonDrawable(R.drawable.checkbox_circle);

        return rootView;
    }
}
