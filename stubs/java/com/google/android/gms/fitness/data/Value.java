// Stand-in for Google Fit (not served): one field's value in a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private float m_value;

    public void setFloat(float value) {
        m_value = value;
    }

    /**
     * This stub stores the int as a float. Google Fit keeps ints exact and checks the format when
     * the value is read.
     */
    public void setInt(int value) {
        m_value = value;
    }

    public float asFloat() {
        return m_value;
    }

    public int asInt() {
        return (int) m_value;
    }
}
