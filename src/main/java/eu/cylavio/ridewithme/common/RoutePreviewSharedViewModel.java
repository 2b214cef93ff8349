package eu.cylavio.ridewithme.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.HashMap;
import java.util.List;

import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

/**
 * What the pages of RoutePreviewActivity3 share: the route shown (and edited) and the directions
 * calculated between its waypoints, keyed by RideWithMeRoute.generateDirectionsKey. The activity
 * fills both; the overview and map pages observe them, and the map page publishes the route again
 * after the waypoints were reordered.
 */
public class RoutePreviewSharedViewModel extends ViewModel {

    private final MutableLiveData<RideWithMeRoute> route = new MutableLiveData<>();
    private final MutableLiveData<HashMap<String, List<GDirection>>> directionsMap = new MutableLiveData<>();

    public LiveData<RideWithMeRoute> getRoute() {
        return route;
    }

    /** Publishes the route (again, after a change); call on the main thread. */
    public void setRoute(RideWithMeRoute r) {
        route.setValue(r);
    }

    public LiveData<HashMap<String, List<GDirection>>> getDirectionsMap() {
        return directionsMap;
    }

    /** Publishes newly calculated directions; call on the main thread. */
    public void setDirectionsMap(HashMap<String, List<GDirection>> directions) {
        directionsMap.setValue(directions);
    }
}
