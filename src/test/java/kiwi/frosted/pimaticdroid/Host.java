package kiwi.frosted.pimaticdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kiwi.frosted.pimaticdroid.tasker.TaskerPlugin;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The parts that Android and the pimatic server play in a test: starts the server stand-in
 * (stubs/pimatic) on a free port, stores the server settings, and creates PimaticService and
 * hands its binder to bindService, which Robolectric does not do by itself.
 */
class Host {
    static final String USER = "admin";
    static final String PASSWORD = "secret";

    final Application app = RuntimeEnvironment.getApplication();
    Process server;
    int port;
    ServiceController<PimaticService> service;

    /**
     * Also forgets the singletons of an earlier test, which belong to another Application.
     */
    Host() throws Exception {
        // a phone's screen, where touching a view does not focus it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        for (Class<?> c : new Class<?>[]{SocketConnection.class, PimaticServer.class}) {
            Field instance = c.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new ProcessBuilder("node", new File("stubs/pimatic/server.js").getAbsolutePath(), "--port", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("listening on ")) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
        port = Integer.parseInt(line.substring("listening on ".length()));
    }

    /**
     * Saved settings, service started, and connected with the server's data received.
     */
    static Host running() throws Exception {
        Host host = new Host();
        saveSettings("127.0.0.1", host.port, USER, PASSWORD);
        host.service = startService();
        waitUntil(() -> PimaticServer.getInstance().getPageCount() > 0);
        return host;
    }

    static void saveSettings(String hostname, int port, String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE).edit()
                .putString("hostname", hostname)
                .putString("port", String.valueOf(port))
                .putString("user", user)
                .putString("password", password)
                .commit();
    }

    /**
     * Creates the service, as the system does on the first startService or bindService.
     */
    static ServiceController<PimaticService> startService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<PimaticService> service = Robolectric.buildService(PimaticService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PimaticService.class), service.get().onBind(null));
        return service;
    }

    /**
     * Runs a device action on the server from another client.
     */
    void otherClientCalls(String deviceID, String actionName) throws Exception {
        IO.Options options = new IO.Options();
        options.forceNew = true;
        Socket other = IO.socket("http://127.0.0.1:" + port + "/?username=" + USER + "&password=" + PASSWORD, options);
        boolean[] answered = {false};
        other.on("callResult", args -> answered[0] = true);
        other.connect();
        other.emit("call", new JSONObject().put("id", "other").put("action", "callDeviceAction")
                .put("params", new JSONObject().put("deviceId", deviceID).put("actionName", actionName)));
        waitUntil(() -> answered[0]);
        other.close();
    }

    boolean connected() {
        return SocketConnection.getInstance(app).isConnected();
    }

    /**
     * Waits for the disconnect's last event, so that it does not land in the next test.
     */
    void stop() {
        if (service != null) {
            boolean[] done = {!connected()};
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle data = TaskerPlugin.Event.retrievePassThroughData(intent);
                    done[0] |= "eventConnection 1".equals(data.getString(PluginBundleManager.BUNDLE_EXTRA_DATA));
                }
            }, new IntentFilter(com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY));
            service.destroy();
            waitUntil(() -> done[0]);
        }
        server.destroy();
    }

    /**
     * Runs the main looper, where the socket's events land, until the condition holds.
     */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /**
     * Presses a button of the latest dialog, of the platform or of the support library.
     */
    static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * A page's own screen, as its shortcut opens it, with its cards laid out.
     */
    static PageActivity openPage(String pageID) {
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, new Intent().putExtra("pageID", pageID)).setup().get();
        waitUntil(() -> activity.findViewById(R.id.page_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.page_recycler_view)).getChildCount() > 1);
        return activity;
    }

    /**
     * Taps the first view that can be touched and shows the text.
     */
    static void clickText(View root, String text) {
        for (View view : root.getTouchables()) {
            if (texts(view).contains(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /**
     * A finger put down on the view, moved and lifted, at fractions of its size, as the window
     * that holds the view receives it; the same point twice is a tap.
     */
    static void touch(View view, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 5; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // how far along: the down and the first move at the start, the last move and the up at the end
            float f = Math.min(1, Math.max(0, step - 1) / 3f);
            MotionEvent event = MotionEvent.obtain(down, down + step * 20, action,
                    at[0] + view.getWidth() * (fromX + (toX - fromX) * f),
                    at[1] + view.getHeight() * (fromY + (toY - fromY) * f), 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    static void tap(View view) {
        touch(view, 0.5f, 0.5f, 0.5f, 0.5f);
    }

    /**
     * Runs the main looper for a while, for what should not happen.
     */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /**
     * Every text shown under the view, in layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * The shown card of the named device in the list, or null.
     */
    static View card(RecyclerView list, String deviceName) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.deviceCard);
            if (card != null && texts(card).contains(deviceName)) {
                return card;
            }
        }
        return null;
    }
}
