// Stand-in for Google Fit (not served): a kind of fitness data.
package com.google.android.gms.fitness.data;

/**
 * Equality is identity here; Google Fit's DataType compares name and fields.
 */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm");
    public static final DataType TYPE_WEIGHT = new DataType("com.google.weight");
    public static final DataType TYPE_BODY_FAT_PERCENTAGE = new DataType("com.google.body.fat.percentage");

    private final String m_strName;

    DataType(String name) {
        m_strName = name;
    }

    @Override
    public String toString() {
        return m_strName;
    }
}
