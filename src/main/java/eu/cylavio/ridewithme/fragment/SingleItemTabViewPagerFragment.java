/*
 * Base fragment for tab pages that inflates a layout holding a RecyclerView, gives it a vertical
 * LinearLayoutManager, and fills it with the adapter that the subclass returns from
 * getLayoutAdapter.
 */
package eu.cylavio.ridewithme.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cylavio.ridewithme.R;

/**
 * Add RecyclerView to tab item layout
 */

public abstract class SingleItemTabViewPagerFragment extends Fragment {

    /**
     * The field stays null until onCreateView runs, and after that subclasses can use it.
     */
    protected RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_viewpager_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // getLayoutAdapter is called during onCreateView, so any subclass state the adapter needs
        // must already be set by then.
        recyclerView.setAdapter(getLayoutAdapter());
        return view;
    }

    public abstract RecyclerView.Adapter<RecyclerView.ViewHolder> getLayoutAdapter();
}
