// Stand-in for gpxparser's Waypoint: a point (here a track point) with latitude, longitude and,
// when set, time and name.
package com.hs.gpxparser.modal;

import java.util.Date;

public class Waypoint {
    private final double latitude;
    private final double longitude;
    private Date time;
    private String name;

    public Waypoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
