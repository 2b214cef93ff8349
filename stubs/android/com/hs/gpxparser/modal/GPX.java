// Stand-in for gpxparser's GPX: a GPX document's tracks and its creator.
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

public class GPX {
    private String creator = "GPXWriter";
    private final List<Track> tracks = new ArrayList<>();

    public String getCreator() {
        return creator;
    }

    public void addTrack(Track track) {
        tracks.add(track);
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
