package eu.cylavio.ridewithme.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sorting of a waypoint search: the field, the order and, for the geo field, the point the
 * distance is measured from. Sent as the "sort" object of the search request.
 */
public class SortStruct {

    /**
     * geo: distance from (lat, lon); updated: last change time; name_pl/name_en: name in that
     * language; mostaccurate: best text match first; currentscore: number of likes.
     */
    public enum SortField {geo, updated, name_pl, name_en, mostaccurate, currentscore}

    public enum SortOrder {asc, desc}

    public SortField field;
    public SortOrder order;
    /** Point of the geo sorting; 0 and unused for the other fields. */
    public double lat;
    public double lon;

    public SortStruct(SortField field, double lat, double lon, SortOrder order) {
        this.field = field;
        this.lat = lat;
        this.lon = lon;
        this.order = order;
    }

    public SortStruct(SortField field, SortOrder order) {
        this(field, 0, 0, order);
    }

    public boolean isGeo() {
        return field == SortField.geo;
    }

    /**
     * {"field": "geo", "order": "asc", "lat": 52.1, "lon": 21.0}; lat and lon only for geo.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("field", field.name());
        json.put("order", (order != null ? order : SortOrder.asc).name());
        if (isGeo()) {
            json.put("lat", lat);
            json.put("lon", lon);
        }
        return json;
    }

    @Override
    public String toString() {
        return field + " " + order + (isGeo() ? " (" + lat + "," + lon + ")" : "");
    }
}
