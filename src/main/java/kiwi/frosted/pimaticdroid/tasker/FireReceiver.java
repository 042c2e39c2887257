/*
 * Handles the plug-in's fire broadcast: it scrubs the incoming intent, starts the background
 * service, takes the shared server and socket instances, and then reads the JSON saved in the
 * plug-in bundle. The JSON's triggerType picks the path: "variable" looks up a device attribute
 * and hands its value back as a host variable in the ordered broadcast's result extras, while
 * "deviceAction" sends an action through the socket. onReceive must run first, because the later
 * methods read the intent, server and socket fields it sets.
 */
package kiwi.frosted.pimaticdroid.tasker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import kiwi.frosted.pimaticdroid.Global;
import kiwi.frosted.pimaticdroid.PimaticServer;
import kiwi.frosted.pimaticdroid.PimaticService;
import kiwi.frosted.pimaticdroid.SocketConnection;
import kiwi.frosted.pimaticdroid.tasker.bundle.BundleScrubber;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FireReceiver extends BroadcastReceiver
{

    /**
     * Hold the last attribute value and unit found by triggerVariable; each call resets both to
     * empty before searching.
     */
    @SuppressWarnings("FieldCanBeLocal")
    String valueText, suffixText;
    private Intent mIntent;
    private PimaticServer mServer;
    private SocketConnection mSocket;

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        mIntent = intent;

        /*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent.
		 */
        BundleScrubber.scrub(mIntent);

        Global.startService(context, new Intent(context, PimaticService.class));

        mServer = PimaticServer.getInstance();
        mSocket = SocketConnection.getInstance(context);
        onConnect();
	}

    public void onConnect()
    {

        // The saved setting sits under the Locale bundle extra; if it is null, isBundleValid fails
        // and nothing happens.
        final Bundle bundle = mIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        /*
		 * Every input should be validated. A malicious third-party app could send a malformed Intent.
		 */
        BundleScrubber.scrub(bundle);
        if (PluginBundleManager.isBundleValid(bundle))
        {
            try
            {
                final String data = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_DATA);
                parseData(data);
            }
            catch (JSONException e)
            {
                // Malformed JSON, a missing key or an unknown device all end here, so the fire is
                // dropped with only a stack trace.
                e.printStackTrace();
            }

        }

    }

    public void parseData(String data) throws JSONException
    {
        JSONObject json = new JSONObject(data);
        // Any other triggerType value is ignored; a missing triggerType throws and is caught in
        // onConnect.
        if (json.getString("triggerType").equals("variable"))
        {
            triggerVariable(json);
        }
        else if (json.getString("triggerType").equals("deviceAction"))
        {
            triggerDeviceAction(json);
        }

    }

    public void triggerVariable(JSONObject json) throws JSONException
    {
        String deviceID, attributeName, variableName;
        boolean includeSuffix;

        deviceID = json.getString("deviceID");
        attributeName = json.getString("attributeName");
        includeSuffix = json.getBoolean("includeSuffix");
        variableName = json.getString("variableName");

        mServer = PimaticServer.getInstance();
        JSONArray attributes;
        if (mServer.getDeviceByID(deviceID) != null)///TODO: Übersetzen
        {
            attributes = mServer.getDeviceByID(deviceID).getJSON().getJSONArray("attributes");
        } else
        {
            // Thrown as a JSONException so that onConnect's single catch also covers an unknown
            // device.
            throw new JSONException("Device not found");
        }

        // An attribute that is not found gives an empty value, one without a unit no suffix.
        this.valueText = "";
        this.suffixText = "";
        attributeLoop:
        for (int i = 0; i < attributes.length(); i++)
        {
            JSONObject o = attributes.getJSONObject(i);
            if (o.getString("name").equals(attributeName))
            {
                // get().toString() turns any value type into text. For example, the number 21.5
                // becomes "21.5"; with unit "°C" and includeSuffix set, the returned value is
                // "21.5°C", and without the suffix it is "21.5".
                this.valueText = o.get("value").toString();
                try
                {
                    this.suffixText = o.getString("unit");
                } catch (JSONException e)
                {
                    // the attribute has no unit
                }
                // Stops at the first attribute with the name, so a later attribute of the same
                // name is ignored.
                break attributeLoop;
            }
        }
        String value = this.valueText;
        if (includeSuffix)
        {
            value += this.suffixText;
        }

        // The result code and extras only reach the sender of an ordered broadcast, so other
        // broadcasts get no variable back.
        if (isOrderedBroadcast())
        {
            setResultCode(Activity.RESULT_OK);
            if (TaskerPlugin.Setting.hostSupportsVariableReturn(mIntent.getExtras()))
            {
                Bundle vars = new Bundle();
                // The variable name comes from the saved JSON; the value is added to the result
                // extras only when the host's extras show support for returned variables.
                vars.putString(variableName, value);
                Bundle resultExtras = getResultExtras(true);
                TaskerPlugin.addVariableBundle(resultExtras, vars);
            }

        }

    }

    public void triggerDeviceAction(JSONObject json) throws JSONException
    {
        // The parameters object is extended in place with the device id and action name before it
        // is passed to the socket; any keys of those names already in it are overwritten.
        JSONObject data = json.getJSONObject("parameters");
        data.put("deviceId", json.getString("deviceID"));
        data.put("actionName", json.getString("actionName"));
        mSocket.deviceAction(data);
    }

}
