/*
 * Holds the app's in-memory copy of the server's devices, pages and groups, filled from JSON
 * arrays and read by index or ID. setDevices keeps the raw array for the ID and name lists and
 * also builds a DeviceRow of Device objects, which attribute updates and device lookups go
 * through. Pages are wrapped as Page objects, while groups stay raw JSON and are searched
 * linearly. The page getters can skip pages whose IDs are in a hidden list the caller supplies,
 * and one shared instance comes from getInstance.
 */
package kiwi.frosted.pimaticdroid;

import java.util.ArrayList;

import kiwi.frosted.pimaticdroid.devices.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PimaticServer {
    /**
     * Shared instance, created lazily on the first getInstance call and reused after that.
     */
    private static PimaticServer mInstance;
    private JSONArray mDevices;
    private DeviceRow mDeviceRow;
    private ArrayList<Page> mPages = new ArrayList<>();
    JSONArray mGroups;

    /**
     * Starts with empty arrays and an empty DeviceRow, so the list and lookup methods work before
     * any server data has arrived.
     */
    public PimaticServer() {
        try {
            mDevices = new JSONArray("[]");
            mGroups = new JSONArray("[]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mDeviceRow = new DeviceRow();
    }

    /**
     * Replaces the previous device set entirely: a fresh DeviceRow is built rather than merged
     * into, and entries that are not JSON objects are logged and left out of it.
     */
    public void setDevices(JSONArray devices) {
        mDeviceRow = new DeviceRow();
        mDevices = devices;
        for (int i = 0; i < devices.length(); i++) {
            try {
                mDeviceRow.addDevice(devices.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the page list from scratch; entries that fail to read are skipped, so the indices
     * of later pages shift down.
     */
    void setPages(JSONArray pages) {
        mPages = new ArrayList<>();
        for (int i = 0; i < pages.length(); i++) {
            try {
                mPages.add(new Page(pages.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    void setGroups(JSONArray groups) {
        mGroups = groups;
    }

    /**
     * Expects a JSON string with deviceId, attributeName and value, and passes value through as
     * whatever JSON type it holds. Malformed text or a missing key only prints a stack trace, and
     * nothing changes.
     */
    void updateDeviceAttribute(String update) {
        try {
            JSONObject updateObject = new JSONObject(update);
            mDeviceRow.updateDeviceAttribute(updateObject.getString("deviceId"), updateObject.getString("attributeName"), updateObject.get("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Device getDevice(int i) {
        return mDeviceRow.getDevice(i);
    }

    public Device getDeviceByID(String ID) {
        return mDeviceRow.getDeviceById(ID);
    }

    /**
     * Reads IDs from the raw array kept by setDevices, in server order; entries without an id are
     * skipped.
     */
    ArrayList<String> getDeviceIDList() {
        ArrayList<String> devices = new ArrayList<>();
        for (int i = 0; i < mDevices.length(); i++) {
            try {
                devices.add(mDevices.getJSONObject(i).getString("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }

    ArrayList<String> getDeviceNameList() {
        ArrayList<String> devices = new ArrayList<>();
        for (int i = 0; i < mDevices.length(); i++) {
            try {
                devices.add(mDevices.getJSONObject(i).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return devices;
    }

    ArrayList<String> getPageIds() {
        ArrayList<String> pages = new ArrayList<>();
        for (int i = 0; i < getPageCount(); i++) {
            pages.add(getPage(i).getID());
        }
        return pages;
    }

    Page getPage(int i) {
        return mPages.get(i);
    }

    /**
     * Returns the i-th visible page, counting only pages not in hiddenPages, or null if there are
     * fewer visible pages. The first loop moves i past each hidden page that comes before it, and
     * because its bound grows with i, newly reached pages are checked too. Example: pages A,B,C,D
     * with B hidden and i=2; B raises i to 3, then the scan from index 3 returns D, the third
     * visible page.
     */
    Page getPage(int i, ArrayList<String> hiddenPages) {
        for (int j = 0; j < i; j++) {
            if (hiddenPages.contains(mPages.get(j).getID())) i++;
        }
        for (int j = i; j < mPages.size(); j++) {
            Page page = mPages.get(j);
            if (!hiddenPages.contains(page.getID())) return page;
        }
        return null;
    }

    Page getPageByID(String ID) {
        for (int i = 0; i < mPages.size(); i++) {
            Page page = mPages.get(i);
            if (page.getID().equals(ID)) return page;
        }
        return null;
    }

    private String getGroup(int i) {
        try {
            return mGroups.getJSONObject(i).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the whole matching group as a JSON string, or null when no group has that id.
     */
    String getGroupByID(String ID) {
        for (int i = 0; i < mGroups.length(); i++) {
            try {
                if (mGroups.getJSONObject(i).getString("id").equals(ID)) {
                    return getGroup(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the id of the first group whose devices array lists the device, or null; groups
     * without an id or a devices array are passed over silently.
     */
    String getGroupByDeviceID(String ID) {
        for (int i = 0; i < mGroups.length(); i++) {
            try {
                JSONObject group = mGroups.getJSONObject(i);
                String id = group.getString("id");
                JSONArray devices = group.getJSONArray("devices");
                for (int j = 0; j < devices.length(); j++) {
                    if (devices.getString(j).equals(ID)) return id;
                }
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    int getPageCount() {
        return mPages.size();
    }

    /**
     * Counts the pages not in hiddenPages, so it pairs with getPage(int, ArrayList) when looping
     * over visible pages.
     */
    int getPageCount(ArrayList<String> hiddenPages) {
        int count = 0;
        for (int i = 0; i < mPages.size(); i++) {
            if (!hiddenPages.contains(mPages.get(i).getID())) {
                count++;
            }
        }
        return count;
    }

    public static PimaticServer getInstance() {
        if (mInstance == null) {
            mInstance = new PimaticServer();
        }
        return mInstance;
    }
}
