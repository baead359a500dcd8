/*
 * Relays each alarm or proximity broadcast to IntentServices as a foreground service start. It
 * copies the KHace code (1 on, 2 off, 3 location) and the entering flag under the extra names
 * IntentServices reads.
 */
package com.torritia.automaticwifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class ReceiverClass extends BroadcastReceiver {

    /**
     * The extra LocationManager adds to proximity broadcasts. Alarm broadcasts lack
     * it, so it reads false.
     */
    final String Key = LocationManager.KEY_PROXIMITY_ENTERING;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing "KHace" reads 0, which IntentServices ignores.
        int KHace = intent.getExtras().getInt("KHace",0);

        Intent i = new Intent(context,IntentServices.class);
        i.putExtra("KEY_PROXIMITY_ENTERING",intent.getBooleanExtra(Key,false));
        i.putExtra("KHace",KHace);

        ContextCompat.startForegroundService(context, i);

    }
}
