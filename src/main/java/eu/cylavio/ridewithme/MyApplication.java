package eu.cylavio.ridewithme;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application: holds the context that code without one of its own reads, and the premium
 * subscription flag, kept in the app's preferences and set only from what billing reports.
 */
public class MyApplication extends Application {
    private static final String PREFS = "ridewithme";
    private static final String KEY_PREMIUM = "premium_subscription_purchased";

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isPremiumSubscriptionPurchased() {
        return prefs().getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremiumSubscriptionPurchased(boolean purchased) {
        prefs().edit().putBoolean(KEY_PREMIUM, purchased).apply();
    }
}
