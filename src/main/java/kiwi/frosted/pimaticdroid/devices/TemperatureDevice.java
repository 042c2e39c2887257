/*
 * Shows a sensor device's attributes as multi-line text. getVariables joins one line per attribute
 * and skips "lowBattery". tryRoundedValue rounds numeric values to a per-device, per-attribute
 * number of decimals kept in the default shared preferences.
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

public class TemperatureDevice extends BaseDevice implements Device {

    public TemperatureDevice(JSONObject device) {
        super(device);
    }

    public String getVariables(Context context) throws JSONException {
		String temperature = "";

		for (int i=0; i<mAttributes.length(); i++) {
            JSONObject itemJSON = mAttributes.getJSONObject(i);

			String name = itemJSON.getString("name");
			if (name.equals("lowBattery")) continue;

			String acronym = "";
			String unit = "";

			try {
				acronym = itemJSON.getString("acronym") + ": ";
			} catch (JSONException ignored) {}

			try {
				unit = itemJSON.getString("unit");
			} catch (JSONException ignored) {}

			// The newline is added only once some text exists, so the result never starts with a
			// line break, even when the first attribute is skipped.
			String next = temperature.isEmpty() ? "" : "\n";

			// Example: a "temperature" attribute with acronym "T", value "21.456" and unit "°C"
			// becomes "T: 21.46°C" at the default two decimals. A missing value key throws out of
			// getVariables.
			String value = itemJSON.getString("value");
			String roundedValue = tryRoundedValue(context, name, value);

			temperature += next + acronym + roundedValue + unit;
		}

		return temperature;
    }

	public String tryRoundedValue(Context context, String name, String value) {
		try {
			BigDecimal original = new BigDecimal(value);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The key is the device ID, the attribute name and ".custom-rounding", with "2" when
			// unset. A stored non-integer makes parseInt throw, and the value comes back
			// unrounded.
			String roundingSetting = prefs.getString(getID() + "." + name + ".custom-rounding", "2");
			BigDecimal rounded = original.setScale(Integer.parseInt(roundingSetting), RoundingMode.HALF_UP);
			// stripTrailingZeros drops the padding from setScale, so "20" stays "20" rather than
			// "20.00". toPlainString keeps the result out of exponent form.
			return rounded.stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
        View rootView = inflater.inflate(R.layout.device_view_temperature, container, false);

        TextView deviceName = (TextView)rootView.findViewById(R.id.tempName);
        TextView deviceTempString = (TextView)rootView.findViewById(R.id.tempString);

		deviceName.setText(getName());
		deviceTempString.setText(getVariables(context));

        return rootView;
    }
}
