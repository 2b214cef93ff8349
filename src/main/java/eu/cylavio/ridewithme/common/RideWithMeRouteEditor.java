package eu.cylavio.ridewithme.common;

import android.content.Intent;

/**
 * A new route of the user's own, seeded with waypoints (addWaypoint) and handed to
 * RoutePreviewActivity3 to be edited; also the "create your route" card of the main screen. It
 * has no id until it is saved.
 */
public class RideWithMeRouteEditor extends RideWithMeRoute {
    /** Intent extra telling RoutePreviewActivity3 to open as the route editor. */
    public static final String EXTRA_ACT_AS_EDITOR = "actAsEditor";

    public RideWithMeRouteEditor() {
        createWaypointsArray();
    }

    @Override
    public RideWithMeRouteType getRouteType() {
        return RideWithMeRouteType.EDITOR;
    }

    /** The route's extras, plus actAsEditor so the preview opens as the editor. */
    @Override
    public void toIntent(Intent intent) {
        super.toIntent(intent);
        intent.putExtra(EXTRA_ACT_AS_EDITOR, true);
    }
}
