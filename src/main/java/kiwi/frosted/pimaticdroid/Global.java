/*
 * Holds the constants the app shares (intent actions and extras, preference keys, notification
 * channel and ID values) plus static helpers that read stored settings and configure platform
 * services. Most helpers read the private PREFS file, but the theme colors and hidden pages come
 * from the default shared preferences, so the two stores must not be mixed up. The
 * persistent-notification flag in PREFS decides both how startService launches the service and
 * whether updatePersistentNotification reposts the foreground notification. Hostname, port, SSL
 * and credentials in PREFS feed getBaseURL and getBase64Credentials, and initChannel must have run
 * on Android O and later before a notification built by getPersistentNotification can be shown.
 */
package kiwi.frosted.pimaticdroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Base64;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.polaric.colorful.Colorful;
import org.polaric.colorful.Colorful.ThemeColor;

public class Global {

	/*
	 * Intent constants
	 */

	// Result intent
	static final String INTENT_RECEIVE = "kiwi.frosted.pimaticdroid.RECEIVE";
	// Output intent
	public static final String INTENT_SEND = "kiwi.frosted.pimaticdroid.SEND";
	// Held by this app alone, so no other app sends or receives these intents
	static final String INTENT_PERMISSION = "kiwi.frosted.pimaticdroid.permission.INTENTS";
	// Received extras
	public static final String TAG_ERROR = "ERROR";

	/*
	 * Actions
	 */
	static final String ID = "id";
	public static final String TYPE = "type";
	static final String TAG_RESULT = "RESPONSE";
	public static final String EVENT = "event";
	static final String EVENT_TYPE_CONNECTION = "eventConnection";

	/*
	 * Tasker extras
	 */
	public static final String EVENT_DEVICE_ACTION = "DEVICE_ACTION";
	static final String EXTRA_DEVICES = "deviceIDs";

	public static final String TYPE_GROUP = "group";
	public static final String TYPE_DEVICE = "device";
	public static final String DEVICE_ID = "deviceID";
	public static final String ACTION_NAME = "actionName";
	public static final String VARIABLE_NAME = "variableName";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String INCLUDE_SUFFIX = "includeSuffix";
	public static final String TRIGGER_TYPE = "triggerType";
	public static final String TRIGGER_ON_RECONNECT = "triggerOnReconnect";
	public static final String TRIGGER_TYPE_DEVICE_ACTION = "deviceAction";
	public static final String TRIGGER_TYPE_VARIABLE = "variable";
	public static final String PARAMETERS = "parameters";
	public static final String PARAMS = "params";
	public static final String INTENT_DATA = "INTENT_DATA";

	/*
	 * Events
	 */
	static final String CONNECTED = "CONNECTED";
	static final String DISCONNECTED = "DISCONNECTED";
	static final String UNKNOWN = "unknown";
	static final String EVENT_VAR_HISTORY = "VARIABLE_HISTORY";
	static final String UPDATE_PAGES = "UPDATE_PAGES";
	static final String UPDATE_ATTRIBUTE = "UPDATE_ATTRIBUTE";
	static final String EVENT_RECONNECT = "RECONNECT";
	static final String EVENT_SERVER_CHANGE = "SERVER_CHANGE";


	static final int TASKER_CONNECTION_CONNECTED = 0;
	static final int TASKER_CONNECTION_DISCONNECTED = 1;

	/*
	 * SharedPreferences storage
	 * IMPORTANT: Do NOT change this (unless it is absolutely necessary)
	 */
	public static final String PREFS = "kiwi.frosted.pimaticdroid.prefs";

	/*
	 * Settings
	 */
	public static final String TEMP_SERVER_PREF = "temp_server_pref";

	static final String PREFS_HOSTNAME = "hostname";
	static final String PREFS_PORT = "port";
	static final String PREFS_USER = "user";
	static final String PREFS_PASSWORD = "password";
	static final String PREFS_SSL = "use_ssl";
	static final String PREFS_PRIMARY_COLOR = "primaryColor2";
	static final String PREFS_PERSISTENT = "persistentNotification";
	static final String PREFS_WIFI_ONLY = "wifiOnly";
	static final String PREFS_ACCENT_COLOR = "accentColor";
	static final String PREFS_GROUP_HEADERS = "group_headers";
	public static final String PREFS_PRESENCE_ICON = "presenceIcon";
	static final String PREFS_HIDDEN_PAGE = "hiddenPage";
	static final String PREFS_CONNECTION_TYPE = "connection_type";
	public static final String DEVICE_SETTINGS_IFRAME_FULL_HEIGHT = "iframe-full-height";
	public static final String DEVICE_SETTINGS_CUSTOM_ROUNDING = "custom-rounding";
	static final String DEVICE_SETTINGS_HIDE_DEVICE = "hide-device";
	static final String PREFS_NIGHT_MODE = "nightMode";

	public static final int MENU_ITEM_COLOR = 0xFFFFFFFF;

	static final int RECONNECT_ATTEMPTS = 10;

	/*
	 * Others
	 */
	static final String SOCKET_WAKE_LOCK = "pimaticdroid:socketWakeLock";
	static final String SOCKET_WIFI_LOCK = "pimaticdroid:socketWifiLock";
	static final String TAG_CONNECTION = "CONNECTION";
	private static final String NOTIFICATION_CHANNEL_ID_CONNECTION = "kiwi.frosted.pimaticdroid.connection";
	static final String NOTIFICATION_CHANNEL_ID_ALERT = "kiwi.frosted.pimaticdroid.alert";
	static final int NOTIFICATION_ID_FOREGROUND = 1337;
	static final int NOTIFICATION_SERVER_SETTINGS = 1;


	/**
	 * Reads the night mode stored in PREFS and makes it the default; GraphActivity calls this
	 * before applying its theme and inflating its layout.
	 */
	static void setNightMode(Context context){
		//apply the stored night mode
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

		// The app follows the system setting until the user picks a mode.
		int option = prefs.getInt(PREFS_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		// The default set here applies process-wide to AppCompat activities, not only to the
		// calling context.
		AppCompatDelegate.setDefaultNightMode(option);

		//create dummy webview so webview knows what the default night mode is
		new WebView(context);
	}

	/**
	 * Uses the same preference as updatePersistentNotification, so the launch mode and the
	 * notification stay in step; after startForegroundService the service must itself call
	 * startForeground, or the system stops it.
	 */
	public static void startService(Context context, Intent intent) {
		// Start as foreground service if the user has enabled the persistent notification
		if (usePersistentNotification(context)) {
			ContextCompat.startForegroundService(context, intent);
		} else {
			context.startService(intent);
		}
	}

	/**
	 * Check if the user has enabled the persistent notification
	 */
	private static boolean usePersistentNotification(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Defaults to true, so the foreground path is taken until the user turns the notification
		// off.
		return sharedPrefs.getBoolean(Global.PREFS_PERSISTENT, true);
	}

	/**
	 * Update the content of the notification (only if the user has enabled the persistent notification)
	 */
	static void updatePersistentNotification(Context context) {
		if (usePersistentNotification(context)) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = Global.getPersistentNotification(context);
			// Posting under the same NOTIFICATION_ID_FOREGROUND replaces the notification already
			// shown instead of adding a second one.
			notificationManager.notify(Global.NOTIFICATION_ID_FOREGROUND, notification);
		}
	}



	/**
	 * Generate default persistent notification
	 */
	static Notification getPersistentNotification(Context context) {
		// The text shows the connection state at the moment of the call: connected by default,
		// switched to disconnected when SocketConnection reports no connection.
		String contextText = context.getString(R.string.status_connected);

		if (!SocketConnection.getInstance(context).isConnected()) {
			contextText = context.getString(R.string.status_disconnected);
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID_CONNECTION)
						.setSmallIcon(R.drawable.ic_notification_icon)
						.setContentTitle(context.getString(R.string.app_name))
						.setContentText(contextText);

		// Priority only matters below Android O; from O on the IMPORTANCE_MIN of the connection
		// channel created in initChannel governs instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mBuilder.setPriority(Notification.PRIORITY_MIN);
		}

		return mBuilder.build();
	}

	/**
	 * Scans every default preference for keys of the form "<pageId>.hiddenPage" whose value is
	 * true, e.g. "living.hiddenPage"=true yields "living"; only the text before the first dot is
	 * kept as the id, and an empty list comes back when nothing is hidden.
	 */
	static ArrayList<String> getHiddenPageIds(Context context) {
		Map<String, ?> presets = PreferenceManager.getDefaultSharedPreferences(context).getAll();
		ArrayList<String> pageIds = new ArrayList<>();

		for (Map.Entry<String, ?> entry : presets.entrySet()) {
			if (entry.getKey().contains(".hiddenPage") && (boolean) entry.getValue()) {
				pageIds.add((entry.getKey().split("\\.")[0]));
			}
		}

		return pageIds;
	}

	static void setThemeColors(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Stored colors are ThemeColor enum names; when none is stored the defaults INDIGO and
		// ORANGE remain.
		String primaryColor = sharedPref.getString(Global.PREFS_PRIMARY_COLOR, null);
		String accentColor = sharedPref.getString(Global.PREFS_ACCENT_COLOR, null);

		ThemeColor primary = ThemeColor.INDIGO;
		ThemeColor accent = ThemeColor.ORANGE;

		if (primaryColor != null) {
			// valueOf throws IllegalArgumentException for a name that is not a ThemeColor
			// constant.
			primary = ThemeColor.valueOf(primaryColor);
		}

		if (accentColor != null) {
			accent = ThemeColor.valueOf(accentColor);
		}

		// The defaults are configured before Colorful.init so that init picks up these colors.
		Colorful.defaults()
				.primaryColor(primary)
				.accentColor(accent);

		Colorful.init(context);
	}

	/**
	 * This method will produce a base URL on the following format: <protocol>://<hostname>:<port>
	 */
	public static String getBaseURL(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE);

		String hostname = sharedPref.getString(Global.PREFS_HOSTNAME, null);
		String port = sharedPref.getString(Global.PREFS_PORT, null);
		Boolean useSsl = sharedPref.getBoolean(Global.PREFS_SSL, false);
		String protocol = useSsl ? "https://" : "http://";

		return protocol + hostname + ":" + port;
	}

	/**
	 * Reads user and password from PREFS and returns "user:pass" in Base64.
	 */
	public static String getBase64Credentials(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(Global.PREFS, Context.MODE_PRIVATE);
		String user = sharedPref.getString(Global.PREFS_USER, null);
		String pass = sharedPref.getString(Global.PREFS_PASSWORD, null);

		// NO_PADDING drops trailing '=', e.g. "ab:c" encodes as "YWI6Yw" instead of "YWI6Yw==", and
		// NO_WRAP the line break, which a header value may not hold. An unset user or password is
		// encoded as "null".
		return Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/**
	 * Publishes launcher shortcuts for the server's pages, and does nothing below API 25, where
	 * ShortcutManager does not exist.
	 */
	static void setPageShortcuts(Context context, PimaticServer server) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			return;
		}

		ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
		ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();

		// Only the first pages are taken: a server with six pages gets shortcuts for pages 0 to 3.
		final int MAX_SHORTCUTS = 4;

		for (int i = 0; (i < server.getPageCount() && i < MAX_SHORTCUTS); i++) {
			Page page = server.getPage(i);

			Intent intent = new Intent(Intent.ACTION_MAIN);
			// Each shortcut opens PageActivity with the page ID in the "pageID" extra, and the
			// page ID also serves as the shortcut ID.
			intent.setClassName(context, "kiwi.frosted.pimaticdroid.PageActivity");
			intent.putExtra("pageID", page.getID());

			ShortcutInfo shortcut = new ShortcutInfo.Builder(context, page.getID())
					.setShortLabel(page.getName())
					.setLongLabel(page.getName())
					.setIntent(intent)
					.setIcon(Icon.createWithResource(context, R.drawable.ic_home_blue_24dp))
					.build();

			shortcuts.add(shortcut);

		}

		if (shortcutManager != null) {
			// setDynamicShortcuts replaces the whole previous dynamic set, so shortcuts for pages
			// that are gone disappear.
			shortcutManager.setDynamicShortcuts(shortcuts);
		}
	}

	/**
	 * Matches JavaScript's encodeURIComponent: URLEncoder writes spaces as '+' and escapes ! ' ( )
	 * ~, so those are turned back, e.g. "a b(1)" becomes "a+b%281%29" and then "a%20b(1)"; a
	 * literal '+' is already "%2B" and is unaffected, and null input returns null.
	 */
	static String encodeURIComponent(String s) {
		String out;
		if (s == null) {
			return null;
		}

		try {
			out = URLEncoder.encode(s, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the unencoded input; UTF-8 is a charset every Java platform supports.
			out = s;
		}

		return out;
	}

	/**
	 * Creates the connection and alert channels on Android O and later; creating a channel that
	 * already exists changes nothing but its name, so this may run on every start.
	 */
	static void initChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationChannel connectionChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID_CONNECTION,
					"Connection",
					NotificationManager.IMPORTANCE_MIN);

			mNotificationManager.createNotificationChannel(connectionChannel);

			NotificationChannel alertChannel = new NotificationChannel(
					NOTIFICATION_CHANNEL_ID_ALERT,
					"Alerts",
					NotificationManager.IMPORTANCE_DEFAULT);


			mNotificationManager.createNotificationChannel(alertChannel);
		}
	}

	/**
	 * Check whether Wi-Fi is enabled and connected to a network
	 */
	static boolean isWifiConnected(Context context) {
		// Takes the application context for WIFI_SERVICE so the manager does not hold on to an
		// activity.
		WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (manager.isWifiEnabled()) {
			WifiInfo wifiInfo = manager.getConnectionInfo();
			// getNetworkId is -1 when Wi-Fi is on but not associated with any network.
			return wifiInfo.getNetworkId() != -1;
		} else {
			return false;
		}
	}

}
