/*
 * Shows a dimmer as a name plus a 0–100 seek bar, which starts at the device's current "dimlevel".
 * Only when the user lets go of the bar does it send a "changeDimlevelTo" action through the
 * inherited deviceAction broadcast. The value sent is the bar's final position.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DimmerDevice extends BaseDevice implements Device {
    public DimmerDevice(JSONObject device) {
        super(device);
    }

    /**
     * Reads the first "dimlevel" attribute as an int. A null value or a missing attribute gives 0.
     */
    public int getValue() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("dimlevel")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return mAttributes.getJSONObject(i).getInt("value");
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    @Override
    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup viewGroup) throws JSONException {
        View deviceView = inflater.inflate(R.layout.device_view_dimmer, viewGroup, false);

        TextView name = (TextView) deviceView.findViewById(R.id.dimmerName);
        name.setText(getName());

        SeekBar dimlevelSeekBar = (SeekBar) deviceView.findViewById(R.id.dimmerSeekbar);
        // The range is set before the progress, so a stored level such as 75 lands on the bar's 75
        // instead of being clamped to a different maximum.
        dimlevelSeekBar.setMax(100);
        dimlevelSeekBar.setProgress(getValue());

        dimlevelSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Sending only on release means a drag from 20 to 80 produces a single action with
            // dimlevel 80, not one per step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                JSONObject params = new JSONObject();
                try {
                    params.put("deviceId", getID());
                    params.put("actionName", "changeDimlevelTo");
                    params.put("dimlevel", seekBar.getProgress());
                    deviceAction(params, context);
                } catch (JSONException e) {
                    Log.w("ERROR", e.getMessage());
                }
            }
        });

        return deviceView;
    }
}
