/*
 * Shows a time-of-day input device with its name and current time. Tapping the time opens a
 * 24-hour TimePickerDialog preset to the stored hour and minute, and picking a time sends it.
 * Minus and plus move the shown time by the configured step in minutes, clamp it to the config min
 * and max, and send it. timeToInt and intToTime convert between "HH:MM[:SS]" strings and seconds
 * since midnight. Every send uses actionName "changeInputTo".
 */
package kiwi.frosted.pimaticdroid.devices;

import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InputTimeDevice extends BaseDevice implements Device {
    public InputTimeDevice(JSONObject device) {
        super(device);
    }

    /**
     * Converts max or min to seconds, or returns 0 when absent. stepValue reads 0 as "no limit",
     * and a limit of "00:00" also converts to 0.
     */
    private int getLimit(boolean upper) throws JSONException {
        JSONObject config = mDevice.getJSONObject("config");
        if (upper && config.has("max"))
            return timeToInt(config.getString("max"));
        if (!upper && config.has("min"))
            return timeToInt(config.getString("min"));
        return 0;
    }

    /**
     * get step_size to increase value
     * @return  the step_size
     * @throws JSONException
     */
    private int getStepSize() throws JSONException {
        // The step is in minutes, since stepValue multiplies it by 60. Config wins over
        // configDefaults, and the fallback is 1 minute. A missing "configDefaults" throws.
        JSONObject config = mDevice.getJSONObject("config");
        JSONObject configDefaults = mDevice.getJSONObject("configDefaults");

        if (config.has("step"))
            return config.getInt("step");
        else if (configDefaults.has("step"))
            return configDefaults.getInt("step");
        return 1;
    }

    /**
     * Same lookup as the number input: the first "input" attribute, or "" when it is null or
     * missing.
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

    /**
     * get the hour of the current value
     * @return  hour of the day
     * @throws JSONException
     */
    public int getHour() throws JSONException {
        // Whole hours of the stored value in seconds, e.g. "07:30" gives 27000, then 7. An empty
        // value gives 0.
        return timeToInt(getValue()) / 3600;
    }

    /**
     * Remainder after whole hours, in minutes, e.g. 27000 % 3600 = 1800, then 30.
     */
    public int getMinute() throws JSONException {
        return (timeToInt(getValue()) % 3600) / 60;
    }

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View item = inflater.inflate(R.layout.device_view_inputtime, container, false);

        // Built once per view, with the hour and minute read at that moment. The final true
        // selects the 24-hour picker.
        final TimePickerDialog timePicker = new TimePickerDialog(context,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Picked hour and minute become seconds, e.g. 7:05 gives 25500, then
                        // "07:05". Only the send happens here; txtTime is not updated.
                        sendValue(context, intToTime(hourOfDay * 3600 + minute * 60));
                    }
                }, getHour(), getMinute(), true);

        TextView variableName = (TextView) item.findViewById(R.id.variableName);
        variableName.setText(getName());

        final TextView txtTime = (TextView) item.findViewById(R.id.txtVTime);
        txtTime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // A ClassCastException from show() is caught and logged, and the dialog does
                    // not appear.
                    timePicker.show();
                } catch (ClassCastException e) {
                    Log.e("TimeInputDevice", "Can't get fragment manager");
                }
            }
        });
        // Shows the stored string as it is, so it can have seconds or lack zero padding. stepValue
        // reparses whatever is displayed.
        txtTime.setText(getValue());

        final Button btnMinus = (Button) item.findViewById(R.id.btnMinus);
        final Button btnPlus = (Button) item.findViewById(R.id.btnPlus);

        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    stepValue(context, txtTime, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    stepValue(context, txtTime, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        return item;
    }

    /**
     * increase/decrease time and send data to server
     * @param context   app context
     * @param txtTime   textview which shows time
     * @param up    boolean to determine up/down
     * @throws JSONException
     */
    private void stepValue(Context context, TextView txtTime, boolean up) throws JSONException {
        // Works from the displayed text, not the stored attribute. For example, "23:50" with step
        // 15 gives 85800 + 900 = 86700, shown as "00:05" when no max is set. With max "23:55"
        // (86100), it is clamped to 86100 and shown as "23:55".
        int currentTime = timeToInt(txtTime.getText().toString());
        int upperBound = Integer.MAX_VALUE;
        int lowerBound = Integer.MIN_VALUE;

        // A nonzero limit replaces the int extreme on that side. A zero or missing limit leaves
        // that side open.
        if (getLimit(true) != 0)
            upperBound = getLimit(true);
        if (getLimit(false) != 0)
            lowerBound = getLimit(false);
        /* can't make it larger than max */
        if (up && currentTime < upperBound) {
            currentTime += getStepSize() * 60;
            if (currentTime > upperBound)
                currentTime = upperBound;
            txtTime.setText(intToTime(currentTime));
        }   /* can't make it smaller than min */
        else if (!up && currentTime > lowerBound) {
            // Going down past midnight with no min gives a negative total, which intToTime wraps,
            // e.g. -900 becomes "23:45".
            currentTime -= getStepSize() * 60;
            if (currentTime < lowerBound)
                currentTime = lowerBound;
            txtTime.setText(intToTime(currentTime));
        }

        /* send new value to server */
        sendValue(context, intToTime(currentTime));
    }

    /**
     * Builds {deviceId, actionName "changeInputTo", value} and hands it to deviceAction. A
     * JSONException is logged under "ERROR".
     */
    private void sendValue(Context context, String time)  {
        JSONObject data = new JSONObject();
        try {
            data.put("deviceId", getID());
            data.put("actionName", "changeInputTo");
            data.put("value", time);
            deviceAction(data, context);
        } catch (JSONException e) {
            Log.w("ERROR", e.getMessage());
        }
    }

    /**
     * Parses "HH:MM" or "HH:MM:SS" into seconds, e.g. "07:30:15" gives 25200 + 1800 + 15 = 27015.
     * "" gives 0. Text with no ':' throws ArrayIndexOutOfBoundsException at comp[1], and
     * non-digits throw NumberFormatException.
     */
    private int timeToInt(String time) {
        if (time.equals(""))
            return 0;
        String[] comp = time.split(":");

        int timeAsInt = 0;
        timeAsInt += Integer.parseInt(comp[0]) * 3600;
        timeAsInt += Integer.parseInt(comp[1]) * 60;
        if (comp.length > 2)
            timeAsInt += Integer.parseInt(comp[2]);

        return timeAsInt;
    }

    /**
     * Wraps at 24 hours, e.g. 87000 becomes 600 and "00:10", and -900 becomes "23:45".
     */
    private String intToTime(int time) {
        // Adding a full day before the second modulo turns negative remainders positive.
        time = (time % (24 * 3600) + 24 * 3600) % (24 * 3600);
        int hour = time / 3600;
        time %= 3600;
        int minutes = time / 60;
        time %= 60;
        int seconds = time;
        // Hours and minutes are always padded to two digits. Seconds appear only when nonzero:
        // 27000 gives "07:30", and 27015 gives "07:30:15".
        String timeStr = "";

        if(hour < 10)
            timeStr += "0";
        timeStr += hour + ":";

        if(minutes < 10)
            timeStr += "0";
        timeStr += minutes;

        if(seconds > 0) {
            timeStr += ":";

            if (seconds < 10)
                timeStr += "0";
            timeStr += seconds;
        }
        return timeStr;
    }


}
