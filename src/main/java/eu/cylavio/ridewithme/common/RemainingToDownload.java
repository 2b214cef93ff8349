package eu.cylavio.ridewithme.common;

/**
 * What is still missing from the local cache of a route: the bytes and number of the missing
 * files, and the number of all files the route refers to.
 */
public class RemainingToDownload {
    public long bytes = 0;
    public int filesCount = 0;
    public int allfilesCount = 0;

    public RemainingToDownload() {
    }

    public RemainingToDownload(long bytes, int filesCount, int allfilesCount) {
        this.bytes = bytes;
        this.filesCount = filesCount;
        this.allfilesCount = allfilesCount;
    }

    public boolean isComplete() {
        return filesCount == 0;
    }
}
