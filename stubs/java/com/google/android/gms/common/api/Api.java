// Stand-in for Google Play services (not served): names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String m_strName;

    public Api(String name) {
        m_strName = name;
    }

    @Override
    public String toString() {
        return m_strName;
    }
}
