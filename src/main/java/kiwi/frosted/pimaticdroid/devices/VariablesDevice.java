/*
 * Shows every attribute of a device, one text line each. getVariables builds each line from an
 * optional acronym, the value rounded by tryRoundedValue and an optional unit. Values with unit
 * "B" are rewritten into a size with a decimal prefix by humanReadableByteCount.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VariablesDevice extends BaseDevice implements Device {

    public VariablesDevice(JSONObject device) {
        super(device);
    }

    private String getVariables(Context context) throws JSONException {
        String variables = "";

        for (int i=0; i<mAttributes.length(); i++) {
            JSONObject itemJSON = mAttributes.getJSONObject(i);

            String acronym = "";
            String unit = "";

            try {
                acronym = itemJSON.getString("acronym");
	            // A JSON null acronym reads back as the text "null", so it is treated like a
	            // missing one and no prefix is shown.
	            if (!acronym.equals("null")) acronym += ": ";
	            else acronym = "";
            } catch (JSONException ignored) {}

            try {
                unit = itemJSON.getString("unit");
            } catch (JSONException ignored) {}

            // Uses the index rather than the text so far, so every attribute after the first
            // starts on a new line.
            String next = i == 0 ? "" : "\n";

	        String name = itemJSON.getString("name");
	        String value = itemJSON.getString("value");

	        value = tryRoundedValue(context, name, value);

            // A null value stays "null". Otherwise, "1500" becomes "1.5 k", which shows as "1.5
            // kB" once the unit is appended.
            if (unit.equals("B") && !value.equals("null")) {
                value = humanReadableByteCount(Long.parseLong(value), true);
            }

            variables += next + acronym + value + unit;
        }

        return variables;
    }

	/**
	 * Rounds half-up to the decimals stored under "<id>.<name>.custom-rounding" in the default
	 * shared preferences, or two when unset, then strips trailing zeros. Non-numeric text such as
	 * "null" comes back unchanged.
	 */
	public String tryRoundedValue(Context context, String name, String value) {
		try {
			BigDecimal original = new BigDecimal(value);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String roundingSetting = prefs.getString(getID() + "." + name + ".custom-rounding", "2");
			BigDecimal rounded = original.setScale(Integer.parseInt(roundingSetting), RoundingMode.HALF_UP);
			return rounded.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

    public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_variables, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.variableName);
        TextView deviceString = (TextView)rootView.findViewById(R.id.variableValue);

        deviceName.setText(getName());
        deviceString.setText(getVariables(context));

        return rootView;
    }

    /**
     * With si true the base is 1000. Counts below the base return with a trailing space, so the
     * appended unit reads "512 B". Otherwise exp is the whole-number logarithm, which picks the
     * prefix and divisor; for example, 2500000 gives exp 2 and "2.5 M".
     */
    private static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " ";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %s", bytes / Math.pow(unit, exp), pre);
    }
}
