/*
 * Drives the app's background path under Robolectric: a boot broadcast makes the app re-register
 * the stored daily alarms and place, a fired alarm or a place crossing reaches ReceiverClass,
 * which starts IntentServices, and running that service switches WiFi. boot() seeds the "Pref"
 * file and returns the alarms sorted so that index 0 carries request code 1 and index 1 carries
 * code 2, while the place alert uses code 3. deliver() and move() only return the start intent,
 * and run() must be called on it for WiFi to change. Every step idles the main looper because
 * broadcasts are posted there.
 */
package com.torritia.automaticwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import device.ProximityAlerts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

/** What reaches the app while its screen is closed, and the rules WiFi follows. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {

    private Application app;
    private SharedPreferences pref;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The tests write and read under this name with mode 0, so they rely on the app using the
        // same file; the application is new for each test, so the file starts empty.
        pref = app.getSharedPreferences("Pref", 0);
        wifi = app.getSystemService(WifiManager.class);
        shadowOf(app).grantPermissions(0, 0, "gps");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Stores two daily times and a place, then the phone reboots. */
    private List<ShadowAlarmManager.ScheduledAlarm> boot() {
        // 1000000 ms is 16 min 40 s after the epoch and 2000000 ms is 33 min 20 s, both long past,
        // so the app must move each one to its next daily occurrence; commit() writes the values
        // before the broadcast is sent.
        pref.edit().putLong("calendar1", 1000000L).putLong("calendar2", 2000000L)
                .putFloat("GPS_latitude", -34.6f).putFloat("GPS_longitude", -58.4f).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is only queued; idling the main looper runs the receiver before the alarms
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Sorting by request code makes index 0 the alarm with code 1 and index 1 the one with
        // code 2, whatever order the alarms were kept in.
        alarms.sort(Comparator.comparingInt(alarm -> shadowOf(alarm.operation).getRequestCode()));
        return alarms;
    }

    /** Android delivers the PendingIntent to ReceiverClass, which starts the service. */
    private Intent deliver(PendingIntent pending) throws Exception {
        pending.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Moves the phone; ReceiverClass gets each proximity broadcast. */
    private Intent move(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The ProximityAlerts shadow sends an alert's PendingIntent only when the phone crosses
        // its radius, so a second move inside the same place starts nothing.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /** Android runs the service that was started. */
    private void run(Intent started) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1; the assertion
        // requires the service to have called startForeground.
        IntentServices service = Robolectric.buildService(IntentServices.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    private static boolean weekend() {
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }

    @Test
    public void receiverStartsTheServiceWithKHaceAndEntering() throws Exception {
        Intent started = deliver(boot().get(0).operation);
        assertEquals(IntentServices.class.getName(), started.getComponent().getClassName());
        // Reading with a default of true proves that the receiver put an explicit false for a
        // timed alarm rather than leaving the extra out.
        assertEquals(1, started.getIntExtra("KHace", 0));
        assertFalse(started.getBooleanExtra("KEY_PROXIMITY_ENTERING", true));

        started = move(-34.6, -58.4);
        assertEquals(3, started.getIntExtra("KHace", 0));
        assertTrue(started.getBooleanExtra("KEY_PROXIMITY_ENTERING", false));
    }

    @Test
    public void serviceSwitchesWifi() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = boot();
        wifi.setWifiEnabled(false);
        run(deliver(alarms.get(0).operation));
        assertTrue(wifi.isWifiEnabled());
        run(deliver(alarms.get(1).operation));
        assertFalse(wifi.isWifiEnabled());

        run(move(-34.6, -58.4));
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Entrando Al Area Wifi", ShadowToast.getTextOfLatestToast());
        // 0.1 degree of latitude is about 11 km, far outside the 100 m radius, so this move sends
        // the leaving broadcast.
        run(move(-34.7, -58.4));
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Saliendo Del Area Wifi", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weekendFilterHoldsDailyTimesOnly() throws Exception {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = boot();
        // The flags are written after boot, so any weekend hold comes from the service reading
        // them when it runs, not from how the alarms were set.
        pref.edit().putBoolean("Filtra1", true).putBoolean("Filtra2", true).commit();
        wifi.setWifiEnabled(false);
        run(deliver(alarms.get(0).operation));
        assertEquals(!weekend(), wifi.isWifiEnabled());

        // WiFi is turned on first so that the off alarm shows whether it acted: WiFi goes off on a
        // weekday and stays on at a weekend.
        wifi.setWifiEnabled(true);
        run(deliver(alarms.get(1).operation));
        assertEquals(weekend(), wifi.isWifiEnabled());

        run(move(-34.6, -58.4));
        run(move(-34.7, -58.4));
        // The place ignores the flags: whatever the day, leaving the place ends with WiFi off.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void bootRegistersTheStoredAlarmsAndPlace() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = boot();
        assertEquals(2, alarms.size());
        for (int khace = 1; khace <= 2; khace++) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(khace - 1);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            assertEquals(khace, shadowOf(alarm.operation).getSavedIntent().getIntExtra("KHace", 0));
            // The stored time is long past: the alarm comes at its next daily occurrence, not at once.
            Calendar stored = Calendar.getInstance(), next = Calendar.getInstance();
            stored.setTimeInMillis(khace * 1000000L);
            next.setTimeInMillis(alarm.triggerAtTime);
            assertTrue(next.after(Calendar.getInstance()) && alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
            // Only hour and minute are compared, both read in the default time zone, so the check
            // holds in any zone.
            assertEquals(stored.get(Calendar.HOUR_OF_DAY) * 60 + stored.get(Calendar.MINUTE), next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
        }
        assertEquals(1, ProximityAlerts.alerts().size());
        assertEquals(3, shadowOf(ProximityAlerts.alerts().get(0).intent).getRequestCode());
        assertEquals(100, ProximityAlerts.alerts().get(0).radius, 0);

        // Without the location permission the place is not watched, and the boot goes on.
        ProximityAlerts.alerts().clear();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The stored values are still there, so boot sets the same two alarms again; setting an
        // alarm with an equal PendingIntent replaces the earlier one, so the count stays at two.
        assertEquals(2, boot().size());
        assertTrue(ProximityAlerts.alerts().isEmpty());
    }
}
