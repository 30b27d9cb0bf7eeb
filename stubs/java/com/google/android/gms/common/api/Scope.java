// Stand-in for Google Play services (not served): an OAuth scope.
package com.google.android.gms.common.api;

public final class Scope {
    private final String m_strUri;

    public Scope(String scopeUri) {
        // Accepts null or empty; the real Scope throws for either.
        m_strUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).m_strUri.equals(m_strUri);
    }

    @Override
    public int hashCode() {
        return m_strUri.hashCode();
    }

    @Override
    public String toString() {
        return m_strUri;
    }
}
