package eu.cylavio.ridewithme.common;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A waypoint placed on a route: the waypoint plus its position (order) in the route. It is also a
 * cluster item, so it can be put on a clustered map as it is.
 */
public class RideWithMeWaypointOrdered extends RideWithMeWaypoint implements ClusterItem {

    /** Radius used when the waypoint document has none (0 or less), in metres. */
    public static final long DEFAULT_ACCURACY_RADIUS = 100;

    /** Position of the waypoint in its route, 1 for the first one. */
    public long order;

    public RideWithMeWaypointOrdered() {
    }

    /**
     * Reads the envelope shape of RideWithMeWaypoint.fromJson ({"doc": {...}, "id": ...}) and
     * also the flat document that toJson writes (a route's "waypoints" entries), so a route
     * written by toJson reads back whole. "order" is read from the document, or from the
     * envelope when the document lacks it.
     */
    public static RideWithMeWaypointOrdered fromJson(JSONObject json) {
        RideWithMeWaypointOrdered waypoint = new RideWithMeWaypointOrdered();
        try {
            JSONObject doc = json.optJSONObject("doc");
            if (doc == null) {
                doc = json;
                waypoint.updateBy(RideWithMeWaypoint.fromFlatJson(json, json.optString("id", null)));
            } else {
                waypoint.updateBy(RideWithMeWaypoint.fromJson(json));
            }
            if (doc.has("order"))
                waypoint.order = doc.getLong("order");
            else if (json.has("order"))
                waypoint.order = json.getLong("order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return waypoint;
    }

    /**
     * Writes the waypoint's flat document, then "order". Read back through fromJson after
     * wrapping it as {"doc": ..., "id": ...} (RideWithMeWaypoint.fromFlatJson does that).
     */
    @Override
    public void toJson(JSONObject json) throws JSONException {
        super.toJson(json);
        json.put("order", order);
    }

    @Override
    public void toIntent(String prefix, Intent intent) {
        super.toIntent(prefix, intent);
        intent.putExtra(prefix.isEmpty() ? "order" : prefix + "_order", order);
    }

    public static RideWithMeWaypointOrdered fromBundle(String prefix, Bundle bundle) {
        RideWithMeWaypointOrdered waypoint = new RideWithMeWaypointOrdered();
        waypoint.updateBy(RideWithMeWaypoint.fromBundle(prefix, bundle));
        String key = prefix.isEmpty() ? "order" : prefix + "_order";
        if (bundle.containsKey(key))
            waypoint.order = bundle.getLong(key, 0);
        return waypoint;
    }

    /**
     * Copies every persisted field of other; the order too when other is an ordered waypoint
     * (a plain waypoint has none, so the current order is kept).
     */
    @Override
    public void updateBy(RideWithMeWaypoint other) {
        super.updateBy(other);
        if (other instanceof RideWithMeWaypointOrdered)
            order = ((RideWithMeWaypointOrdered) other).order;
    }

    /**
     * Distance in metres within which the waypoint counts as reached; DEFAULT_ACCURACY_RADIUS when
     * the document gives none.
     */
    public long getAccuracyRadius() {
        return accuracy_radius > 0 ? accuracy_radius : DEFAULT_ACCURACY_RADIUS;
    }

    @Override
    public LatLng getPosition() {
        return location;
    }

    @Override
    public String getTitle() {
        return getNameLocal();
    }

    @Override
    public String getSnippet() {
        return getDescriptionNotPurchasedLocal();
    }
}
