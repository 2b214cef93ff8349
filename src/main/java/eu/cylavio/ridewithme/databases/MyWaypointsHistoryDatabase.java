package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.cylavio.ridewithme.common.RideWithMeWaypoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The waypoints this device has reached while navigating: one row per visit, with the time of
 * the visit in seconds since the epoch. A waypoint counts as visited once it has a row; its
 * audio then unlocks in the preview, and the goodbye audio plays when every waypoint of the
 * route was visited.
 */
public class MyWaypointsHistoryDatabase extends ShortLivedDatabase {

    private static final String DATABASE_NAME = "mywaypointshistory.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "executed_waypoints";
    private static final String COL_ID = "id";
    private static final String COL_WAYPOINT_ID = "waypointid";
    private static final String COL_NAME = "name";
    private static final String COL_LASTTIME = "lasttime";

    public static class HistoryRecord {
        public long id;
        public String waypointid;
        public String name;
        /** When the waypoint was reached, in seconds since the epoch. */
        public long lasttime;
    }

    public MyWaypointsHistoryDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_WAYPOINT_ID + " TEXT NOT NULL, "
                + COL_NAME + " TEXT, "
                + COL_LASTTIME + " INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX idx_" + TABLE + "_" + COL_WAYPOINT_ID + " ON " + TABLE + " (" + COL_WAYPOINT_ID + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Records a visit of waypoint now. A waypoint without an id is not recorded. */
    public long addExecutedWaypoint(RideWithMeWaypoint waypoint) {
        if (waypoint == null || waypoint.id == null)
            return -1;
        return addExecutedWaypoint(waypoint.id, waypoint.getNameLocal(), System.currentTimeMillis() / 1000L);
    }

    public long addExecutedWaypoint(String waypointId, String name, long timeSeconds) {
        ContentValues values = new ContentValues();
        values.put(COL_WAYPOINT_ID, waypointId);
        values.put(COL_NAME, name);
        values.put(COL_LASTTIME, timeSeconds);
        return withDb(true, db -> db.insert(TABLE, null, values));
    }

    /**
     * The visits of a waypoint, the latest first; limit caps the count, and 0 or less (-1) means
     * all of them. An unknown or null id gives an empty list.
     */
    public List<HistoryRecord> getAllByWaypointId(String waypointId, int limit) {
        List<HistoryRecord> result = new ArrayList<>();
        if (waypointId == null)
            return result;
        return withDb(false, db -> {
            try (Cursor c = db.query(TABLE,
                    new String[]{COL_ID, COL_WAYPOINT_ID, COL_NAME, COL_LASTTIME},
                    COL_WAYPOINT_ID + " = ?", new String[]{waypointId},
                    null, null, COL_LASTTIME + " DESC, " + COL_ID + " DESC",
                    limit > 0 ? Integer.toString(limit) : null)) {
                while (c.moveToNext()) {
                    HistoryRecord r = new HistoryRecord();
                    r.id = c.getLong(0);
                    r.waypointid = c.getString(1);
                    r.name = c.getString(2);
                    r.lasttime = c.getLong(3);
                    result.add(r);
                }
            }
            return result;
        });
    }
}
