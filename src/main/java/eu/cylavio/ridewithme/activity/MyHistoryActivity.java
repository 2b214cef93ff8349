package eu.cylavio.ridewithme.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.cylavio.ridewithme.R;
import eu.cylavio.ridewithme.common.HistoricalRoutesResultsListAdapter;
import eu.cylavio.ridewithme.common.RideWithMeHistoryRecord;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The ride history: a summary row with the totals of all rides, then the rides, the latest
 * first, each with its figures, altitude chart and map, and buttons to open the route again,
 * share it, delete the ride, and (more) upload it to Endomondo, export it as GPX or list the
 * waypoints reached. Rides are read a page at a time as the list is scrolled.
 */
public class MyHistoryActivity extends AppCompatActivity {

    static final int PAGE_SIZE = 10;

    private HistoricalRoutesResultsListAdapter mAdapter;
    private RecyclerView recyclerHistory;
    private TextView txtNoHistory;
    private boolean allLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_history);
        setTitle(R.string.title_my_history);

        recyclerHistory = findViewById(R.id.recyclerHistory);
        txtNoHistory = findViewById(R.id.txtNoHistory);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerHistory.setLayoutManager(layoutManager);
        mAdapter = new HistoricalRoutesResultsListAdapter(this);
        recyclerHistory.setAdapter(mAdapter);
        recyclerHistory.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, final RecyclerView view) {
                // the adapter must not change inside a scroll callback
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        loadNextPage();
                    }
                });
            }
        });

        List<RideWithMeHistoryRecord> first = new ArrayList<>();
        first.add(RideWithMeHistoryRecord.createSummaryRecord());
        mAdapter.addAll(first, false);
        loadNextPage();
    }

    /**
     * Appends the next rides. The offset is the number of rides the list holds now: a ride
     * deleted from the list is gone from the database too, so nothing is skipped or repeated.
     */
    void loadNextPage() {
        if (allLoaded)
            return;
        int offset = mAdapter.getEntriesCount() - 1;
        List<MyRoutesHistoryDatabase.HistoryRecord> rides = new MyRoutesHistoryDatabase(this)
                .search(null, null, "started", offset, PAGE_SIZE, null, null, false);
        if (rides.size() < PAGE_SIZE)
            allLoaded = true;

        MyRoutesHistoryDetailsDatabase detailsDatabase = new MyRoutesHistoryDetailsDatabase(this);
        List<RideWithMeHistoryRecord> records = new ArrayList<>();
        for (MyRoutesHistoryDatabase.HistoryRecord ride : rides) {
            RideWithMeHistoryRecord record = new RideWithMeHistoryRecord(ride, detailsDatabase.getAllForRoute(ride._id));
            record.calculateVariablesFromHistoryPoints(this);
            records.add(record);
        }
        mAdapter.addAll(records, true);
        txtNoHistory.setVisibility(mAdapter.getEntriesCount() > 1 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (mAdapter != null)
            mAdapter.unregisterListeners();
        super.onDestroy();
    }
}
