/*
 * Holds a finished ride's history record together with its detail records;
 * GoodbyeWindowSharedViewModel.createObject builds it and its LiveData carries it to the goodbye
 * window, which only reads it through the two getters.
 */
package eu.cylavio.ridewithme.common;

import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;

import java.util.List;

/**
 * What the goodbye window shows: the finished ride's history row and its recorded points.
 */
public class GoodbyeWindowSharedViewModelObject {

    private final MyRoutesHistoryDatabase.HistoryRecord historyRecord;
    private final List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> historyRecordDetails;

    /**
     * Keeps the list reference exactly as given, with no copy, and checks neither argument for
     * null.
     */
    public GoodbyeWindowSharedViewModelObject(MyRoutesHistoryDatabase.HistoryRecord historyRecord,
                                              List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> historyRecordDetails) {
        this.historyRecord = historyRecord;
        this.historyRecordDetails = historyRecordDetails;
    }

    public MyRoutesHistoryDatabase.HistoryRecord getHistoryRecord() {
        return historyRecord;
    }

    /**
     * Returns that same list, so changes made through it are seen by every holder of this object.
     */
    public List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> getHistoryRecordDetails() {
        return historyRecordDetails;
    }
}
