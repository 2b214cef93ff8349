package eu.cylavio.ridewithme.common;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.List;

/**
 * Turns a long press on a marker into a call of onLongClickListener. The map reports a long press
 * on a marker only as the start of a drag, so the current markers are made draggable and every
 * drag is undone: the marker goes back to where it was, and the listener gets the marker of the
 * current list with the pressed marker's id (the "linked" marker).
 */
public abstract class LinkMarkerLongClickListener implements GoogleMap.OnMarkerDragListener {

    private List<Marker> markers;
    private final HashMap<String, LatLng> positions = new HashMap<>();

    public LinkMarkerLongClickListener(List<Marker> markers) {
        setCurrentMarkers(markers);
    }

    /** The markers a long press is reported for; they become draggable. Null clears them. */
    public void setCurrentMarkers(List<Marker> markers) {
        this.markers = markers;
        positions.clear();
        if (markers == null)
            return;
        for (Marker m : markers) {
            m.setDraggable(true);
            positions.put(m.getId(), m.getPosition());
        }
    }

    /** A marker of the current list was long-pressed. */
    public abstract void onLongClickListener(Marker marker);

    @Override
    public void onMarkerDragStart(Marker marker) {
        restorePosition(marker);
        Marker linked = findLinked(marker);
        if (linked != null)
            onLongClickListener(linked);
    }

    @Override
    public void onMarkerDrag(Marker marker) {
        restorePosition(marker);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        restorePosition(marker);
    }

    private void restorePosition(Marker marker) {
        LatLng original = positions.get(marker.getId());
        if (original != null)
            marker.setPosition(original);
    }

    private Marker findLinked(Marker marker) {
        if (markers == null)
            return null;
        for (Marker m : markers) {
            if (m.getId().equals(marker.getId()))
                return m;
        }
        return null;
    }
}
