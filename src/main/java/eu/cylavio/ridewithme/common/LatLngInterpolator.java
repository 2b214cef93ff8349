/*
 * Moves a map position a given fraction of the way from point a to point b, for use when animating
 * a marker between two fixes. Three implementations share the interface. Linear blends latitude
 * and longitude directly in degrees. LinearFixed does the same but first wraps the longitude
 * difference so the path crosses the 180th meridian when that is shorter. Spherical interpolates
 * along the great circle using unit vectors.
 */
package eu.cylavio.ridewithme.common;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            // Each coordinate is blended directly in degrees, so from longitude 170 to -170 at
            // fraction 0.5 the delta is -340 and the result is longitude 0, the long way round the
            // globe.
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            double lng = (lngDelta) * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    class LinearFixed implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                // For the 170 to -170 case the delta -340 becomes -340 + 360 = 20, so fraction 0.5
                // gives longitude 180 instead of 0.
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * fraction + a.longitude;
            return new LatLng(lat, lng);
        }
    }

    public class Spherical implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double fromLat = Math.toRadians(a.latitude);
            double fromLng = Math.toRadians(a.longitude);
            double toLat = Math.toRadians(b.latitude);
            double toLng = Math.toRadians(b.longitude);
            double cosFromLat = Math.cos(fromLat);
            double cosToLat = Math.cos(toLat);

            // Computes Spherical interpolation coefficients.
            double angle = computeAngleBetween(fromLat, fromLng, toLat, toLng);
            double sinAngle = Math.sin(angle);
            // The haversine angle lies in [0, π], so a tiny sine means the points almost coincide
            // or are almost antipodal. The weights below would then divide by nearly zero, so a is
            // returned unchanged.
            if (sinAngle < 1E-6) {
                return a;
            }
            // These are the slerp weights: fraction 0 gives a2 = 1 and b2 = 0, which returns a,
            // and fraction 1 returns b.
            double a2 = Math.sin((1 - fraction) * angle) / sinAngle;
            double b2 = Math.sin(fraction * angle) / sinAngle;

            // Converts from polar to vector and interpolate.
            double x = a2 * cosFromLat * Math.cos(fromLng) + b2 * cosToLat * Math.cos(toLng);
            double y = a2 * cosFromLat * Math.sin(fromLng) + b2 * cosToLat * Math.sin(toLng);
            double z = a2 * Math.sin(fromLat) + b2 * Math.sin(toLat);

            // Converts interpolated vector back to polar.
            double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
            // atan2 keeps the longitude in [-π, π], so the result is in [-180, 180] degrees with
            // no further wrapping.
            double lng = Math.atan2(y, x);
            return new LatLng(Math.toDegrees(lat), Math.toDegrees(lng));
        }

        /**
         * Returns the central angle in radians between two points that are already in radians,
         * with 0 for the same point and π for antipodes.
         */
        private double computeAngleBetween(double fromLat, double fromLng, double toLat, double toLng) {
            // Haversine's formula
            double dLat = fromLat - toLat;
            double dLng = fromLng - toLng;
            return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(dLat / 2), 2) +
                    Math.cos(fromLat) * Math.cos(toLat) * Math.pow(Math.sin(dLng / 2), 2)));
        }
    }
}
