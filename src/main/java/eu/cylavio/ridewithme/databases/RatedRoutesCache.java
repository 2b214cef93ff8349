package eu.cylavio.ridewithme.databases;

import android.content.Context;

/**
 * The routes each signed-in user of this device has liked (see RatedItemsCache); the route lists
 * ask isAlreadyVoted to decide between a vote and taking it back.
 */
public class RatedRoutesCache extends RatedItemsCache {

    public static final String DATABASE_NAME = "ratedroutescache.db";

    public RatedRoutesCache(Context context) {
        super(context, DATABASE_NAME);
    }
}
