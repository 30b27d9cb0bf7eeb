// Stand-in for Google Play services (not served): the location request the settings check is made for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int m_nPriority;
    private long m_interval;
    private long m_fastestInterval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        m_nPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        m_interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        m_fastestInterval = millis;
        return this;
    }
}
