package eu.cylavio.ridewithme.common;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.helpers.GeoHelper;

import java.util.HashMap;

/**
 * Draws the waypoints a ClusterManager holds: each waypoint standing on its own gets the
 * coloured bubble with its order number (as GeoHelper draws markers without clustering), and its
 * marker id is put into the shared marker-id map so info windows and taps find the waypoint.
 * Crowded waypoints are drawn as a cluster marker with their count.
 */
public class ClusterIconRenderer extends DefaultClusterRenderer<RideWithMeWaypointOrdered> {

    private final Context context;
    private final HashMap<String, RideWithMeWaypointOrdered> markerWaypointMap;
    private final IconGenerator iconFactory;

    /**
     * @param markerWaypointMap filled with marker id → waypoint as markers are drawn
     * @param iconFactory       draws the bubbles; null for one with the waypoint text style
     */
    public ClusterIconRenderer(Context context, GoogleMap map,
                               HashMap<String, RideWithMeWaypointOrdered> markerWaypointMap,
                               ClusterManager<RideWithMeWaypointOrdered> clusterManager,
                               @Nullable IconGenerator iconFactory) {
        super(context, map, clusterManager);
        this.context = context;
        this.markerWaypointMap = markerWaypointMap;
        if (iconFactory == null) {
            iconFactory = new IconGenerator(context);
            iconFactory.setTextAppearance(R.style.waypoint_icon_with_text);
        }
        this.iconFactory = iconFactory;
    }

    @Override
    protected void onBeforeClusterItemRendered(RideWithMeWaypointOrdered waypoint, MarkerOptions markerOptions) {
        markerOptions.icon(GeoHelper.createMarkerwithText(context, Long.toString(waypoint.order),
                waypoint.getMarkerColor(), iconFactory));
    }

    @Override
    protected void onClusterItemRendered(RideWithMeWaypointOrdered waypoint, Marker marker) {
        if (markerWaypointMap != null) {
            markerWaypointMap.put(marker.getId(), waypoint);
        }
    }
}
