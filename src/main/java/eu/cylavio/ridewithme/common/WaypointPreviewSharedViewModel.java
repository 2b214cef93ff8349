package eu.cylavio.ridewithme.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Hands the waypoint to preview from a list, map or navigation screen to WaypointPreviewWindow:
 * both get this model from the same activity, the caller sets the waypoint and the window
 * observes it.
 */
public class WaypointPreviewSharedViewModel extends ViewModel {

    private final MutableLiveData<RideWithMeWaypoint> waypoint = new MutableLiveData<>();

    public LiveData<RideWithMeWaypoint> getWaypoint() {
        return waypoint;
    }

    public void setWaypoint(RideWithMeWaypoint w) {
        waypoint.setValue(w);
    }
}
