/*
 * Holds the settings screen, with switches for a daily WiFi-on alarm, a daily WiFi-off alarm and a
 * location trigger. Checking an alarm switch opens the weekend-filter dialog, then a time picker.
 * The picked time and filter are saved to the "Pref" preferences, and a daily AlarmManager
 * broadcast is registered to ReceiverClass with request code 1 or 2. Checking the location switch
 * asks for permission, captures a fix through locationListener, saves it and registers a 100 m
 * proximity alert with request code 3. The static HEnc, HApg and loc mirror the saved settings and
 * drive the switch texts, and OnBootReceiver and IntentServices read the same preference keys.
 */
package com.torritia.automaticwifi;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    Switch onSwitch;
    Switch offSwitch;
    Switch Gps;
    /**
     * Holds the most recently picked trigger time. GuardarAlarma saves this field, so it must be
     * set before SetCalendar runs.
     */
    public Calendar HoraReloj;
    /**
     * Null means no on-alarm is set; SetTextEncendido draws the switch from it.
     */
    public static Calendar HEnc;
    /**
     * Null means no off-alarm is set; SetTextApagado draws the switch from it.
     */
    public static Calendar HApg;
    public static LocationManager LM;
    /**
     * A latitude of 0 is treated as "no location saved" by SetTextGPS and the listener.
     */
    public static Location loc;
    /**
     * Counts the fixes skipped before one is kept. It is static, so it survives between activity
     * instances until onDestroy resets it.
     */
    public static int Lecturas = 0;
    /**
     * 1 means the weekend filter is on and 0 means it is off. FilterDialog sets it before the
     * picker opens, and GuardarAlarma reads it.
     */
    int FiltraFinde;
    /**
     * Set together with myPendingIntent by RegistrarAlarmaEnBroadcast.
     */
    AlarmManager alarmManager;
    PendingIntent myPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // loc starts as an empty Location with latitude and longitude 0, and VerGPS then
        // overwrites it with any saved point.
        LM = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        loc = new Location("");

        onSwitch = findViewById(R.id.switchEncendido);
        offSwitch = findViewById(R.id.switchApagado);

        onSwitch.setOnClickListener(ClickListener);
        offSwitch.setOnClickListener(ClickListener);

        Gps = findViewById(R.id.Gps);
        Gps.setOnClickListener(ClickListener);

        HoraReloj = Calendar.getInstance();

        //Varias Clases para que recupere las configuraciones guardadas
        VerAlarmas();
        // VerAlarmas and VerGPS must run before the SetText calls, which read HEnc, HApg and loc
        // to choose each switch's text and checked state.
        VerGPS();

        //Texts Actualizados
        SetTextEncendido();
        SetTextApagado();
        SetTextGPS();
    }

    /**
     * On click a Switch has already toggled, so isChecked gives the new state. Checking a switch
     * starts a dialog chain, and unchecking one cancels the saved setting.
     */
    private View.OnClickListener ClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.switchEncendido:
                    // Checking a switch does not arm anything yet; the alarm is registered only
                    // once a time is picked.
                    if (!onSwitch.isChecked()) {
                        CancelarAlarma(1);
                    } else
                        FilterDialog(1);
                    break;

                case R.id.switchApagado:
                    if (!offSwitch.isChecked())
                        CancelarAlarma(2);
                    else
                        FilterDialog(2);
                    break;

                case R.id.Gps:

                    if (!Gps.isChecked())
                        CancelarGps();
                    else {
                        PermisosLocalizacion();
                    }
                    break;

            }
        }
    };

    /**
     * The picker opens at the current hour and minute in 24-hour mode.
     */
    public void showHourPicker(final int KhaceN) {

        final Calendar now = Calendar.getInstance();
        int hod = now.get(Calendar.HOUR_OF_DAY);
        int mod = now.get(Calendar.MINUTE);

        TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // The picked time is applied only while the picker view is shown.
                if (view.isShown()) {
                    HoraReloj = Calendar.getInstance();
                    HoraReloj.set(Calendar.HOUR_OF_DAY, hour);
                    HoraReloj.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed so the alarm fires on the minute. A time already past
                    // today first fires tomorrow, since AlarmManager delivers a past trigger at once.
                    HoraReloj.set(Calendar.SECOND,0);
                    // For example, picking 07:30 at 09:00 gives tomorrow 07:30.
                    if (HoraReloj.before(Calendar.getInstance())) HoraReloj.add(Calendar.DATE, 1);

                    // SetCalendar runs before HEnc or HApg is updated. It saves HoraReloj itself,
                    // so the saved value does not depend on those fields.
                    SetCalendar(HoraReloj,KhaceN);

                    if (KhaceN == 1) {

                        // HEnc shares this Calendar object. Each pick first creates a new
                        // instance, so an earlier HEnc is never changed afterward.
                        HEnc = HoraReloj;
                        SetTextEncendido();
                    } if (KhaceN == 2) {

                        HApg = HoraReloj;
                        SetTextApagado();
                    }
                }
            }
        };

        TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, myTimeListener, hod, mod, true);
        timePickerDialog.setTitle("Escoja La Hora:");
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        // Cancelling redraws the switch from HEnc or HApg. With no saved alarm it goes back to
        // unchecked, and with an earlier alarm it keeps showing that alarm's time.
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (KhaceN == 1) SetTextEncendido();
                if (KhaceN == 2) SetTextApagado();
            }
        });

        timePickerDialog.show();
    }

    // == ALARMAS ==

    public void SetCalendar(Calendar Hora,int KHace) {

        // These two calls must run first, because RegistrarAlarmaEnBroadcast sets alarmManager and
        // myPendingIntent, which are used below.
        GuardarAlarma(KHace);
        RegistrarAlarmaEnBroadcast(KHace);

        // The alarm uses RTC_WAKEUP wall-clock time and wakes the device, then repeats every
        // INTERVAL_DAY. From API 19 on, repeating alarms may be delivered inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,Hora.getTimeInMillis(),AlarmManager.INTERVAL_DAY,myPendingIntent);
    }

    /**
     * Writes "calendarN" and "FiltraN" for N equal to KHace and commits synchronously.
     */
    public void GuardarAlarma(int KHace) {
        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores the first trigger time. OnBootReceiver later rolls a past value forward a day at
        // a time.
        editor.putLong("calendar"+KHace, HoraReloj.getTimeInMillis());

        // Only 0 and 1 are ever assigned to FiltraFinde in this class, so exactly one branch
        // writes the flag.
        if (FiltraFinde == 1) {
            editor.putBoolean("Filtra"+KHace,true);
        }
        if (FiltraFinde == 0) {
            editor.putBoolean("Filtra"+KHace,false);
        }
        editor.commit();
    }

    /**
     * The request code equals KHace, so the on-alarm and off-alarm get separate PendingIntents.
     * With flags 0, an existing matching PendingIntent is returned with the extras it was first
     * created with.
     */
    private void RegistrarAlarmaEnBroadcast(int KHace) {

        Intent myIntent = new Intent(getApplicationContext(), ReceiverClass.class);
        myIntent.putExtra("KHace",KHace);

        myPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), KHace, myIntent,0);

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    }

    /**
     * A saved value of 0 means the key is absent, and in that case the static field is left as it
     * is.
     */
    public void VerAlarmas() {

        SharedPreferences settings = getSharedPreferences("Pref", MODE_PRIVATE);

        if (settings.getLong("calendar1",0) != 0) {
            HEnc = Calendar.getInstance();
            HEnc.setTimeInMillis(settings.getLong("calendar1",0));
        }

        if (settings.getLong("calendar2",0) != 0) {
            HApg = Calendar.getInstance();
            HApg.setTimeInMillis(settings.getLong("calendar2",0));
        }

    }

    public void CancelarAlarma(int idNumber) {

        Intent i = new Intent(getApplicationContext(),ReceiverClass.class);
        // Extras are not part of PendingIntent matching, so this intent without extras still
        // matches the alarm registered under request code idNumber.
        PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(),idNumber,i,0);

        AlarmManager a = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        a.cancel(p);

        // Only the time key is removed; the "FiltraN" flag stays and is overwritten on the next
        // save.
        getSharedPreferences("Pref",MODE_PRIVATE).edit().remove("calendar"+idNumber).commit();

        // Cambia El Switch Según La Alarma Que Cancelés
        if (idNumber == 1) {
            HEnc = null;
            SetTextEncendido();
        } else if (idNumber == 2) {
            HApg = null;
            SetTextApagado();
        }
    }

    //Diálogo Del Filtro Fin de Semana
    public void FilterDialog(final int KHace) {
        // Either button records FiltraFinde and then opens the time picker. Nothing is saved until
        // a time is chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Filtrado de Fin De Semana");
        builder.setMessage("Desea Que la Automatización tenga efecto los Sábado y Domingos?");

        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Si" acts on weekends too, so no filter: 1 or 0 becomes Filtra true or false
                // once GuardarAlarma runs after a time is picked.
                FiltraFinde =  0;
                showHourPicker(KHace);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "No" turns the filter on, so IntentServices skips Saturday and Sunday for this
                // alarm.
                FiltraFinde =  1;
                showHourPicker(KHace);
            }
        });

        builder.show();
    }

    //Devuelve Texto De Alarmas
    public void SetTextEncendido() {
        // The switch becomes checked with a two-part label when HEnc holds a time, and shows a
        // plain unchecked label otherwise.
        String AlarmText = "";
        if (HEnc != null && HEnc.getTimeInMillis() != 0) {

            String Minuto = "";
            String Hora = "";

            // Hours and minutes are padded to two digits. For example, 7:05 becomes "07 : 05 hs".
            if (HEnc.get(Calendar.MINUTE) < 10)
                Minuto = "0" + HEnc.get(Calendar.MINUTE);
            else Minuto = "" + HEnc.get(Calendar.MINUTE);

            if (HEnc.get(Calendar.HOUR_OF_DAY) < 10)
                Hora = "0" + HEnc.get(Calendar.HOUR_OF_DAY);
            else Hora = "" + HEnc.get(Calendar.HOUR_OF_DAY);

            AlarmText = "Encendido ¡\nAccionándose a las :   " + Hora + ' '+ ':' + ' '+ Minuto + " hs";
            // Splitting at "¡" gives Coso[0] = "Encendido " as the title and Coso[1] as the
            // newline plus the time line.
            String Coso[] = AlarmText.split("¡");

            SpannableString s1 = new SpannableString(Coso[0]);
            int largo_texto = Coso[0].length();
            s1.setSpan(new RelativeSizeSpan(2f), 0, largo_texto , 0);
            s1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, largo_texto, 0);

            SpannableString s2 = new SpannableString(Coso[1]);
            int largo_texto2 = Coso[1].length();
            s2.setSpan(new RelativeSizeSpan(1f), 0, largo_texto2, 0);
            s2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, largo_texto2, 0);

            // The empty string adds nothing; the newline at the start of Coso[1] puts the time on
            // its own line.
            CharSequence MixText = TextUtils.concat(s1,"",s2);

            onSwitch.setText(MixText);
            onSwitch.setTextSize(16);
            onSwitch.setChecked(true);

        } else {
            // With no alarm, the switch shows only the bare label, in larger text, and is
            // unchecked.
            onSwitch.setTextSize(29);
            onSwitch.setText("Encendido");
            onSwitch.setChecked(false);
        }
    }
    public void SetTextApagado() {
        // Works the same as SetTextEncendido, but with HApg and offSwitch.
        String AlarmText = "";
        if (HApg != null && HApg.getTimeInMillis() != 0 ) {

            String Minuto = "";
            String Hora = "";

            if (HApg.get(Calendar.MINUTE) < 10)
                Minuto = "0" + HApg.get(Calendar.MINUTE);
            else Minuto = "" + HApg.get(Calendar.MINUTE);

            if (HApg.get(Calendar.HOUR_OF_DAY) < 10)
                Hora = "0" + HApg.get(Calendar.HOUR_OF_DAY);
            else Hora = "" + HApg.get(Calendar.HOUR_OF_DAY);

            AlarmText = "Apagado ¡\nAccionándose a las :   " + Hora + ' '+ ':' + ' '+ Minuto + " hs";
            String Coso[] = AlarmText.split("¡");

            SpannableString s1 = new SpannableString(Coso[0]);
            int largo_texto = Coso[0].length();
            s1.setSpan(new RelativeSizeSpan(2f), 0, largo_texto , 0);
            s1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, largo_texto, 0);

            SpannableString s2 = new SpannableString(Coso[1]);
            int largo_texto2 = Coso[1].length();
            s2.setSpan(new RelativeSizeSpan(1f), 0, largo_texto2, 0);
            s2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, largo_texto2, 0);

            CharSequence MixText = TextUtils.concat(s1,"",s2);

            offSwitch.setText(MixText);
            offSwitch.setTextSize(16);
            offSwitch.setChecked(true);
        } else {
            offSwitch.setTextSize(29);
            offSwitch.setText("Apagado");
            offSwitch.setChecked(false);
        }
    }


    //LISTENER
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            // The first three fixes are only counted, showing "1/3" to "3/3". Trace: Lecturas goes
            // 0→1, 1→2, 2→3, and at 3 the fourth fix is kept and the count resets to 0.
            if (Lecturas < 3) {
                Lecturas++;
                Toast.makeText(getApplicationContext(),Lecturas + "/3",Toast.LENGTH_SHORT).show();
            } else {
                Lecturas = 0;
                // Updates stop once a fix is kept, so the listener sees no more readings.
                LM.removeUpdates(locationListener);
                loc = location;
                Toast.makeText(getApplicationContext(),"Localización Configurada",Toast.LENGTH_LONG).show();

                //Guarda La Ubicación
                if (loc != null && loc.getLongitude() != 0 && loc.getLatitude() != 0 ) {
                    // A fix is saved and registered only when both coordinates are nonzero,
                    // because 0 stands for "no location" throughout.
                    SetGPS();
                }
            }
        }

        // Status and provider-enabled events need no action; capture restarts only from the
        // switch.
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

            // Clears loc to 0,0 (no location) and unchecks the switch. Saved preferences and any
            // registered proximity alert are left as they are.
            loc = new Location("");
            LM.removeUpdates(locationListener);
            Toast.makeText(getApplicationContext(),"Se ha desactivado el Gps",Toast.LENGTH_SHORT).show();
            Gps.setChecked(false);
        }
    };

    /**
     * The second line of text depends on whether the GPS provider is enabled. The checked state
     * and the gray second line depend only on loc having a nonzero latitude.
     */
    public void SetTextGPS() {
        String text = "";
        if (LM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            text = "En Localización ¡\nSe Activará el Wifi al llegar al lugar  \nconfigurado y se apagará al salir del mismo.";
        }
        else {
            text = "En Localización ¡\nEl GPS se encuentra Apagado";
        }
            String Coso[] = text.split("¡");
            SpannableString s1 = new SpannableString(Coso[0]);

            int largo_texto = Coso[0].length();
            s1.setSpan(new RelativeSizeSpan(1.8f), 0, largo_texto , 0);
            s1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, largo_texto, 0);

            // With no saved point, the switch shows only the title and is unchecked, even while
            // GPS is on.
            if (loc.getLatitude() != 0) {

                SpannableString s2 = new SpannableString(Coso[1]);

                int largo_texto2 = Coso[1].length();
                s2.setSpan(new RelativeSizeSpan(.9f), 0, largo_texto2, 0);
                s2.setSpan(new ForegroundColorSpan(Color.GRAY), 0, largo_texto2, 0);


                s1.setSpan(new StyleSpan(Typeface.ITALIC), 0, s1.length(), 0);
                CharSequence MixText = TextUtils.concat(s1,"",s2);
                Gps.setText(MixText);
                Gps.setTextSize(16.4f);
                Gps.setChecked(true);
            } else {
                Gps.setTextSize(15.0f);
                Gps.setText(s1);
                Gps.setChecked(false);
            }
    }

    /**
     * Loads the saved float coordinates into loc, with 0 as the default. A point saved as float
     * can differ slightly from the original double fix.
     */
    private void VerGPS() {
        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        Float longitude = prefs.getFloat("GPS_longitude", 0);
        Float latitude = prefs.getFloat("GPS_latitude", 0);

        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
    }

    /**
     * Acts only while the switch is checked.
     */
    private void PermisosLocalizacion() {
        if (Gps.isChecked()) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. Its result goes to onRequestPermissionsResult with
                // request code 1, which starts the GPS or unchecks the switch.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                // When permission is already granted, capture starts immediately.
                IniciarGPS();
            }
        }
    }

    public void IniciarGPS() {

        if (checkPermission("gps",0,0) == PackageManager.PERMISSION_GRANTED) {

            if (LM.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum time and distance of 0 delivers every fix, so the three-fix count in
                // locationListener passes quickly.
                LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                Toast.makeText(this, "Buscando tu ubicacion en 3 pasos", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), "El Gps se encuentra Desactivado", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Faltan Permisos de GPS", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The order matters: first save the point, then register the proximity alert from loc, then
     * redraw the switch from loc.
     */
    public void SetGPS() {

        GuardarGPS();
        RegistrarGPSEnBroadcast();
        SetTextGPS();

    }

    public void GuardarGPS() {
        Double longitude = loc.getLongitude();
        Double latitude = loc.getLatitude();

        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Coordinates are narrowed from double to float; VerGPS and OnBootReceiver read them back
        // as floats.
        editor.putFloat("GPS_longitude", longitude.floatValue());
        editor.putFloat("GPS_latitude", latitude.floatValue());
        editor.commit();
    }

    private void RegistrarGPSEnBroadcast() {

        Intent intent = new Intent(getApplicationContext(),ReceiverClass.class);
        intent.putExtra("KHace",3);
        // Request code 3 with FLAG_UPDATE_CURRENT replaces the extras of any existing location
        // PendingIntent, so KHace is 3.
        PendingIntent pI = PendingIntent.getBroadcast(getApplicationContext(),3,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        if (checkPermission("gps",0,0) == PackageManager.PERMISSION_GRANTED) {
            // Uses a 100 m radius and an expiration of -1, which never expires. Entering or
            // leaving the area broadcasts to ReceiverClass with the KEY_PROXIMITY_ENTERING extra.
            LM.addProximityAlert(loc.getLatitude(), loc.getLongitude(), 100, -1, pI);
        } else {
            Toast.makeText(getApplicationContext(), "Error al configurar el gps por Permisos Deshabilitados", Toast.LENGTH_SHORT).show();
        }
    }

    private void CancelarGps() {


        Intent i = new Intent(getApplicationContext(),ReceiverClass.class);
        PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(),3,i,PendingIntent.FLAG_UPDATE_CURRENT);

        // Matches the alert registered with request code 3, because extras are ignored when
        // PendingIntents are matched.
        LM.removeProximityAlert(p);

        SharedPreferences prefs = getSharedPreferences("Pref", MODE_PRIVATE);
        // Removing the keys stops OnBootReceiver from registering the alert again.
        prefs.edit().remove("GPS_longitude").apply();
        prefs.edit().remove("GPS_latitude").apply();

        // Resetting loc to 0 makes SetTextGPS uncheck the switch.
        loc.setLatitude(0);
        loc.setLongitude(0);

        SetTextGPS();
    }

    /**
     * PermisosLocalizacion makes the only permission request here, so requestCode is not checked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions, @NonNull int[] grantResults) {

        // The answer to PermisosLocalizacion: a grant starts the GPS capture the switch asked for.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Permisos Aceptados.", Toast.LENGTH_SHORT).show();
            IniciarGPS();
        } else {
            Toast.makeText(this, "Permisos Rechazados.", Toast.LENGTH_SHORT).show();
            // On denial, nothing is saved and the switch goes back to unchecked.
            Gps.setChecked(false);
        }

    }

    @Override
    protected void onDestroy() {
        // A capture still under way ends with the screen, and the next one counts from 0 again.
        LM.removeUpdates(locationListener);
        Lecturas = 0;
        super.onDestroy();
    }

}
