package eu.cylavio.ridewithme.tasks;

/**
 * Outcome of a ShareRouteTask: on success the link the server made for the shared route.
 */
public class ShareRouteTaskResult {
    public boolean success;
    /** Id of the share on the server. */
    public String shareId;
    /** Link to the shared route, handed to Android's share sheet. */
    public String url;
    /** Why sharing failed, null on success. */
    public String message;
}
