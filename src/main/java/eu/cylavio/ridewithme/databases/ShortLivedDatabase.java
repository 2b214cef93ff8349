package eu.cylavio.ridewithme.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * A database helper that callers make for one use and never close: each piece of work opens the
 * database, runs, and closes it again.
 */
abstract class ShortLivedDatabase extends SQLiteOpenHelper {

    ShortLivedDatabase(Context context, String name, int version) {
        super(context, name, null, version);
    }

    /** Runs one piece of work on the database, then closes it. */
    protected synchronized <T> T withDb(boolean write, DbWork<T> work) {
        try {
            return work.run(write ? getWritableDatabase() : getReadableDatabase());
        } finally {
            close();
        }
    }

    protected interface DbWork<T> {
        T run(SQLiteDatabase db);
    }
}
