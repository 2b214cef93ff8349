package eu.cylavio.ridewithme.map.utils.direction;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;
import eu.cylavio.ridewithme.map.utils.direction.util.GDirectionMapsOptions;

/**
 * Draws calculated directions on a map.
 */
public class GDirectionsApiUtils {

    private static final String TAG = "GDirectionsApiUtils";
    private static final int BOUNDS_PADDING_PX = 40;

    public interface DrawGDirectionListener {
        /** Called on the UI thread with the line that was added for the direction. */
        void polylineAdded(Polyline polyline);
    }

    /**
     * Draws the direction's path as one polyline styled by options' PolylineOptions (which
     * receives the points). The points are gathered on the calling thread, which may be a
     * background one; the map itself is only touched on the UI thread (posted there when called
     * from elsewhere), where the listener is then told about the new line.
     *
     * @param showStepMarkers adds a marker at the start of every step, titled by the options'
     *                        formatter
     * @param ensureBounds    moves the camera out, when needed, so the whole line is visible
     *                        together with what was visible before
     */
    public static void drawGDirection(Context context, final GDirection direction, final GoogleMap map,
                                      GDirectionMapsOptions options, final boolean showStepMarkers,
                                      final boolean ensureBounds, final DrawGDirectionListener listener) {
        if (direction == null || map == null)
            return;

        final List<LatLng> points = direction.getAllPoints();
        if (points.size() < 2)
            return;

        final GDirectionMapsOptions drawOptions = options != null ? options : new GDirectionMapsOptions.Builder().build();
        final PolylineOptions polylineOptions = drawOptions.getPolylineOptions();
        for (LatLng p : points)
            polylineOptions.add(p);

        Runnable draw = new Runnable() {
            @Override
            public void run() {
                Polyline polyline = map.addPolyline(polylineOptions);
                if (showStepMarkers)
                    addStepMarkers(map, direction, drawOptions.getFormatter());
                if (ensureBounds)
                    ensureVisible(map, points);
                if (listener != null)
                    listener.polylineAdded(polyline);
            }
        };

        Looper mainLooper = context != null ? context.getMainLooper() : Looper.getMainLooper();
        if (Looper.myLooper() == mainLooper)
            draw.run();
        else
            new Handler(mainLooper).post(draw);
    }

    private static void addStepMarkers(GoogleMap map, GDirection direction, IGDFormatter formatter) {
        for (GDLegs leg : direction.getLegsList()) {
            for (GDPath path : leg.getPathsList()) {
                LatLng position = path.getStartLocation();
                if (position == null && !path.getPath().isEmpty())
                    position = path.getPath().get(0);
                if (position == null)
                    continue;

                MarkerOptions markerOptions = new MarkerOptions().position(position);
                if (formatter != null && formatter.isInfoWindows()) {
                    markerOptions.title(formatter.getTitle(path));
                    markerOptions.snippet(formatter.getSnippet(path));
                }
                Marker marker = map.addMarker(markerOptions);
                if (formatter != null)
                    formatter.setContents(marker, direction, leg, path);
            }
        }
    }

    /**
     * Widens the camera to the union of the visible region and the points, unless all of them are
     * visible already.
     */
    private static void ensureVisible(GoogleMap map, List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng p : points)
            builder.include(p);
        LatLngBounds lineBounds = builder.build();

        try {
            LatLngBounds visible = null;
            if (map.getProjection() != null && map.getProjection().getVisibleRegion() != null)
                visible = map.getProjection().getVisibleRegion().latLngBounds;

            LatLngBounds target = lineBounds;
            if (visible != null) {
                if (visible.contains(lineBounds.northeast) && visible.contains(lineBounds.southwest))
                    return;
                target = visible.including(lineBounds.northeast).including(lineBounds.southwest);
            }
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(target, BOUNDS_PADDING_PX));
        } catch (IllegalStateException e) {
            // The map has no size yet; the caller zooms once it is laid out.
            Log.w(TAG, "ensureVisible: " + e.getMessage());
        }
    }
}
