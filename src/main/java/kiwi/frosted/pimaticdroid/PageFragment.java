/*
 * Shows the devices of one page, named by the pageID argument, as groups in a staggered grid of
 * one or two columns. The grid is built in onCreateView from the server's current data. Host
 * activities push refreshes through updateDevices and updateDevice, which do nothing until the
 * adapter exists. A selection change in the adapter calls onSelectionChange, which starts a
 * contextual action mode while any device is selected and finishes it when none is. The mode
 * offers a graph of the selected devices or the settings of a single device, and ending it clears
 * the selection.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import kiwi.frosted.pimaticdroid.util.MenuTintUtils;

/**
 * This class represents one fragment containing only devices inside a page
 */
public class PageFragment extends Fragment implements ActionMode.Callback, DeviceAdapter.OnSelectionChangeListener {
    // the fragment initialization parameter
    static final String ARG_PAGEID = "pageID";

    /**
     * Null until a view is built for a page the server knows, and it stays null if the page is
     * missing.
     */
    private DeviceAdapter mDeviceAdapter;
    private StaggeredGridLayoutManager mLayoutManager;

    private ActionMode actionMode;

    PimaticServer mServer;

    public PageFragment() {
        // required empty public constructor
    }

    /**
     * The page ID goes into the arguments so it survives fragment recreation; the main screen also
     * adds "position" to the same bundle.
     */
    public static PageFragment newInstance(String pageID) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PAGEID, pageID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_page, container, false);
        mServer = PimaticServer.getInstance();
        // The page is looked up by ID every time the view is created.
        Page page = mServer.getPageByID(getArguments().getString(ARG_PAGEID));

        if (page == null) {
            // Detaching and reattaching destroys and recreates the view, so onCreateView runs
            // again and retries the lookup; until then an empty view is shown.
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();
            return rootView;
        }

        // create layout using devices array
        mDeviceAdapter = new DeviceAdapter(getActivity(), this, mServer, page.getDeviceGroups(mServer));
        RecyclerView deviceRecycledView = (RecyclerView) rootView.findViewById(R.id.page_recycler_view);
        mLayoutManager = new StaggeredGridLayoutManager(getGridColumns(), StaggeredGridLayoutManager.VERTICAL);


        deviceRecycledView.setLayoutManager(mLayoutManager);
        deviceRecycledView.setAdapter(mDeviceAdapter);

        return rootView;
    }

    public int getGridColumns() {
        Resources resources = getActivity().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Width in dp decides the columns. For example, 1080 px at density 2.625 is about 411 dp,
        // giving 1 column, and 2560 px at density 2 is 1280 dp, giving 2.
        float dp = dm.widthPixels / dm.density;

        return dp >= 640 ? 2 : 1;
    }

    public void updateDevices() {
        if(mDeviceAdapter != null)
            mDeviceAdapter.notifyDataSetChanged();
    }

    public void updateDevice(String id) {
        if(mDeviceAdapter != null)
            mDeviceAdapter.updateDevice(id);
    }

    @Override
    public void onSelectionChange() {
        // The mode is started only once per selection; finishing it calls onDestroyActionMode,
        // which clears the selection and resets actionMode.
        if (mDeviceAdapter.getSelectionSize() > 0 && actionMode == null) {
            actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
        } else if (mDeviceAdapter.getSelectionSize() == 0 && actionMode != null) {
            actionMode.finish();
        }
        // Redraws so that the selection highlighting follows the change.
        updateDevices();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A replaced fragment ends its action mode, so no later tap reaches it.
        if (actionMode != null) actionMode.finish();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.device_context, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuTintUtils.tintAllIcons(menu, Color.WHITE);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_graph) {
            Intent graphIntent = new Intent(getContext(), GraphActivity.class);
            graphIntent.putExtra("deviceIDs", mDeviceAdapter.getSelectedDevices());
            startActivity(graphIntent);
        }
        if (id == R.id.action_device_settings) {
            // Settings open only when exactly one device is selected; otherwise a toast asks for a
            // single device.
            if (mDeviceAdapter.getSelectionSize() == 1) {
                Intent intent = new Intent(getContext(), CustomDeviceSettingsActivity.class);
                intent.putExtra("deviceID", mDeviceAdapter.getSelectedDevices()[0]);
                startActivity(intent);
            }
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.max_one_device), Toast.LENGTH_LONG).show();
            }
        }

        // The item is reported as not handled, and the mode is not finished here, so the selection
        // stays after either action.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Resetting the field lets the next selection start a new mode. The adapter is set here,
        // because the mode is only started by its selection callback.
        actionMode = null;
        mDeviceAdapter.clearSelection();
        updateDevices();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count for the new width, for example after rotation. No layout
        // manager exists while the view was built without a page.
        if (mLayoutManager != null)
            mLayoutManager.setSpanCount(getGridColumns());
    }
}
