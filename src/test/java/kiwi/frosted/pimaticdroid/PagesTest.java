/*
 * Checks page shortcuts, card selection and per-device settings against a running server. Each
 * test starts with Host.running and ends with Host.stop. Activities are built with Robolectric and
 * read through their views, while Host.waitUntil and Host.idle run the main looper, where socket
 * events land. deviceSettings and tap work CustomDeviceSettingsActivity's preference fragment the
 * way a user would. Their effects are then checked on a page opened afterwards, so a setting saved
 * by one activity must be read by the next.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 4, 5 and 6: page shortcuts, selecting cards, and a device's own settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    Host host;

    @Before
    public void setUp() throws Exception {
        host = Host.running();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pagesBecomeShortcuts() {
        ShortcutManager shortcuts = host.app.getSystemService(ShortcutManager.class);
        // set on the socket's thread just after the pages
        Host.waitUntil(() -> shortcuts.getDynamicShortcuts().size() == 4);
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            ids.add(shortcut.getId());
            assertEquals(PageActivity.class.getName(), shortcut.getIntent().getComponent().getClassName());
            // The page ID serves both as the shortcut's ID and as the pageID extra that
            // PageActivity is opened with.
            assertEquals(shortcut.getId(), shortcut.getIntent().getStringExtra("pageID"));
        }
        // Sorting makes the comparison independent of the order in which the shortcuts are
        // returned.
        ids.sort(null);
        assertEquals(List.of("bedroom", "garden", "kitchen", "living"), ids);

        PageActivity page = Host.openPage("kitchen");
        assertEquals("Kitchen", page.getSupportActionBar().getTitle());
        RecyclerView cards = page.findViewById(R.id.page_recycler_view);
        // Five laid-out children are expected, and four of them are then checked by device name.
        assertEquals(5, cards.getChildCount());
        for (String device : List.of("Kitchen dimmer", "Egg timer", "Guests", "Shopping note")) {
            assertTrue(Host.card(cards, device) != null);
        }
        // turned, the screen shows the page once
        ActivityController<PageActivity> turned = Robolectric.buildActivity(PageActivity.class,
                new Intent().putExtra("pageID", "kitchen")).setup().recreate();
        Host.idle();
        // recreate acts like a screen turn, and a single fragment afterwards shows that the page
        // fragment is not added again on top of the restored one.
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().size());

        ActivityController<CreateShortcutActivity> controller = Robolectric.buildActivity(CreateShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup();
        Host.idle();
        ListView pages = controller.get().findViewById(R.id.pageListView);
        assertEquals(5, pages.getCount());
        // Item 1 gives the Kitchen page, as the result checked below shows.
        shadowOf(pages).performItemClick(1);
        assertTrue(controller.get().isFinishing());
        Intent result = shadowOf(controller.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // Picking a page finishes with RESULT_OK and an old-style shortcut: the name Kitchen and
        // an inner intent that carries pageID kitchen.
        assertEquals("Kitchen", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("kitchen", shortcut.getStringExtra("pageID"));
    }

    @Test
    public void selectedCardsOpenTheGraphOrOneDevicesSettings() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        // Waits until the Motion card is laid out, which also makes sure the page list exists
        // before it is read.
        Host.waitUntil(() -> activity.findViewById(R.id.page_recycler_view) != null
                && Host.card(activity.findViewById(R.id.page_recycler_view), "Motion") != null);
        RecyclerView list = activity.findViewById(R.id.page_recycler_view);
        ((View) Host.card(list, "Living lamp").getParent()).performLongClick();
        ((View) Host.card(list, "Motion").getParent()).performLongClick();
        Host.idle();
        View decor = activity.getWindow().getDecorView();
        // the selection and its action bar outlast a trip to the graph and back
        for (int trip = 0; trip < 2; trip++) {
            Host.clickText(decor, "Graph");
            Intent graph = shadowOf(activity).getNextStartedActivity();
            assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
            assertArrayEquals(new String[]{"living-lamp", "motion"}, graph.getStringArrayExtra("deviceIDs"));
            // Pause, stop, restart and resume are the lifecycle steps of leaving for the graph and
            // coming back; the second trip shows that the selection survived the first.
            main.pause().stop().restart().resume();
            Host.idle();
        }
        View selected = ((ViewGroup) Host.card(list, "Motion")).getChildAt(0);
        // The selected card's first child is painted in color_selected.
        assertEquals(ContextCompat.getColor(activity, R.color.color_selected), ((ColorDrawable) selected.getBackground()).getColor());

        Host.clickText(decor, "Device settings");
        // With two devices selected, the settings action shows a toast and starts nothing.
        assertEquals("Select exactly one device to change its settings", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((View) Host.card(list, "Living lamp").getParent()).performLongClick();
        Host.idle();
        Host.clickText(decor, "Device settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomDeviceSettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("motion", settings.getStringExtra("deviceID"));
    }

    /**
     * Preference keys on this screen start with the device ID, for example egg-timer.hide-device.
     */
    static PreferenceFragment deviceSettings(String deviceID) {
        CustomDeviceSettingsActivity activity = Robolectric.buildActivity(CustomDeviceSettingsActivity.class,
                new Intent().putExtra("deviceID", deviceID)).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("deviceSettings");
    }

    /**
     * Taps the preference's row, as the user does.
     */
    static void tap(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (key.equals(((Preference) rows.getItem(i)).getKey())) {
                shadowOf(list).performItemClick(i);
                Host.idle();
                return;
            }
        }
        // Fails when no row has the key, so a misspelt key cannot let a test pass silently.
        throw new AssertionError("no " + key);
    }

    @Test
    public void hiddenDeviceLeavesItsPage() {
        // Tapping the hide-device row turns it on, and the kitchen page opened afterwards must
        // leave out the egg timer but keep its neighbours.
        tap(deviceSettings("egg-timer"), "egg-timer.hide-device");
        PageActivity activity = Host.openPage("kitchen");
        RecyclerView list = activity.findViewById(R.id.page_recycler_view);
        assertNull(Host.card(list, "Egg timer"));
        assertTrue(Host.card(list, "Kitchen dimmer") != null);
        assertTrue(Host.card(list, "Guests") != null);
    }

    @Test
    public void roundingAndFullHeightSettings() {
        PreferenceFragment temperature = deviceSettings("living-temp");
        tap(temperature, "living-temp.temperature.custom-rounding");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("1");
        // Rounding to 1 decimal is entered through the edit-text dialog, and the living card then
        // shows 21.5°C, while humidity, which was left alone, stays 48.3%.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // Rounding options exist only for number attributes, so the boolean lowBattery has none.
        assertNull("only number attributes get options", temperature.findPreference("living-temp.lowBattery.custom-rounding"));
        RecyclerView list = Host.openPage("living").findViewById(R.id.page_recycler_view);
        assertEquals("T: 21.5°C\nH: 48.3%", ((TextView) Host.card(list, "Living temperature").findViewById(R.id.tempString)).getText().toString());

        tap(deviceSettings("weather-frame"), "weather-frame.iframe-full-height");
        list = Host.openPage("garden").findViewById(R.id.page_recycler_view);
        // With full height turned on, the weather card's WebView wraps its content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, Host.card(list, "Weather").findViewById(R.id.webView).getLayoutParams().height);
        // The full-height option is offered only for iframe devices, so living-temp has none.
        assertFalse(deviceSettings("living-temp").findPreference("living-temp.iframe-full-height") != null);
    }
}
