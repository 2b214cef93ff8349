package eu.cylavio.ridewithme.common;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import eu.cylavio.ridewithme.databases.MyRoutesHistoryDatabase;
import eu.cylavio.ridewithme.databases.MyRoutesHistoryDetailsDatabase;

import java.util.List;

/**
 * Hands the finished ride from the navigation screen to RouteFinishGoodbyeWindow: both get this
 * model from the same activity, the screen sets the data and the window observes it.
 */
public class GoodbyeWindowSharedViewModel extends ViewModel {

    private final MutableLiveData<GoodbyeWindowSharedViewModelObject> data = new MutableLiveData<>();

    public static GoodbyeWindowSharedViewModelObject createObject(MyRoutesHistoryDatabase.HistoryRecord record,
                                                                  List<MyRoutesHistoryDetailsDatabase.HistoryDetailsRecord> details) {
        return new GoodbyeWindowSharedViewModelObject(record, details);
    }

    public LiveData<GoodbyeWindowSharedViewModelObject> getData() {
        return data;
    }

    public void setData(GoodbyeWindowSharedViewModelObject object) {
        data.setValue(object);
    }
}
