/*
 * Keeps one shared Socket.IO client to a pimatic server, built from the host, port, credentials
 * and SSL flag in the app's shared preferences. setupSocket builds the socket, registers its
 * listeners and then connects. The listeners store incoming devices, pages and groups in the
 * PimaticServer singleton and re-broadcast events in two ways: to the app as permission-guarded
 * intents, and to Tasker as query-request broadcasts. While connected, a partial wake lock and a
 * Wi-Fi lock are held. On disconnect the locks are dropped and a check five minutes later calls
 * connect, which honours the screen-only and Wi-Fi-only preferences. deviceAction and
 * variableHistory send "call" requests; variable-history answers come back through the callResult
 * listener.
 */
package kiwi.frosted.pimaticdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kiwi.frosted.pimaticdroid.tasker.TaskerPlugin;
import kiwi.frosted.pimaticdroid.tasker.bundle.PluginBundleManager;
import kiwi.frosted.pimaticdroid.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketConnection {

    private static SocketConnection mInstance = null;

    /**
     * Lazily builds the singleton on the first call that succeeds and returns that same object
     * afterwards.
     */
    public static SocketConnection getInstance(Context context) {
        if (mInstance == null) {
            SocketConnection connection = new SocketConnection(context);
            // One whose socket could not be set up is not kept, so the next call tries again.
            if (connection.mSocket == null) return connection;
            mInstance = connection;
        }
        return mInstance;
    }

    private SharedPreferences mPrefs;
    /**
     * Null until createSocket succeeds; connect, isConnected and disconnect treat null as "not set
     * up".
     */
    private Socket mSocket;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Same object as PimaticServer.getInstance(); the listeners write received devices, pages,
     * groups and attribute changes into it.
     */
    PimaticServer mServer;

    private SocketConnection(Context context)
    {
        setupSocket(context);
    }

    /**
     * Rebuilds everything from the current preferences, so calling it again picks up changed
     * settings; an existing socket is disconnected before being replaced.
     */
    public void setupSocket(final Context context) {
        if(mSocket != null)
            mSocket.disconnect();

        //get shared preferences
        mPrefs = context.getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", Context.MODE_PRIVATE);

        //setup class variables
        mServer = PimaticServer.getInstance();
        // Both locks are made non-reference-counted below, so one release undoes any number of
        // acquires and repeated connect events do not stack holds.
        mWakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pimaticdroid:socketWakeLock");
        mWakeLock.setReferenceCounted(false);
        mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock("pimaticdroid:socketWifiLock");
        mWifiLock.setReferenceCounted(false);

        //get settings to setup socket
        String hostname = mPrefs.getString("hostname", null);
        String port = mPrefs.getString("port", null);
        String user = mPrefs.getString("user", null);
        String password = mPrefs.getString("password", null);
        boolean ssl = mPrefs.getBoolean("use_ssl", false);

        //setup actual socket
        try {
            // On a malformed address the user sees an error dialog and the singleton is cleared;
            // mSocket keeps its previous value, and no listeners are added and no connect is
            // attempted.
            mSocket = createSocket(hostname, port, user, password, ssl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Utils.createErrorDialog(context,
                    context.getResources().getString(R.string.error),
                    context.getResources().getString(R.string.illegal_characters)).show();
            mInstance = null;
            return;
        }

        //define listeners etc of the socket
        setupMainSocket(context);

        //finally, connect the socket to the server
        connect(context);
    }

    private Socket createSocket(String hostname, String port, String user, String password, boolean ssl) throws URISyntaxException {
        //start setting up connection
        String serverAddress;

        hostname = Global.encodeURIComponent(hostname);

        if(ssl)
            serverAddress = "https://" + hostname + ":" + port;
        else
            serverAddress = "http://" + hostname + ":" + port;

        //set some options for the socket connection
        IO.Options options = new IO.Options();
        // The library retries every 1000 ms up to Global.RECONNECT_ATTEMPTS times; the five-minute
        // check set up on disconnect runs independently of these attempts.
        options.reconnection = true;
        options.reconnectionDelay = 1000;
        options.reconnectionAttempts = Global.RECONNECT_ATTEMPTS;

        //create socket with or without auth
        Log.d("CONNECTION", "Server address: " + serverAddress);
        // Credentials are sent only when both are non-null; with just one of them set, the socket
        // connects without any query string.
        if(user != null && password != null)
            return IO.socket(serverAddress + "/?username=" + Global.encodeURIComponent(user) + "&password=" + Global.encodeURIComponent(password), options);
        else
            return IO.socket(serverAddress, options);
    }

    private void setupMainSocket(final Context context) {
        // On connect: hold the locks, broadcast CONNECTED to the app and refresh the persistent
        // notification.
        mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("CONNECTION", "Connected to server");
                wakeLocks(true);
                notifyUpdate(context, "CONNECTED");
                Global.updatePersistentNotification(context);
            }
        });

        // objects[0] carries the disconnect reason. The locks are released first, then the app is
        // told and a reconnect check is scheduled.
        mSocket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("CONNECTION", "Disconnected from server" + objects[0]);
                wakeLocks(false);
                notifyUpdate(context, "DISCONNECTED");
                Global.updatePersistentNotification(context);
                scheduleReconnect(context);

                //notify tasker when disconnected
                Bundle bundle = PluginBundleManager.generateBundle(context,
                        Global.EVENT_TYPE_CONNECTION + " " + Global.TASKER_CONNECTION_DISCONNECTED);

                // Tasker query request aimed at the connection-event edit activity; the
                // pass-through data carries the "disconnected" connection bundle along with a
                // message ID.
                Intent intent = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY).putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_ACTIVITY_CLASS_NAME,
                        TaskerConnectionEventEditActivity.class.getName());

                TaskerPlugin.Event.addPassThroughData(intent, bundle);
                TaskerPlugin.Event.addPassThroughMessageID(intent);

                context.sendBroadcast(intent);
            }
        });

        mSocket.on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("CONNECTION", "Reconnecting... " + objects[0]);
            }
        });

        mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("CONNECTION", "Connection timed out " + objects[0]);
            }
        });

        mSocket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                Log.d("CONNECTION", "Connection error " + objects[0]);
            }
        });

        //when devices are received put them straight in the array
        mSocket.on("devices", new Emitter.Listener() {
            // The device list replaces the one held by PimaticServer; unlike pages, no app
            // broadcast follows.
            @Override
            public void call(Object... objects) {

                mServer.setDevices((JSONArray) objects[0]);
                Log.d("CONNECTION", "Received devices from server");
            }
        });

        //pages are a list of groups of devices defined on the server
        mSocket.on("pages", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {

                // Shortcuts are rebuilt from the new pages before UPDATE_PAGES is broadcast, so
                // receivers see updated shortcuts.
                mServer.setPages((JSONArray) objects[0]);
                Global.setPageShortcuts(context, mServer);
                Log.d("CONNECTION", "Received pages from server");
                notifyUpdate(context, "UPDATE_PAGES");
            }
        });

        //groups are the groups defined on the server in the rule system
        mSocket.on("groups", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {

                // Tasker's "connected" event is sent when groups arrive, not on EVENT_CONNECT.
                mServer.setGroups((JSONArray) objects[0]);
                Log.d("CONNECTION", "Received groups from server");

                //tasker connection variable
                Bundle bundle = PluginBundleManager.generateBundle(context,
                        Global.EVENT_TYPE_CONNECTION + " " + Global.TASKER_CONNECTION_CONNECTED);

                Intent intent = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY).putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_ACTIVITY_CLASS_NAME,
                        TaskerConnectionEventEditActivity.class.getName());

                TaskerPlugin.Event.addPassThroughData(intent, bundle);
                TaskerPlugin.Event.addPassThroughMessageID(intent);

                context.sendBroadcast(intent);
            }
        });

        //when a callResult is received, check the ID of the response. This will
        //make clear what kind of information is received
        mSocket.on("callResult", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                try {
                    Log.d("RESPONSE", "Received response");
                    JSONObject response = (JSONObject) objects[0];
                    Log.d("RESPONSE", response.toString());
                    // Only successful answers whose id contains "callVariables" are forwarded;
                    // these come from variableHistory. The id is passed on so receivers can match
                    // the answer to their device and attribute. Answers to deviceAction (id
                    // "callAction") are only logged.
                    if (response.getString("id").contains("callVariables") && response.getBoolean("success")) {

                        Intent intent = new Intent("kiwi.frosted.pimaticdroid.RECEIVE");
                        intent.putExtra("event", "VARIABLE_HISTORY");
                        intent.putExtra("data", response.getString("result"));
                        intent.putExtra("id", response.getString("id"));
                        context.sendBroadcast(intent, Global.INTENT_PERMISSION);
                    }
                } catch (JSONException e) {
                    Log.e("JSON", e.getMessage());
                }
            }
        });

        //when a deviceAttributeChanged is received, the states has changed, update the
        //device and also inform tasker
        mSocket.on("deviceAttributeChanged", new Emitter.Listener() {
            @Override
            public void call(Object... objects) {
                // The payload is expected to be a JSON object text containing deviceId. If the
                // Tasker step throws, the server update and app broadcast before it have already
                // happened.
                Log.d("RESPONSE", objects[0].toString());

                mServer.updateDeviceAttribute(objects[0].toString());
                notifyUpdate(context, "UPDATE_ATTRIBUTE", objects[0].toString());
                try {
                    notifyTasker(context, objects[0].toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps params in a "call" request with the fixed id "callAction"; the answer is logged by the
     * callResult listener but not forwarded.
     */
    public void deviceAction(JSONObject params) throws JSONException {
        JSONObject action = new JSONObject();

        action.put("id", "callAction");
        action.put("action", "callDeviceAction");
        action.put("params", params);

        mSocket.emit("call", action);
    }

    void variableHistory(JSONObject params) throws JSONException {
        JSONObject action = new JSONObject();

        // For example, deviceId "lamp" and attributeName "state" give the id
        // "callVariables:lamp:state". A JSONException is thrown if either key is missing, and
        // nothing is sent.
        action.put("id", "callVariables:" + params.getString("deviceId") + ":" + params.getString("attributeName"));
        action.put("action", "querySingleDeviceAttributeEvents");
        action.put("params", params);

        mSocket.emit("call", action);
    }

    /**
     * Receivers must hold Global.INTENT_PERMISSION to get these broadcasts.
     */
    private void notifyUpdate(Context context, String update) {

        Intent intent = new Intent("kiwi.frosted.pimaticdroid.RECEIVE");
        intent.putExtra("event", update);
        context.sendBroadcast(intent, Global.INTENT_PERMISSION);
    }

    private void notifyUpdate(Context context, String update, String data) {

        Intent intent = new Intent("kiwi.frosted.pimaticdroid.RECEIVE");
        intent.putExtra("event", update);
        try {
            // If data is not JSON or lacks deviceId, the broadcast still goes out, just without
            // the deviceID extra.
            intent.putExtra("deviceID", new JSONObject(data).getString("deviceId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.sendBroadcast(intent, Global.INTENT_PERMISSION);
    }

    private void notifyTasker(Context context, String data) throws JSONException {

        // The bundle carries only the device ID, so Tasker device events are matched per device.
        Bundle bundle = PluginBundleManager.generateBundle(context, new JSONObject(data).getString("deviceId"));

        Intent intent = new Intent(com.twofortyfouram.locale.api.Intent.ACTION_REQUEST_QUERY).putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_ACTIVITY_CLASS_NAME,
                TaskerEventEditActivity.class.getName());

        TaskerPlugin.Event.addPassThroughData(intent, bundle);
        TaskerPlugin.Event.addPassThroughMessageID(intent);

        context.sendBroadcast(intent);
    }

    /**
     * Checks run in order: no socket, already connected, screen-only with the screen off, then
     * Wi-Fi-only without Wi-Fi. Any of these returns silently without connecting.
     */
    void connect(Context context) {

        //socket is not setup, don't try to connect
        if (mSocket == null) {
            return;
        }

        //already connected, shouldn't connect again
        if (isConnected()) {
            return;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isScreenOn();

        //check if only screen should be connected, and the screen is off -> don't connect
        String connectionType = mPrefs.getString("connection_type", "");
        // The preference defaults to "", so any value other than "screenOnly" allows connecting
        // with the screen off.
        if (connectionType.equals("screenOnly") && !screenOn) {
            return;
        }

        //check if only wifi is allowed, and there's no wifi -> don't connect
        boolean wifiOnly = mPrefs.getBoolean("wifiOnly", false);
        if (wifiOnly && !Global.isWifiConnected(context)) {
            return;
        }

        //finally, it seems that it can be connected and isn't connected yet, so connect
        mSocket.connect();
    }

    boolean isConnected() {
        return mSocket != null && mSocket.connected();
    }

    void disconnect() {
        if (mSocket != null) {
            mSocket.disconnect();
        }
    }

    // One thread for all reconnect checks, and one pending check: a new one replaces it.
    private final ScheduledExecutorService mReconnectExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> mReconnect;

    private void scheduleReconnect(final Context context) {
        // cancel(false) lets an already running check finish. Each check that still finds no
        // connection reschedules itself, so while disconnected a connect attempt happens every
        // five minutes; once connected the chain stops.
        if (mReconnect != null) mReconnect.cancel(false);
        mReconnect = mReconnectExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    Log.d("CONNECTION", "Socket is still not connected, trying to connect...");
                    connect(context);
                    scheduleReconnect(context);
                }
            }
        }, 5, TimeUnit.MINUTES);
    }


    /**
     * Called with true on connect and false on disconnect; both locks are always changed together.
     */
    private void wakeLocks(boolean lock) {
        if (lock) {
            mWakeLock.acquire();
            mWifiLock.acquire();
        } else {
            mWakeLock.release();
            mWifiLock.release();
        }
    }
}
