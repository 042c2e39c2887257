/*
 * Shows an LED device as its name, a power switch and a circle filled with its current color.
 * Toggling the switch sends turnOn or turnOff. Tapping the circle opens a dialog with a color
 * picker, a hex field and a brightness slider. Confirming a 6-character hex value sends setColor,
 * then setBrightness, as two separate actions. Power, color and brightness are read from the
 * device's "power", "color" and "brightness" attributes.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.larswerkman.holocolorpicker.ColorPicker;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LedDevice extends BaseDevice implements Device {
    public LedDevice(JSONObject device) {
        super(device);
    }

    /**
     * Any "power" value other than "off" counts as on. A null value or missing attribute counts as
     * off.
     */
    private boolean getState() throws JSONException {
        for(int i = 0; i < this.mAttributes.length(); i++) {
            if (this.mAttributes.getJSONObject(i).getString("name").equals("power")) {
                if (this.mAttributes.getJSONObject(i).isNull("value"))
                    return false;
                return (!this.mAttributes.getJSONObject(i).getString("value").equals("off"));
            }
        }
        return false;
    }

    /**
     * "#000000" when missing or null. Callers pass the result to Color.parseColor, which throws
     * IllegalArgumentException for unrecognized formats.
     */
    public String getColor()  throws JSONException {
        for(int i = 0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("color")) {
                if (mAttributes.getJSONObject(i).isNull("value"))
                    return "#000000";
                return mAttributes.getJSONObject(i).getString("value");
            }
        }
        return "#000000";
    }

    /**
     * Brightness as an int, used directly as the slider progress. 0 when missing or null.
     */
    private int getBrightness()  throws JSONException {
        for(int i = 0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("brightness")) {
                if (mAttributes.getJSONObject(i).isNull("value"))
                    return 0;
                return mAttributes.getJSONObject(i).getInt("value");
            }
        }
        return 0;
    }

    public View getDeviceView(final Context context, final LayoutInflater inflater, ViewGroup container) throws JSONException {
        View item = inflater.inflate(R.layout.device_view_led, container, false);

        TextView ledName = (TextView) item.findViewById(R.id.ledName);
        ledName.setText(this.getName());

        Switch s = (Switch) item.findViewById(R.id.ledSwitch);
        // The state is set before the listener is attached, so filling in the current state sends
        // nothing.
        s.setChecked(this.getState());
        s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject data = new JSONObject();
                try {
                    // LedDevice.this is needed inside the anonymous listener to reach the device's
                    // ID and deviceAction.
                    data.put("deviceId", LedDevice.this.getID());
                    if (isChecked)
                        data.put("actionName", "turnOn");
                    else
                        data.put("actionName", "turnOff");
                    LedDevice.this.deviceAction(data, context);
                } catch (JSONException e) {
                    Log.w("ERROR", e.getMessage());
                }
            }
        });

        final ImageView colorCircle = (ImageView) item.findViewById(R.id.colorCircle);
        GradientDrawable circle = (GradientDrawable)colorCircle.getBackground();
        // Color and brightness are captured once, so every dialog from this view opens with the
        // values from when the view was built.
        final int brightness = getBrightness();
        final String color = getColor();
        // An empty color string shows white instead of parsing.
        if (color.equals(""))
            circle.setColor(Color.WHITE);
        else
            circle.setColor(Color.parseColor(color));

        colorCircle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                createDialog(inflater, color, brightness);
            }
        });

        return item;
    }

    /**
     * The inflater's context serves both as the dialog's context and as the context for the
     * actions sent on confirm.
     */
    public void createDialog(final LayoutInflater inflater, String color, int brightness) {
        AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());

        // Inflated with a null parent because the dialog, not a container, hosts the view.
        View v = inflater.inflate(R.layout.dialog_led_light, null);
        builder.setTitle(R.string.select_color);

        //get views from dialog
        builder.setView(v);
        final ColorPicker colorPicker = (ColorPicker) v.findViewById(R.id.colorPicker);
        final TextView editHex = (TextView) v.findViewById(R.id.editTextHexCode);
        final SeekBar brightnessBar = (SeekBar) v.findViewById(R.id.brightnessBar);
        brightnessBar.setProgress(brightness);

        Button btnSetWhite = (Button) v.findViewById(R.id.btnSetWhite);
        btnSetWhite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Written without '#', matching the 6-character format the positive button checks.
                editHex.setText("FFFFFF");
            }
        });

        if (!color.equals("")) {
            colorPicker.setColor(Color.parseColor(color));
            colorPicker.setOldCenterColor(Color.parseColor(color));
            // substring(1) drops the leading '#' of the stored color, so the hex field holds six
            // digits.
            editHex.setText(color.substring(1));
        }

        colorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                /* strip off transparent Hex code */
                String hex = Integer.toHexString(color).toUpperCase().substring(2);
                editHex.setText(hex);
            }
        });

        builder.setPositiveButton(R.string.set_color, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String hexValue = editHex.getText().toString();
                // Only the length is checked, not the characters. Any other length shows a toast
                // and sends nothing.
                if (hexValue.length() == 6) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("deviceId", getID());
                        data.put("actionName", "setColor");
                        data.put("colorCode", "#" + hexValue);
                        deviceAction(data, inflater.getContext());
                    } catch (JSONException e) {
                        Log.w("ERROR", e.getMessage());
                    }
                    // A fresh object and its own try keep the brightness action separate, so a
                    // failure building the color action still lets the brightness one be
                    // attempted.
                    data = new JSONObject();
                    try {
                        data.put("deviceId", getID());
                        data.put("actionName", "setBrightness");
                        data.put("brightnessValue", brightnessBar.getProgress());
                        deviceAction(data, inflater.getContext());
                    } catch (JSONException e) {
                        Log.w("ERROR", e.getMessage());
                    }
                } else
                    Toast.makeText(inflater.getContext(), R.string.invalid_hex, Toast.LENGTH_LONG).show();
            }
        })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    // Cancel does nothing beyond closing the dialog, so nothing is sent.
                    public void onClick(DialogInterface dialog, int id) {}
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
