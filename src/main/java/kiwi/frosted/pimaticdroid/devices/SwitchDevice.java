/*
 * Shows a device as a named on/off Switch and sends "changeStateTo" with the new boolean when the
 * user flips it. When config.xConfirm is true, the flip is undone at once. It is redone and sent
 * only after the user agrees in a dialog.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchDevice extends BaseDevice implements Device {

    public SwitchDevice(JSONObject device) {
        super(device);
    }

    /**
     * Reads the first "state" attribute. A JSON null value or no such attribute both count as off.
     */
    public boolean getState() throws JSONException {
		for (int i=0; i<mAttributes.length(); i++) {
			if (mAttributes.getJSONObject(i).getString("name").equals("state")) {
                if (!mAttributes.getJSONObject(i).isNull("value"))
                    return mAttributes.getJSONObject(i).getBoolean("value");
                else return false;
            }
		}

	    return false;
    }

	/**
	 * A missing config object or xConfirm key prints the stack trace and returns false, so changes
	 * are sent without asking.
	 */
	public boolean requiresConfirm() {
		try {
			return mDevice.getJSONObject("config").getBoolean("xConfirm");
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return false;
	}

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_switch, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.switchName);
        final Switch deviceSwitch = (Switch)rootView.findViewById(R.id.switchSwitch);
        deviceSwitch.setChecked(getState());

        deviceSwitch.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
		        // By the time onClick runs, the Switch has already toggled itself, so isChecked
		        // gives the state the user asked for.
		        final boolean newState = deviceSwitch.isChecked();

		        if (requiresConfirm()) {
			        // Reverts the visible toggle until the user answers. Choosing No leaves it at
			        // the old state, which still matches the device because nothing was sent.
			        deviceSwitch.setChecked(!newState);

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.confirm_switch)
							.setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									deviceSwitch.setChecked(newState);
									sendState(context, newState);
								}
							})
							.setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// do nothing;
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
		        } else {
			        sendState(context, newState);
		        }
	        }
        });

        deviceName.setText(getName());

        return rootView;
    }

	/**
	 * Builds the action request with the boolean state and passes it to the inherited
	 * deviceAction. A JSONException while building it is only logged and nothing is sent.
	 */
	void sendState(Context context, boolean state) {
		JSONObject json = new JSONObject();
		try {
			json.put("deviceId", getID());
			json.put("actionName", "changeStateTo");
			json.put("state", state);
			deviceAction(json, context);
		} catch (JSONException e) {
			Log.w("ERROR", e.getMessage());
		}
	}
}
