package eu.cylavio.ridewithme.common;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * A location fix as it travels in a broadcast ("action-new-location-from-service") from the
 * navigation service to the navigation screen: the Intent carries plain extras, and fromIntent
 * rebuilds the Location (loc) from them.
 * Extras: "lat", "lon" (degrees, both needed), and when known "bearing" (degrees), "speed" (m/s),
 * "accuracy" (m), "altitude" (m), "time" (epoch ms) and "provider".
 */
public class RideWithMeLocation {

    /** The fix itself. */
    public final Location loc;

    public RideWithMeLocation(Location loc) {
        this.loc = loc;
    }

    /** The location the intent's extras describe; null when it has no "lat" and "lon". */
    public static RideWithMeLocation fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra("lat") || !intent.hasExtra("lon")) {
            return null;
        }
        String provider = intent.getStringExtra("provider");
        Location loc = new Location(provider != null ? provider : LocationManager.GPS_PROVIDER);
        loc.setLatitude(intent.getDoubleExtra("lat", 0));
        loc.setLongitude(intent.getDoubleExtra("lon", 0));
        if (intent.hasExtra("bearing")) {
            loc.setBearing(intent.getFloatExtra("bearing", 0f));
        }
        if (intent.hasExtra("speed")) {
            loc.setSpeed(intent.getFloatExtra("speed", 0f));
        }
        if (intent.hasExtra("accuracy")) {
            loc.setAccuracy(intent.getFloatExtra("accuracy", 0f));
        }
        if (intent.hasExtra("altitude")) {
            loc.setAltitude(intent.getDoubleExtra("altitude", 0));
        }
        loc.setTime(intent.getLongExtra("time", System.currentTimeMillis()));
        return new RideWithMeLocation(loc);
    }

    public LatLng getPosition() {
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    /** Degrees east of north; 0 when the fix has no bearing. */
    public float getBearing() {
        return loc.hasBearing() ? loc.getBearing() : 0f;
    }
}
