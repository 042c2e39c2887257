/*
 * Shows a read-only contact sensor: its name and one of two labels taken from its "contact"
 * attribute. getOpened reads the attribute's boolean value, and getLabel turns that boolean into
 * the matching label. getDeviceView chains the two when the view is built, so the text shows the
 * state at that moment.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactDevice extends BaseDevice implements Device {
    public ContactDevice(JSONObject device) {
        super(device);
    }

    /**
     * Uses the first attribute named "contact". A null value and a missing attribute both count as
     * false.
     */
    public boolean getOpened() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("contact")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return mAttributes.getJSONObject(i).getBoolean("value");
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reads the "labels" array of the "contact" attribute: index 0 for true, index 1 for false.
     * For example, a value of false with labels ["closed","opened"] gives "opened". If there is no
     * such attribute, it returns the literal "error".
     */
    public String getLabel(boolean contact) throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            JSONObject attribute = mAttributes.getJSONObject(i);
            if (attribute.getString("name").equals("contact")) {
                JSONArray labels = attribute.getJSONArray("labels");
                if(contact) {
                    return labels.getString(0);
                } else {
                    return labels.getString(1);
                }
            }
        }
        return "error";
    }

    @Override
    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup viewGroup) throws JSONException {
        View deviceView = inflater.inflate(R.layout.device_view_contact, viewGroup, false);

        TextView name = (TextView) deviceView.findViewById(R.id.presenceName);
        name.setText(getName());

        TextView contactText = (TextView) deviceView.findViewById(R.id.contactText);
        contactText.setText(getLabel(getOpened()));

        return deviceView;
    }
}
