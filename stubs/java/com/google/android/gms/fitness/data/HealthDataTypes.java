// Stand-in for Google Fit (not served): the health data kinds.
package com.google.android.gms.fitness.data;

public final class HealthDataTypes {
    public static final DataType TYPE_BLOOD_PRESSURE = new DataType("com.google.blood_pressure");
    public static final DataType TYPE_BLOOD_GLUCOSE = new DataType("com.google.blood_glucose");
    public static final DataType TYPE_OXYGEN_SATURATION = new DataType("com.google.oxygen_saturation");
    public static final DataType TYPE_BODY_TEMPERATURE = new DataType("com.google.body.temperature");
}
