// Stand-in for Google Play services (not served): which location providers are usable; the app
// reads none of it.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
