/*
 * Shows a shutter device with up and down buttons and turns taps into "moveToPosition" actions.
 * getDeviceView tints the button matching the current "position" attribute, and gives each button
 * its own ShutterClickListener that carries its direction. On a tap the listener reads the
 * position again. Tapping the direction the shutter already has sends "stopped"; any other tap
 * sends that direction, and asks first when the device config sets xConfirm.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShutterDevice extends BaseDevice implements Device {

    public ShutterDevice(JSONObject device) {
        super(device);
    }

    /**
     * Returns the first "position" attribute's value as text. With no such attribute the shutter
     * counts as "stopped".
     */
    public String getPosition() throws JSONException {
        for (int i=0; i<mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("position")) {
                return mAttributes.getJSONObject(i).getString("value");
            }
        }

        return "stopped";
    }

    /**
     * Reads config.xConfirm. A missing config object or key prints the stack trace and falls back
     * to false, so no dialog is shown.
     */
    private boolean requiresConfirm() {
        try {
            return mDevice.getJSONObject("config").getBoolean("xConfirm");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_shutter, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.shutterName);

        deviceName.setText(getName());

        ImageButton shutterUp = (ImageButton)rootView.findViewById(R.id.shutterUp);
        ImageButton shutterDown = (ImageButton)rootView.findViewById(R.id.shutterDown);

        // Only "up" and "down" highlight a button. Any other position, such as "stopped", leaves
        // both buttons in their default look.
        if (getPosition().equals("up")) {
            setSelected(context, shutterUp);
        }
        else if (getPosition().equals("down")) setSelected(context, shutterDown);

        View.OnClickListener clickListener = new ShutterClickListener(context, true);
        shutterUp.setOnClickListener(clickListener);

        View.OnClickListener clickListener2 = new ShutterClickListener(context, false);
        shutterDown.setOnClickListener(clickListener2);

        return rootView;
    }

    /**
     * Tints the background with the accent color. backgroundTintList exists only from Lollipop on,
     * so on older releases the selected button looks unchanged.
     */
    private void setSelected(Context context, View view) {
        int mainColor = ContextCompat.getColor(context, R.color.accent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setBackgroundTintList(ColorStateList.valueOf(mainColor));
    }

    private class ShutterClickListener implements View.OnClickListener {

        /**
         * True for the up button; it picks both the target state and which current position means
         * stop.
         */
        boolean directionUp;
        Context context;

        ShutterClickListener(Context context, boolean up) {
            directionUp = up;
            this.context = context;
        }

        public void onClick(final View view) {
            final JSONObject json = new JSONObject();

            try {
                json.put("deviceId", ShutterDevice.this.getID());
                json.put("actionName", "moveToPosition");

                boolean confirmEnabled = requiresConfirm();
                // Only moving (not stopping) the shutter asks for confirmation
                boolean requestConfirm = false;

                // Example: with position "up", the up button sends "stopped" with no dialog. With
                // position "down" or "stopped", it sends "up" and shows a dialog only if xConfirm
                // is true.
                if (directionUp) {
                    if (getPosition().equals("up")) json.put("state", "stopped");
                    else {
                        json.put("state", "up");
                        requestConfirm = confirmEnabled;
                    }
                }
                else {
                    if (getPosition().equals("down")) json.put("state", "stopped");
                    else {
                        json.put("state", "down");
                        requestConfirm = confirmEnabled;
                    }
                }

                // The JSON is built before the dialog opens, so Yes sends the state chosen at tap
                // time, and No sends nothing.
                if (requestConfirm) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.confirm_switch)
                            .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ShutterDevice.this.deviceAction(json, ShutterClickListener.this.context);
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
                    ShutterDevice.this.deviceAction(json, context);
                }


            } catch (JSONException e) {
                // A JSONException from building the request or reading the position is only
                // logged, so the tap has no effect.
                Log.w("ERROR", e.getMessage());
            }
        }
    }
}
