// Stand-in for the Google Maps SDK's CameraUpdateFactory. Zoom levels follow the stand-in map's
// scale: the visible width spans 360 / 2^zoom degrees of longitude.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        if (position == null) {
            throw new NullPointerException("camera position must not be null");
        }
        return new CameraUpdate((current, w, h) -> position);
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate((current, w, h) ->
                new CameraPosition(target, GoogleMap.clampZoom(zoom), current.tilt, current.bearing));
    }

    /** Fits the bounds into the map's view, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, w, h, padding));
    }

    /** Fits the bounds into a view of the given size, less the padding on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, w, h) -> fit(bounds, width, height, padding));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double fx = Math.max(0.1, (width - 2.0 * padding) / width);
        double fy = Math.max(0.1, (height - 2.0 * padding) / height);
        // the view shows lngSpan degrees across and lngSpan * height / width degrees down
        double neededWidthSpan = Math.max(lngSpan / fx, latSpan * width / (height * fy));
        float zoom = neededWidthSpan <= 0
                ? GoogleMap.MAX_ZOOM
                : (float) (Math.log(360.0 / neededWidthSpan) / Math.log(2));
        return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom(zoom), 0f, 0f);
    }
}
