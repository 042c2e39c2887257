/*
 * Shows an input device as a row with its name and an editable value, taken from the "input"
 * attribute. Pressing Done on the keyboard sends the typed text. For devices whose config type is
 * "number", minus and plus buttons step the value by the configured step, keep it within the
 * config min and max, and send it. Other types hide the buttons. Every send goes through
 * deviceAction with actionName "changeInputTo".
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InputDevice extends BaseDevice implements Device {
    public InputDevice(JSONObject device) {
        super(device);
    }

    /**
     * True only when config.type is exactly "number". A missing config or type throws
     * JSONException.
     */
    private boolean isNumber() throws JSONException {
        String type = mDevice.getJSONObject("config").getString("type");
        if (type.equals("number"))
            return true;
        return false;
    }

    /**
     * Returns the raw max or min string, or null when the key is absent. stepValue parses it with
     * Integer.parseInt, so a limit such as "2.5" throws NumberFormatException there.
     */
    private String getLimit(boolean upper) throws JSONException {
        JSONObject config = mDevice.getJSONObject("config");
        if (upper && config.has("max"))
            return config.getString("max");
        if (!upper && config.has("min"))
            return config.getString("min");
        return null;
    }

    /**
     * get step_size to increase value
     * @return  the step_size
     * @throws JSONException
     */
    private int getStepSize() throws JSONException {
        // Both objects are read before any check, so a missing "configDefaults" throws even when
        // config has its own step. The order of preference is config step, then the default step,
        // then 1.
        JSONObject config = mDevice.getJSONObject("config");
        JSONObject configDefaults = mDevice.getJSONObject("configDefaults");

        if (config.has("step"))
            return config.getInt("step");
        else if (configDefaults.has("step"))
            return configDefaults.getInt("step");
        return 1;
    }

    /**
     * Finds the first attribute named "input". A JSON null value or no such attribute gives "", so
     * the field starts empty.
     */
    public String getValue()  throws JSONException {
        for(int i = 0; i < mAttributes.length(); i++) {
            if (mAttributes.getJSONObject(i).getString("name").equals("input")) {
                if (mAttributes.getJSONObject(i).isNull("value"))
                    return "";
                else
                    return mAttributes.getJSONObject(i).getString("value");
            }
        }
        return "";
    }

    public View getDeviceView(final Context context, final LayoutInflater inflater, ViewGroup container) throws JSONException {
        View item = inflater.inflate(R.layout.device_view_input, container, false);

        TextView variableName = (TextView) item.findViewById(R.id.variableName);
        variableName.setText(getName());

        final EditText editTxtInput = (EditText) item.findViewById(R.id.editTxtInput);
        editTxtInput.setText(getValue());
        // Numeric types get a signed integer keyboard. Other types keep the input type set by the
        // layout.
        if (isNumber())
            editTxtInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);

        editTxtInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only IME_ACTION_DONE sends. Returning true consumes every editor action, Done or
                // not.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The typed text is sent as it stands. No min, max or number check applies on
                    // this path.
                    sendValue(context, v.getText().toString());
                }
                return true;
            }
        });

        final Button btnMinus = (Button) item.findViewById(R.id.btnMinus);
        final Button btnPlus = (Button) item.findViewById(R.id.btnPlus);

        // Buttons are wired only for numeric types, so stepValue's Integer.parseInt calls only run
        // for those.
        if (isNumber()) {
            btnMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        stepValue(context, editTxtInput, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            btnPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        stepValue(context, editTxtInput, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            btnMinus.setVisibility(View.GONE);
            btnPlus.setVisibility(View.GONE);
        }

        return item;
    }

    /**
     * Steps the displayed value by one step and clamps it to the limits. For example, 8 with step
     * 5 and max 10 gives 13, then 10; 3 with step 5 and min 0 gives -2, then 0. The value is sent
     * even when it already sat at the bound, so the same number goes out again.
     */
    private void stepValue(Context context, EditText editTxtInput, boolean up) throws JSONException {
        // Empty text counts as 0, as for an unset value; other non-integer text throws
        // NumberFormatException here.
        String text = editTxtInput.getText().toString();
        int currentValue = text.isEmpty() ? 0 : Integer.parseInt(text);
        int upperBound = Integer.MAX_VALUE;
        int lowerBound = Integer.MIN_VALUE;

        // getLimit is called once to test and again to parse. An absent limit leaves the int
        // extreme, so that side has no bound.
        if (getLimit(true) != null)
            upperBound = Integer.parseInt(getLimit(true));
        if (getLimit(false) != null)
            lowerBound = Integer.parseInt(getLimit(false));
        /* can't make it larger than max */
        if (up && currentValue < upperBound) {
            currentValue += getStepSize();
            if (currentValue > upperBound)
                currentValue = upperBound;
            // The field is updated before sending, so the next press steps from the new value.
            editTxtInput.setText(currentValue + "");
        }   /* can't make it smaller than min */
        else if (!up && currentValue > lowerBound) {
            currentValue -= getStepSize();
            if (currentValue < lowerBound)
                currentValue = lowerBound;
            editTxtInput.setText(currentValue + "");
        }

        /* send new value to server */
        sendValue(context, currentValue + "");
    }

    /**
     * Builds {deviceId, actionName "changeInputTo", value} and passes it to deviceAction with the
     * given context. A JSONException is logged under the tag "ERROR".
     */
    private void sendValue(Context context, String value)  {
        JSONObject data = new JSONObject();
        try {
            data.put("deviceId", getID());
            data.put("actionName", "changeInputTo");
            data.put("value", value);
            deviceAction(data, context);
        } catch (JSONException e) {
            Log.w("ERROR", e.getMessage());
        }
    }
}
