package eu.cylavio.ridewithme.common;

/**
 * An entry of a SearchableActivityAdapter's list (e.g. a ride of the history). The list also
 * holds null entries, which mark the ad slots.
 */
public interface SearchableActivityRecyclerItem {
}
