// Stand-in for Google Play services (not served): the requests a location settings check covers.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        private final List<LocationRequest> m_requests = new ArrayList<>();
        private boolean m_bAlwaysShow = false;

        public Builder addLocationRequest(LocationRequest request) {
            m_requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            m_bAlwaysShow = show;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
