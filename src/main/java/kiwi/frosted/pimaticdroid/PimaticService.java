/*
 * Long-running Android service that owns the socket connection to the server and reacts to app
 * broadcasts and to screen state. onCreate reads the server settings, builds the connection
 * through updateSocket, may go foreground with a persistent notification, and then registers a
 * receiver that turns broadcast events into calls on the shared SocketConnection. When hostname,
 * port, user or password is missing, it posts a notification that opens the server settings screen
 * and stops itself on the next start command. A screen receiver connects and disconnects with
 * screen on and off when the connection type is screenOnly.
 */
package kiwi.frosted.pimaticdroid;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PimaticService extends Service {
    BroadcastReceiver mReceiver;
    private IBinder mBinder = new MyBinder();
    SocketConnection mConnection;
    SharedPreferences mPrefs;
    BroadcastReceiver mScreenReceiver;
    /**
     * True only after updateSocket has found all four server settings; onStartCommand stops the
     * service while it is false.
     */
    boolean validServer = false;

    public class MyBinder extends Binder {
        public PimaticService getService() {
            return PimaticService.this;
        }
    }

    public PimaticService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // SettingsActivity opens the same named file as mPrefs; here it supplies hostname, port,
        // user, password, persistentNotification and connection_type.
        mPrefs = this.getSharedPreferences("kiwi.frosted.pimaticdroid.prefs", Context.MODE_PRIVATE);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, screenFilter);
        // Runs before setupReceiver, so mConnection is already set when any broadcast event is
        // handled.
        updateSocket();
        // Defaults to true, so the service runs in the foreground unless the setting has been
        // turned off.
        if (mPrefs.getBoolean("persistentNotification", true)) {
            runPersistent();
        }
        setupReceiver();
    }

    private void runPersistent() {
        startForeground(Global.NOTIFICATION_ID_FOREGROUND, Global.getPersistentNotification(this));
    }

    /**
     * Also runs on SERVER_CHANGE broadcasts to pick up edited settings. An incomplete server still
     * gets a SocketConnection instance, which keeps mConnection non-null for the receivers and
     * onDestroy. setupSocket only runs once all four values are present, and the settings alert is
     * cancelled at that point.
     */
    public void updateSocket() {
        String hostname = mPrefs.getString("hostname", null);
        String port = mPrefs.getString("port", null);
        String user = mPrefs.getString("user", null);
        String pass = mPrefs.getString("password", null);
        if (hostname == null || port == null || user == null || pass == null) {
            serverIncomplete();
            Log.w("CONNECTION", "Server incomplete");
            mConnection = SocketConnection.getInstance(this);
            validServer = false;
        } else {
            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancel(Global.NOTIFICATION_SERVER_SETTINGS);
            validServer = true;
            mConnection = SocketConnection.getInstance(this);
            mConnection.setupSocket(this);
        }
    }

    /**
     * Posts a high-priority vibrating alert on the alert channel; tapping it opens
     * SettingsServerActivity. Reusing NOTIFICATION_SERVER_SETTINGS replaces any earlier alert
     * instead of stacking another, and updateSocket cancels it by that same ID.
     */
    public void serverIncomplete() {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "kiwi.frosted.pimaticdroid.alert")
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentTitle(getResources().getString(R.string.notification_server_title))
                        .setContentText(getResources().getString(R.string.notification_server_content))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_VIBRATE);
        Intent resultIntent = new Intent(this, SettingsServerActivity.class);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(Global.NOTIFICATION_SERVER_SETTINGS, mBuilder.build());
    }

    /**
     * Connects on every start request. START_STICKY asks the system to recreate the service after
     * it is killed, but with no valid server the service stops itself right away.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mConnection != null) {
            mConnection.connect(this);
        }
        if (!validServer) stopSelf();
        return START_STICKY;
    }

    /**
     * Dispatches on the "event" extra of SEND broadcasts. DEVICE_ACTION and VARIABLE_HISTORY parse
     * a JSON "params" extra and forward it, and params that don't parse are ignored. RECONNECT
     * reconnects, and SERVER_CHANGE rebuilds the connection from preferences. Unknown events, and
     * broadcasts with no "event" extra, do nothing.
     */
    public void setupReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("event")) {
                    String event = intent.getStringExtra("event");
                    if (event.equals("DEVICE_ACTION")) {
                        try {
                            JSONObject params = new JSONObject(intent.getStringExtra("params"));
                            mConnection.deviceAction(params);
                        } catch (JSONException ignored) {
                        }
                    } else if (event.equals("VARIABLE_HISTORY")) {
                        try {
                            JSONObject params = new JSONObject(intent.getStringExtra("params"));
                            mConnection.variableHistory(params);
                        } catch (JSONException ignored) {
                        }
                    } else if (event.equals("RECONNECT")) {
                        mConnection.connect(context);
                    } else if (event.equals("SERVER_CHANGE")) {
                        updateSocket();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("kiwi.frosted.pimaticdroid.SEND");
        // Registered with Global.INTENT_PERMISSION, so only senders holding that permission can
        // deliver these commands.
        this.registerReceiver(mReceiver, filter, Global.INTENT_PERMISSION, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Schedules a one-shot restart of this service about one second after the app's task is swiped
     * away. ELAPSED_REALTIME does not wake the device, so the alarm can fire later if the device
     * is asleep.
     */
    @Override
    public void onTaskRemoved(Intent intent) {
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
        super.onTaskRemoved(intent);
    }

    /**
     * Disconnects first, then unregisters both receivers. The IllegalArgumentException that
     * unregisterReceiver throws for a receiver that is not registered is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mConnection.disconnect();
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mScreenReceiver);
        } catch (IllegalArgumentException ignored) {

        }
    }

    /**
     * Acts only when connection_type is screenOnly: screen off drops the connection and screen on
     * reconnects. Any other type leaves the connection as it is.
     */
    public class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("SCREEN", "Off" + mPrefs.getString("connection_type", "none"));
                if (mPrefs.getString("connection_type", "").equals("screenOnly")) {
                    mConnection.disconnect();
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("SCREEN", "On");
                if (mPrefs.getString("connection_type", "").equals("screenOnly")) {
                    mConnection.connect(context);
                }
            }
        }
    }
}
