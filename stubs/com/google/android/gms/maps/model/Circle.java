// Stand-in for Google Maps' Circle (play-services-maps): a circle kept on the map until it is removed.
package com.google.android.gms.maps.model;

public final class Circle {

    /** What removes a shape from the map that holds it. */
    public interface Owner {
        void remove(Object shape);
    }

    private final Owner owner;
    private final LatLng center;
    private final double radius;
    private final int strokeColor;
    private final float strokeWidth;

    public Circle(Owner owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeColor = options.strokeColor;
        this.strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
