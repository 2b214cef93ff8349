/*
 * Picks the freshest cached device position from the GPS and network providers without asking for
 * a new fix, returning null when neither has one.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationHelper {
    public static Location getLastLocation(Context ctx) {
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        // If the provider check throws, the provider is treated as disabled and its cached fix is
        // skipped.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        Location gpsLocation = null;
        Location networkLocation = null;
        if (gps_enabled)
            gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (network_enabled)
            networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

//if there are both values use the latest one
        if (gpsLocation != null && networkLocation != null) {
            // When the two times are equal, the network fix is returned.
            if (gpsLocation.getTime() > networkLocation.getTime())
                return gpsLocation;
            else
                return networkLocation;
        }

        if (gpsLocation != null) {
            return gpsLocation;
        }
        if (networkLocation != null) {
            return networkLocation;
        }
        // Reached when both providers are disabled or neither has a cached fix.
        return null;
    }
}
