/*
 * Draws a device whose config holds a list of buttons, with one on-screen button per entry in the
 * order they are listed. Each entry's "id" and "text" label its button. Its "confirm" flag decides
 * whether a tap sends straight away or only after a yes/no dialog. Either way pressButton builds a
 * "buttonPressed" action and sends it through the inherited deviceAction broadcast.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonsDevice extends BaseDevice implements Device {
    /**
     * The "buttons" array from the device's "config" object, read once in the constructor and
     * indexed by getButton.
     */
    private JSONArray mButtons;

    public ButtonsDevice(JSONObject device) {
        super(device);
        // If "config" or its "buttons" array is missing, the trace is printed and mButtons stays
        // null.
        try {
            mButtons = mDevice.getJSONObject("config").getJSONArray("buttons");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getButtonCount() {
        return mButtons.length();
    }

    public JSONObject getButton(int i) throws JSONException {
        return mButtons.getJSONObject(i);
    }

    /**
     * Returns the entry's "confirm" boolean. If the key is missing or not a boolean, getBoolean
     * throws, and the method falls through to false, so that button sends without asking.
     */
    public boolean requiresConfirm(int i) {
        try {
            return getButton(i).getBoolean("confirm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup viewGroup) throws JSONException {
        View deviceView = inflater.inflate(R.layout.device_view_buttons, viewGroup, false);
        TextView buttonsName = (TextView) deviceView.findViewById(R.id.buttonsName);
        buttonsName.setText(getName());
        FlexboxLayout buttonList = (FlexboxLayout) deviceView.findViewById(R.id.buttonsList);
        // Each pass inflates one button view, labels it and wires it, then adds it to the flexbox.
        // The flexbox lays the buttons out in the array's order.
        for (int i = 0; i < getButtonCount(); i++) {
            View buttonView = inflater.inflate(R.layout.device_view_buttons_button, null);
            Button button = (Button) buttonView.findViewById(R.id.button);
            // The id and index are copied into finals so the anonymous listener below can capture
            // them. The index is kept so the confirm flag is read again at tap time rather than at
            // build time.
            final String buttonId = getButton(i).getString("id");
            button.setText(getButton(i).getString("text"));

            final int buttonIndex = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //If the button requires confirmation, confirm first.
                    if (requiresConfirm(buttonIndex)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // "Yes" sends the press. "No" does nothing, so the dialog just closes and
                        // no action goes out.
                        builder.setMessage(R.string.confirm_switch)
                                .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        pressButton(buttonId, context);
                                    }
                                })
                                .setNegativeButton(R.string.action_no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        pressButton(buttonId, context);
                    }
                }
            });
            buttonList.addView(buttonView);
        }
        return deviceView;
    }

    /**
     * Builds {deviceId, actionName "buttonPressed", buttonId} and broadcasts it. If getID fails,
     * the error is logged and nothing is sent.
     */
    public void pressButton(String buttonId, Context context) {
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", getID());
            params.put("actionName", "buttonPressed");
            params.put("buttonId", buttonId);
            deviceAction(params, context);
        } catch (JSONException e) {
            Log.w("ERROR", e.getMessage());
        }
    }
}
