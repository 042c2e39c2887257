/*
 * Feeds a page's device groups to a sectioned RecyclerView: one section per group, a header, and
 * one card per shown device. Both item counts and binding go through shownDevices, which filters a
 * group's device IDs against the server and the hide preferences on every call. Binding records
 * which device sits at which adapter position in mDeviceIds, so updateDevice can refresh cards by
 * device ID and getSelectedDevices can map selected positions back to IDs. Long-pressing a card
 * toggles its position in selectedItems, recolours it and notifies the hosting fragment, which
 * must implement OnSelectionChangeListener or the cast throws.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import java.util.ArrayList;

import kiwi.frosted.pimaticdroid.devices.BaseDevice;
import kiwi.frosted.pimaticdroid.devices.Device;

import org.json.JSONException;

/**
 * Device view adapter
 */
class DeviceAdapter extends SectionedRecyclerViewAdapter<DeviceAdapter.ViewHolder> {

    private ArrayList<Page.DeviceGroup> mDeviceGroups;
    private Context mContext;
    private Fragment mFragment;
    PimaticServer mServer;
    private SharedPreferences mPrefs;
    /**
     * Selection is keyed by adapter position, not by device ID.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * Maps adapter position to device ID; filled only as items are bound.
     */
    private SparseArray<String> mDeviceIds = new SparseArray<>();

    DeviceAdapter(Context c, Fragment f, PimaticServer svr, ArrayList<Page.DeviceGroup> dg) {
        this.mContext = c;
        this.mServer = svr;
        this.mDeviceGroups = dg;
        this.mFragment = f;
        // This named preferences file holds the group_headers flag, while hide flags come from the
        // default preferences in shownDevices.
        this.mPrefs = c.getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", Context.MODE_PRIVATE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view;
        // Every type other than the header gets a device container.
        if (type != VIEW_TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.device_container, parent, false);
        } else {
            // When group headers are off, the header slot inflates an empty layout, which has no
            // title view, so headerTitle stays null and onBindHeaderViewHolder checks for it.
            boolean headers = mPrefs.getBoolean("group_headers", true);
            view = LayoutInflater.from(parent.getContext())
                    .inflate(headers ? R.layout.device_view_header : R.layout.empty, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public int getSectionCount() {
        return mDeviceGroups.size();
    }

    @Override
    public int getItemCount(int section) {
        return shownDevices(section).size();
    }

    /**
     * Only devices that the server knows, that are not hidden, and that are not the BaseDevice
     * fallback. The relative position in onBindViewHolder indexes this list.
     */
    private ArrayList<String> shownDevices(int section) {
        ArrayList<String> shown = new ArrayList<>();
        ArrayList<String> devices = mDeviceGroups.get(section).devices;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        for (String s : devices) {
            Device device = mServer.getDeviceByID(s);
            // The getClass comparison drops only exact BaseDevice instances; subclasses pass, and
            // the hide flag and null check are applied first.
            if (!prefs.getBoolean(s + ".hide-device", false) && device != null && device.getClass() != BaseDevice.class)
                shown.add(s);
        }
        return shown;
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int section) {
        String title = mDeviceGroups.get(section).groupName;
        // A group named "unknown" gets the localized label instead.
        if (title.equals("unknown"))
            title = mContext.getResources().getString(R.string.group_unknown);

        if (holder.headerTitle != null)
            holder.headerTitle.setText(title);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int section, final int relative, final int absolute) {
        // Holders are reused, so the previous card is removed before the new one is added.
        holder.layout.removeAllViews();

        String deviceId = shownDevices(section).get(relative);
        final Device device = mServer.getDeviceByID(deviceId);
        if (device == null) return;

        // For section 1 and absolute 3 this gives 5; that value keys both the selection and the ID
        // map and is what notifyItemChanged later receives.
        final int adapterPosition = section + absolute + 1;

        try {
            mDeviceIds.put(adapterPosition, device.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        try {
            View v = device.getDeviceView(mContext, layoutInflater, null);
            // A rebind redraws a selected card in the selected colour; the card's first child is
            // expected to be a RelativeLayout.
            if (selectedItems.get(adapterPosition, false)) {
                CardView cardView = v.findViewById(R.id.deviceCard);
                if (cardView != null) {
                    RelativeLayout layout = (RelativeLayout) cardView.getChildAt(0);
                    layout.setBackgroundColor(mContext.getResources().getColor(R.color.color_selected));
                }
            }
            holder.layout.addView(v, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int colour = ContextCompat.getColor(mContext, R.color.cardview_background);
                // toggleSelection returns true when the item is now selected, turning the colour
                // from the card background to the selected colour.
                if (toggleSelection(adapterPosition)) {
                    colour = ContextCompat.getColor(mContext, R.color.color_selected);
                }

                CardView cardView = view.findViewById(R.id.deviceCard);
                if (cardView != null) {
                    RelativeLayout layout = (RelativeLayout) cardView.getChildAt(0);
                    layout.setBackgroundColor(colour);
                }
                return true;
            }
        });
    }

    void updateDevice(String deviceID) {

        for (int i = 0; i < mDeviceIds.size(); i++) {
            int keyAt = mDeviceIds.keyAt(i);
            // Every position holding this ID is refreshed, so a device shown twice updates in both
            // places.
            if (mDeviceIds.get(keyAt).equals(deviceID))
                notifyItemChanged(keyAt);
        }
    }

    /**
     * Returns true when the position is now selected and false when it was deselected.
     */
    private boolean toggleSelection(int pos) {
        boolean result = false;
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
            result = true;
        }
        notifyItemChanged(pos);
        ((OnSelectionChangeListener) mFragment).onSelectionChange();
        return result;
    }

    int getSelectionSize() {
        return selectedItems.size();
    }

    void clearSelection() {
        selectedItems.clear();
        ((OnSelectionChangeListener) mFragment).onSelectionChange();
        // A full rebind is needed so every card drops its highlight.
        notifyDataSetChanged();
    }

    String[] getSelectedDevices() {
        String[] ids = new String[selectedItems.size()];
        // SparseBooleanArray keys are sorted, so IDs come out in adapter-position order; a
        // position never bound yields null.
        for (int i = 0; i < selectedItems.size(); ++i) {
            ids[i] = mDeviceIds.get(selectedItems.keyAt(i));
        }
        return ids;
    }

    interface OnSelectionChangeListener {
        void onSelectionChange();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        FrameLayout layout;
        TextView headerTitle;

        ViewHolder(View itemView) {
            super(itemView);
            // findViewById returns null when the id is absent, so headers have no layout and
            // device containers have no headerTitle.
            layout = itemView.findViewById(R.id.device_container);
            headerTitle = itemView.findViewById(R.id.txtVHeader);
        }
    }
}
