/*
 * Shows a thermostat's setpoint with four controls, each sending a "changeTemperatureTo" action.
 * Two step the setpoint down or up by 0.5, and two jump to the eco or comfort preset held in the
 * device config. Each click handler reads the setpoint or preset at tap time, not when the view is
 * built. A JSONException only logs a warning and sends nothing.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ThermostatDevice extends BaseDevice implements Device {

    public ThermostatDevice(JSONObject device) {
        super(device);
    }

	/**
	 * Returns the first "temperatureSetpoint" attribute as text. A JSON null reads back as the
	 * string "null" and, like a missing attribute, is reported as "0".
	 */
	private String getTempSetpoint() throws JSONException {
		for (int i=0; i<mAttributes.length(); i++) {
			JSONObject attribute = mAttributes.getJSONObject(i);

			if (attribute.getString("name").equals("temperatureSetpoint")) {
				String value = attribute.getString("value");
				if (value.equals("null")) return "0";
				return value;
			}
		}
		return "0";
	}

	/**
	 * Returns config.<preset> as text. A missing config or key throws, and the calling click
	 * handler logs that instead of sending.
	 */
	private String getPresetSetpoint(String preset) throws JSONException {
		return mDevice.getJSONObject("config").getString(preset);
	}

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_thermostat, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.txtVName);
        TextView deviceTemp = (TextView)rootView.findViewById(R.id.txtVTempSetpoint);

		ImageButton lower = (ImageButton)rootView.findViewById(R.id.btnLower);
		lower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					json.put("actionName", "changeTemperatureTo");
					// Example: setpoint "21.5" sends "21.0". A setpoint of "0" from a missing
					// value sends "-0.5". The new value is sent as a string built from the float.
					json.put("temperatureSetpoint", (Float.parseFloat(getTempSetpoint()) - 0.5f) + "");
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

		ImageButton increase = (ImageButton)rootView.findViewById(R.id.btnIncrease);
		increase.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					json.put("actionName", "changeTemperatureTo");
					// Example: setpoint "21.5" sends "22.0".
					json.put("temperatureSetpoint", (Float.parseFloat(getTempSetpoint()) + 0.5f) + "");
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

		Button eco = (Button)rootView.findViewById(R.id.btnEco);
		eco.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					json.put("actionName", "changeTemperatureTo");
					// The preset is sent as the config's own text, with no arithmetic applied.
					json.put("temperatureSetpoint", getPresetSetpoint("ecoTemp"));
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

		Button comfy = (Button)rootView.findViewById(R.id.btnComfy);
		comfy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					json.put("actionName", "changeTemperatureTo");
					json.put("temperatureSetpoint", getPresetSetpoint("comfyTemp"));
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

        deviceName.setText(getName());
        // Shows the setpoint text as read, so a missing or null setpoint appears as "0".
        deviceTemp.setText(getTempSetpoint());

        return rootView;
    }
}
