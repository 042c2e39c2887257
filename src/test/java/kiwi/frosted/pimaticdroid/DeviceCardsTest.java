/*
 * Robolectric tests that open pages of the running app, use each card's controls, and check the
 * device's new state on the server and on the card. A receiver registered in setUp keeps a copy of
 * the server's JSON for a device each time an UPDATE_ATTRIBUTE broadcast for that device arrives.
 * waitFor polls those copies, so a test only reads a card once the server's change has come back
 * to the app as an update. Helpers find cards by name, click and then idle the looper, drag seek
 * bars, and count iframe page reloads still waiting in the main looper's queue.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.larswerkman.holocolorpicker.ColorPicker;

import java.util.HashMap;
import java.util.Map;

import kiwi.frosted.pimaticdroid.devices.IframeDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 3: each card shows its device, and its controls change the device on the server, which
 * comes back as the card's new state.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCardsTest {
    Host host;
    /**
     * Replaced by each open(), so later card lookups only search the newest page.
     */
    PageActivity activity;

    /**
     * Each device as it was when its latest UPDATE_ATTRIBUTE reached the screens.
     */
    final Map<String, JSONObject> delivered = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        host = Host.running();
        // Registered before any page opens, so no update is missed.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("UPDATE_ATTRIBUTE".equals(intent.getStringExtra("event"))) {
                    String id = intent.getStringExtra("deviceID");
                    try {
                        // Parsing the JSON text again gives a separate object, so the copy keeps
                        // the values it had when the broadcast arrived, whatever later happens to
                        // the server's object.
                        delivered.put(id, new JSONObject(PimaticServer.getInstance().getDeviceByID(id).getJSON().toString()));
                    } catch (Exception e) {
                        // onReceive cannot throw checked exceptions, so a failure becomes an
                        // AssertionError.
                        throw new AssertionError(e);
                    }
                }
            }
        }, new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    void open(String pageID) {
        activity = Host.openPage(pageID);
    }

    View card(String name) {
        return Host.card(activity.findViewById(R.id.page_recycler_view), name);
    }

    void click(String card, int view) {
        card(card).findViewById(view).performClick();
        // Runs the looper so that click handlers and any dialog they open have taken effect before
        // the test goes on.
        Host.idle();
    }

    /**
     * Reads the server's current value rather than the last delivered copy.
     */
    static String value(String deviceID, String attribute) {
        return value(PimaticServer.getInstance().getDeviceByID(deviceID).getJSON(), attribute);
    }

    static String value(JSONObject device, String attribute) {
        try {
            JSONArray attributes = device.getJSONArray("attributes");
            for (int i = 0; i < attributes.length(); i++) {
                JSONObject a = attributes.getJSONObject(i);
                // Returns the first attribute with a matching name, or null when none matches;
                // values are compared as the server's strings.
                if (a.getString("name").equals(attribute)) return a.getString("value");
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Until the server's change has reached the device and an update of the device has reached
     * the screen since, so that its card is bound again.
     */
    void waitFor(String deviceID, String attribute, String expected) {
        // The containsKey check keeps value() from being called on null before the device's first
        // update.
        Host.waitUntil(() -> delivered.containsKey(deviceID) && expected.equals(value(delivered.get(deviceID), attribute)));
    }

    /**
     * The page reloads of iframe cards that wait in the main looper.
     */
    static int pendingReloads() {
        // Walks the queue's private message list, from the field mMessages along each next link,
        // while holding the queue's lock.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int count = 0;
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                // A callback's class name starting with IframeDevice's name also matches that
                // class's inner and anonymous classes, where the reload runnables live.
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(IframeDevice.class.getName())) count++;
            }
        }
        return count;
    }

    void drag(String card, int bar, int progress) {
        SeekBar seekBar = card(card).findViewById(bar);
        seekBar.setProgress(progress);
        // setProgress alone does not end a drag; calling onStopTrackingTouch makes the card act on
        // the new level as it would after a real touch.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void switchesAndButtons() throws Exception {
        open("living");
        click("Living lamp", R.id.switchSwitch);
        waitFor("living-lamp", "state", "true");
        assertTrue(((Switch) card("Living lamp").findViewById(R.id.switchSwitch)).isChecked());

        clickText("Scenes", "Movie");
        waitFor("scene-buttons", "button", "movie");
        clickText("Scenes", "All off");
        // "All off" asks for confirmation first, which "Movie" did not.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("scene-buttons", "button", "all-off");

        open("bedroom");
        click("Heater", R.id.switchSwitch);
        // The heater asks before it turns on, so its switch stays unchecked until the positive
        // button is pressed.
        assertFalse("stays off while asking", ((Switch) card("Heater").findViewById(R.id.switchSwitch)).isChecked());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("heater-switch", "state", "true");
    }

    void clickText(String card, String text) {
        android.view.ViewGroup buttons = card(card).findViewById(R.id.buttonsList);
        // Every child whose label matches is clicked, then the looper runs once for all of them.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            TextView button = (TextView) buttons.getChildAt(i);
            if (button.getText().toString().equals(text)) button.performClick();
        }
        Host.idle();
    }
    @Test
    public void dimmerAndHueLight() throws Exception {
        open("kitchen");
        drag("Kitchen dimmer", R.id.dimmerSeekbar, 75);
        waitFor("kitchen-dimmer", "dimlevel", "75");
        assertEquals(75, ((SeekBar) card("Kitchen dimmer").findViewById(R.id.dimmerSeekbar)).getProgress());

        open("living");
        click("Hue bulb", R.id.zllSwitch);
        // The bulb starts on, so one click turns it off.
        waitFor("hue-bulb", "state", "false");
        drag("Hue bulb", R.id.zllSeekBar, 20);
        waitFor("hue-bulb", "dimlevel", "20");

        // dragging the temperature bar by touch sends the colour temperature
        click("Hue bulb", R.id.colorCircle);
        SeekBar tempBar = ShadowDialog.getLatestDialog().findViewById(R.id.tempBar);
        // Drags from 10% to 30% of the bar's width at half height. The colour temperature expected
        // is the resulting progress plus 153, so a progress of 40 expects ct 193.
        Host.touch(tempBar, 0.1f, 0.5f, 0.3f, 0.5f);
        int ct = tempBar.getProgress() + 153;
        Host.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("hue-bulb", "ct", String.valueOf(ct));

        // and dragging on the colour wheel after it, its hue and saturation
        click("Hue bulb", R.id.colorCircle);
        // The temperature bar moves again before the wheel is touched, yet ct must still hold its
        // earlier value after saving, so only the wheel's colour is sent.
        Host.touch(ShadowDialog.getLatestDialog().findViewById(R.id.tempBar), 0.5f, 0.5f, 0.7f, 0.5f);
        ColorPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.colorPicker);
        // Drags from near the top of the wheel to its left edge.
        Host.touch(picker, 0.5f, 0.03f, 0.03f, 0.5f);
        float[] hsv = new float[3];
        // hsv[0] is the hue in degrees from 0 to 360; dividing by 3.6 gives the 0 to 100 scale the
        // server's hue is checked against, e.g. 180° is 50, within 0.01.
        Color.colorToHSV(picker.getColor(), hsv);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.waitUntil(() -> delivered.containsKey("hue-bulb")
                && Math.abs(Double.parseDouble(value(delivered.get("hue-bulb"), "hue")) - hsv[0] / 3.6) < 0.01);
        assertEquals(String.valueOf(ct), value("hue-bulb", "ct"));
    }

    @Test
    public void ledLight() throws Exception {
        open("living");
        click("LED strip", R.id.ledSwitch);
        waitFor("led-strip", "power", "on");

        click("LED strip", R.id.colorCircle);
        EditText hex = ShadowDialog.getLatestDialog().findViewById(R.id.editTextHexCode);
        // The hex field starts from the strip's current colour, written without '#'.
        assertEquals("FF8800", hex.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSetWhite).performClick();
        assertEquals("FFFFFF", hex.getText().toString());
        hex.setText("00FF00");
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.brightnessBar)).setProgress(30);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The server keeps the colour with a leading '#', and the brightness as the bar's
        // progress.
        waitFor("led-strip", "color", "#00FF00");
        waitFor("led-strip", "brightness", "30");

        click("LED strip", R.id.colorCircle);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextHexCode)).setText("0F0");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Three digits are refused with a toast and nothing is sent, so the colour stays
        // "#00FF00".
        assertEquals("Enter six hexadecimal digits", ShadowToast.getTextOfLatestToast());
        assertEquals("#00FF00", value("led-strip", "color"));
    }

    @Test
    public void timerThermostatAndShutter() throws Exception {
        open("kitchen");
        assertTrue(Host.texts(card("Egg timer")).contains("01:02:05"));
        // The same button starts the timer, shows a stop icon while it runs, and then stops it.
        click("Egg timer", R.id.btnLower);
        waitFor("egg-timer", "running", "true");
        ImageButton stop = card("Egg timer").findViewById(R.id.btnLower);
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(stop.getDrawable()).getCreatedFromResId());
        click("Egg timer", R.id.btnLower);
        waitFor("egg-timer", "running", "false");
        // On the timer, the increase button sets the time back to zero.
        click("Egg timer", R.id.btnIncrease);
        waitFor("egg-timer", "time", "0");
        assertTrue(Host.texts(card("Egg timer")).contains("00:00:00"));

        open("bedroom");
        assertTrue(Host.texts(card("Bath thermostat")).contains("21.5"));
        // The setpoint moves in steps of 0.5: 21.5 to 21 and back to 21.5; eco sets 17 and comfy
        // sets 21.
        click("Bath thermostat", R.id.btnLower);
        waitFor("bath-thermostat", "temperatureSetpoint", "21");
        click("Bath thermostat", R.id.btnIncrease);
        waitFor("bath-thermostat", "temperatureSetpoint", "21.5");
        click("Bath thermostat", R.id.btnEco);
        waitFor("bath-thermostat", "temperatureSetpoint", "17");
        assertTrue(Host.texts(card("Bath thermostat")).contains("17"));
        click("Bath thermostat", R.id.btnComfy);
        waitFor("bath-thermostat", "temperatureSetpoint", "21");

        // moving asks first; pressing the direction it already went stops it without asking
        click("Bedroom shutter", R.id.shutterUp);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("bedroom-shutter", "position", "up");
        click("Bedroom shutter", R.id.shutterUp);
        waitFor("bedroom-shutter", "position", "stopped");
        click("Bedroom shutter", R.id.shutterDown);
        // Answering no cancels the move down, so the server's position is read at once and still
        // says stopped.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("stopped", value("bedroom-shutter", "position"));
    }

    @Test
    public void inputs() throws Exception {
        open("kitchen");
        EditText input = card("Guests").findViewById(R.id.editTxtInput);
        assertEquals("4", input.getText().toString());
        input.setText("7");
        // Only the editor's done action sends the typed value.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("target-count", "input", "7");
        click("Guests", R.id.btnPlus);
        // Plus adds 3 here: 7 becomes 10, a second press at 10 changes nothing, and minus goes
        // back to 7.
        waitFor("target-count", "input", "10");
        click("Guests", R.id.btnPlus);
        assertEquals("10", ((EditText) card("Guests").findViewById(R.id.editTxtInput)).getText().toString());
        click("Guests", R.id.btnMinus);
        waitFor("target-count", "input", "7");

        // a text input has no buttons: its name stays on the left and its field at the right end
        View note = card("Shopping note");
        EditText text = note.findViewById(R.id.editTxtInput);
        assertTrue(note.findViewById(R.id.variableName).getWidth() > 0);
        // Its right edge equals the parent's width minus the end padding, so the field ends flush
        // with the card's content.
        assertEquals(((View) text.getParent()).getWidth() - ((View) text.getParent()).getPaddingEnd(), text.getRight());
        assertTrue(note.getHeight() <= card("Guests").getHeight());
        text.setText("bread");
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("kitchen-note", "input", "bread");
        assertEquals("bread", ((EditText) card("Shopping note").findViewById(R.id.editTxtInput)).getText().toString());

        open("bedroom");
        click("Wake up", R.id.txtVTime);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(8, 15);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        waitFor("wake-time", "input", "08:15");
        click("Wake up", R.id.btnPlus);
        // Times are zero-padded and plus and minus step by 15 minutes: 08:15, then 08:30, then
        // 08:15.
        waitFor("wake-time", "input", "08:30");
        assertTrue(Host.texts(card("Wake up")).contains("08:30"));
        click("Wake up", R.id.btnMinus);
        waitFor("wake-time", "input", "08:15");
    }

    @Test
    public void cardsThatShowAttributes() throws Exception {
        open("living");
        assertTrue(((CheckBox) card("Motion").findViewById(R.id.presenceBox)).isChecked());
        // Temperature and humidity share one text view, on two lines.
        assertEquals("T: 21.46°C\nH: 48.3%", ((TextView) card("Living temperature").findViewById(R.id.tempString)).getText().toString());

        open("system");
        assertEquals("CPU: 12.35%\nMEM: 1.5 MB", ((TextView) card("Raspberry Pi").findViewById(R.id.variableValue)).getText().toString());

        open("garden");
        assertEquals("Closed", ((TextView) card("Front door").findViewById(R.id.contactText)).getText().toString());
        WebView frame = card("Weather").findViewById(R.id.webView);
        assertEquals("https://weather.example/today", shadowOf(frame).getLastLoadedUrl());
        // the list built again twice keeps one reload of the page waiting
        for (int i = 0; i < 2; i++) {
            // Each CONNECTED broadcast rebuilds the list; after two rebuilds exactly one reload
            // must still be waiting, so an earlier one does not stay queued next to the new one.
            host.app.sendBroadcast(new Intent("kiwi.frosted.pimaticdroid.RECEIVE").putExtra("event", "CONNECTED"));
            Host.idle();
        }
        assertEquals(1, pendingReloads());
        // The camera card's image is loaded later, so the test waits for it to appear.
        Host.waitUntil(() -> ((ImageView) card("Garden camera").findViewById(R.id.imgViewCamera)).getDrawable() != null);
    }
}
