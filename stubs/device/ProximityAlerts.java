package device;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's proximity alerts, a device part that Robolectric's LocationManager drops.
 * For the tests and the launcher only. It keeps each alert, drops the one whose PendingIntent
 * removeProximityAlert names, and when a location is simulated sends each alert's PendingIntent with
 * LocationManager.KEY_PROXIMITY_ENTERING: true on coming inside its radius, false on going out.
 */
@Implements(LocationManager.class)
public class ProximityAlerts extends ShadowLocationManager {

    /** One registered alert; inside is where the last simulated location left the phone. */
    public static class Alert {
        public final double latitude, longitude;
        public final float radius;
        public final PendingIntent intent;
        boolean inside;

        Alert(double latitude, double longitude, float radius, PendingIntent intent) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.intent = intent;
        }
    }

    private static final List<Alert> alerts = new ArrayList<>();
    private static Object phone;

    /** The phone's alerts, shared by every LocationManager as the system service does; a new phone each test. */
    public static List<Alert> alerts() {
        if (phone != RuntimeEnvironment.getApplication()) {
            alerts.clear();
            phone = RuntimeEnvironment.getApplication();
        }
        return alerts;
    }

    /**
     * This stub ignores expiration and checks no permission, so an alert stays until it is
     * removed; Android's LocationManager drops an alert after expiration milliseconds unless the
     * value is -1, and throws SecurityException without ACCESS_FINE_LOCATION.
     */
    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        removeProximityAlert(intent);
        alerts().add(new Alert(latitude, longitude, radius, intent));
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts().removeIf(alert -> alert.intent.equals(intent));
    }

    @Override
    public void simulateLocation(String provider, Location... locations) {
        super.simulateLocation(provider, locations);
        for (Location location : locations) {
            for (Alert alert : new ArrayList<>(alerts())) {
                float[] distance = new float[1];
                Location.distanceBetween(alert.latitude, alert.longitude, location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= alert.radius;
                if (inside == alert.inside) continue;
                alert.inside = inside;
                try {
                    alert.intent.send(RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
