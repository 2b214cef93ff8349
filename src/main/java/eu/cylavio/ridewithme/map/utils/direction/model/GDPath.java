package eu.cylavio.ridewithme.map.utils.direction.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a leg: a single instruction and the points of its line.
 */
public class GDPath {

    private final List<LatLng> path;
    private int distance;          // metres
    private String distanceText;
    private int duration;          // seconds
    private String durationText;
    private String htmlText;
    private LatLng startLocation;
    private LatLng endLocation;

    public GDPath(List<LatLng> path) {
        this.path = path != null ? path : new ArrayList<LatLng>();
    }

    /** The points of the step's line, in travel order. */
    public List<LatLng> getPath() {
        return path;
    }

    /** Step length in metres. */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setDistanceText(String distanceText) {
        this.distanceText = distanceText;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }

    /** The instruction as HTML; never null. */
    public String getHtmlText() {
        return htmlText != null ? htmlText : "";
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public LatLng getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(LatLng startLocation) {
        this.startLocation = startLocation;
    }

    public void setEndLocation(LatLng endLocation) {
        this.endLocation = endLocation;
    }

    @Override
    public String toString() {
        return "GDPath{" + distance + " m, " + duration + " s, " + path.size() + " points}";
    }
}
