package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.common.RideWithMeRoute;

/**
 * The user's own routes, saved from the route editor (SaveRouteWindow): one row per route, found
 * by the route's UUID (RideWithMeRoute.generateUUIDForSavedRoute), with the route it was derived
 * from, its name, its document (RideWithMeRoute.toJson) and a PNG picture of its map.
 */
public class MyPersonalRoutesCache extends SQLiteOpenHelper {

    private static final String TAG = "MyPersonalRoutesCache";
    public static final String DATABASE_NAME = "mypersonalroutes.db";
    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "myroutes";
    static final String COL_ID = "_id";
    static final String COL_UUID = "uuid";
    static final String COL_BASEROUTEID = "baserouteid";
    static final String COL_NAME = "name";
    static final String COL_ROUTEJSON = "routejson";
    static final String COL_SNAPSHOT = "snapshot";
    static final String COL_CREATED = "created";
    static final String COL_UPDATED = "updated";

    private static final String[] COLUMNS = {COL_ID, COL_UUID, COL_BASEROUTEID, COL_NAME, COL_ROUTEJSON,
            COL_SNAPSHOT, COL_CREATED, COL_UPDATED};

    /** One saved route. */
    public static class MyRoute {
        public int _id;
        public String uuid;
        /** Id of the route this one was made from, may be null. */
        public String baseRouteID;
        public String name;
        /** The route's document as RideWithMeRoute.toJson wrote it. */
        public String routejson;
        /** PNG bytes of the map picture, or null. */
        public byte[] snapshot;
        /** Epoch milliseconds. */
        public long created;
        public long updated;

        /** The map picture, or null. */
        public Bitmap getSnapshot() {
            return snapshot == null ? null : BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
        }

        /** The saved route, with the UUID as its id. */
        public RideWithMeRoute toRoute() {
            try {
                JSONObject envelope = new JSONObject();
                envelope.put("id", uuid);
                envelope.put("doc", new JSONObject(routejson != null ? routejson : "{}"));
                return RideWithMeRoute.fromJson(envelope);
            } catch (JSONException e) {
                Log.w(TAG, "unreadable saved route " + uuid, e);
                return null;
            }
        }
    }

    public MyPersonalRoutesCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COL_UUID + " TEXT NOT NULL UNIQUE, "
                + COL_BASEROUTEID + " TEXT, "
                + COL_NAME + " TEXT, "
                + COL_ROUTEJSON + " TEXT, "
                + COL_SNAPSHOT + " BLOB, "
                + COL_CREATED + " INTEGER NOT NULL DEFAULT 0, "
                + COL_UPDATED + " INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Saves a new route; returns its row id (> 0), or -1 when it could not be written (e.g. the UUID exists). */
    public int addMyRoute(String baseRouteID, String name, String routeJson, Bitmap snapshot, String uuid) {
        if (uuid == null)
            return -1;
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(COL_UUID, uuid);
        values.put(COL_BASEROUTEID, baseRouteID);
        values.put(COL_NAME, name);
        values.put(COL_ROUTEJSON, routeJson);
        values.put(COL_SNAPSHOT, toPng(snapshot));
        values.put(COL_CREATED, now);
        values.put(COL_UPDATED, now);
        try {
            SQLiteDatabase db = getWritableDatabase();
            return (int) db.insert(TABLE, null, values);
        } catch (RuntimeException e) {
            Log.w(TAG, "addMyRoute failed", e);
            return -1;
        }
    }

    /**
     * Overwrites the route saved under the UUID; a null snapshot keeps the saved picture. Returns
     * false when no route has that UUID.
     */
    public boolean updateMyRouteByUUID(String uuid, String baseRouteID, String name, String routeJson, Bitmap snapshot) {
        if (uuid == null)
            return false;
        ContentValues values = new ContentValues();
        values.put(COL_BASEROUTEID, baseRouteID);
        values.put(COL_NAME, name);
        values.put(COL_ROUTEJSON, routeJson);
        if (snapshot != null)
            values.put(COL_SNAPSHOT, toPng(snapshot));
        values.put(COL_UPDATED, System.currentTimeMillis());
        try {
            SQLiteDatabase db = getWritableDatabase();
            return db.update(TABLE, values, COL_UUID + " = ?", new String[]{uuid}) > 0;
        } catch (RuntimeException e) {
            Log.w(TAG, "updateMyRouteByUUID failed", e);
            return false;
        }
    }

    /** All saved routes, the most recently saved first. */
    public List<MyRoute> getMyRoutes() {
        List<MyRoute> result = new ArrayList<>();
        try {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.query(TABLE, COLUMNS, null, null, null, null, COL_UPDATED + " DESC, " + COL_ID + " DESC")) {
                while (c.moveToNext()) {
                    MyRoute r = new MyRoute();
                    r._id = c.getInt(0);
                    r.uuid = c.getString(1);
                    r.baseRouteID = c.getString(2);
                    r.name = c.getString(3);
                    r.routejson = c.getString(4);
                    r.snapshot = c.isNull(5) ? null : c.getBlob(5);
                    r.created = c.getLong(6);
                    r.updated = c.getLong(7);
                    result.add(r);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getMyRoutes failed", e);
        }
        return result;
    }

    private static byte[] toPng(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
