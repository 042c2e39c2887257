/*
 * Drives the settings screens under Robolectric and checks what they leave behind in two separate
 * stores: the Global.PREFS file and the app's default shared preferences. Each test gets a fresh
 * Host, which supplies the app context, the running service and the waiting and clicking helpers.
 * The static helpers read what the screens did. started pops the next activity launch that
 * Robolectric recorded. pick and list tap rows in whichever dialog opened last. tab reaches a
 * pager page's card list, and themeColor resolves a colour from an activity's theme.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.polaric.colorful.Colorful;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 9, 10 and 11: the settings hub, interface settings and connection settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built anew in setUp and stopped in tearDown, so no test sees another's service or
     * connection. connectionSettingsRestartTheService replaces its service field by hand.
     */
    Host host;
    /**
     * Holds the Global.PREFS keys the tests check, such as group_headers, nightMode,
     * connection_type, persistentNotification and wifiOnly.
     */
    SharedPreferences prefs;
    /**
     * Holds hidden pages, hidden devices and the colour names accentColor and primaryColor2. A key
     * read from the wrong store returns its fallback, so every assert names its store.
     */
    SharedPreferences defaults;

    @Before
    public void setUp() throws Exception {
        // Must come first, because both preference handles below are taken from host.app.
        host = Host.running();
        prefs = host.app.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE);
        defaults = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so a failing test still stops its host.
        host.stop();
    }

    static Intent started(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the following launch. It
        // gives null when nothing more was started, and the callers' getComponent() would then
        // throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Picks a row of the latest dialog's list, as a tap does.
     */
    static void pick(int row) {
        // Rows count from zero, so pick(1) chooses the second entry. It acts on the latest dialog,
        // so it must follow the click that opened that dialog.
        shadowOf(list()).performItemClick(row);
        Host.idle();
    }

    static ListView list() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The framework and support AlertDialog classes are unrelated types, so the latest dialog
        // is cast to whichever one it is. With no dialog shown, null fails the instanceof and the
        // support branch throws on getListView().
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView()
                : ((android.support.v7.app.AlertDialog) dialog).getListView();
    }

    static RecyclerView tab(ViewPager pager, int position) {
        // The fragment for that position must already have created its view, or getView() is null
        // and the lookup throws.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(R.id.page_recycler_view);
    }

    @Test
    public void hubHidesPagesAndDevicesAndOpensTheOtherScreens() {
        // setup() takes MainActivity through create, start and resume. The controller is kept so
        // the same activity can be paused, stopped and brought back later.
        ActivityController<MainActivity> resumed = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = resumed.get();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the drawer handler directly with the menu item, without opening the drawer.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_graph));
        assertEquals(GraphActivity.class.getName(), started(main).getComponent().getClassName());
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_settings));
        assertEquals(SettingsActivity.class.getName(), started(main).getComponent().getClassName());

        // cards picked on the kitchen's tab take their action bar with them when the tab goes
        ViewPager pager = main.findViewById(R.id.container);
        // Position 1 is the kitchen tab. The test waits until it holds more than one card before
        // looking one up by title.
        Host.waitUntil(() -> tab(pager, 1).getChildCount() > 1);
        ((View) Host.card(tab(pager, 1), "Egg timer").getParent()).performLongClick();
        // The activity is paused and stopped, not destroyed, so restart().resume() later reuses
        // the same activity and its pager.
        resumed.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.clickText(settings.getWindow().getDecorView(), "Hidden pages");
        // Row 1 of the Hidden pages list is the kitchen. The fallback false below means the key
        // must really be stored as true.
        pick(1);
        assertTrue(defaults.getBoolean("kitchen.hiddenPage", false));
        resumed.restart().resume();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // Hiding one page leaves four tabs, and Bedroom moves up into the second position.
        Host.waitUntil(() -> tabs.getTabCount() == 4);
        assertEquals("Bedroom", tabs.getTabAt(1).getText());
        // the tab that kitchen's cards filled now shows the bedroom's
        Host.waitUntil(() -> Host.card(tab(pager, 1), "Bedroom shutter") != null);
        // clickText fails with an AssertionError when no view shows the text. This proves nothing
        // titled Graph is left once the kitchen's picked card has gone with its tab.
        assertThrows(AssertionError.class, () -> Host.clickText(main.getWindow().getDecorView(), "Graph"));

        // Marks egg-timer hidden straight in the default store, so the Hidden devices list shows
        // it as its first row.
        defaults.edit().putBoolean("egg-timer.hide-device", true).commit();
        Host.clickText(settings.getWindow().getDecorView(), "Hidden devices");
        assertEquals("egg-timer", list().getItemAtPosition(0));
        pick(0);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        // The fallback is true, so a key that was removed instead of being set to false would fail
        // this check.
        assertFalse(defaults.getBoolean("egg-timer.hide-device", true));

        Host.clickText(settings.getWindow().getDecorView(), "Contact");
        Intent mail = started(settings);
        // Contact sends ACTION_SENDTO with a mailto URI rather than starting an activity by class.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        Host.clickText(settings.getWindow().getDecorView(), "Report an issue");
        assertEquals(Intent.ACTION_VIEW, started(settings).getAction());
        Host.clickText(settings.getWindow().getDecorView(), "Interface");
        assertEquals(SettingsInterfaceActivity.class.getName(), started(settings).getComponent().getClassName());
        Host.clickText(settings.getWindow().getDecorView(), "Connection");
        assertEquals(SettingsConnectionActivity.class.getName(), started(settings).getComponent().getClassName());
    }

    @Test
    public void interfaceSettingsChangeTheCards() {
        SettingsInterfaceActivity activity = Robolectric.buildActivity(SettingsInterfaceActivity.class).setup().get();
        // The click toggles the checkbox, and the new value is already stored when the next line
        // reads it. The fallback true means only an explicit false passes.
        activity.findViewById(R.id.checkBoxGroupHeaders).performClick();
        assertFalse(prefs.getBoolean("group_headers", true));
        assertEquals("Group headers hidden", ((TextView) activity.findViewById(R.id.txtVGroupHeaders)).getText().toString());
        activity.findViewById(R.id.checkBoxPresenceIcon).performClick();
        assertFalse(prefs.getBoolean("presenceIcon", true));

        // The living page is opened after both toggles, so its cards must show neither the group
        // header nor the usual presence box.
        RecyclerView cards = Host.openPage("living").findViewById(R.id.page_recycler_view);
        assertFalse("no group header", Host.texts(cards).contains("Living room"));
        CheckBox presence = Host.card(cards, "Motion").findViewById(R.id.presenceBox);
        // getCreatedFromResId names the resource a drawable was inflated from. Here it must be
        // checkbox_circle once presenceIcon is false.
        assertEquals(R.drawable.checkbox_circle, shadowOf(presence.getButtonDrawable()).getCreatedFromResId());

        Host.clickText(activity.getWindow().getDecorView(), "Night mode");
        // Row 2 of the Night mode list is MODE_NIGHT_YES. The choice is both stored and applied
        // app-wide through setDefaultNightMode.
        pick(2);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs.getInt("nightMode", -1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // A fresh activity proves the On label is read back from the stored value, not just set by
        // the click handler.
        SettingsInterfaceActivity recreated = Robolectric.buildActivity(SettingsInterfaceActivity.class).setup().get();
        assertEquals("On", ((TextView) recreated.findViewById(R.id.txtVNightMode)).getText().toString());
    }

    static int themeColor(Activity activity, int attribute) {
        TypedValue value = new TypedValue();
        // The true argument follows references until a value is reached. For a colour attribute,
        // data then holds the ARGB value that the asserts compare.
        activity.getTheme().resolveAttribute(attribute, value, true);
        return value.data;
    }

    @Test
    public void chosenColoursThemeTheScreens() {
        ActivityController<SettingsInterfaceActivity> controller = Robolectric.buildActivity(SettingsInterfaceActivity.class).setup();
        // The accent swatch opens the colour dialog, whose rows follow ThemeColor order, so an
        // ordinal picks that colour.
        controller.get().findViewById(R.id.viewAccentColor).performClick();
        pick(Colorful.ThemeColor.TEAL.ordinal());
        assertEquals("TEAL", defaults.getString("accentColor", null));
        // recreate() builds a new activity instance, so the stored accent colour has to be applied
        // to the theme again.
        controller.recreate();
        assertEquals(host.app.getColor(org.polaric.colorful.R.color.colorful_teal), themeColor(controller.get(), R.attr.colorAccent));

        Host.clickText(controller.get().getWindow().getDecorView(), "Primary colour");
        pick(Colorful.ThemeColor.RED.ordinal());
        // The primary colour is kept under primaryColor2 as the enum's name, like the accent.
        assertEquals("RED", defaults.getString("primaryColor2", null));
        // a new process starts with the library's defaults, then App applies the stored colours
        Colorful.defaults().primaryColor(Colorful.ThemeColor.INDIGO);
        // INDIGO is reset as the library's primary and made current by init. A red primary after
        // onCreate can then only come from the stored RED.
        Colorful.init(host.app);
        host.app.onCreate();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(host.app.getColor(org.polaric.colorful.R.color.colorful_red), themeColor(main, R.attr.colorPrimary));
        // The accent picked earlier survives too, so both stored colours are restored together.
        assertEquals(host.app.getColor(org.polaric.colorful.R.color.colorful_teal), themeColor(main, R.attr.colorAccent));
    }

    @Test
    public void connectionSettingsRestartTheService() {
        SettingsConnectionActivity activity = Robolectric.buildActivity(SettingsConnectionActivity.class).setup().get();
        // Before any choice, the label shows the default connection type.
        assertEquals("Always connected", ((TextView) activity.findViewById(R.id.txtVConnectionType)).getText().toString());
        Host.clickText(activity.getWindow().getDecorView(), "Background connection");
        // Row 1 stores screenOnly, and the label on the screen updates at once.
        pick(1);
        assertEquals("screenOnly", prefs.getString("connection_type", null));
        assertEquals("Screen on only", ((TextView) activity.findViewById(R.id.txtVConnectionType)).getText().toString());

        activity.findViewById(R.id.checkBoxPersistent).performClick();
        assertFalse(prefs.getBoolean("persistentNotification", true));
        // Unticking the persistent notification asks for PimaticService to stop.
        // getNextStoppedService reads the stop request Robolectric recorded on the app.
        assertEquals(PimaticService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
        activity.findViewById(R.id.switchWifiOnly).performClick();
        assertTrue(prefs.getBoolean("wifiOnly", false));
        assertEquals("Connect on Wi-Fi only", ((TextView) activity.findViewById(R.id.txtVWifiOnly)).getText().toString());

        // the system's part of the restart, without Wi-Fi
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // The service is destroyed and started again by hand with Wi-Fi off. The wait makes sure
        // the old connection has dropped before the new service starts.
        host.service.destroy();
        Host.waitUntil(() -> !host.connected());
        host.service = Host.startService();
        // With persistentNotification false, the new service never shows a foreground
        // notification.
        assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
        Host.runFor(1000);
        // Even after runFor(1000), wifiOnly together with disabled Wi-Fi keeps the service from
        // connecting.
        assertFalse(host.connected());

        Host.clickText(activity.getWindow().getDecorView(), "Server");
        assertEquals(SettingsServerActivity.class.getName(), started(activity).getComponent().getClassName());
    }
}
