package eu.cylavio.ridewithme.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * What the signed-in users of this device have liked: one row per (email, item id), so a screen
 * can tell at once whether a tap on the thumb means a vote or taking the vote back. The server
 * keeps the votes themselves; this is only the local memory of them. RatedWaypointsCache and
 * RatedRoutesCache are the two kinds, each in its own database file.
 */
abstract class RatedItemsCache extends ShortLivedDatabase {

    private static final int DATABASE_VERSION = 1;

    static final String TABLE = "rated";
    static final String COL_EMAIL = "email";
    static final String COL_ID = "id";
    static final String COL_TS = "ts";

    RatedItemsCache(Context context, String databaseName) {
        super(context, databaseName, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COL_EMAIL + " TEXT NOT NULL, "
                + COL_ID + " TEXT NOT NULL, "
                + COL_TS + " INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (" + COL_EMAIL + ", " + COL_ID + "))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** Emails are compared case-insensitively; null counts as the guest "". */
    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase();
    }

    /** Remembers that email voted for id; a second call keeps one row. Ignored without an id. */
    public void addToCache(String email, String id) {
        if (id == null)
            return;
        ContentValues values = new ContentValues();
        values.put(COL_EMAIL, key(email));
        values.put(COL_ID, id);
        values.put(COL_TS, System.currentTimeMillis());
        withDb(true, db -> db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE));
    }

    /** Forgets email's vote for id (taken back); nothing happens when there was none. */
    public void removeFromCache(String email, String id) {
        if (id == null)
            return;
        withDb(true, db -> db.delete(TABLE, COL_EMAIL + " = ? AND " + COL_ID + " = ?",
                new String[]{key(email), id}));
    }

    /** Whether email's vote for id is remembered here. */
    public boolean isAlreadyVoted(String email, String id) {
        if (id == null)
            return false;
        return withDb(false, db -> {
            try (Cursor c = db.query(TABLE, new String[]{COL_ID},
                    COL_EMAIL + " = ? AND " + COL_ID + " = ?", new String[]{key(email), id},
                    null, null, null)) {
                return c.moveToFirst();
            }
        });
    }
}
