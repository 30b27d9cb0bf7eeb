// Stand-in for Google Fit (not served): a named field of a data point.
package com.google.android.gms.fitness.data;

public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");
    public static final Field FIELD_BPM = new Field("bpm");
    public static final Field FIELD_WEIGHT = new Field("weight");
    public static final Field FIELD_PERCENTAGE = new Field("percentage");

    private final String m_strName;

    Field(String name) {
        m_strName = name;
    }

    @Override
    public String toString() {
        return m_strName;
    }
}
