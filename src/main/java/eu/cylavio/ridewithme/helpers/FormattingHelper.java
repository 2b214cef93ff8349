package eu.cylavio.ridewithme.helpers;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Short texts for distances, times, altitudes and speeds shown while navigating and in the ride
 * history. Metric: metres below 1 km, kilometres with one decimal above.
 */
public class FormattingHelper {

    private static DecimalFormat oneDecimal() {
        return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Minutes as "12 min", "1 h 05 min", "< 1 min" below one minute; withInPrefix puts "in "
     * before it ("in 12 min"). Negative values count as 0.
     */
    public static String formatInTime(long minutes, boolean withInPrefix) {
        if (minutes < 0)
            minutes = 0;
        String text;
        if (minutes < 1) {
            text = "< 1 min";
        } else if (minutes < 60) {
            text = minutes + " min";
        } else {
            text = (minutes / 60) + " h " + String.format(Locale.US, "%02d", minutes % 60) + " min";
        }
        return withInPrefix ? "in " + text : text;
    }

    /**
     * Metres as "850" (whole metres) below 1000 m, "12.3" (km) from 1000 m on; the unit
     * (formatDistanceDim) follows after a space unless valueOnly. Negative values count as 0.
     */
    public static String formatDistance(double meters, boolean valueOnly) {
        if (meters < 0 || Double.isNaN(meters))
            meters = 0;
        String value;
        if (meters < 1000)
            value = Long.toString(Math.round(meters));
        else
            value = oneDecimal().format(meters / 1000.0);
        return valueOnly ? value : value + " " + formatDistanceDim(meters);
    }

    /** The unit formatDistance uses for this distance: "m" below 1000 m, else "km". */
    public static String formatDistanceDim(double meters) {
        return meters < 1000 ? "m" : "km";
    }

    /** Altitude in metres, e.g. "312 m". */
    public static String formatAltitude(double altitudeMeters) {
        return Math.round(altitudeMeters) + " m";
    }

    /** Speed already in km/h, e.g. "23.4 km/h". */
    public static String formatSpeed(double speedKmph) {
        if (speedKmph < 0 || Double.isNaN(speedKmph) || Double.isInfinite(speedKmph))
            speedKmph = 0;
        return oneDecimal().format(speedKmph) + " km/h";
    }
}
