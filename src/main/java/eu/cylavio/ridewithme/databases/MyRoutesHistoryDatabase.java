package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rides the user navigated: one row per navigation run, written by RouteNavigationService
 * (start, end, visited waypoints) and read by the ride history and the goodbye window. The
 * points of each ride are kept in MyRoutesHistoryDetailsDatabase under the ride's _id. Times are
 * epoch seconds.
 */
public class MyRoutesHistoryDatabase extends ShortLivedDatabase {

    public static final String DATABASE_NAME = "myrouteshistory.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "routehistory";
    static final String COL_ID = "_id";
    static final String COL_ROUTEREF = "routeref";
    static final String COL_STARTED = "started";
    static final String COL_ENDED = "ended";
    static final String COL_ROUTEJSON = "routejson";
    static final String COL_VISITED = "visitedwaypoints";
    static final String COL_DONTASK4RATING = "dontask4rating";
    static final String COL_ASK4RATINGLATER = "ask4ratinglater";

    private static final String[] COLUMNS = {COL_ID, COL_ROUTEREF, COL_STARTED, COL_ENDED, COL_ROUTEJSON,
            COL_VISITED, COL_DONTASK4RATING, COL_ASK4RATINGLATER};
    /** Columns search() may sort by. */
    private static final List<String> SORTABLE = Arrays.asList(COL_ID, COL_ROUTEREF, COL_STARTED, COL_ENDED, COL_VISITED);

    private final Context context;

    /** One ride. */
    public static class HistoryRecord {
        public int _id;
        /** Id of the navigated route ("freeRideID..." for free rides). */
        public String routeref;
        /** Start, epoch seconds. */
        public long started;
        /** End, epoch seconds; 0 while the ride has not ended. */
        public long ended;
        /** The route as navigated (RideWithMeRoute.toJsonString()). */
        public String routejson;
        /** Number of waypoints reached. */
        public int visitedwaypoints;
        /** The user does not want to be asked to rate this route. */
        public boolean dontask4rating;
        /** When the user chose "ask me later" (epoch seconds), 0 if never. */
        public long ask4ratinglater;

        /** Ride time in seconds, 0 while not ended. */
        public long getDurationSeconds() {
            return ended >= started && ended > 0 ? ended - started : 0;
        }
    }

    public MyRoutesHistoryDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_ROUTEREF + " TEXT, "
                + COL_STARTED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_ENDED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_ROUTEJSON + " TEXT, "
                + COL_VISITED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_DONTASK4RATING + " INTEGER NOT NULL DEFAULT 0, "
                + COL_ASK4RATINGLATER + " INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX idx_" + TABLE + "_routeref ON " + TABLE + " (" + COL_ROUTEREF + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Starts a ride; returns its _id (> 0), or -1 if it could not be written. */
    public int createNewRouteHistory(long startedSeconds, String routeref, String routejson) {
        ContentValues values = new ContentValues();
        values.put(COL_ROUTEREF, routeref);
        values.put(COL_STARTED, startedSeconds);
        values.put(COL_ENDED, 0L);
        values.put(COL_ROUTEJSON, routejson);
        values.put(COL_VISITED, 0);
        long id = withDb(true, db -> db.insert(TABLE, null, values));
        return (int) id;
    }

    public void updateRouteEndtime(int id, long endedSeconds) {
        ContentValues values = new ContentValues();
        values.put(COL_ENDED, endedSeconds);
        update(id, values);
    }

    public void updateRouteVisitedWaypoints(int id, int visitedWaypoints) {
        ContentValues values = new ContentValues();
        values.put(COL_VISITED, visitedWaypoints);
        update(id, values);
    }

    /** The user rated the route or refused to: never ask for this ride again. */
    public void markDontAsk4Rating(int id) {
        ContentValues values = new ContentValues();
        values.put(COL_DONTASK4RATING, 1);
        update(id, values);
    }

    /** The user closed the rating question: remember when. */
    public void markAsk4RatingLater(int id) {
        ContentValues values = new ContentValues();
        values.put(COL_ASK4RATINGLATER, System.currentTimeMillis() / 1000L);
        update(id, values);
    }

    private void update(int id, ContentValues values) {
        withDb(true, db -> db.update(TABLE, values, COL_ID + " = ?", new String[]{Integer.toString(id)}));
    }

    /**
     * Rides matching every given filter (null filters are ignored), a page of them.
     *
     * @param startedFrom  only rides started at or after this (epoch seconds)
     * @param startedTo    only rides started at or before this (epoch seconds)
     * @param orderBy      _id, started, ended, routeref or visitedwaypoints; null or another
     *                     name sorts by _id
     * @param offset       rows to skip
     * @param limit        page size; 0 or less for all
     * @param routeref     only rides of this route
     * @param finishedOnly when true only rides that have ended
     * @param ascending    sort direction; null or false is newest (highest) first
     */
    public List<HistoryRecord> search(Long startedFrom, Long startedTo, String orderBy, int offset, int limit,
                                      String routeref, Boolean finishedOnly, Boolean ascending) {
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (startedFrom != null) {
            appendCondition(where, COL_STARTED + " >= ?");
            args.add(Long.toString(startedFrom));
        }
        if (startedTo != null) {
            appendCondition(where, COL_STARTED + " <= ?");
            args.add(Long.toString(startedTo));
        }
        if (routeref != null) {
            appendCondition(where, COL_ROUTEREF + " = ?");
            args.add(routeref);
        }
        if (finishedOnly != null && finishedOnly) {
            appendCondition(where, COL_ENDED + " > 0");
        }

        String sortColumn = orderBy != null && SORTABLE.contains(orderBy) ? orderBy : COL_ID;
        String direction = ascending != null && ascending ? " ASC" : " DESC";
        String order = sortColumn + direction + (sortColumn.equals(COL_ID) ? "" : ", " + COL_ID + direction);

        String limitClause = null;
        if (limit > 0)
            limitClause = Math.max(0, offset) + "," + limit;
        else if (offset > 0)
            limitClause = offset + ",-1";

        final String selection = where.length() > 0 ? where.toString() : null;
        final String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
        final String limitArg = limitClause;
        return withDb(false, db -> {
            List<HistoryRecord> result = new ArrayList<>();
            try (Cursor c = db.query(TABLE, COLUMNS, selection, selectionArgs, null, null, order, limitArg)) {
                while (c.moveToNext())
                    result.add(read(c));
            }
            return result;
        });
    }

    private static void appendCondition(StringBuilder where, String condition) {
        if (where.length() > 0)
            where.append(" AND ");
        where.append(condition);
    }

    private static HistoryRecord read(Cursor c) {
        HistoryRecord r = new HistoryRecord();
        r._id = c.getInt(0);
        r.routeref = c.getString(1);
        r.started = c.getLong(2);
        r.ended = c.getLong(3);
        r.routejson = c.getString(4);
        r.visitedwaypoints = c.getInt(5);
        r.dontask4rating = c.getInt(6) != 0;
        r.ask4ratinglater = c.getLong(7);
        return r;
    }

    /** Distance of all recorded rides in metres (the sum over their recorded points). */
    public float selectRouteTotalDistance() {
        MyRoutesHistoryDetailsDatabase details = new MyRoutesHistoryDetailsDatabase(context);
        return (float) details.selectTotalDistance();
    }

    /** Time of all ended rides in seconds. */
    public long selectRouteTotalTime() {
        return withDb(false, db -> {
            try (Cursor c = db.rawQuery("SELECT SUM(" + COL_ENDED + " - " + COL_STARTED + ") FROM " + TABLE
                    + " WHERE " + COL_ENDED + " > 0 AND " + COL_ENDED + " >= " + COL_STARTED, null)) {
                return c.moveToFirst() ? c.getLong(0) : 0L;
            }
        });
    }

    /** Waypoints reached over all rides. */
    public long selectTotalWaypoints() {
        return withDb(false, db -> {
            try (Cursor c = db.rawQuery("SELECT SUM(" + COL_VISITED + ") FROM " + TABLE, null)) {
                return c.moveToFirst() ? c.getLong(0) : 0L;
            }
        });
    }

    /** Deletes the ride's row; its points are removed by MyRoutesHistoryDetailsDatabase.removeByRouteId. */
    public void removeRouteById(int id) {
        withDb(true, db -> db.delete(TABLE, COL_ID + " = ?", new String[]{Integer.toString(id)}));
    }
}
