package eu.cylavio.ridewithme.map.utils.direction;

import com.google.android.gms.maps.model.Marker;

import eu.cylavio.ridewithme.map.utils.direction.model.GDLegs;
import eu.cylavio.ridewithme.map.utils.direction.model.GDPath;
import eu.cylavio.ridewithme.map.utils.direction.model.GDirection;

/**
 * Decides what the markers of a drawn direction's steps show.
 */
public interface IGDFormatter {

    /** Marker title of one step. */
    String getTitle(GDPath path);

    /** Marker snippet of one step. */
    String getSnippet(GDPath path);

    /** When false the step markers get no title and snippet, so no info window opens. */
    boolean isInfoWindows();

    /** Last chance to change a step marker after it was added to the map. */
    void setContents(Marker marker, GDirection direction, GDLegs legs, GDPath path);
}
