package eu.cylavio.ridewithme.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import eu.cylavio.ridewithme.R;

/**
 * The "more" menu of a ride in the history: a dialog listing, with icons, 0 upload to
 * Endomondo, 1 save and share as GPX, 2 show the executed waypoints. The chosen item goes to the
 * listener.
 */
public class RouteMoreOptionsMenu {

    public static final int ITEM_ENDOMONDO = 0;
    public static final int ITEM_GPX = 1;
    public static final int ITEM_EXECUTED_WAYPOINTS = 2;

    public interface RouteMoreOptionsItemSelectedListener {
        /** item's id is one of the ITEM_ constants; info is the menu's title. */
        void onIconContextItemSelected(MenuItem item, Object info);
    }

    private final FragmentActivity activity;
    private final RouteMoreOptionsItemSelectedListener listener;
    private final MenuBuilder menu;

    public RouteMoreOptionsMenu(FragmentActivity activity, RouteMoreOptionsItemSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        menu = new MenuBuilder(activity);
        menu.add(0, ITEM_ENDOMONDO, 0, R.string.route_more_upload_endomondo).setIcon(R.drawable.ic_menu_endomondo);
        menu.add(0, ITEM_GPX, 1, R.string.route_more_share_gpx).setIcon(R.drawable.ic_menu_gpx);
        menu.add(0, ITEM_EXECUTED_WAYPOINTS, 2, R.string.route_more_executed_waypoints).setIcon(R.drawable.ic_menu_waypoints);
    }

    public void show() {
        final IconContextMenuAdapter adapter = new IconContextMenuAdapter(activity, menu);
        final String title = activity.getString(R.string.route_more_options);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener != null)
                            listener.onIconContextItemSelected(adapter.getItem(which), title);
                    }
                })
                .setNegativeButton(R.string.text_cancel, null)
                .show();
    }
}
