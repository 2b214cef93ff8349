package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of the waypoints where the rider can take a break along the navigated route (the
 * navigation screen's take-a-break list), one line per waypoint with its local name.
 */
public class TakeABreakWaypointsNavigationAdapter extends ArrayAdapter<RideWithMeWaypointOrdered> {

    public TakeABreakWaypointsNavigationAdapter(Context context, List<RideWithMeWaypointOrdered> waypoints) {
        super(context, android.R.layout.simple_list_item_1, waypoints);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        RideWithMeWaypointOrdered waypoint = getItem(position);
        if (waypoint != null) {
            view.setText(waypoint.getNameLocal());
        }
        return view;
    }
}
