package eu.cylavio.ridewithme.map.utils.direction.util;

import com.google.android.gms.maps.model.PolylineOptions;

import eu.cylavio.ridewithme.map.utils.direction.IGDFormatter;

/**
 * How GDirectionsApiUtils draws a direction: the line style and the text of step markers.
 * Build it with the Builder. The polyline options receive the direction's points when it is
 * drawn, so give every drawn direction its own options.
 */
public class GDirectionMapsOptions {

    private final PolylineOptions polylineOptions;
    private final IGDFormatter formatter;

    private GDirectionMapsOptions(Builder builder) {
        this.polylineOptions = builder.polylineOptions != null ? builder.polylineOptions : new PolylineOptions();
        this.formatter = builder.formatter;
    }

    public PolylineOptions getPolylineOptions() {
        return polylineOptions;
    }

    /** May be null: step markers then have no text. */
    public IGDFormatter getFormatter() {
        return formatter;
    }

    public static class Builder {
        private PolylineOptions polylineOptions;
        private IGDFormatter formatter;

        public Builder setPolylineOptions(PolylineOptions polylineOptions) {
            this.polylineOptions = polylineOptions;
            return this;
        }

        public Builder setFormatter(IGDFormatter formatter) {
            this.formatter = formatter;
            return this;
        }

        public GDirectionMapsOptions build() {
            return new GDirectionMapsOptions(this);
        }
    }
}
