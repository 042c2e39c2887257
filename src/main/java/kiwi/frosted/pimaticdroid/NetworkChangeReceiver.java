/*
 * When a network change broadcast arrives, it logs the change and broadcasts event RECONNECT on
 * the SEND action, for any receiver listening on that action.
 */
package kiwi.frosted.pimaticdroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CONNECTION", "Network state changed!");
        Intent reconnect = new Intent("kiwi.frosted.pimaticdroid.SEND");
        reconnect.putExtra("event","RECONNECT");
        context.sendBroadcast(reconnect);
    }
}
