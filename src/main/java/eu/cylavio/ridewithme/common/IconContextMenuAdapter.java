/*
 * Presents the items of an Android Menu as list rows, so that a dialog or list can show a context
 * menu with icons. Each row is a platform select_dialog_item TextView showing the item title with
 * its icon drawn on the left, and getItemId returns the menu item id so that clicks map back to
 * menu actions.
 */
package eu.cylavio.ridewithme.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class IconContextMenuAdapter extends BaseAdapter {

    private Context context;
    private Menu menu;

    public IconContextMenuAdapter(Context context, Menu menu) {
        this.context = context;
        this.menu = menu;
    }

    @Override
    public int getCount() {
        return menu.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return menu.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = getItem(position);
        // Recycled rows are cast straight to TextView, which holds as long as only rows made here
        // are passed back.
        TextView itemView = (TextView) convertView;
        if (itemView == null) {
            itemView = (TextView) LayoutInflater.from(context).
                    inflate(android.R.layout.select_dialog_item, null);
        }
        Drawable icon = item.getIcon();
        // The tag lets a click handler recover the MenuItem from the row view.
        itemView.setTag(item);

        itemView.setText(item.getTitle());
        itemView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The icon gap is 5 raw pixels, not density-scaled.
        itemView.setCompoundDrawablePadding(5);

        return itemView;
    }

}
