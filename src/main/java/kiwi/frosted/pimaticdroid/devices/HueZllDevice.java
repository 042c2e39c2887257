/*
 * Shows a ZLL light with an on/off switch, plus a brightness bar and a colour circle when the
 * device's template string allows them. The support checks match substrings of "template". The
 * getters read "state", "dimlevel", "hue", "sat" and "ct" from the attribute array, and getColor
 * combines three of them into an ARGB colour for the circle. Tapping the circle opens a dialog
 * with a hue/saturation picker and a colour-temperature bar. A flag shared by the dialog's
 * listeners records which control was used last, and that flag decides whether OK sends
 * "changeCtTo" or "changeHueSatTo". Every command goes out through deviceAction.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SaturationBar;

import java.util.concurrent.atomic.AtomicBoolean;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HueZllDevice extends BaseDevice implements Device {
    /**
     * Bounds for the colour-temperature value. The dialog's bar runs from 0 to CT_MAX - CT_MIN =
     * 347 and is offset by CT_MIN.
     */
    private static final int CT_MIN = 153;
    private static final int CT_MAX = 500;

    public HueZllDevice(JSONObject device) {
        super(device);
    }

    /**
     * Any template without "onoff" counts as dimmable. If the template cannot be read, the method
     * returns false.
     */
    public boolean zllSupportsBrightness() {
        try {
            if(!getTemplate().contains("onoff")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True when the template contains "extended" or "colortemp".
     */
    public boolean zllSupportsColorTemp() {
        try {
            if(getTemplate().contains("extended") || getTemplate().contains("colortemp")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Needs "color" but no "temp". So "colortemp" gives false here, while a template such as
     * "extendedcolor" passes both this check and zllSupportsColorTemp.
     */
    public boolean zllSupportsColor() {
        try {
            if(getTemplate().contains("color") && !getTemplate().contains("temp")) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Reads the first "state" attribute as a boolean. A null value or a missing attribute counts
     * as off.
     */
    private boolean getState() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("state")) {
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
     * Rounds the stored dimlevel to the nearest int for the seek bar, so 42.6 becomes 43. A null
     * value or a missing attribute gives 0.
     */
    public int getDimlevel() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("dimlevel")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return (int) Math.round(mAttributes.getJSONObject(i).getDouble("value"));
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * Same attribute as getDimlevel, but unrounded, because getColor uses it as HSV value after
     * dividing by 100.
     */
    public float getBrightness() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("dimlevel")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return (float) mAttributes.getJSONObject(i).getDouble("value");
                } else {
                    return 0f;
                }
            }
        }
        return 0f;
    }

    /**
     * Multiplies the stored hue by 3.6 to get degrees, so 50 becomes 180. The dialog's OK handler
     * divides by 3.6 to convert back.
     */
    public float getHue() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("hue")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return (float) mAttributes.getJSONObject(i).getDouble("value")*3.6f;
                } else {
                    return 0f;
                }
            }
        }
        return 0f;
    }

    /**
     * Returned as stored. getColor divides it by 100 to get the 0–1 saturation that HSVToColor
     * expects.
     */
    public float getSaturation() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("sat")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return  (float) mAttributes.getJSONObject(i).getDouble("value");
                } else {
                    return 0f;
                }
            }
        }
        return 0f;
    }

    /**
     * A null or missing "ct" falls back to CT_MIN, which puts the dialog's temperature bar at
     * position 0.
     */
    public int getColorTemp() throws JSONException {
        for(int i=0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("ct")) {
                if(!mAttributes.getJSONObject(i).isNull("value")) {
                    return mAttributes.getJSONObject(i).getInt("value");
                } else {
                    return CT_MIN;
                }
            }
        }
        return CT_MIN;
    }

    /**
     * Worked example: hue 50, sat 100, dimlevel 100 gives hsv {180, 1, 1}, which HSVToColor turns
     * into opaque cyan 0xFF00FFFF. A dimlevel of 0 always gives black, whatever the hue.
     */
    public int getColor() throws JSONException {
        float[] hsv = new float[3];
        hsv[0] = getHue();
        hsv[1] = getSaturation()/100;
        hsv[2] = getBrightness()/100;
        return Color.HSVToColor(hsv);
    }

    @Override
    public View getDeviceView(final Context context, final LayoutInflater inflater, ViewGroup viewGroup) throws JSONException {
        View deviceView = inflater.inflate(R.layout.device_view_huezll, viewGroup, false);

        TextView name = (TextView) deviceView.findViewById(R.id.zllName);
        name.setText(getName());

        Switch state = (Switch) deviceView.findViewById(R.id.zllSwitch);
        // The checked state is set before the listener is attached, so showing the current state
        // does not send a turnOn or turnOff.
        state.setChecked(getState());
        state.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                JSONObject params = new JSONObject();
                try {
                    params.put("deviceId", getID());
                    if (isChecked) {
                        params.put("actionName", "turnOn");
                    } else {
                        params.put("actionName", "turnOff");
                    }
                    // Any toggle, by the user or by code after this point, sends turnOn or turnOff
                    // to match the new checked state.
                    deviceAction(params, context);
                } catch (JSONException e) {
                    Log.w("ERROR", e.getMessage());
                }
            }
        });

        SeekBar seekBar = (SeekBar) deviceView.findViewById(R.id.zllSeekBar);
        //If the ZLL supports brightness, use the SeekBar, disable otherwise.
        if(zllSupportsBrightness()) {
            seekBar.setMax(100);
            seekBar.setProgress(getDimlevel());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Sends once on release with the bar's final 0–100 position, the same way the
                // dimmer view does.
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
        } else {
            seekBar.setVisibility(View.GONE);
        }

        final ImageView colorCircle = (ImageView) deviceView.findViewById(R.id.colorCircle);
        //If the ZLL supports color or colortemp, show the color bubble, otherwise, hide it.
        if(zllSupportsColor() || zllSupportsColorTemp()) {
            // The layout's background for the circle must be a GradientDrawable, or this cast
            // throws.
            GradientDrawable colorCircleDrawable = (GradientDrawable) colorCircle.getBackground();
            colorCircleDrawable.setColor(getColor());
            colorCircle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Colour and temperature are read again at tap time, so attribute updates
                        // made after the view was built are shown in the dialog.
                        int color = getColor();
                        int colorTemp = getColorTemp();

                        createDialog(inflater, color, colorTemp, zllSupportsColor(), zllSupportsColorTemp());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            colorCircle.setVisibility(View.GONE);
        }

        return deviceView;
    }

    /**
     * Builds and shows the colour dialog. The picker and saturation bar are shown only if
     * showColor is true, and the temperature bar only if showColorTemp is true. The initial colour
     * and temperature are preset from the arguments. The positive button sends a single action,
     * chosen by which control the user worked last.
     */
    public void createDialog(final LayoutInflater inflater, int color, int colorTemp, boolean showColor, boolean showColorTemp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(inflater.getContext());
        View view = inflater.inflate(R.layout.dialog_zll_color, null);
        builder.setTitle(R.string.select_color);
        builder.setView(view);

        // A final holder that the anonymous listeners can all change. True means OK sends a colour
        // temperature, and false means it sends hue and saturation.
        final AtomicBoolean colorTempLastTouched = new AtomicBoolean(false);

        final ColorPicker picker = (ColorPicker) view.findViewById(R.id.colorPicker);
        final SaturationBar bar = (SaturationBar) view.findViewById(R.id.saturationbar);
        final SeekBar tempBar = (SeekBar) view.findViewById(R.id.tempBar);
        if(!showColor) {
            picker.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
            // With the picker hidden, only temperature can be chosen, so the mode starts as
            // temperature.
            colorTempLastTouched.set(true);
        }
        if(!showColorTemp) {
            tempBar.setVisibility(View.GONE);
        }
        picker.addSaturationBar(bar);
        picker.setColor(color);
        // The old centre keeps the device's current colour visible for comparison while the
        // picker's colour changes.
        picker.setOldCenterColor(color);

        // Maps temperatures 153–500 to progress 0–347.
        tempBar.setMax(CT_MAX - CT_MIN);
        Drawable ringDrawable = ContextCompat.getDrawable(inflater.getContext(), R.drawable.hue_zll_colortemp_range);
        tempBar.setProgressDrawable(ringDrawable);
        Drawable thumbFill = ContextCompat.getDrawable(inflater.getContext(), R.drawable.hue_zll_colortemp_thumb);
        Drawable thumbStroke = ContextCompat.getDrawable(inflater.getContext(), R.drawable.hue_zll_colortemp_thumb_stroke);
        Drawable[] layers = new Drawable[2];
        layers[0] = thumbStroke;
        layers[1] = thumbFill;
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setLayerInset(0, 0, 0, 0, 0);
        // Converts 8dp to pixels, rounding to nearest: density 2.0 gives 16.5, which truncates to
        // 16. The fill layer is inset by this amount so the stroke layer shows around it.
        int px = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density + 0.5f);
        layerDrawable.setLayerInset(1, px, px, px, px);
        tempBar.setThumb(layerDrawable);

        tempBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Position on the temperature bar as a percentage (0-100)
                int picktemp = progress * 100 / (CT_MAX - CT_MIN);
                int resultColor = Color.WHITE;
                ArgbEvaluator evaluator = new ArgbEvaluator();
                // Worked example: progress 347 gives picktemp 100 and fraction 1, which is exactly
                // 0xffffb21d. Progress 0 gives fraction 0, which is exactly 0xffb1c1ff. Progress
                // 173 gives 17300/347 = 49, which is just on the cool side of white. A picktemp of
                // exactly 50 leaves plain white.
                if(picktemp > 50) {
                    resultColor = (int) evaluator.evaluate((float) (picktemp-50)/50, Color.WHITE, 0xffffb21d);
                } else if (picktemp < 50) {
                    resultColor = (int) evaluator.evaluate((float) (picktemp)/50, 0xffb1c1ff, Color.WHITE);
                }

                // Moving the temperature bar also moves the picker, which does not count as a
                // touch on the picker.
                picker.setColor(resultColor);

                // The thumb is rebuilt with the fill tinted in SRC_ATOP mode, so only the fill's
                // opaque pixels take the preview colour and the stroke keeps its own colour.
                Drawable thumbFill = ContextCompat.getDrawable(inflater.getContext(), R.drawable.hue_zll_colortemp_thumb);
                Drawable thumbStroke = ContextCompat.getDrawable(inflater.getContext(), R.drawable.hue_zll_colortemp_thumb_stroke);
                thumbFill.setColorFilter(resultColor, PorterDuff.Mode.SRC_ATOP);
                Drawable[] layers = new Drawable[2];
                layers[0] = thumbStroke;
                layers[1] = thumbFill;

                LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                int px = (int) (8 * inflater.getContext().getResources().getDisplayMetrics().density + 0.5f);
                layerDrawable.setLayerInset(1, px, px, px, px);
                tempBar.setThumb(layerDrawable);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Starting a drag on the temperature bar switches OK to send "changeCtTo".
                colorTempLastTouched.set(true);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // This is set after the listener is attached, so the change runs onProgressChanged: the
        // thumb gets tinted, and the picker moves to the temperature colour while its old centre
        // keeps the original. If colorTemp equals CT_MIN, the progress is already 0 and the
        // callback does not run.
        tempBar.setProgress(colorTemp-CT_MIN);

        // Focus gained or lost on the bar, or a touch on it, selects temperature mode. Focus
        // changes on the picker or the saturation bar, or a touch on them, select hue/sat mode.
        tempBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                colorTempLastTouched.set(true);
            }
        });

        picker.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                colorTempLastTouched.set(false);
            }
        });

        bar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                colorTempLastTouched.set(false);
            }
        });

        picker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                colorTempLastTouched.set(false);
            }
        });

        bar.setOnSaturationChangedListener(new SaturationBar.OnSaturationChangedListener() {
            @Override
            public void onSaturationChanged(int saturation) {
                colorTempLastTouched.set(false);
            }
        });

        builder.setPositiveButton(R.string.set_color, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Temperature mode: sends progress + CT_MIN, so progress 100 sends ct 253.
                if(colorTempLastTouched.get()) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("deviceId", getID());
                        params.put("actionName", "changeCtTo");
                        int colorTemp = tempBar.getProgress() + CT_MIN;
                        params.put("ct", colorTemp);
                        deviceAction(params, inflater.getContext());
                    } catch (JSONException e) {
                        Log.w("ERROR", e.getMessage());
                    }
                } else {
                    JSONObject params = new JSONObject();
                    float[] hsv = new float[3];
                    // Hue/sat mode: the picked colour is split into HSV, and its hue is scaled
                    // back to the device's range. Pure red gives hue 0 and sat 100. The HSV value
                    // part is not sent, so brightness stays with the seek bar.
                    Color.colorToHSV(picker.getColor(), hsv);

                    try {
                        params.put("deviceId", getID());
                        params.put("actionName", "changeHueSatTo");
                        params.put("hue", hsv[0]/3.6f);
                        params.put("sat", hsv[1]*100);
                        deviceAction(params, inflater.getContext());
                    } catch (JSONException e) {
                        Log.w("ERROR", e.getMessage());
                    }
                }
            }
        });
        // Cancel sends nothing; the dialog closes and the device keeps its current colour.
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
