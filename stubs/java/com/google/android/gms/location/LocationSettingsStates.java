// Stand-in for Google Play services (not served): which location providers are on.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean m_bGpsPresent;
    private final boolean m_bNetworkPresent;

    LocationSettingsStates(boolean gpsPresent, boolean networkPresent) {
        m_bGpsPresent = gpsPresent;
        m_bNetworkPresent = networkPresent;
    }
}
