package eu.cylavio.ridewithme.common;

import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;

/**
 * Picasso callback for an image loaded into a marker's info window: the map draws an info window
 * once, as a snapshot, so when the image arrives the window is shown again to redraw it with the
 * image.
 */
public class InfoWindowRefresher implements Callback {

    private final Marker markerToRefresh;

    public InfoWindowRefresher(Marker markerToRefresh) {
        this.markerToRefresh = markerToRefresh;
    }

    @Override
    public void onSuccess() {
        if (markerToRefresh != null && markerToRefresh.isInfoWindowShown()) {
            markerToRefresh.hideInfoWindow();
            markerToRefresh.showInfoWindow();
        }
    }

    @Override
    public void onError(Exception e) {
        // the placeholder stays in the window
    }
}
