// Stand-in for Google Maps' Marker (play-services-maps): a marker kept on the map, with its position,
// title and snippet, until it is removed.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map a marker lives on: it shows the marker's info window and drops the marker. */
    public interface Owner extends Circle.Owner {
        void showInfoWindow(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private String title;
    private String snippet;
    private final BitmapDescriptor icon;
    private final boolean visible;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        this.owner = owner;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
