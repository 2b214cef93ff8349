/*
 * Packs the six progress values into an Intent and reads them back. toIntent and fromIntent must
 * use the same keys and the same extra types, because a missing key reads back as 0.
 */
package eu.cylavio.ridewithme.common;

import android.content.Intent;

/**
 * Progress of a navigation as the service calculates it: towards the next waypoint and for the
 * whole route. Distances in metres, times in minutes, percents 0..100. Sent to the activity in a
 * broadcast intent (toIntent / fromIntent).
 */
public class NavigationProgress {

    /**
     * Prefixes every extra key so these values cannot clash with other extras the same intent may
     * carry.
     */
    private static final String PREFIX = "navigationprogress_";

    public double nextPointRemainingDistanceMeters = 0;
    public long nextPointEstTime = 0;
    public double nextPointProgressPercent = 0;

    public double routeRemainingDistanceMeters = 0;
    public long routeEstTime = 0;
    public double routeProgressPercent = 0;

    /**
     * A double field is written with putExtra(double) and read with getDoubleExtra, and a long
     * field with the long pair. If a field's type changes on only one side, the getter finds a
     * mismatched type and returns its default 0.
     */
    public void toIntent(Intent intent) {
        intent.putExtra(PREFIX + "nextPointRemainingDistanceMeters", nextPointRemainingDistanceMeters);
        intent.putExtra(PREFIX + "nextPointEstTime", nextPointEstTime);
        intent.putExtra(PREFIX + "nextPointProgressPercent", nextPointProgressPercent);
        intent.putExtra(PREFIX + "routeRemainingDistanceMeters", routeRemainingDistanceMeters);
        intent.putExtra(PREFIX + "routeEstTime", routeEstTime);
        intent.putExtra(PREFIX + "routeProgressPercent", routeProgressPercent);
    }

    /** Missing extras read as 0. */
    public static NavigationProgress fromIntent(Intent intent) {
        NavigationProgress np = new NavigationProgress();
        // A null intent yields an all-zero progress instead of throwing.
        if (intent == null)
            return np;
        np.nextPointRemainingDistanceMeters = intent.getDoubleExtra(PREFIX + "nextPointRemainingDistanceMeters", 0);
        np.nextPointEstTime = intent.getLongExtra(PREFIX + "nextPointEstTime", 0);
        np.nextPointProgressPercent = intent.getDoubleExtra(PREFIX + "nextPointProgressPercent", 0);
        np.routeRemainingDistanceMeters = intent.getDoubleExtra(PREFIX + "routeRemainingDistanceMeters", 0);
        np.routeEstTime = intent.getLongExtra(PREFIX + "routeEstTime", 0);
        np.routeProgressPercent = intent.getDoubleExtra(PREFIX + "routeProgressPercent", 0);
        return np;
    }

    @Override
    public String toString() {
        // The int casts truncate rather than round, so 99.7% prints as 99% and 850.9 m prints as
        // 850 m.
        return "NavigationProgress{next: " + (int) nextPointRemainingDistanceMeters + " m, " + nextPointEstTime + " min, "
                + (int) nextPointProgressPercent + "%; route: " + (int) routeRemainingDistanceMeters + " m, "
                + routeEstTime + " min, " + (int) routeProgressPercent + "%}";
    }
}
