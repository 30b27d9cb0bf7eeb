// Stand-in for Google Play services (not served): the answer of a location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status m_status;
    private final LocationSettingsStates m_states;

    LocationSettingsResult(Status status, LocationSettingsStates states) {
        m_status = status;
        m_states = states;
    }

    @Override
    public Status getStatus() {
        return m_status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return m_states;
    }
}
