/*
 * Shows a timer device's elapsed time as HH:MM:SS, with a start/stop button and a reset button
 * that each send an action with the device ID. The start/stop icon reflects the "running"
 * attribute when the view is built. Its click handler reads that attribute again to choose between
 * "stopTimer" and "startTimer".
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Locale;

import kiwi.frosted.pimaticdroid.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerDevice extends BaseDevice implements Device {

	public TimerDevice(JSONObject device) {
		super(device);
	}

	/**
	 * Reads the first "time" attribute as whole seconds. A JSON null or a missing attribute gives
	 * 0.
	 */
	private int getElapsedTime() throws JSONException {
		int elapsedTime = 0;

		for (int i=0; i<mAttributes.length(); i++) {
			JSONObject itemJSON = mAttributes.getJSONObject(i);

			String name = itemJSON.getString("name");
			if (name.equals("time")) {
				if (!itemJSON.isNull("value")) elapsedTime = itemJSON.getInt("value");
				break;
			}
		}

		return elapsedTime;
	}

	/**
	 * Example: 3725 seconds gives 1 hour, (3725 % 3600) / 60 = 2 minutes and 3725 % 60 = 5
	 * seconds, shown as "01:02:05". Hours are not wrapped at 24, and Locale.US keeps the digits
	 * ASCII.
	 */
	private String getFormattedTime() throws JSONException {
		int elapsedTime = getElapsedTime();
		int hours = elapsedTime / (60*60);
		int minutes = (elapsedTime % (60*60)) / 60;
		int seconds = elapsedTime % 60;
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Stops at the first "running" attribute. A null value or no such attribute counts as not
	 * running.
	 */
	private boolean isRunning() throws JSONException {
		for (int i=0; i<mAttributes.length(); i++) {
			JSONObject itemJSON = mAttributes.getJSONObject(i);

			String name = itemJSON.getString("name");
			if (name.equals("running")) {
				if (!itemJSON.isNull("value")) return itemJSON.getBoolean("value");
				break;
			}
		}
		return false;
	}

	public View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup container) throws JSONException {
		View rootView = inflater.inflate(R.layout.device_view_timer, container, false);

		TextView deviceName = (TextView)rootView.findViewById(R.id.timerName);
		TextView deviceTime = (TextView)rootView.findViewById(R.id.timerTime);
		// The layout's btnLower and btnIncrease buttons act as play/pause and reset here.
		ImageButton playPause = (ImageButton)rootView.findViewById(R.id.btnLower);
		ImageButton reset = (ImageButton)rootView.findViewById(R.id.btnIncrease);

		if (isRunning()) {
			playPause.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_stop_black_24dp));
		} else {
			playPause.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_play_arrow_black_24dp));
		}

		playPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					// The choice is made at click time, so the action follows the current
					// attribute even when the icon still shows the earlier state.
					if (isRunning()) {
						json.put("actionName", "stopTimer");
					} else {
						json.put("actionName", "startTimer");
					}
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

		reset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject json = new JSONObject();
				try {
					json.put("deviceId", getID());
					json.put("actionName", "resetTimer");
					deviceAction(json, context);
				} catch (JSONException e) {
					Log.w("ERROR", e.getMessage());
				}
			}
		});

		deviceName.setText(getName());
		deviceTime.setText(getFormattedTime());

		return rootView;
	}
}
