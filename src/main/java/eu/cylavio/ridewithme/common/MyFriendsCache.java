/*
 * Caches friend and device records in a local SQLite table, one row per email, so MyFriend objects
 * can be rebuilt without fetching them again. updateCacheByEmail writes a row, updating by id if
 * the email exists and inserting otherwise, and serializes extra data into a JSON text column. The
 * read methods rebuild objects through fillMyFriendObject, which parses that JSON back. The
 * showonmap and removefrommap integer flags are set separately by email and decide what is listed
 * for the map. Readers pass the "showLastGPS" preference, which defaults to true, into MyFriend
 * construction and parsing.
 */
package eu.cylavio.ridewithme.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyFriendsCache extends SQLiteOpenHelper {

    /**
     * Kept so readers can read shared preferences; the per-call Context parameters of the writers
     * are separate.
     */
    final private Context ctx_;


    static public final String COLUMN_ID = "_id";
    static public final String COLUMN_EMAIL = "email";
    static public final String COLUMN_DISPLAYNAME = "displayname";
    static public final String COLUMN_SHOWONMAP = "showonmap";
    static public final String COLUMN_REMOVEFROMMAP = "removefrommap";
    static public final String COLUMN_JSON_PARAMS = "jsonparams";
    static public final String COLUMN_PHONE = "phone";
    static public final String COLUMN_PHOTOURL = "photourl";
    static public final String COLUMN_GPLUS_REF = "gplusref";
    static public final String COLUMN_FB_REF = "fbref";


    private static final String DATABASE_NAME = "friendscache.db";
    private static final String FRIENDSCACHE_TABLE_NAME = "friendscache";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower. The check there for
     * version 18 matches the added removefrommap column.
     */
    private static final int DATABASE_VERSION = 18;

    // Database creation SQL statement
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + FRIENDSCACHE_TABLE_NAME +
            "( "
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_EMAIL + " text not null,"
            + COLUMN_DISPLAYNAME + " text not null,"
            + COLUMN_PHONE + " text not null,"
            + COLUMN_PHOTOURL + " text not null,"
            + COLUMN_GPLUS_REF + " text not null,"
            + COLUMN_FB_REF + " text not null,"
            + COLUMN_JSON_PARAMS + " text not null,"
            + COLUMN_SHOWONMAP + " integer not null,"
            + COLUMN_REMOVEFROMMAP + " integer not null);";


    public MyFriendsCache(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.ctx_ = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses IF NOT EXISTS, so onUpgrade can rerun this on an existing table.
        // The email index serves the "email=?" lookups used by most methods.
        db.execSQL(DATABASE_CREATE);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx1 ON " + FRIENDSCACHE_TABLE_NAME + "(" + COLUMN_EMAIL + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx2 ON " + FRIENDSCACHE_TABLE_NAME + "(" + COLUMN_DISPLAYNAME + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx3 ON " + FRIENDSCACHE_TABLE_NAME + "(" + COLUMN_SHOWONMAP + ")");
    }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MyFriendsCache.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // Tables from version 17 or earlier get the new column without NOT NULL, so their
            // existing rows hold NULL there until a flag is written.
            if (oldVersion <= 17 && newVersion >= 18) {
                db.execSQL("ALTER TABLE " + FRIENDSCACHE_TABLE_NAME + " ADD COLUMN " + COLUMN_REMOVEFROMMAP + " integer");
            }

        // No table is dropped, so existing rows survive. Rerunning creation only adds what is
        // missing, such as the indexes.
        onCreate(db);
   }

    public List<String> getAllEmails(boolean allowOnlyOnMapFlag) {
        List<String> allEmails = new ArrayList<String>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        // Both branches select the same columns and differ only in the showonmap=1 filter.
        if (allowOnlyOnMapFlag) {
            String[] columns = {COLUMN_ID, COLUMN_EMAIL};
            cursor = db.query(FRIENDSCACHE_TABLE_NAME, columns, COLUMN_SHOWONMAP + "=1", null, null, null, null);
        } else {
            String[] columns = {COLUMN_ID, COLUMN_EMAIL};
            cursor = db.query(FRIENDSCACHE_TABLE_NAME, columns, null, null, null, null, null);
        }
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String email = cursor.getString(1);
            allEmails.add(email);
            cursor.moveToNext();
        }
        cursor.close();
        return allEmails;
    }

    /**
     * Reads by position, so the cursor must use the eight-column order of getAllFriends: id,
     * email, displayname, photourl, phone, jsonparams, showonmap, removefrommap. The stored
     * photourl goes into fb_headicon.
     */
    private void fillMyFriendObject(MyFriend friend, Cursor cursor,boolean showLastGPS) {
        friend.user_email = cursor.getString(1);
        friend.user_name = cursor.getString(2);
        friend.fb_headicon = cursor.getString(3);

        friend.phone_number = cursor.getString(4);
        String jsonParams = cursor.getString(5);

        // The JSON is parsed into a temporary MyFriend that is merged in. If parsing yields
        // nothing, only the column values are kept.
        Pair parsed = MyFriend.fromJson(jsonParams, showLastGPS, false);
        if (parsed != null && parsed.first != null) {
            friend.updateByNewData((MyFriend) parsed.first, true, true);
        }

        // The flags are assigned after the merge, so the object ends with the stored column
        // values. Only a stored 1 counts as true.
        friend.showonmap = cursor.getInt(6) == 1;
        friend.removedfrommap = cursor.getInt(7) == 1;
    }

    public List<MyFriend> getAllFriends(boolean allowOnlyOnMapFlag) {
        List<MyFriend> allFriends = new ArrayList<MyFriend>();

        // Read on each call, so a changed preference applies to the next read.
        Boolean showLastGPS= ctx_.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        if (allowOnlyOnMapFlag) {
            String[] columns = {COLUMN_ID, COLUMN_EMAIL, COLUMN_DISPLAYNAME, COLUMN_PHOTOURL, COLUMN_PHONE, COLUMN_JSON_PARAMS, COLUMN_SHOWONMAP,COLUMN_REMOVEFROMMAP};
            cursor = db.query(FRIENDSCACHE_TABLE_NAME, columns, COLUMN_SHOWONMAP + "=1", null, null, null, null);
        } else {
            String[] columns = {COLUMN_ID, COLUMN_EMAIL, COLUMN_DISPLAYNAME, COLUMN_PHOTOURL, COLUMN_PHONE, COLUMN_JSON_PARAMS, COLUMN_SHOWONMAP,COLUMN_REMOVEFROMMAP};
            cursor = db.query(FRIENDSCACHE_TABLE_NAME, columns, null, null, null, null, null);
        }
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MyFriend friend = new MyFriend(showLastGPS);

            fillMyFriendObject(friend,cursor,showLastGPS);

            allFriends.add(friend);
            cursor.moveToNext();
        }
        cursor.close();
        return allFriends;
    }

    /**
     * Returns the first row for the email, or null when no row matches or an SQLException is
     * caught and printed.
     */
    public MyFriend getDisplayNameAndProfileUrl(String email) {
        Boolean showLastGPS= ctx_.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);


        MyFriend friend = null;
        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
            // String.valueOf turns a null email into the text "null", which is compared as a
            // string rather than as SQL NULL.
            Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME, new String[]{COLUMN_ID, COLUMN_EMAIL, COLUMN_DISPLAYNAME, COLUMN_PHOTOURL, COLUMN_PHONE, COLUMN_JSON_PARAMS, COLUMN_SHOWONMAP, COLUMN_REMOVEFROMMAP}, COLUMN_EMAIL + "=?", new String[]{String.valueOf(email)}, null,
                    null, null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                friend = new MyFriend(showLastGPS);
                fillMyFriendObject(friend,cursor,showLastGPS);

                cursor.close();
                return friend;

            }
            cursor.close();
        } catch (SQLException er) {
            er.printStackTrace();
        }
        return friend;
    }

    /**
     * Updates every row with this email. If no row exists yet, nothing is written, and a later
     * insert by updateCacheByEmail starts the flag at 0.
     */
    public void setVisibleOnTheMap(Context ctx, String email, boolean showonmap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOWONMAP, showonmap ? 1 : 0);
         db.update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "=?", new String[]{String.valueOf(email)});
    }
    /**
     * Despite its name, the boolean is stored as 1 or 0 in removefrommap.
     */
    public void setRemoveFromTheMap(Context ctx, String email, boolean showonmap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_REMOVEFROMMAP, showonmap ? 1 : 0);
        db.update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "=?", new String[]{String.valueOf(email)});
    }

    public boolean getRemoveFromTheMapFlag(Context ctx, String email) {

        // A null or empty email returns false without touching the database.
        if(email==null || email.isEmpty()) {
            return false;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor=db.query(FRIENDSCACHE_TABLE_NAME, new String[]{COLUMN_REMOVEFROMMAP}, COLUMN_EMAIL + "=?", new String[]{email}, null, null, null);
        cursor.moveToFirst();
        boolean removed = false;
        if (!cursor.isAfterLast()) {
            // Only a stored 1 counts as removed. A missing row also gives false.
            Integer result=cursor.getInt(0);
            if(result==1) {
                removed = true;
            }
        }
        cursor.close();
        return removed;
    }
    /**
     * Returns true whatever the number of rows updated, including none.
     */
    public boolean updateOnMapFlag(Context ctx, MyFriend friend, boolean forceshowOnMap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SHOWONMAP, forceshowOnMap?1:0);
        db.update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "=?", new String[]{String.valueOf(friend.user_email)});
        return true;
    }
    public boolean updateRemoveFromTheMapFlag(Context ctx, MyFriend friend, boolean forceRemoveFromMap) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_REMOVEFROMMAP, forceRemoveFromMap?1:0);
        db.update(FRIENDSCACHE_TABLE_NAME, values, COLUMN_EMAIL + "=?", new String[]{String.valueOf(friend.user_email)});
        return true;
    }
    /**
     * Looks up the row id for the friend's email and then updates that row, or inserts a new one
     * with both flags at 0. The result depends only on the id, so it is true once an existing id
     * is found or an insert returns a row id.
     */
    public boolean updateCacheByEmail(Context ctx, MyFriend friend) {
        SQLiteDatabase db = this.getWritableDatabase();

        Long cacheSystemId = 0L;
        {
            Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME, new String[]{COLUMN_ID}, COLUMN_EMAIL + "=?", new String[]{String.valueOf(friend.user_email)}, null, null, null);
            cursor.moveToFirst();
             // The JSON produced by friend.toJson is stored as text and later parsed back by
             // MyFriend.fromJson in fillMyFriendObject.
             JSONObject top = new JSONObject();
            friend.toJson(top);
            String strParams = top.toString();


            ContentValues values = new ContentValues();
            values.put(COLUMN_DISPLAYNAME, friend.user_name);

            // The phone column is NOT NULL, so a null number is stored as an empty string.
            if (friend.phone_number != null) {
                values.put(COLUMN_PHONE, friend.phone_number);
            } else {
                values.put(COLUMN_PHONE,"");
            }
            values.put(COLUMN_JSON_PARAMS, strParams);

            // Store the photo url only if it can be used.
            if(isPhotoUrlValid(ctx, friend.fb_headicon)) {
                values.put(COLUMN_PHOTOURL, friend.fb_headicon);
            } else {
                // Leaves an empty photo url when the given one cannot be read.
                values.put(COLUMN_PHOTOURL, "");
            }

            // Both reference columns are NOT NULL and are always written empty here.
            values.put(COLUMN_GPLUS_REF,"");
            values.put(COLUMN_FB_REF,"");


            if (!cursor.isAfterLast()) {
                cacheSystemId = cursor.getLong(0);
            } else {
                cacheSystemId = 0L;
            }
            // Tries up to 10 times, sleeping 50 ms after each SQLiteDatabaseLockedException, so a
            // lock is waited out for about half a second at most. If every try fails, a new
            // friend's id stays 0 and the result is false.
            for(int i=0; i< 10; i++) {
                try {
                    if (cacheSystemId > 0) {
                        db.update(FRIENDSCACHE_TABLE_NAME, values, "_id=" + cacheSystemId, null);
                    } else {
                        // Email and both flags are written only on insert, so updates keep an
                        // existing row's flags. Putting them again on a retry just overwrites the
                        // same values.
                        values.put(COLUMN_EMAIL, friend.user_email);
                        values.put(COLUMN_SHOWONMAP, 0);
                        values.put(COLUMN_REMOVEFROMMAP, 0);
                        // insert returns -1 on failure, which makes the result false.
                        cacheSystemId = db.insert(FRIENDSCACHE_TABLE_NAME, null, values);
                    }
                    break;
                } catch (SQLiteDatabaseLockedException er) {
                    er.printStackTrace();
                    // wait before retrying while the database is locked
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The lookup cursor stays open across the writes and is closed only here.
            cursor.close();
        }

        return cacheSystemId > 0;
    }

    private String generatePhotoUrlUpdate(Context ctx, String avatarUrl) {
        if(avatarUrl == null || avatarUrl.isEmpty()) {
            return "";
        }
        if(avatarUrl.startsWith("content://")) {
            InputStream in = null;
            try {
                in = ctx.getContentResolver().openInputStream(Uri.parse(avatarUrl));
            } catch (FileNotFoundException e) {
            }
            if (in != null) {
                return " , photourl =\'" + avatarUrl + "\' ";
            } else {
                return "";
            }
        } else {
            return " , photourl =\'" + avatarUrl + "\' ";
        }
    }

    private boolean isPhotoUrlValid(Context ctx, String avatarUrl) {
        if(avatarUrl == null || avatarUrl.isEmpty()) {
            return false;
        }
        if(avatarUrl.startsWith("content://")) {
            InputStream in = null;
            try {
                in = ctx.getContentResolver().openInputStream(Uri.parse(avatarUrl));
            } catch (FileNotFoundException e) {
            } catch (SecurityException e) {
                // no permission to read the photo
                e.printStackTrace();
            }
            // The stream is opened only to check the photo can be read, then closed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                return true;
            } else {
                return false;
            }
        }else if(avatarUrl.startsWith("resid://")) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * Walks every row and reads each column, and writes one fixed debug log line for emails
     * containing any of the listed substrings. Nothing is returned or changed.
     */
    public void dumpItems1() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(FRIENDSCACHE_TABLE_NAME, new String[]{COLUMN_ID, COLUMN_EMAIL, COLUMN_DISPLAYNAME, COLUMN_PHOTOURL, COLUMN_PHONE, COLUMN_JSON_PARAMS, COLUMN_SHOWONMAP, COLUMN_REMOVEFROMMAP}, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String email = cursor.getString(1);
            String name = cursor.getString(2);
            String photoUrl = cursor.getString(3);
            String phoneNumber = cursor.getString(4);
            String jsonParams = cursor.getString(5);
            if(email.contains("test.user") || email.contains("sampleuser") || email.contains("555123")) {
                Log.d("eee","eee");
            }
            cursor.moveToNext();
        }
        cursor.close();
    }




    public List<MyFriend> getMyDevices(boolean includeThisDevice) {
        // Include this device on top of the list
        Boolean showLastGPS= ctx_.getSharedPreferences("user_local_preferences", Context.MODE_PRIVATE).getBoolean("showLastGPS", true);

        // Only rows with showonmap=1 are considered, and of those only DEVICE contacts are kept,
        // after the optional placeholder entry built from two empty strings.
        List<MyFriend> allFriends=getAllFriends(true);
        List<MyFriend> myDevices=new ArrayList<MyFriend>();
        if(includeThisDevice) {
            myDevices.add(new MyFriend("","", showLastGPS));
        }
        for(MyFriend offlineDevice:allFriends) {
            if(offlineDevice.getContactType()== MyFriend.FriendContactType.DEVICE) {
                myDevices.add(offlineDevice);
            }
        }
        return myDevices;
    }

}
