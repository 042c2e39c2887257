/*
 * Robolectric tests that run the app against a local server held in a Host and check what reaches
 * the screen, the notifications, the stored preferences and the connection state. Each test puts
 * its Host in the field, so tearDown can stop it even when an assertion fails halfway. Tests that
 * need a live connection start from Host.running(). The others build a bare Host, may save
 * settings that point at its port, and only then start the service with Host.startService(), so
 * the settings are in place when the service first reads them.
 */
package kiwi.frosted.pimaticdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 1, 2, 12 and 13: connecting, the home, live state, server settings and reconnecting.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Assigned by each test; stays null if a test fails before assigning it, which tearDown
     * checks.
     */
    Host host;

    @After
    public void tearDown() {
        // Runs after every test, passed or failed, so one test's server does not carry over into
        // the next.
        if (host != null) host.stop();
    }

    static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void showsTheHomeOfTheServer() throws Exception {
        host = Host.running();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // The tabs are filled only after the server's data arrives, so the test waits for all five
        // instead of asserting right after setup.
        Host.waitUntil(() -> tabs.getTabCount() == 5);
        assertEquals("Living room", tabs.getTabAt(0).getText());
        assertEquals("System", tabs.getTabAt(4).getText());

        // The first text in the page list is the page title, and the cards follow it, so the card
        // names are checked with containsAll rather than by position.
        List<String> shown = Host.texts(activity.findViewById(R.id.page_recycler_view));
        assertEquals("Living room", shown.get(0));
        assertTrue(shown.containsAll(List.of("Living lamp", "Motion", "Living temperature", "LED strip", "Hue bulb", "Scenes")));

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        // Lets the drawer finish opening before its header is read.
        Host.idle();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        // The header shows the user and host from the settings, then the connection status.
        assertEquals(List.of("admin@127.0.0.1", "Connected"), Host.texts(header));

        // The foreground notification carries the same status text as the drawer header.
        Notification notification = shadowOf(notifications(activity)).getNotification(Global.NOTIFICATION_ID_FOREGROUND);
        assertEquals("Connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void incompleteSettingsAskForTheServer() throws Exception {
        // No settings are saved, so the service starts without a server to connect to.
        host = new Host();
        host.service = Host.startService();
        Notification notification = shadowOf(notifications(host.app)).getNotification(Global.NOTIFICATION_SERVER_SETTINGS);
        assertEquals("Server settings incomplete", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's tap target is identified by the component of its saved intent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SettingsServerActivity.class.getName(), opens.getComponent().getClassName());
        assertFalse(host.connected());
    }

    @Test
    public void wrongPasswordStaysDisconnected() throws Exception {
        host = new Host();
        // Right host and port but the wrong password.
        Host.saveSettings("127.0.0.1", host.port, Host.USER, "wrong");
        host.service = Host.startService();
        // Gives the login attempt 1.5 s of looper time; waitUntil cannot prove that something does
        // not happen.
        Host.runFor(1500);
        assertFalse(host.connected());
        // No pages reached PimaticServer, so the refused login got no data.
        assertEquals(0, PimaticServer.getInstance().getPageCount());
    }

    @Test
    public void cardShowsAChangeMadeByAnotherClient() throws Exception {
        host = Host.running();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.page_recycler_view);
        Host.waitUntil(() -> Host.card(list, "Living lamp") != null);
        assertFalse(((Switch) Host.card(list, "Living lamp").findViewById(R.id.switchSwitch)).isChecked());

        // another app overhears no update, and the app does not carry out its device actions
        Context other = otherApp(host.app);
        // A receiver in another package's context records every RECEIVE broadcast that reaches it;
        // the list must still be empty once the lamp has changed.
        List<Intent> overheard = new ArrayList<>();
        other.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                overheard.add(intent);
            }
        }, new IntentFilter("kiwi.frosted.pimaticdroid.RECEIVE"));
        // The change comes from the server side, and the switch turning on shows that it reached
        // the card.
        host.otherClientCalls("living-lamp", "turnOn");
        Host.waitUntil(() -> ((Switch) Host.card(list, "Living lamp").findViewById(R.id.switchSwitch)).isChecked());
        assertEquals(List.of(), overheard);
        // The other app asks for the lamp to be turned off through INTENT_SEND. After a second the
        // switch is still checked, which shows the request was not carried out.
        other.sendBroadcast(new Intent(Global.INTENT_SEND).putExtra("event", "DEVICE_ACTION")
                .putExtra("params", new JSONObject().put("deviceId", "living-lamp").put("actionName", "turnOff").toString()));
        Host.runFor(1000);
        assertTrue(((Switch) Host.card(list, "Living lamp").findViewById(R.id.switchSwitch)).isChecked());
    }

    /**
     * Another app on the phone, which holds none of this app's permissions.
     */
    static Context otherApp(Context app) throws Exception {
        // The package is registered with the shadow package manager so that createPackageContext
        // can return a context for it.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }

    @Test
    public void serverSettingsAreStoredAndUsed() throws Exception {
        host = new Host();
        // Starts with a wrong password, so the service is not connected when the settings screen
        // opens.
        Host.saveSettings("127.0.0.1", host.port, Host.USER, "wrong");
        host.service = Host.startService();
        ActivityController<SettingsServerActivity> controller = Robolectric.buildActivity(SettingsServerActivity.class).setup();
        SettingsServerActivity activity = controller.get();
        // The password is shown as one asterisk per character: five for "wrong", six for "secret".
        assertEquals("*****", ((TextView) activity.findViewById(R.id.txtVPass)).getText().toString());

        enter(activity, R.id.viewPass, "secret");
        assertEquals("******", ((TextView) activity.findViewById(R.id.txtVPass)).getText().toString());
        enter(activity, R.id.viewPort, String.valueOf(host.port));
        enter(activity, R.id.viewHostname, "127.0.0.1");
        // a space is not taken, so the stored user is the one shown
        enter(activity, R.id.viewUser, "ad min");
        // The stored values are read directly to check what each dialog saved.
        SharedPreferences prefs = activity.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE);
        assertEquals(Host.USER, prefs.getString("user", null));
        assertEquals(Host.USER, ((TextView) activity.findViewById(R.id.txtVUser)).getText().toString());
        assertEquals("secret", prefs.getString("password", null));
        assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.txtVHostname)).getText().toString());

        // SSL asks for a trusted certificate; "more info" turns it off again and opens the guide
        activity.findViewById(R.id.switchSSL).performClick();
        // Turning the switch on stores use_ssl as true at once, before the dialog is answered.
        assertTrue(prefs.getBoolean("use_ssl", false));
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("use_ssl", true));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // While the settings screen is in front the new password is not used yet; the connection
        // only comes up after the activity pauses.
        assertFalse(host.connected());
        controller.pause();
        Host.waitUntil(() -> host.connected());
    }

    /**
     * Types the text into the row's dialog, a key at a time, and saves it.
     */
    static void enter(SettingsServerActivity activity, int row, String text) {
        activity.findViewById(row).performClick();
        // The row's edit dialog is the most recently shown one.
        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.dialogEdit);
        // Cleared first, so the typed text replaces the prefilled value instead of adding to it.
        edit.setText("");
        // Appending one character at a time passes each key through the field's listeners as
        // typing would, rather than setting the whole text at once.
        for (char key : text.toCharArray()) {
            edit.append(String.valueOf(key));
        }
        Host.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void reconnectsOnNetworkAndScreenChanges() throws Exception {
        host = Host.running();
        assertTrue(host.connected());
        // The connection is dropped from the app's side; a CONNECTIVITY_ACTION broadcast on its
        // own must then bring it back.
        SocketConnection.getInstance(host.app).disconnect();
        Host.waitUntil(() -> !host.connected());
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitUntil(() -> host.connected());

        // With connection_type "screenOnly" the connection follows the screen; commit() writes at
        // once, so the value is stored before the screen broadcasts below.
        host.app.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE).edit().putString("connection_type", "screenOnly").commit();
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        // The shadow's screen state is set before each screen broadcast, so the two agree.
        shadowOf(power).turnScreenOn(false);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitUntil(() -> !host.connected());
        // a network change while the screen is off leaves it disconnected
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.runFor(1000);
        assertFalse(host.connected());
        shadowOf(power).turnScreenOn(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitUntil(() -> host.connected());

        // Removing the task must schedule an alarm whose PendingIntent starts PimaticService
        // again.
        host.service.get().onTaskRemoved(null);
        AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        Intent restart = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PimaticService.class.getName(), restart.getComponent().getClassName());
    }
}
