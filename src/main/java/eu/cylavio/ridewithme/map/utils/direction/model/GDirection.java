package eu.cylavio.ridewithme.map.utils.direction.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One calculated route between waypoints (one entry of a directions reply's "routes"), made of
 * legs.
 */
public class GDirection {

    private final List<GDLegs> mLegsList;
    private String mSummary;
    private String mCopyrights;
    private List<LatLng> mOverviewPath = new ArrayList<>();

    public GDirection(List<GDLegs> legsList) {
        mLegsList = legsList != null ? legsList : new ArrayList<GDLegs>();
    }

    public List<GDLegs> getLegsList() {
        return mLegsList;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setCopyrights(String copyrights) {
        mCopyrights = copyrights;
    }

    public void setOverviewPath(List<LatLng> overviewPath) {
        mOverviewPath = overviewPath != null ? overviewPath : new ArrayList<LatLng>();
    }

    /** Sum of the legs' distances in metres. */
    public long getTotalDistance() {
        long total = 0;
        for (GDLegs l : mLegsList)
            total += l.getmDistance();
        return total;
    }

    /** Sum of the legs' durations in seconds. */
    public long getTotalDuration() {
        long total = 0;
        for (GDLegs l : mLegsList)
            total += l.getmDuration();
        return total;
    }

    /**
     * The line to draw: the detailed points of every leg in order; when the legs hold only their
     * end points and an overview line exists, the overview line.
     */
    public List<LatLng> getAllPoints() {
        List<LatLng> points = new ArrayList<>();
        boolean detailed = false;
        for (GDLegs l : mLegsList) {
            for (GDPath p : l.getPathsList()) {
                if (!p.getPath().isEmpty())
                    detailed = true;
            }
            for (LatLng point : l.getAllPoints())
                appendPoint(points, point);
        }
        if (!detailed && mOverviewPath.size() >= 2)
            return new ArrayList<>(mOverviewPath);
        return points;
    }

    static void appendPoint(List<LatLng> points, LatLng point) {
        if (point == null)
            return;
        if (!points.isEmpty()) {
            LatLng last = points.get(points.size() - 1);
            if (last.latitude == point.latitude && last.longitude == point.longitude)
                return;
        }
        points.add(point);
    }

    static String pointToString(LatLng p) {
        return p == null ? "?" : p.latitude + "," + p.longitude;
    }

    /**
     * Describes the content (distance, duration, legs and their ends), so two directions with the
     * same content give the same text; RouteNavigationService hashes directions by this text.
     */
    @Override
    public String toString() {
        return "GDirection{" + getTotalDistance() + " m, " + getTotalDuration() + " s, legs=" + mLegsList + "}";
    }
}
