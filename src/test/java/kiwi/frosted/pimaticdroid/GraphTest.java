/*
 * Drives GraphActivity for one device, living-temp, against a running server and checks the chart
 * and its attribute rows through the activity's views. setUp calls Host.running before building
 * the activity, and tearDown stops both, so each test starts connected and with fresh data.
 * History arrives asynchronously on the main looper, so most checks poll points() with
 * Host.waitUntil. points() reads the chart's line data and skips the first line. The first test
 * covers drawing, picking a value, unchecking a row and adding a device; the second covers the
 * range dialog's start, end and grouping controls.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 7 and 8: the history graph and its range dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {
    Host host;
    GraphActivity activity;

    /**
     * Host.running must come first: it saves the settings, starts the service and waits for the
     * pages, so the activity binds to a service that is already connected.
     */
    @Before
    public void setUp() throws Exception {
        host = Host.running();
        // deviceIDs is the extra that the main screen's Graph action also passes, as PagesTest
        // checks; here it holds a single device.
        activity = Robolectric.buildActivity(GraphActivity.class,
                new Intent().putExtra("deviceIDs", new String[]{"living-temp"})).setup().get();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    LineChartView chart() {
        return activity.findViewById(R.id.chart);
    }

    /**
     * The points of each drawn attribute's line; the first line only spans the range.
     */
    List<Integer> points() {
        List<Integer> points = new ArrayList<>();
        List<Line> lines = chart().getLineChartData().getLines();
        // Each entry left is one attribute's point count in row order, for example [23, 23, 0] for
        // temperature, humidity and low battery.
        for (Line line : lines.subList(1, lines.size())) {
            points.add(line.getValues().size());
        }
        return points;
    }

    ListView rows() {
        return activity.findViewById(R.id.listViewAttributes);
    }

    @Test
    public void drawsTheHistoryOfTheSelectedDevices() {
        // Host.texts lists the visible texts in layout order: an empty text first, then the device
        // name, then the attribute name.
        assertEquals(List.of("", "Living temperature", "temperature"), Host.texts(rows().getChildAt(0)));
        assertEquals(3, rows().getCount());
        // temperature and humidity hourly for a day, no low battery events
        Host.waitUntil(() -> points().equals(List.of(23, 23, 0)));

        chart().selectValue(new SelectedValue(1, 0, SelectedValue.SelectedValueType.NONE));
        String shown = ((TextView) activity.findViewById(R.id.txtVValue)).getText().toString();
        // The value has two decimals, then "@", the day-month-year date and the hour and minute.
        assertTrue(shown, shown.matches("\\d+\\.\\d\\d @ \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d"));

        ((AppCompatCheckBox) rows().getChildAt(0).findViewById(R.id.checkBox_1)).setChecked(false);
        // Unchecking a row drops its line at once, with no wait, which leaves humidity and low
        // battery.
        assertEquals(List.of(23, 0), points());

        shadowOf(activity).clickMenuItem(R.id.action_add_attributes);
        // The add menu opens a platform AlertDialog of devices, and only devices with number or
        // boolean attributes are listed, so Scenes must not appear.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView devices = dialog.getListView();
        int lamp = -1;
        for (int i = 0; i < devices.getCount(); i++) {
            if (devices.getItemAtPosition(i).equals("Living lamp")) lamp = i;
            assertTrue("only devices with numbers or booleans", !devices.getItemAtPosition(i).equals("Scenes"));
        }
        // Checks the lamp; the positive button then adds its attribute as a fourth row.
        shadowOf(devices).performItemClick(lamp);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(4, rows().getCount());
        // the lamp's state changes, padded to the range's start and end
        Host.waitUntil(() -> points().equals(List.of(23, 0, 6)));
    }

    @Test
    public void rangeDialogAsksAgain() {
        // Waits for the first draw, so the later counts are compared against the default range of
        // 23 points per attribute.
        Host.waitUntil(() -> points().equals(List.of(23, 23, 0)));
        shadowOf(activity).clickMenuItem(R.id.action_date_range);
        // Lets the fragment transaction run, so findFragmentByTag finds the range dialog.
        Host.idle();
        View range = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("fragment_date_picker")).getView();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.HOUR, -24);
        // The default start is 24 hours back, shown as the day and the short month in the default
        // locale, a line break, then the year.
        String date = yesterday.get(Calendar.DAY_OF_MONTH) + " " + yesterday.getDisplayName(Calendar.MONTH, Calendar.SHORT,
                java.util.Locale.getDefault()) + "\n" + yesterday.get(Calendar.YEAR);
        assertEquals(date, ((TextView) range.findViewById(R.id.txtVStartDate)).getText().toString());
        // The default grouping averages over each hour, which is why one day gives hourly points.
        assertEquals("Average over 1 hour", ((TextView) range.findViewById(R.id.txtVGroupTime)).getText().toString());

        Host.tap(range.findViewById(R.id.dateRangeStartLayout));
        // Moves the start to three days back, which is before any seeded history, so the whole
        // thirty hours come back.
        yesterday.add(Calendar.DAY_OF_MONTH, -2);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // the whole seeded history, thirty hours
        Host.waitUntil(() -> points().equals(List.of(30, 30, 0)));

        Calendar end = Calendar.getInstance();
        // The end is set to ten hours ago by hour and minute. This only narrows the range, so the
        // first line drops below 30 points.
        end.add(Calendar.HOUR, -10);
        Host.tap(range.findViewById(R.id.timeRangeEndLayout));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(end.get(Calendar.HOUR_OF_DAY), end.get(Calendar.MINUTE));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> points().get(0) < 30);
        Host.tap(range.findViewById(R.id.timeRangeStartLayout));
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(end.get(Calendar.HOUR_OF_DAY), 0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The start time is set to the end's hour at minute 0 and shown zero-padded; for example,
        // hour 7 shows as 07:00.
        assertEquals(String.format("%02d:00", end.get(Calendar.HOUR_OF_DAY)), ((TextView) range.findViewById(R.id.txtVStartTime)).getText().toString());
        Host.tap(range.findViewById(R.id.dateRangeEndLayout));
        // Opening the end date picker sets a positive minimum date on it.
        assertTrue(((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate() > 0);
        // Dismissed without pressing a button, so the end date stays as it was.
        ShadowDialog.getLatestDialog().dismiss();

        Host.tap(range.findViewById(R.id.timeGroupLayout));
        // Item 4 of the grouping list is the one-day average, as the label check below confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4);
        Host.idle();
        assertEquals("Average over 1 day", ((TextView) range.findViewById(R.id.txtVGroupTime)).getText().toString());
        // Daily averages over the narrowed range leave at most 2 points per line.
        Host.waitUntil(() -> points().get(0) <= 2);
    }
}
