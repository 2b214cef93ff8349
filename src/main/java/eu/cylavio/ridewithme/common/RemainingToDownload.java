package eu.cylavio.ridewithme.common;

/**
 * What is still missing from the local cache of a route: the bytes and number of the missing
 * files, and the number of all files the route refers to.
 */
public class RemainingToDownload {
    public long bytes = 0;
    public int filesCount = 0;
    public int allfilesCount = 0;
}
