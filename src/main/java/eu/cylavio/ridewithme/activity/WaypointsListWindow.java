/*
 * Shows, as a dialog stretched over the whole screen, the waypoints held by the
 * WaypointsListSharedViewModel of the hosting activity. onCreateView builds the list view and the
 * close button, onViewCreated then observes the model's waypoints, and every change runs fill,
 * which rebuilds the headline, the empty text and the list's adapter.
 */
package eu.cylavio.ridewithme.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.RideWithMeWaypoint;
import eu.cylavio.ridewithme.common.RideWithMeWaypointOrdered;
import eu.cylavio.ridewithme.common.WaypointsListSharedViewModel;
import eu.cylavio.ridewithme.common.WaypointsResultsListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A window listing waypoints handed over through WaypointsListSharedViewModel, e.g. those
 * reached during a ride of the history, as the waypoint lists show them (a tap opens the
 * preview).
 */
public class WaypointsListWindow extends DialogFragment {

    private RecyclerView recyclerWaypoints;
    private TextView txtEmpty;
    private TextView txtHeadline;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.waypoints_list_window_layout, container, false);
        // getDialog() is null when the fragment is not shown as a dialog, so the title and window
        // size are only touched for a real dialog.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            //noinspection ConstantConditions
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        txtHeadline = view.findViewById(R.id.txtHeadline);
        txtEmpty = view.findViewById(R.id.txtEmpty);
        recyclerWaypoints = view.findViewById(R.id.recyclerWaypoints);
        recyclerWaypoints.setLayoutManager(new LinearLayoutManager(getContext()));
        Button btnClose = view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping the model to the activity gives this window the same instance that the activity
        // and its other fragments fill, so waypoints they set beforehand are seen here.
        WaypointsListSharedViewModel model = ViewModelProviders.of(requireActivity()).get(WaypointsListSharedViewModel.class);
        // Observing with the view's lifecycle owner ends the observation when the view is
        // destroyed, so a re-created view registers once more without doubling the callbacks.
        model.getWaypoints().observe(getViewLifecycleOwner(), new Observer<List<RideWithMeWaypointOrdered>>() {
            @Override
            public void onChanged(List<RideWithMeWaypointOrdered> waypoints) {
                fill(waypoints);
            }
        });
    }

    /**
     * Each call replaces the adapter instead of updating the old one. A null list is treated like
     * an empty one: the count is 0 and txtEmpty shows.
     */
    private void fill(List<RideWithMeWaypointOrdered> waypoints) {
        // the adapter puts its ad slots into the list it is given, so it gets a copy
        List<RideWithMeWaypoint> copy = new ArrayList<>();
        if (waypoints != null)
            copy.addAll(waypoints);
        // The list's size fills the title string's argument, e.g. three waypoints pass 3.
        txtHeadline.setText(getString(R.string.executed_waypoints_title, copy.size()));
        txtEmpty.setVisibility(copy.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerWaypoints.setAdapter(new WaypointsResultsListAdapter(requireActivity(), copy, false));
    }
}
