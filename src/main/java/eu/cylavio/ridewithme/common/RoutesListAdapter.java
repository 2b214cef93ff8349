package eu.cylavio.ridewithme.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.R;

/**
 * The cards of the main screen and of the routes list: one RoutesListViewHolder per card, its
 * layout chosen by the card's route type (a route, an ad, or one of the main screen's actions:
 * browse routes, own-route editor, free ride, new waypoint). The texts the holder does not fill
 * for the action cards (title, subtitle, description) are set here.
 */
public class RoutesListAdapter extends RecyclerView.Adapter<RoutesListViewHolder> {

    /** A card with no route behind it (new waypoint, ad): only its type. */
    public static class FixedTypeRoute extends RideWithMeRoute {
        private final RideWithMeRouteType type;

        public FixedTypeRoute(RideWithMeRouteType type) {
            this.type = type;
            id = type.name().toLowerCase();
            createWaypointsArray();
        }

        @Override
        public RideWithMeRouteType getRouteType() {
            return type;
        }
    }

    private final Activity activity;
    private final List<RideWithMeRoute> items = new ArrayList<>();

    public RoutesListAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<? extends RideWithMeRoute> routes) {
        items.clear();
        items.addAll(routes);
        notifyDataSetChanged();
    }

    public void addItems(List<? extends RideWithMeRoute> routes) {
        int start = items.size();
        items.addAll(routes);
        notifyItemRangeInserted(start, routes.size());
    }

    public List<RideWithMeRoute> getItems() {
        return items;
    }

    /** The card of the route with this id, or null. */
    public RideWithMeRoute findById(String id) {
        if (id == null)
            return null;
        for (RideWithMeRoute r : items) {
            if (id.equals(r.id))
                return r;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getRouteType().getValue();
    }

    @NonNull
    @Override
    public RoutesListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RideWithMeRoute.RideWithMeRouteType type = RideWithMeRoute.RideWithMeRouteType.fromValue(viewType);
        int layout;
        switch (type) {
            case ROUTE:
                layout = R.layout.list_item_route;
                break;
            case ROUTE_ADS:
                layout = R.layout.list_item_route_ads;
                break;
            default:
                layout = R.layout.list_item_route_action;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new RoutesListViewHolder(v, type);
    }

    @Override
    public void onBindViewHolder(@NonNull RoutesListViewHolder holder, int position) {
        RideWithMeRoute route = items.get(position);
        fillActionTexts(holder, route.getRouteType());
        holder.fillRouteDetails(activity, route, position);
    }

    private void fillActionTexts(RoutesListViewHolder holder, RideWithMeRoute.RideWithMeRouteType type) {
        int title, headline, description, open;
        switch (type) {
            case BROWSER:
                title = R.string.card_browser_title;
                headline = R.string.card_browser_headline;
                description = R.string.card_browser_description;
                open = R.string.card_browser_open;
                break;
            case EDITOR:
                title = R.string.card_editor_title;
                headline = R.string.card_editor_headline;
                description = R.string.card_editor_description;
                open = R.string.card_editor_open;
                break;
            case FREERIDE:
                title = R.string.card_freeride_title;
                headline = R.string.card_freeride_headline;
                description = R.string.card_freeride_description;
                open = R.string.card_freeride_open;
                break;
            case WAYPOINT_CREATE:
                // the holder sets the title and fills the headline with the current place
                title = 0;
                headline = R.string.card_waypoint_create_headline;
                description = R.string.card_waypoint_create_description;
                open = R.string.card_waypoint_create_open;
                break;
            default:
                return;
        }
        if (title != 0 && holder.txtHeaderTop != null)
            holder.txtHeaderTop.setText(title);
        if (holder.txtHeadline != null)
            holder.txtHeadline.setText(headline);
        if (holder.txtDescription != null)
            holder.txtDescription.setText(description);
        if (holder.btnOpen != null)
            holder.btnOpen.setText(open);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
