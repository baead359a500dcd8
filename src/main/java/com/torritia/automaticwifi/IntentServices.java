/*
 * Runs as a short-lived foreground service that sets WiFi on or off for one trigger and then stops
 * itself. ReceiverClass relays alarm and proximity broadcasts here with a "KHace" code (1 turns
 * WiFi on, 2 turns it off, 3 follows the location entry or exit flag). onStartCommand picks the
 * target state and calls Wifi. Wifi reads the weekend filter that MainActivity stores in the
 * "Pref" preferences and acts through the static wifiManager, which must be set before Wifi runs.
 */
package com.torritia.automaticwifi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Calendar;

public class IntentServices extends Service {

    /**
     * Reassigned on every start command, just before Wifi uses it.
     */
    public static WifiManager wifiManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ReceiverClass starts this service with startForegroundService, which from Android 8 on
        // requires startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("Wifi", "Wifi Automático", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "Wifi")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle("Ajustando el Wifi").build());
        }
        // Only case 3 reads this flag; ReceiverClass passes false for alarm broadcasts.
        boolean entering = intent.getBooleanExtra("KEY_PROXIMITY_ENTERING",false);
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        int KHace = intent.getExtras().getInt("KHace",0);

        // A missing or unknown code such as the default 0 matches no case, so WiFi is left alone
        // but the service still stops.
        switch (KHace) {
            case 1:
                Wifi(true,1);
                break;
            case 2:
                Wifi(false,2);
                break;
            case 3:
                if (entering) {
                    Wifi(true,3);
                    Toast.makeText(getApplicationContext(),"Entrando Al Area Wifi",Toast.LENGTH_LONG).show();
                } else {
                    Wifi(false,3);
                    Toast.makeText(getApplicationContext(),"Saliendo Del Area Wifi",Toast.LENGTH_LONG).show();
                }
                break;
        }

        // stopSelf with this startId stops the service only if no later start request has arrived.
        stopSelf(startId);
        // Not restarted if killed, since each start carries a one-time command.
        return START_NOT_STICKY;
    }

    /**
     * Status is the target on or off state, and KHace selects which "Filtra" key to read.
     */
    public void Wifi (boolean Status,int KHace) {
        int DiaSemana;
        int EstadoDeseado;
        boolean Filtra;

        // WiFi is switched only when the current state differs from the target.
        if (Status) EstadoDeseado = WifiManager.WIFI_STATE_ENABLED;
        else EstadoDeseado = WifiManager.WIFI_STATE_DISABLED;

        // DAY_OF_WEEK of the current time in the default time zone, compared below against
        // SATURDAY and SUNDAY.
        DiaSemana = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // "Filtra1" and "Filtra2" are written by MainActivity.GuardarAlarma; an absent key reads
        // false, so no filter applies.
        Filtra = getSharedPreferences ("Pref",MODE_PRIVATE).getBoolean("Filtra"+KHace,false);




        // With the filter on, nothing changes on Sunday or Saturday. "Filtra3"
        // is never written, so KHace 3 always applies.
        if (Filtra) {
            //El Filtro De fin De Semana Está activado
            if (DiaSemana != Calendar.SUNDAY && DiaSemana != Calendar.SATURDAY) {
                if (EstadoDeseado != wifiManager.getWifiState())
                    wifiManager.setWifiEnabled(Status);
            }

        } else {
            if (!Filtra) {
                if (EstadoDeseado != wifiManager.getWifiState())
                    wifiManager.setWifiEnabled(Status);
            }
        }

    }

    /**
     * The service cannot be bound; it only handles start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
