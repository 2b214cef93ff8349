// Stand-in for gpxparser's Track: a named track made of segments, with optional comment and
// description.
package com.hs.gpxparser.modal;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's Track also holds a number, type, source and links, which this stub omits.
 */
public class Track {
    private String name;
    private String comment;
    private String description;
    private final List<TrackSegment> trackSegments = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void addTrackSegment(TrackSegment segment) {
        trackSegments.add(segment);
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }
}
