/*
 * Dialog for choosing a start date-time, an end date-time and an averaging interval. Five tappable
 * rows open a date picker, a time picker or a list of interval names. The picked value is written
 * into startCalendar or endCalendar, its label is refreshed, and the RangePickedListener is told.
 * The host should pass the current calendars and interval through setCalendar and setGroupByTime
 * before the view is created, since onCreateView fills the labels from them, and must set the
 * listener before the user picks anything.
 */
package kiwi.frosted.pimaticdroid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Locale;

public class RangePickerDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    /**
     * The callbacks don't check this for null, so it must be set through setRangePickedListener
     * before any pick completes.
     */
    RangePickedListener listener = null;
    RelativeLayout dateRangeStart;
    RelativeLayout dateRangeEnd;
    RelativeLayout timeRangeStart;
    RelativeLayout timeRangeEnd;
    RelativeLayout timeGroup;

    TextView txtDateStart;
    TextView txtDateEnd;
    TextView txtTimeStart;
    TextView txtTimeEnd;
    TextView txtTimeGroup;

    Calendar startCalendar = Calendar.getInstance();
    Calendar endCalendar = Calendar.getInstance();
    /**
     * Records which side the open date picker belongs to: onClick sets it, and onDateSet reads it
     * when the picker returns.
     */
    boolean pickingStartDate = true;
    boolean pickingStartTime = true;

    int groupByTime;

    /**
     * Changes only the date fields, so the hour and minute already in the calendar are kept. The
     * label shows the day, the short month name in the device locale, then the year on a new line,
     * e.g. "5 Mar\n2024". The listener receives the same calendar object.
     */
    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        if (pickingStartDate) {
            startCalendar.set(year, month, day);
            String date = startCalendar.get(Calendar.DAY_OF_MONTH) + " " + startCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "\n" + startCalendar.get(Calendar.YEAR);
            txtDateStart.setText(date);
            listener.onCalendarSet(startCalendar, true);
        } else {
            endCalendar.set(year, month, day);
            String date = endCalendar.get(Calendar.DAY_OF_MONTH) + " " + endCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "\n" + endCalendar.get(Calendar.YEAR);
            txtDateEnd.setText(date);
            listener.onCalendarSet(endCalendar, false);
        }
    }

    /**
     * Sets only the hour and minute. The label is zero-padded 24-hour time, e.g. 9 and 5 give
     * "09:05", and Locale.US keeps the digits ASCII.
     */
    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        if (pickingStartTime) {
            startCalendar.set(Calendar.HOUR_OF_DAY, hour);
            startCalendar.set(Calendar.MINUTE, minute);
            String time = String.format(Locale.US, "%02d", startCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d", startCalendar.get(Calendar.MINUTE));
            txtTimeStart.setText(time);
            listener.onCalendarSet(startCalendar, true);
        } else {
            endCalendar.set(Calendar.HOUR_OF_DAY, hour);
            endCalendar.set(Calendar.MINUTE, minute);
            String time = String.format(Locale.US, "%02d", endCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d", endCalendar.get(Calendar.MINUTE));
            txtTimeEnd.setText(time);
            listener.onCalendarSet(endCalendar, false);
        }
    }

    public interface RangePickedListener {
        void onCalendarSet(Calendar calendar, boolean start);

        void onTimeGroupSet(int time);
    }

    /**
     * Stores the caller's Calendar itself, not a copy, so later picks change the caller's object
     * in place.
     */
    public void setCalendar(Calendar calendar, boolean start) {
        if (start) {
            this.startCalendar = calendar;
        } else {
            this.endCalendar = calendar;
        }
    }

    public void setGroupByTime(int groupByTime) {
        this.groupByTime = groupByTime;
    }


    /**
     * Fills every label from the current calendars and groupByTime. The interval label falls back
     * to the first name, and any other index whose value equals groupByTime gets its name with
     * "Average over " in front. The search skips index 0, so that entry never gets the prefix. The
     * values array and the names array are matched by index.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_graph_time, container);
        dateRangeStart = (RelativeLayout) v.findViewById(R.id.dateRangeStartLayout);
        dateRangeStart.setOnClickListener(this);
        dateRangeEnd = (RelativeLayout) v.findViewById(R.id.dateRangeEndLayout);
        dateRangeEnd.setOnClickListener(this);
        timeRangeStart = (RelativeLayout) v.findViewById(R.id.timeRangeStartLayout);
        timeRangeStart.setOnClickListener(this);
        timeRangeEnd = (RelativeLayout) v.findViewById(R.id.timeRangeEndLayout);
        timeRangeEnd.setOnClickListener(this);
        timeGroup = (RelativeLayout) v.findViewById(R.id.timeGroupLayout);
        timeGroup.setOnClickListener(this);

        txtDateStart = (TextView) v.findViewById(R.id.txtVStartDate);
        String date = startCalendar.get(Calendar.DAY_OF_MONTH) + " " + startCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "\n" + startCalendar.get(Calendar.YEAR);
        txtDateStart.setText(date);
        txtDateEnd = (TextView) v.findViewById(R.id.txtVEndDate);
        date = endCalendar.get(Calendar.DAY_OF_MONTH) + " " + endCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + "\n" + endCalendar.get(Calendar.YEAR);
        txtDateEnd.setText(date);
        txtTimeStart = (TextView) v.findViewById(R.id.txtVStartTime);
        String time = String.format(Locale.US, "%02d", startCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d", startCalendar.get(Calendar.MINUTE));
        txtTimeStart.setText(time);
        txtTimeEnd = (TextView) v.findViewById(R.id.txtVEndTime);
        time = String.format(Locale.US, "%02d", endCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format(Locale.US, "%02d", endCalendar.get(Calendar.MINUTE));
        txtTimeEnd.setText(time);
        txtTimeGroup = (TextView) v.findViewById(R.id.txtVGroupTime);
        int[] timeGroupValues = getResources().getIntArray(R.array.time_group_values);
        String[] timeGroupNames = getResources().getStringArray(R.array.time_group_names);
        String timeGroupName = timeGroupNames[0];
        for (int i = 1; i < timeGroupValues.length; i++) {
            if (timeGroupValues[i] == groupByTime) {
                timeGroupName = "Average over " + timeGroupNames[i];
            }
        }
        txtTimeGroup.setText(timeGroupName);
        return v;
    }

    @Override
    public void onClick(View v) {
        if (v == dateRangeStart) {
            DatePickerDialog pd = new DatePickerDialog(getActivity(), this, startCalendar
                    .get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                    startCalendar.get(Calendar.DAY_OF_MONTH));
            // Keeps the start date from passing the end; the end picker below gets the matching
            // minimum.
            pd.getDatePicker().setMaxDate(endCalendar.getTimeInMillis());
            pd.setTitle("");
            pd.show();
            // Set after show() but still in time, because onDateSet only runs later, when the user
            // confirms a date.
            pickingStartDate = true;
        } else if (v == dateRangeEnd) {
            DatePickerDialog pd = new DatePickerDialog(getActivity(), this, endCalendar
                    .get(Calendar.YEAR), endCalendar.get(Calendar.MONTH),
                    endCalendar.get(Calendar.DAY_OF_MONTH));
            pd.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
            pd.setTitle("");
            pd.show();
            pickingStartDate = false;
        } else if (v == timeRangeStart) {
            // Opens in 24-hour mode, matching the "%02d:%02d" labels.
            TimePickerDialog td = new TimePickerDialog(getActivity(), this, startCalendar
                    .get(Calendar.HOUR_OF_DAY), startCalendar.get(Calendar.MINUTE), true);
            td.show();
            pickingStartTime = true;
        } else if (v == timeRangeEnd) {
            TimePickerDialog td = new TimePickerDialog(getActivity(), this, endCalendar
                    .get(Calendar.HOUR_OF_DAY), endCalendar.get(Calendar.MINUTE), true);
            td.show();
            pickingStartTime = false;
        } else if (v == timeGroup) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Choosing item which reports timeGroupValues[which] to the listener. The first item
            // is shown without the "Average over " prefix, as in onCreateView.
            builder.setTitle(R.string.pick_time_group)
                    .setItems(R.array.time_group_names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int[] timeGroupValues = getResources().getIntArray(R.array.time_group_values);
                            String[] timeGroupNames = getResources().getStringArray(R.array.time_group_names);
                            String timeGroupName = "Average over " + timeGroupNames[which];
                            if (which == 0) timeGroupName = timeGroupNames[which];
                            listener.onTimeGroupSet(timeGroupValues[which]);
                            txtTimeGroup.setText(timeGroupName);
                        }
                    });
            builder.create().show();
        }
    }

    public void setRangePickedListener(RangePickedListener listener) {
        this.listener = listener;
    }

}
