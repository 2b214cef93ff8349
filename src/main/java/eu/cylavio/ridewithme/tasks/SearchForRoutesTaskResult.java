package eu.cylavio.ridewithme.tasks;

import eu.cylavio.ridewithme.common.RideWithMeRoute;

import java.util.List;

/**
 * One page of a route search. routes is null when the search failed (no connection, HTTP error,
 * unreadable reply) and empty when nothing matched. from is the offset of the page, size the
 * number of routes in it, total the number of all matches.
 */
public class SearchForRoutesTaskResult {

    public interface SearchRoutesTaskResultsListener {
        void gotResults(SearchForRoutesTaskResult results);
    }

    public List<RideWithMeRoute> routes;
    public int from;
    public int size;
    public int total;
    /** HTTP status of the reply; -1 when no reply came. */
    public int httpresult = -1;

    public boolean isSuccess() {
        return routes != null;
    }

    /** Whether routes after this page remain to be fetched. */
    public boolean hasMore() {
        return routes != null && size > 0 && from + size < total;
    }
}
