/*
 * Charts the recorded history of device attributes from a Pimatic server over a chosen time
 * window. Devices come from the host activity's "deviceIDs" extra or from a pick dialog, and each
 * number or boolean attribute becomes an AttributeObject in attributesList. The list adapter, the
 * chart and the broadcast receiver all share that list. requestValues sends one VARIABLE_HISTORY
 * request per attribute as a SEND broadcast. While the fragment is resumed, replies come back on
 * the RECEIVE action, processData stores them on the matching attribute, and setHistory redraws
 * the whole chart.
 */
package kiwi.frosted.pimaticdroid;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.randomcolor.RandomColor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import kiwi.frosted.pimaticdroid.devices.Device;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphFragment extends Fragment {
    LineChartView mChart;
    Calendar mStartCalendar;
    Calendar mEndCalendar;
    PimaticServer mServer;
    BroadcastReceiver mReceiver;
    AttributeArrayAdapter attributeArrayAdapter;
    ListView mAttributeListView;
    TextView mValueText;
    /**
     * Grouping interval in milliseconds for number attributes: 60*60*1000 = 3,600,000, one hour.
     * Boolean attributes send 0 instead.
     */
    int mGroupByTime = 60*60*1000; //60 minutes
    JSONObject database;

    /**
     * The same instance is handed to the adapter, so additions show up as rows once
     * notifyDataSetChanged runs. List order is also the drawing order of the lines.
     */
    ArrayList<AttributeObject> attributesList;
    String[] mDevices;
    /**
     * Positions checked in the pick dialog. They index mNameList and mIdList after filtering, so
     * those two lists must stay aligned.
     */
    ArrayList<Integer> mSelectedItems;
    ArrayList<String> mNameList;
    ArrayList<String> mIdList;

    /**
     * The receiver is built here so that onResume has one to register. It is not registered until
     * then.
     */
    public GraphFragment() {
        setupReceiver();
        database = new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_graph, container, false);
        // The list is created before addDevice fills it. On first creation the adapter is still
        // null, so addDevice skips its notify.
        attributesList = new ArrayList<>();

        mStartCalendar = Calendar.getInstance();
        // The default window is the last 24 hours, ending at the moment the view is created.
        mStartCalendar.add(Calendar.HOUR, -24);

        mEndCalendar = Calendar.getInstance();

        mServer = PimaticServer.getInstance();
        if (getActivity().getIntent().hasExtra("deviceIDs")){
            mDevices = getActivity().getIntent().getStringArrayExtra("deviceIDs");
        } else {
            // Without the extra, the chart starts with no attributes until some are added through
            // the dialog.
            mDevices = new String[]{};
        }
        for (int i = 0; i < mDevices.length; i++) {
            try {
                addDevice(mDevices[i]);
            } catch (JSONException e) {
                // A JSON error on one device is only printed, and the remaining devices are still
                // added.
                e.printStackTrace();
            }
        }

        mChart = (LineChartView) view.findViewById(R.id.chart);
        mValueText = (TextView) view.findViewById(R.id.txtVValue);

        mAttributeListView = (ListView) view.findViewById(R.id.listViewAttributes);
        attributeArrayAdapter = new AttributeArrayAdapter(getContext(), R.layout.list_item_two_line_checkbox, attributesList);
        mAttributeListView.setAdapter(attributeArrayAdapter);

        // Tapping a point shows its label and time. A number point holding 21.5 shows "21.50 @ "
        // followed by the date. X is epoch milliseconds held as a float and cast back to long. A
        // point with no label clears the text.
        mChart.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue pointValue) {
                final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());
                String dateString = sdf.format(new Date((long)pointValue.getX()));
                String label = "";
                if (pointValue.getLabelAsChars() != null) {
                    label = String.valueOf(pointValue.getLabelAsChars()) + " @ " + dateString;
                }
                mValueText.setText(label);
            }

            @Override
            public void onValueDeselected() {
                mValueText.setText(getResources().getString(R.string.no_value_selected));
            }
        });

        // The chart stays empty until replies to these requests arrive.
        requestValues();

        return view;
    }

    /**
     * Turns a device's "number" attributes into analog series (true) and its "boolean" attributes
     * into digital series (false); other types are skipped. contains relies on
     * AttributeObject.equals, so adding the same device twice adds nothing. An unknown ID returns
     * silently. No history is requested here.
     */
    public void addDevice(String deviceID) throws JSONException {
        Device device = mServer.getDeviceByID(deviceID);
        if(device == null){return;}
        JSONArray array = device.getJSON().getJSONArray("attributes");
        for (int i = 0; i < array.length(); i++){
            JSONObject attribute = array.getJSONObject(i);
            String type = attribute.getString("type");
            String name = attribute.getString("name");
            AttributeObject attributeObject = null;
            if (type.equals("number")) { //analog graph
                attributeObject = new AttributeObject(deviceID, name, true);
            } else if (type.equals("boolean")){ //digital graph
                attributeObject = new AttributeObject(deviceID, name, false);
            }
            if (attributeObject != null) {
                if (!(attributesList.contains(attributeObject))) {
                    attributesList.add(attributeObject);
                }
            }
        }
        if (attributeArrayAdapter != null) {
            attributeArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true at the first number or boolean attribute found.
     */
    public boolean hasValidAttribute(String id) throws JSONException {
        Device device = mServer.getDeviceByID(id);
        JSONArray attributes = device.getJSON().getJSONArray("attributes");
        for (int i = 0; i < attributes.length(); i++) {
            JSONObject attribute = attributes.getJSONObject(i);
            String type = attribute.getString("type");
            if (type.equals("number") || type.equals("boolean")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only devices with a chartable attribute in a multi-choice dialog. On Add, each chosen
     * device's attributes are added and history is requested again.
     */
    public void addDeviceAttribute() {
        if(mServer != null) {
            mSelectedItems = new ArrayList<>();
            mNameList = mServer.getDeviceNameList();
            mIdList = mServer.getDeviceIDList();

            // Removing in place and stepping i back keeps the loop on the element that slid down.
            // With IDs [a, b, c] and b invalid, i goes 1 → 0 → 1 and then checks c. Names and IDs
            // are removed together so dialog positions still match mIdList.
            for (int i = 0; i < mIdList.size(); i++) {
                try {
                    if (!hasValidAttribute(mIdList.get(i))) {
                        mIdList.remove(i);
                        mNameList.remove(i);
                        i--;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_add_attributes)
                    .setMultiChoiceItems(mNameList.toArray(new CharSequence[mNameList.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                            if (isChecked) {
                                mSelectedItems.add(which);
                            } else if (mSelectedItems.contains(which)) {
                                // Integer.valueOf makes remove drop the value rather than the
                                // element at index which.
                                mSelectedItems.remove(Integer.valueOf(which));
                            }
                        }
                    })
                    .setPositiveButton(R.string.action_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            for (int j = 0; j < mSelectedItems.size(); j++) {
                                try {
                                    // Each checked position is looked up in the filtered mIdList.
                                    addDevice(mIdList.get(mSelectedItems.get(j)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // the added attributes have no history yet; each reply redraws
                            requestValues();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Replaces one end of the window and requests history for every attribute again. The window
     * ends also bound getXLine and the boolean padding points.
     */
    public void setCalendar(Calendar c, boolean start){
        if (start){
            mStartCalendar = c;
        } else {
            mEndCalendar = c;
        }
        requestValues();
    }

    public Calendar getCalendar(boolean start){
        if (start) {
            return mStartCalendar;
        } else {
            return mEndCalendar;
        }
    }

    public void requestValues(){
        String after;
        String before;

        // Both bounds are sent as decimal strings of epoch milliseconds.
        after = "" + mStartCalendar.getTimeInMillis();
        before = "" + mEndCalendar.getTimeInMillis();

        for (AttributeObject o : attributesList) {
            int group;
            // Boolean attributes get 0, which variableHistory treats as no grouping and omits.
            if (!o.number){
                group = 0;
            } else {
                group = mGroupByTime;
            }
            try {
                variableHistory(o.deviceID, o.attributeName, after, before, group);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {deviceId, attributeName, criteria:{after, before, groupByTime}}. Null bounds and a
     * non-positive group are left out. setPackage limits delivery to this app. The id extra is the
     * same params string.
     */
    public void variableHistory(String deviceID, String attributeName, String after, String before, int groupByTime) throws JSONException {
        JSONObject params = new JSONObject();
        params.put("deviceId", deviceID);
        params.put("attributeName", attributeName);
        JSONObject c = new JSONObject();
        if(after != null){
            c.put("after", after);
        }
        if (before != null){
            c.put("before", before);
        }
        if (groupByTime > 0){
            c.put("groupByTime", groupByTime);
        }
        params.put("criteria", c);
        Intent i = new Intent("kiwi.frosted.pimaticdroid.SEND");
        i.setPackage(getActivity().getPackageName());
        i.putExtra("event", "VARIABLE_HISTORY");
        i.putExtra("params", params.toString());
        i.putExtra("id", params.toString());
        getActivity().sendBroadcast(i);
    }

    /**
     * Rebuilds every line from scratch each time. Attributes that are hidden or still without
     * history return null and are skipped.
     */
    void updateGraph() {
        List<Line> linesList = new ArrayList<Line>();
        // The invisible axis line comes first so the x range covers the whole window even with no
        // data.
        linesList.add(getXLine());
        for(ListIterator<AttributeObject> aIter = attributesList.listIterator(); aIter.hasNext();) {
            AttributeObject a = aIter.next();
            try {
                Line line = a.getLine();
                if (line != null) {
                    linesList.add(line);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LineChartData lineChartData = new LineChartData();
        lineChartData.setLines(linesList);
        mChart.setValueSelectionEnabled(true);
        mChart.setLineChartData(lineChartData);
    }

    /**
     * Two points at y 0, one at the window start and one at the end. Points, labels and lines are
     * all switched off, so only the range it spans has an effect.
     */
    Line getXLine() {
        List<PointValue> points = new ArrayList<>();
        points.add(new PointValue( mStartCalendar.getTimeInMillis(), 0));
        points.add(new PointValue( mEndCalendar.getTimeInMillis(), 0));
        return new Line(points).setHasPoints(false).setHasLabels(false).setHasLines(false);
    }

    public void setupReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String event = intent.getStringExtra("event");
                // Every other event on the RECEIVE action is ignored.
                if ("VARIABLE_HISTORY".equals(event)) {
                    JSONObject data;
                    JSONArray events;
                    try {
                        String payload = intent.getStringExtra("data");
                        String id = intent.getStringExtra("id");
                        // A reply missing either extra is dropped.
                        if (payload == null || id == null) {
                            return;
                        }
                        data = new JSONObject(payload);
                        events = data.getJSONArray("events");
                        // The id is split on colons, and parts two and three are taken as device
                        // ID and attribute name. An id "x:d:a" gives device d and attribute a.
                        // Fewer than three parts drops the reply.
                        String[] args = id.split(":");
                        if (args.length < 3) {
                            return;
                        }
                        processData(args[1], args[2], events);
                    } catch (JSONException e) {
                        Log.e("JSON", e.getMessage());
                    }
                }
            }
        };
    }

    /**
     * Stores the reply on the first attribute matching both device and name, then returns. A reply
     * with no match changes nothing.
     */
    void processData(String device, String attribute, JSONArray newData){
        for (ListIterator<AttributeObject> aIter = attributesList.listIterator(); aIter.hasNext();) {
            AttributeObject a = aIter.next();
            if (a.deviceID.equals(device) && a.attributeName.equals(attribute)) {
                try {
                    a.setHistory(newData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                aIter.set(a);
                return;
            }
        }

    }

    /**
     * One chart series. Number series are scaled to 0..1 by the min and max seen; boolean series
     * map to 0 or 1 and are drawn as steps.
     */
    public class AttributeObject {
        boolean number;
        String deviceID;
        String attributeName;
        /**
         * Starting at the extreme ints makes the first parsed value replace both bounds.
         */
        float minValue = Integer.MAX_VALUE;
        float maxValue = Integer.MIN_VALUE;
        JSONArray history;
        boolean display = true;
        /**
         * A random color per attribute, used for both its line and its checkbox tint.
         */
        int color;

        public AttributeObject(String deviceID, String attributeName, boolean number) {
            this.deviceID = deviceID;
            this.attributeName = attributeName;
            this.number = number;
            RandomColor randomColor = new RandomColor();
            color = randomColor.randomColor();
        }

        /**
         * The bounds are kept across calls, so a new history can only widen the range. Values that
         * do not parse as floats are skipped for the range. Ends by redrawing the whole chart.
         */
        void setHistory(JSONArray hist) throws JSONException {
            history = hist;
            // number range
            if (number) {
                for (int i = 0; i < hist.length(); i++) {
                    try {
                        float value = Float.parseFloat(hist.getJSONObject(i).getString("value"));
                        if (value < minValue) {
                            minValue = value;
                        }
                        if (value > maxValue) {
                            maxValue = value;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            //prevent divide by zero
            if (maxValue == minValue) {
                maxValue += 1;
                minValue -= 1;
            }
            updateGraph();
        }

        /**
         * Maps "true" to 1 and "false" to 0. Other strings become (v - min) / (max - min): with
         * min 10 and max 30, a value of 25 gives 0.75. A string that is not a number throws
         * NumberFormatException.
         */
        float minMaxProcess(String inValue) {
            float value;
            if(inValue.equals("true")){
                value = 1;
            } else if (inValue.equals("false")){
                value = 0;
            } else {
                value = (Float.parseFloat(inValue) - minValue) / (maxValue - minValue);
            }
            return value;
        }

        void setEnabled(boolean enabled){
            display = enabled;
        }

        Line getLine() throws JSONException {
            float time, value;
            if (history == null) {
                return null;
            }
            if(!display){
                return null;
            }
            List<PointValue> tempList = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                JSONObject jObject = history.getJSONObject(i);
                time = Float.parseFloat(jObject.getString("time"));
                // Drawing stops at the first value of "null", and later entries are not drawn.
                if(jObject.getString("value").equals("null")){
                    break;
                }
                value = minMaxProcess(jObject.getString("value"));
                PointValue temp;
                // y is the scaled value so series with different units share one axis. The label
                // keeps the real value to two decimals.
                if (number) {
                    float realValue = Float.parseFloat(jObject.getString("value"));
                    temp = new PointValue(time, value).setLabel(String.format("%.2f", realValue));
                } else {
                    // Boolean series are padded so the steps span the whole window. History [(t1,
                    // true), (t2, false)] gives the points (start, 1), (t1, 1), (t2, 0), (end, 0).
                    if (i == 0){
                        tempList.add(new PointValue(mStartCalendar.getTimeInMillis(), value ).setLabel(""));
                    }
                    temp = new PointValue(time, value ).setLabel(jObject.getString("value"));
                    if (i == history.length() - 1){
                        tempList.add(temp);
                        temp = new PointValue(mEndCalendar.getTimeInMillis(), value ).setLabel("");
                    }
                }
                tempList.add(temp);
            }
            Line line = new Line(tempList).setHasLabelsOnlyForSelected(true).setPointRadius(1).setColor(color);
            if (!number){
                // Square lines hold each value flat until the next change.
                line.setSquare(true);
            }
            return line;
        }

        /**
         * Identity is device ID plus attribute name only; history, color and display are ignored.
         * addDevice uses this through contains.
         */
        @Override
        public boolean equals(Object o) {
            if (o.getClass() == AttributeObject.class) {
                AttributeObject obj = (AttributeObject)o;
                if ((obj.attributeName.equals(attributeName)) && (obj.deviceID.equals(deviceID))) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE");
        // The receiver is registered only while resumed, so replies that arrive while paused are
        // not received.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
    }

    public class AttributeArrayAdapter extends ArrayAdapter<AttributeObject> {

        protected Context context;
        protected int layoutResource;
        protected ArrayList<AttributeObject> attributes;

        public AttributeArrayAdapter(Context context, int layoutResource, ArrayList<AttributeObject> data) {
            // Passes -1 as the resource because getView inflates layoutResource itself.
            super(context, -1, data);
            this.context = context;
            this.attributes = data;
            this.layoutResource = layoutResource;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row on every call; convertView is not reused.
            View v = inflater.inflate(this.layoutResource, parent, false);
            TextView t1 = (TextView) v.findViewById(R.id.item_1);
            TextView t2 = (TextView) v.findViewById(R.id.item_2);
            AppCompatCheckBox cb = (AppCompatCheckBox) v.findViewById(R.id.checkBox_1);
            final AttributeObject o = attributes.get(position);
            Device device = mServer.getDeviceByID(o.deviceID);
            try {
                t1.setText(device.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            t2.setText(o.attributeName);
            cb.setChecked(o.display);
            // The listener finds the attribute by row position in attributesList, toggles its
            // display and redraws the chart.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AttributeObject a = attributesList.get(position);
                    a.setEnabled(isChecked);
                    attributesList.set(position, a);
                    updateGraph();
                }
            });
            // The same color is used in every state, so the checkbox always matches its line's
            // color.
            int[] colors = new int[] {o.color, o.color, o.color, o.color};
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_enabled}, // enabled
                    new int[] {-android.R.attr.state_enabled}, // disabled
                    new int[] {-android.R.attr.state_checked}, // unchecked
                    new int[] { android.R.attr.state_pressed}  // pressed
            };

            cb.setSupportButtonTintList(new ColorStateList(states, colors));
            return v;
        }

    }
}
