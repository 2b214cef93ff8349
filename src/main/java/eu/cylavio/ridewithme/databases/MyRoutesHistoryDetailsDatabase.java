package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded points of each ride (see MyRoutesHistoryDatabase): one row per processed
 * location, with altitude, speed and the id of a waypoint reached there. Each row also keeps its
 * straight-line distance from the ride's previous point, so totals need no recalculation. Times
 * are epoch seconds.
 */
public class MyRoutesHistoryDetailsDatabase extends ShortLivedDatabase {

    public static final String DATABASE_NAME = "myrouteshistorydetails.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "routehistorydetails";
    static final String COL_ID = "_id";
    static final String COL_ROUTEID = "routeid";
    static final String COL_LAT = "lat";
    static final String COL_LON = "lon";
    static final String COL_ALT = "alt";
    static final String COL_ENTERED = "entered";
    static final String COL_SPEED = "speed";
    static final String COL_WAYPOINTID = "waypointid";
    static final String COL_DISTANCE = "distance";

    private static final String[] COLUMNS = {COL_ID, COL_ROUTEID, COL_LAT, COL_LON, COL_ALT, COL_ENTERED,
            COL_SPEED, COL_WAYPOINTID, COL_DISTANCE};
    private static final String ORDER = COL_ENTERED + " ASC, " + COL_ID + " ASC";

    /** One recorded point. */
    public static class HistoryDetailsRecord {
        public long _id;
        /** _id of the ride in MyRoutesHistoryDatabase. */
        public int routeid;
        public double lat;
        public double lon;
        /** Altitude in metres. */
        public double alt;
        /** When recorded, epoch seconds. */
        public long entered;
        /** Speed in m/s as the location reported it. */
        public double speed;
        /** Id of the waypoint reached at this point, "" or null if none. */
        public String waypointid;
        /** Straight-line metres from the ride's previous point (0 for the first). */
        public double distance;
    }

    public MyRoutesHistoryDetailsDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ROUTEID + " INTEGER NOT NULL, "
                + COL_LAT + " REAL NOT NULL, "
                + COL_LON + " REAL NOT NULL, "
                + COL_ALT + " REAL NOT NULL DEFAULT 0, "
                + COL_ENTERED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_SPEED + " REAL NOT NULL DEFAULT 0, "
                + COL_WAYPOINTID + " TEXT, "
                + COL_DISTANCE + " REAL NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_" + TABLE + "_routeid ON " + TABLE + " (" + COL_ROUTEID + ")");
        db.execSQL("CREATE INDEX idx_" + TABLE + "_entered ON " + TABLE + " (" + COL_ENTERED + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Records a point of ride routeId; its distance from the ride's previous point is stored
     * with it. Returns the new row's id, -1 on failure.
     */
    public long addNewLocation(int routeId, double lat, double lon, double alt, long enteredSeconds,
                               double speed, String waypointId) {
        return withDb(true, db -> {
            double distance = 0;
            try (Cursor c = db.query(TABLE, new String[]{COL_LAT, COL_LON}, COL_ROUTEID + " = ?",
                    new String[]{Integer.toString(routeId)}, null, null, COL_ID + " DESC", "1")) {
                if (c.moveToFirst()) {
                    float[] results = new float[1];
                    Location.distanceBetween(c.getDouble(0), c.getDouble(1), lat, lon, results);
                    distance = results[0];
                }
            }

            ContentValues values = new ContentValues();
            values.put(COL_ROUTEID, routeId);
            values.put(COL_LAT, lat);
            values.put(COL_LON, lon);
            values.put(COL_ALT, alt);
            values.put(COL_ENTERED, enteredSeconds);
            values.put(COL_SPEED, speed);
            values.put(COL_WAYPOINTID, waypointId);
            values.put(COL_DISTANCE, distance);
            return db.insert(TABLE, null, values);
        });
    }

    /** A point that is not stored (e.g. for a simulated ride), recorded now. */
    public HistoryDetailsRecord createHistoryDetailsRecord(double lat, double lon) {
        HistoryDetailsRecord r = new HistoryDetailsRecord();
        r.lat = lat;
        r.lon = lon;
        r.entered = System.currentTimeMillis() / 1000L;
        return r;
    }

    /** Points of all rides recorded between the two times (epoch seconds, inclusive), oldest first. */
    public List<HistoryDetailsRecord> search(long fromSeconds, long toSeconds) {
        return query(COL_ENTERED + " >= ? AND " + COL_ENTERED + " <= ?",
                new String[]{Long.toString(fromSeconds), Long.toString(toSeconds)});
    }

    /** The points of one ride, oldest first. */
    public List<HistoryDetailsRecord> getAllForRoute(int routeId) {
        return query(COL_ROUTEID + " = ?", new String[]{Integer.toString(routeId)});
    }

    public void removeByRouteId(int routeId) {
        withDb(true, db -> db.delete(TABLE, COL_ROUTEID + " = ?", new String[]{Integer.toString(routeId)}));
    }

    /** Metres over all recorded points. */
    public double selectTotalDistance() {
        return withDb(false, db -> {
            try (Cursor c = db.rawQuery("SELECT SUM(" + COL_DISTANCE + ") FROM " + TABLE, null)) {
                return c.moveToFirst() ? c.getDouble(0) : 0.0;
            }
        });
    }

    private List<HistoryDetailsRecord> query(String where, String[] args) {
        return withDb(false, db -> {
            List<HistoryDetailsRecord> result = new ArrayList<>();
            try (Cursor c = db.query(TABLE, COLUMNS, where, args, null, null, ORDER)) {
                while (c.moveToNext()) {
                    HistoryDetailsRecord r = new HistoryDetailsRecord();
                    r._id = c.getLong(0);
                    r.routeid = c.getInt(1);
                    r.lat = c.getDouble(2);
                    r.lon = c.getDouble(3);
                    r.alt = c.getDouble(4);
                    r.entered = c.getLong(5);
                    r.speed = c.getDouble(6);
                    r.waypointid = c.getString(7);
                    r.distance = c.getDouble(8);
                    result.add(r);
                }
            }
            return result;
        });
    }
}
