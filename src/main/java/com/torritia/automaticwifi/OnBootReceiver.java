/*
 * Rebuilds, from the "Pref" preferences, the daily on and off alarms and the proximity alert that
 * MainActivity registers. It uses the same ReceiverClass target and request codes 1, 2 and 3, so
 * MainActivity's cancel calls still match them. onReceive loads the saved trigger times into
 * Calendar1 and Calendar2, calls SetAlarm for each nonzero one, and then calls SetGPS. The fields
 * serve only within a single onReceive call.
 */
package com.torritia.automaticwifi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;

public class OnBootReceiver extends BroadcastReceiver {

    /**
     * Hold the saved trigger times; SetAlarm advances them in place.
     */
    Calendar Calendar1, Calendar2;
    AlarmManager alarmManager;
    PendingIntent pending;
    Intent intent;
    LocationManager locationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        //Recuperación de Configuraciones

        SharedPreferences prefs = context.getSharedPreferences("Pref",Context.MODE_PRIVATE);
        Calendar1 = Calendar.getInstance();
        Calendar2 = Calendar.getInstance();
        Calendar1.setTimeInMillis(prefs.getLong("calendar1",0));
        Calendar2.setTimeInMillis(prefs.getLong("calendar2",0));

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // A stored 0 means no alarm, since CancelarAlarma removes the key. SetAlarm moves a saved
        // trigger time already in the past on to its next daily occurrence.
        if (Calendar1.getTimeInMillis() != 0)
            SetAlarm(1,context);

        if (Calendar2.getTimeInMillis() != 0)
            SetAlarm(2,context);

        // SetGPS runs in every case and registers an alert only when a point is saved and
        // permission is granted.
        SetGPS(context);
    }

    public void SetAlarm(int KHace,Context context) {

        this.intent = new Intent(context,ReceiverClass.class);
        this.intent.putExtra("KHace",KHace);

        // c is the saved trigger, and the loop below moves it forward one day at a time. For
        // example, 07:30 three days ago, with the time now 09:00, becomes tomorrow 07:30 after
        // four steps.
        Calendar c = null;
        if (KHace == 1) c = Calendar1;
        if (KHace == 2) c = Calendar2;
        while (c.before(Calendar.getInstance())) c.add(Calendar.DATE, 1);

        // Request code KHace matches MainActivity's alarms. FLAG_UPDATE_CURRENT replaces the
        // extras of any existing one.
        pending = PendingIntent.getBroadcast(context,KHace,this.intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,c.getTimeInMillis(),AlarmManager.INTERVAL_DAY,pending);

        // The fields are cleared because they are needed only within this call.
        pending = null;
        this.intent = null;
    }

    public void SetGPS(Context context) {

        Location lastLocation = new Location("");

        SharedPreferences prefs = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
        Float longitude = prefs.getFloat("GPS_longitude", 0);
        Float latitude = prefs.getFloat("GPS_latitude", 0);

        lastLocation.setLatitude(latitude);
        lastLocation.setLongitude(longitude);

        // Both saved coordinates must be nonzero, since 0 is the default for "no location".
        if (lastLocation.getLatitude() != 0 && lastLocation.getLongitude() != 0) {
            // Without fine location permission, the alert is skipped with no message.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                Intent i = new Intent(context.getApplicationContext(),ReceiverClass.class);
                i.putExtra("KHace",3);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 3, i, PendingIntent.FLAG_UPDATE_CURRENT);
                // Uses the same 100 m radius and no expiration as
                // MainActivity.RegistrarGPSEnBroadcast.
                locationManager.addProximityAlert(lastLocation.getLatitude(), lastLocation.getLongitude(), 100, -1, pendingIntent);
            }
        }
    }
}
