/*
 * Defines the contract every device wrapper meets: identity getters, an in-place attribute update,
 * access to the backing JSON, and a method that builds its Android view.
 */
package kiwi.frosted.pimaticdroid.devices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

public interface Device {
    String getName() throws JSONException;
    String getID() throws JSONException;
    String getTemplate() throws JSONException;
    void updateAttribute(String attributeName, Object value) throws JSONException;
    JSONObject getJSON();
    /**
     * Implementations inflate their own layout into the given parent without attaching it; the
     * caller adds the returned view.
     */
    View getDeviceView(final Context context, LayoutInflater inflater, ViewGroup viewGroup) throws JSONException;
}
