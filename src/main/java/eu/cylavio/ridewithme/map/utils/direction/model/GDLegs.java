package eu.cylavio.ridewithme.map.utils.direction.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a direction: the way from one stop to the next, made of steps (GDPath).
 */
public class GDLegs {

    private final List<GDPath> mPathsList;
    private long mDistance;        // metres
    private String mDistanceText;
    private long mDuration;        // seconds
    private String mDurationText;
    private LatLng mStartLocation;
    private LatLng mEndLocation;
    private String mStartAddress;
    private String mEndAddress;

    public GDLegs(List<GDPath> pathsList) {
        mPathsList = pathsList != null ? pathsList : new ArrayList<GDPath>();
    }

    public List<GDPath> getPathsList() {
        return mPathsList;
    }

    /** Leg length in metres. */
    public long getmDistance() {
        return mDistance;
    }

    public void setmDistance(long distance) {
        mDistance = distance;
    }

    public void setmDistanceText(String distanceText) {
        mDistanceText = distanceText;
    }

    /** Leg duration in seconds. */
    public long getmDuration() {
        return mDuration;
    }

    public void setmDuration(long duration) {
        mDuration = duration;
    }

    public void setmDurationText(String durationText) {
        mDurationText = durationText;
    }

    public void setmStartLocation(LatLng startLocation) {
        mStartLocation = startLocation;
    }

    public void setmEndLocation(LatLng endLocation) {
        mEndLocation = endLocation;
    }

    public void setmStartAddress(String startAddress) {
        mStartAddress = startAddress;
    }

    public void setmEndAddress(String endAddress) {
        mEndAddress = endAddress;
    }

    /**
     * The points of all steps joined in order; a point repeated where one step ends and the next
     * begins is kept once. A leg without step points falls back to its start and end.
     */
    public List<LatLng> getAllPoints() {
        List<LatLng> points = new ArrayList<>();
        for (GDPath p : mPathsList) {
            for (LatLng point : p.getPath()) {
                GDirection.appendPoint(points, point);
            }
        }
        if (points.isEmpty()) {
            GDirection.appendPoint(points, mStartLocation);
            GDirection.appendPoint(points, mEndLocation);
        }
        return points;
    }

    @Override
    public String toString() {
        return "GDLegs{" + mDistance + " m, " + mDuration + " s, " + mPathsList.size() + " steps, "
                + GDirection.pointToString(mStartLocation) + " -> " + GDirection.pointToString(mEndLocation) + "}";
    }
}
