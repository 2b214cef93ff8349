package eu.cylavio.ridewithme.common;

import androidx.recyclerview.widget.RecyclerView;

import eu.cylavio.ridewithme.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the result lists that are filled page by page: keeps the fetched entries in
 * fetchedItems.items, where a null entry is an ad slot that insertAds puts
 * between the entries. Entry 0 is the list's header row and never gets an ad before it.
 */
public abstract class SearchableActivityAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** The fetched entries of the list. */
    public static class FetchedItems {
        /** The rows in display order; null = an ad slot. */
        public final List<SearchableActivityRecyclerItem> items = new ArrayList<>();

        /** Back to an empty list. */
        public void resetToDefaults() {
            items.clear();
        }
    }

    protected final FetchedItems fetchedItems = new FetchedItems();

    /** Entries in the list, ad slots left out. */
    public int getEntriesCount() {
        int count = 0;
        for (SearchableActivityRecyclerItem item : fetchedItems.items)
            if (item != null)
                count++;
        return count;
    }

    /** Empties the list and redraws it. */
    public abstract void clear();

    /** Appends a page of entries (with their ad slots); redraws when notify is set. */
    public abstract void addAll(List<? extends SearchableActivityRecyclerItem> list, boolean notify);

    /** Drops whatever listeners the adapter registered, when its screen goes away. */
    public abstract void unregisterListeners();

    /**
     * Puts an ad slot (null) after every modulo entries, from index start on, so that the whole
     * list has an ad at each index i with i % (modulo + 1) == modulo (modulo 6: 6, 13, 20 ...).
     * Index 0 is left alone, no slot ends the list, and premium users get none.
     */
    protected void insertAds(int modulo, int start) {
        if (modulo <= 0)
            return;
        List<SearchableActivityRecyclerItem> items = fetchedItems.items;
        for (int i = Math.max(1, start); i < items.size(); i++) {
            if (i % (modulo + 1) == modulo && items.get(i) != null && items.get(i - 1) != null) {
                if (MyApplication.isPremiumSubscriptionPurchased())
                    return;
                items.add(i, null);
            }
        }
    }
}
