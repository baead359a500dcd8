/*
 * Robolectric tests of MainActivity's three switches, checked through the "Pref" preferences, the
 * AlarmManager shadow, toasts and the ProximityAlerts list. Each time switch asks a weekend
 * question, then shows a time picker; confirming stores calendar1 or calendar2, a Filtra1 or
 * Filtra2 flag, and a daily RTC_WAKEUP alarm to ReceiverClass with request code and KHace 1 or 2.
 * The Gps switch asks for location permission, counts three fixes, saves the fourth as the place
 * and adds a 100 m proximity alert with code 3. open() must run before view(), tap() or gps(), and
 * each interaction idles the main looper so that posted dialogs, callbacks and toasts have run
 * before the asserts.
 */
package com.torritia.automaticwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Switch;

import device.ProximityAlerts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The screen, as the launcher opens it and the user taps it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences pref;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("Pref", 0);
        // MainActivity's static fields can carry values from an earlier test or an earlier open(),
        // so they are cleared before each screen is opened; the first test calls setUp again for
        // that reason.
        MainActivity.HEnc = null;
        MainActivity.HApg = null;
        MainActivity.Lecturas = 0;
    }

    private MainActivity open() {
        // setup() takes the activity from create to resume, so preferences must be written before
        // this call for the screen to show them.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    private Switch view(int id) {
        return activity.findViewById(id);
    }

    private void tap(int id) {
        // performClick flips a Switch's checked state before its listener runs.
        view(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    /** Taps the switch, answers the weekend dialog and sets the time picker to hour:minute. */
    private void setTime(int id, int answer, int hour, int minute) {
        tap(id);
        // The answer goes to the weekend question first; only after that is the time picker the
        // latest dialog, so the cast below depends on this order.
        press(ShadowDialog.getLatestDialog(), answer);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private ShadowLocationManager gps() {
        return shadowOf(MainActivity.LM);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private void allowLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).grantPermissions(0, 0, "gps");
    }

    /** Taps the Gps switch and sends four fixes: three counted, the fourth saved. */
    private void capturePlace(double latitude, double longitude) {
        tap(R.id.Gps);
        // All four fixes are sent before the single idle; the capture counts them as they are
        // handled and saves the place on the fourth.
        for (int n = 0; n < 4; n++) gps().simulateLocation(at(latitude, longitude));
        idle();
    }

    /**
     * Only the first scheduled alarm is checked, so callers use this when that alarm is the one
     * they mean; its trigger must equal the value stored in preferences.
     */
    private void assertAlarm(int khace, long trigger) {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
                .getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(trigger, alarm.triggerAtTime);
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertEquals(khace, operation.getRequestCode());
        assertEquals(ReceiverClass.class.getName(), operation.getSavedIntent().getComponent().getClassName());
        assertEquals(khace, operation.getSavedIntent().getIntExtra("KHace", 0));
    }

    @Test
    public void opensWithTheStoredStateOrThePlainTexts() {
        Calendar time = Calendar.getInstance();
        time.set(2026, 0, 5, 7, 5);
        // 07:05 plus 15 hours, which is 54000000 ms, gives 22:05 on the same day, the text
        // expected for the off switch.
        pref.edit().putLong("calendar1", time.getTimeInMillis()).putLong("calendar2", time.getTimeInMillis() + 3600000L * 15)
                .putFloat("GPS_latitude", -34.6f).putFloat("GPS_longitude", -58.4f).commit();
        open();
        assertTrue(view(R.id.switchEncendido).isChecked());
        assertTrue(view(R.id.switchEncendido).getText().toString().endsWith("Accionándose a las :   07 : 05 hs"));
        assertTrue(view(R.id.switchApagado).isChecked());
        assertTrue(view(R.id.switchApagado).getText().toString().endsWith("Accionándose a las :   22 : 05 hs"));
        assertTrue(view(R.id.Gps).isChecked());
        // Stored coordinates alone mark the Gps switch as checked.
        assertTrue(view(R.id.Gps).getText().toString().contains("Se Activará el Wifi al llegar al lugar"));

        pref.edit().clear().commit();
        // With the keys gone and the statics reset, a new screen shows the plain labels.
        setUp();
        open();
        assertEquals("Encendido", view(R.id.switchEncendido).getText().toString());
        assertFalse(view(R.id.switchEncendido).isChecked());
        assertEquals("Apagado", view(R.id.switchApagado).getText().toString());
        assertFalse(view(R.id.switchApagado).isChecked());
        assertFalse(view(R.id.Gps).isChecked());
    }

    @Test
    public void dailyOnTimeActsOnWeekendsWhenAnsweredSi() {
        open();
        setTime(R.id.switchEncendido, DialogInterface.BUTTON_POSITIVE, 7, 5);
        // The read uses a default of true, so a pass proves that answering yes wrote Filtra1 as
        // false.
        assertFalse(pref.getBoolean("Filtra1", true));
        assertAlarm(1, pref.getLong("calendar1", 0));
        assertTrue(view(R.id.switchEncendido).isChecked());
        assertTrue(view(R.id.switchEncendido).getText().toString().endsWith("Accionándose a las :   07 : 05 hs"));
    }

    @Test
    public void dailyOffTimeFiltersWeekendsWhenAnsweredNo() {
        open();
        Calendar now = Calendar.getInstance();
        setTime(R.id.switchApagado, DialogInterface.BUTTON_NEGATIVE, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // The default of false here proves that Filtra2 was written as true.
        assertTrue(pref.getBoolean("Filtra2", false));
        long trigger = pref.getLong("calendar2", 0);
        assertAlarm(2, trigger);
        // The minute already begun is past, so the first alarm comes tomorrow, not at once.
        assertTrue(trigger > System.currentTimeMillis() && trigger <= now.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        assertTrue(view(R.id.switchApagado).isChecked());
        assertTrue(view(R.id.switchApagado).getText().toString().endsWith(
                String.format("Accionándose a las :   %02d : %02d hs", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))));
    }

    @Test
    public void cancellingThePickerLeavesTheSwitchUnchecked() {
        open();
        tap(R.id.switchEncendido);
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // This second press is the picker's cancel, made after the weekend question was answered
        // yes.
        press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(view(R.id.switchEncendido).isChecked());
        assertFalse(pref.contains("calendar1"));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void uncheckingRemovesTheDailyTime() {
        open();
        setTime(R.id.switchEncendido, DialogInterface.BUTTON_POSITIVE, 7, 5);
        setTime(R.id.switchApagado, DialogInterface.BUTTON_POSITIVE, 23, 0);
        // Tapping a checked switch unchecks it and cancels only alarm 1; alarm 2 is left, and
        // assertAlarm then finds it first.
        tap(R.id.switchEncendido);
        assertFalse(pref.contains("calendar1"));
        assertEquals("Encendido", view(R.id.switchEncendido).getText().toString());
        assertFalse(view(R.id.switchEncendido).isChecked());
        assertAlarm(2, pref.getLong("calendar2", 0));
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    @Test
    public void savesThePlaceAfterThreeFixes() {
        allowLocation();
        open();
        tap(R.id.Gps);
        for (int n = 1; n <= 3; n++) {
            gps().simulateLocation(at(-34.6, -58.4));
            // Each fix is idled before the toast is read, and the toast counts fixes as n/3.
            idle();
            assertEquals(n + "/3", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(pref.contains("GPS_latitude"));
        // The fourth fix is the one that is saved.
        gps().simulateLocation(at(-34.6, -58.4));
        idle();
        assertEquals("Localización Configurada", ShadowToast.getTextOfLatestToast());
        // The place is kept as floats, so -34.6 compares exactly only against -34.6f.
        assertEquals(-34.6f, pref.getFloat("GPS_latitude", 0), 0);
        assertEquals(-58.4f, pref.getFloat("GPS_longitude", 0), 0);
        assertEquals(1, ProximityAlerts.alerts().size());
        ProximityAlerts.Alert alert = ProximityAlerts.alerts().get(0);
        assertEquals(100, alert.radius, 0);
        assertEquals(3, shadowOf(alert.intent).getRequestCode());
        assertEquals(3, shadowOf(alert.intent).getSavedIntent().getIntExtra("KHace", 0));
        // Location updates stop once the place is saved.
        assertTrue(gps().getLocationUpdateListeners().isEmpty());
        assertTrue(view(R.id.Gps).isChecked());
        assertTrue(view(R.id.Gps).getText().toString().contains("Se Activará el Wifi al llegar al lugar"));
    }

    @Test
    public void savingThePlaceErrorPaths() {
        open();
        // Without the permission, the tap only requests it; the switch stays checked, and the next
        // tap unchecks it for the following step.
        tap(R.id.Gps);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing is reported before the user answers.
        assertTrue(view(R.id.Gps).isChecked());
        assertNull(ShadowToast.getLatestToast());
        tap(R.id.Gps);

        // Fine location alone still leads to the missing-permission toast; allowLocation also
        // grants "gps" for pid and uid 0.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(R.id.Gps);
        assertEquals("Faltan Permisos de GPS", ShadowToast.getTextOfLatestToast());
        tap(R.id.Gps);

        allowLocation();
        // Both grants are made but the GPS provider is off, so the tap toasts that GPS is
        // disabled.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(R.id.Gps);
        assertEquals("El Gps se encuentra Desactivado", ShadowToast.getTextOfLatestToast());

        // GPS switched off during the capture, then the switch tapped twice more.
        tap(R.id.Gps);
        // With GPS back on, the tap starts a capture; one fix is queued and the provider is turned
        // off before idling, so both run together and the capture is dropped with a toast.
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        tap(R.id.Gps);
        gps().simulateLocation(at(-34.6, -58.4));
        gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals("Se ha desactivado el Gps", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.Gps).isChecked());
        // After the dropped capture, the switch toggles as usual and no place has been saved.
        tap(R.id.Gps);
        assertTrue(view(R.id.Gps).isChecked());
        tap(R.id.Gps);
        assertFalse(view(R.id.Gps).isChecked());
        assertFalse(pref.contains("GPS_latitude"));
    }

    @Test
    public void uncheckingForgetsThePlace() {
        allowLocation();
        open();
        capturePlace(-34.6, -58.4);
        tap(R.id.Gps);
        assertTrue(ProximityAlerts.alerts().isEmpty());
        assertFalse(pref.contains("GPS_latitude"));
        assertFalse(pref.contains("GPS_longitude"));
        assertFalse(view(R.id.Gps).isChecked());
    }

    /** Android delivers the permission dialog's answer to the activity that asked. */
    private void answer(int result) {
        // requestPermissions goes out as an activity started for result; receiveResult hands the
        // answer back through the activity's result path, which reaches
        // onRequestPermissionsResult.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, answer);
    }

    @Test
    public void permissionAnswerIsToastedAndAGrantStartsTheGps() {
        open();
        tap(R.id.Gps);
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("Permisos Rechazados.", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.Gps).isChecked());

        tap(R.id.Gps);
        // Both grants are made before the answer arrives, so the grant handler can start GPS
        // updates at once.
        allowLocation();
        answer(PackageManager.PERMISSION_GRANTED);
        // showedToast looks at every toast shown, since another toast may follow the acceptance.
        assertTrue(ShadowToast.showedToast("Permisos Aceptados."));
        assertFalse(gps().getLocationUpdateListeners().isEmpty());
        assertTrue(view(R.id.Gps).isChecked());
    }
}
