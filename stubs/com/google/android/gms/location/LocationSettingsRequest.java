// Stand-in for Google Play services' LocationSettingsRequest (play-services-location): the location
// requests whose settings are to be checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            alwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }

    private final List<LocationRequest> requests;
    private final boolean alwaysShow;

    /**
     * Neither field is ever read: SettingsApi here answers SUCCESS whatever the request holds.
     */
    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = new ArrayList<LocationRequest>(requests);
        this.alwaysShow = alwaysShow;
    }
}
