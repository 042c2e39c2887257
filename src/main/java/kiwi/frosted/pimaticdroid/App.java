package kiwi.frosted.pimaticdroid;

import android.app.Application;

/**
 * Represents the application - holds theme etc. global application stuff.
 */

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity or service is created, so app-wide setup
        // belongs here.
        Global.setThemeColors(this);
        Global.initChannel(this);
    }
}
