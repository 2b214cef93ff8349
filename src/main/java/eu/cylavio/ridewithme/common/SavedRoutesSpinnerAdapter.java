package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.databases.MyPersonalRoutesCache;

/**
 * Spinner adapter for choosing where a route is saved: row 0 is "save as new", the other rows
 * are the user's saved routes (MyPersonalRoutesCache, most recent first), each with its map
 * picture and name.
 */
public class SavedRoutesSpinnerAdapter extends TextAndIconSpinnerAdapter<MyPersonalRoutesCache.MyRoute> {

    public SavedRoutesSpinnerAdapter(Context ctx) {
        super(ctx, rows(ctx));
    }

    private static List<MyPersonalRoutesCache.MyRoute> rows(Context ctx) {
        List<MyPersonalRoutesCache.MyRoute> rows = new ArrayList<>();
        rows.add(null); // "save as new"
        rows.addAll(new MyPersonalRoutesCache(ctx).getMyRoutes());
        return rows;
    }

    /** The text of a row: "save as new" for row 0, the saved route's name otherwise. */
    public String getItemText(int position) {
        if (position <= 0 || position >= getCount())
            return getContext().getString(R.string.save_as_new_route_row);
        MyPersonalRoutesCache.MyRoute r = getItem(position);
        if (r == null || r.name == null || r.name.isEmpty())
            return getContext().getString(R.string.noname);
        return r.name;
    }

    /** Row of the saved route with that UUID, or -1 when it is not a saved route. */
    public int findSavedRoutePosition(String uuid) {
        if (uuid == null)
            return -1;
        for (int i = 1; i < getCount(); i++) {
            MyPersonalRoutesCache.MyRoute r = getItem(i);
            if (r != null && uuid.equals(r.uuid))
                return i;
        }
        return -1;
    }

    @Override
    protected void fill(int position, ImageView icon, TextView text) {
        if (text != null)
            text.setText(getItemText(position));
        if (icon != null) {
            MyPersonalRoutesCache.MyRoute r = position > 0 ? getItem(position) : null;
            Bitmap snapshot = r != null ? r.getSnapshot() : null;
            if (snapshot != null)
                icon.setImageBitmap(snapshot);
            else
                icon.setImageResource(position == 0 ? android.R.drawable.ic_input_add : android.R.drawable.ic_menu_mapmode);
        }
    }
}
