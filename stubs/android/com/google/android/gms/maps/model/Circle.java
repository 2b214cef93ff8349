// Stand-in for the Google Maps SDK's Circle: a circle kept by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

/**
 * Fields are fixed at construction, with no setters or getId, unlike the SDK's Circle, whose
 * setCenter, setRadius and similar change a drawn circle.
 */
public final class Circle {
    private final String id;
    private final Runnable remover;
    private LatLng center;
    private double radius;
    private int strokeColor;
    private float strokeWidth;
    private int fillColor;
    private float zIndex;
    private boolean visible;

    /** The remover takes the circle off its map; not part of the SDK's API. */
    public Circle(String id, CircleOptions options, Runnable remover) {
        if (options.getCenter() == null) {
            throw new NullPointerException("a circle needs a center");
        }
        this.id = id;
        this.remover = remover;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.strokeWidth = options.getStrokeWidth();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public void remove() {
        remover.run();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }
}
