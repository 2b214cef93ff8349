package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;

/**
 * Waypoints free ride has already fetched, so they show at once around the rider and without a
 * connection. Each row keeps the waypoint (its flat JSON), its position, its version (updated,
 * or created when never updated) and when the cache last made sure it is current (checkedts,
 * epoch seconds).
 */
public class FreeRideWaypointsCache extends ShortLivedDatabase {

    private static final String TAG = "FreeRideWaypointsCache";
    public static final String DATABASE_NAME = "freeridewaypointscache.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "waypoints";
    static final String COL_ID = "id";
    static final String COL_LAT = "lat";
    static final String COL_LON = "lon";
    static final String COL_VERSION = "version";
    static final String COL_CHECKEDTS = "checkedts";
    static final String COL_JSON = "json";

    /** Rows per IN (...) list, below SQLite's limit of bound parameters. */
    private static final int CHUNK = 500;

    public FreeRideWaypointsCache(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " TEXT PRIMARY KEY, "
                + COL_LAT + " REAL NOT NULL, "
                + COL_LON + " REAL NOT NULL, "
                + COL_VERSION + " INTEGER NOT NULL DEFAULT 0, "
                + COL_CHECKEDTS + " INTEGER NOT NULL DEFAULT 0, "
                + COL_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE INDEX idx_" + TABLE + "_position ON " + TABLE + " (" + COL_LAT + ", " + COL_LON + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** The version the cache compares: updated, or created for a waypoint never updated. */
    public static long versionOf(RideWithMeWaypoint w) {
        return w.updated != null ? w.updated : w.created;
    }

    /** Stores the waypoints (replacing older copies), marked as checked now. Ones without id or position are skipped. */
    public void addToCache(List<? extends RideWithMeWaypoint> waypoints) {
        if (waypoints == null || waypoints.isEmpty())
            return;
        final long now = nowSeconds();
        withDb(true, db -> {
            db.beginTransaction();
            try {
                for (RideWithMeWaypoint w : waypoints) {
                    if (w == null || w.id == null || w.location == null)
                        continue;
                    ContentValues values = new ContentValues();
                    values.put(COL_ID, w.id);
                    values.put(COL_LAT, w.location.latitude);
                    values.put(COL_LON, w.location.longitude);
                    values.put(COL_VERSION, versionOf(w));
                    values.put(COL_CHECKEDTS, now);
                    values.put(COL_JSON, w.toJsonString());
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        });
    }

    /**
     * Cached waypoints inside the box from south-west to north-east (a box crossing the 180th
     * meridian, west longitude greater than east, is handled), leaving out the ids in skipIds.
     */
    public List<RideWithMeWaypoint> getAll(double swLat, double swLon, double neLat, double neLon, Collection<String> skipIds) {
        final String where;
        if (swLon <= neLon) {
            where = COL_LAT + " >= ? AND " + COL_LAT + " <= ? AND " + COL_LON + " >= ? AND " + COL_LON + " <= ?";
        } else {
            where = COL_LAT + " >= ? AND " + COL_LAT + " <= ? AND (" + COL_LON + " >= ? OR " + COL_LON + " <= ?)";
        }
        final String[] args = {Double.toString(Math.min(swLat, neLat)), Double.toString(Math.max(swLat, neLat)),
                Double.toString(swLon), Double.toString(neLon)};
        final Set<String> skip = skipIds != null ? new HashSet<>(skipIds) : new HashSet<String>();

        return withDb(false, db -> {
            List<RideWithMeWaypoint> result = new ArrayList<>();
            try (Cursor c = db.query(TABLE, new String[]{COL_ID, COL_JSON}, where, args, null, null, null)) {
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    if (skip.contains(id))
                        continue;
                    try {
                        RideWithMeWaypoint w = RideWithMeWaypoint.fromFlatJson(new JSONObject(c.getString(1)), id);
                        if (w != null)
                            result.add(w);
                    } catch (JSONException e) {
                        Log.w(TAG, "unreadable cached waypoint " + id + ": " + e.getMessage());
                    }
                }
            }
            return result;
        });
    }

    /**
     * Ids of those waypoints the cache has not checked for more than maxAgeSeconds (or does not
     * hold at all): the ones to ask the server about.
     */
    public Set<String> filterOlderThan(List<? extends RideWithMeWaypoint> waypoints, long maxAgeSeconds) {
        final Set<String> result = new HashSet<>();
        if (waypoints == null || waypoints.isEmpty())
            return result;

        final List<String> ids = new ArrayList<>();
        for (RideWithMeWaypoint w : waypoints) {
            if (w != null && w.id != null)
                ids.add(w.id);
        }
        result.addAll(ids);

        final long limit = nowSeconds() - maxAgeSeconds;
        withDb(false, db -> {
            for (int start = 0; start < ids.size(); start += CHUNK) {
                List<String> chunk = ids.subList(start, Math.min(ids.size(), start + CHUNK));
                List<String> args = new ArrayList<>(chunk);
                args.add(Long.toString(limit));
                try (Cursor c = db.query(TABLE, new String[]{COL_ID},
                        COL_ID + " IN (" + placeholders(chunk.size()) + ") AND " + COL_CHECKEDTS + " > ?",
                        args.toArray(new String[0]), null, null, null)) {
                    while (c.moveToNext())
                        result.remove(c.getString(0));   // checked recently
                }
            }
            return null;
        });
        return result;
    }

    /** Marks the cached copies of these waypoints as checked now. */
    public void updateTS(List<? extends RideWithMeWaypoint> waypoints) {
        if (waypoints == null || waypoints.isEmpty())
            return;
        final long now = nowSeconds();
        withDb(true, db -> {
            db.beginTransaction();
            try {
                for (RideWithMeWaypoint w : waypoints) {
                    if (w == null || w.id == null)
                        continue;
                    ContentValues values = new ContentValues();
                    values.put(COL_CHECKEDTS, now);
                    db.update(TABLE, values, COL_ID + " = ?", new String[]{w.id});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return null;
        });
    }


    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++)
            sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
