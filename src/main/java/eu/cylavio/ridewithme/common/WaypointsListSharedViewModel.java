package eu.cylavio.ridewithme.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

/**
 * Hands a list of waypoints (e.g. those reached during a ride) from the history list to
 * WaypointsListWindow: both get this model from the same activity.
 */
public class WaypointsListSharedViewModel extends ViewModel {

    private final MutableLiveData<List<RideWithMeWaypointOrdered>> waypoints = new MutableLiveData<>();

    public LiveData<List<RideWithMeWaypointOrdered>> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<RideWithMeWaypointOrdered> list) {
        waypoints.setValue(list);
    }
}
