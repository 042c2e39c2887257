/*
 * Wraps one page's JSON: the constructor copies the device IDs in page order, and name and ID are
 * read from the JSON when asked, or null if they cannot be read. getDeviceGroups asks the server
 * which group each device belongs to, collects the devices into groups by group ID and names each
 * group from the server's group JSON. It then sorts the groups by their order in the server's
 * group list.
 */
package kiwi.frosted.pimaticdroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kiwi.frosted.pimaticdroid.devices.Device;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a page in pimatic with all devices in it
 */
class Page {
    private JSONObject mPage;
    /**
     * Filled in the order of the page's "devices" array.
     */
    private String[] deviceIDs;

    Page(JSONObject page) {
        mPage = page;
        JSONArray devices;

        try {
            devices = mPage.getJSONArray("devices");

            // If an entry lacks "deviceId", the loop stops at the exception and the remaining
            // slots stay null.
            deviceIDs = new String[devices.length()];

            for (int index = 0; index < devices.length(); index++) {
                deviceIDs[index] = devices.getJSONObject(index).getString("deviceId");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        try {
            return mPage.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getID() {
        try {
            return mPage.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private int getDeviceCount() {
        return deviceIDs.length;
    }

    /**
     * Returns a list of all devices that are in this page, sorted by the devices groups
     * The devices groups are also sorted in the same order that they appear on the groups
     * pseudo-page in pimatic
     * @param server the PimaticServer instance
     * @return ArrayList of DeviceGroups
     */
    ArrayList<DeviceGroup> getDeviceGroups(final PimaticServer server) {
        // Groups are collected in order of first appearance, then sorted below.
        ArrayList<DeviceGroup> deviceGroups = new ArrayList<>();

        for (int i = 0; i < getDeviceCount(); i++) {
            String deviceID = deviceIDs[i];
            String groupID = server.getGroupByDeviceID(deviceID);
            Device device = server.getDeviceByID(deviceID);
            String groupName;

            // Devices without a group are collected under the ID "unknown".
            if (groupID == null) groupID = "unknown";

            if ((server.getGroupByID(groupID)) != null) {
                try {
                    // The server returns the group as JSON text; if it cannot be parsed or has no
                    // name, the group ID is used as the name.
                    JSONObject group = new JSONObject(server.getGroupByID(groupID));
                    groupName = group.getString("name");
                } catch (Exception e) {
                    e.printStackTrace();
                    groupName = groupID;
                }
            } else {
                groupName = groupID;
            }

            // Serves as a lookup key, because equals compares only groupId.
            DeviceGroup newGroup = new DeviceGroup(groupID, groupName);

            if (deviceGroups.contains(newGroup)) {
                // Example: devices a in g1, b in g2 and c in g1 give [g1: a, c] and [g2: b].
                deviceGroups.get(deviceGroups.indexOf(newGroup)).addDevice(device);
            } else {
                // addDevice skips devices the server does not know, so a group can be added with
                // an empty device list.
                newGroup.addDevice(device);
                deviceGroups.add(newGroup);
            }
        }

        Collections.sort(deviceGroups, new Comparator<DeviceGroup>() {
            @Override
            public int compare(DeviceGroup o1, DeviceGroup o2) {
                // Walks the server's groups in order, and whichever of the two IDs is found first
                // sorts earlier. Example: with the order [g2, g1], g2 comes before g1. A group not
                // in the list, such as "unknown", sorts after any listed group.
                for (int i = 0; i < server.mGroups.length(); i++) {
                    try {
                        String id = server.mGroups.getJSONObject(i).getString("id");

                        if (id.equals(o1.groupId)) return -1;
                        if (id.equals(o2.groupId)) return 1;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                return 0;
            }
        });


        return deviceGroups;
    }

    /**
     * Helper class DeviceGroup
     * This class describes a group of at least one device in this page
     */
    class DeviceGroup {
        String groupName;
        String groupId;
        ArrayList<String> devices;

        DeviceGroup(String id, String name) {
            groupId = id;
            groupName = name;
            devices = new ArrayList<>();
        }

        void addDevice(Device device) {
            if (device != null) {
                try {
                    devices.add(device.getID());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean equals(Object other) {
            // Two groups are equal when their IDs match, whatever their names or devices.
            return other != null && other instanceof DeviceGroup &&
                    this.groupId.equals(((DeviceGroup) other).groupId);
        }
    }
}
