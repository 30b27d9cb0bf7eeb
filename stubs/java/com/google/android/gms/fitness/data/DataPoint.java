// Stand-in for Google Fit (not served): one reading, at a time or over an interval.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * setFloatValues stores only its first value, always under FIELD_PERCENTAGE, whatever the data
 * type is. The library's DataPoint assigns each value to the data type's fields in order.
 */
public final class DataPoint {
    private final DataSource m_source;
    private final Map<Field, Value> m_values = new LinkedHashMap<>();
    private long m_startMillis;
    private long m_endMillis;

    DataPoint(DataSource source) {
        m_source = source;
    }

    public DataSource getDataSource() {
        return m_source;
    }

    public DataPoint setTimestamp(long timestamp, TimeUnit unit) {
        m_startMillis = m_endMillis = unit.toMillis(timestamp);
        return this;
    }

    public DataPoint setTimeInterval(long start, long end, TimeUnit unit) {
        m_startMillis = unit.toMillis(start);
        m_endMillis = unit.toMillis(end);
        return this;
    }

    public long getTimestamp(TimeUnit unit) {
        return unit.convert(m_endMillis, TimeUnit.MILLISECONDS);
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(m_startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(m_endMillis, TimeUnit.MILLISECONDS);
    }

    public Value getValue(Field field) {
        Value value = m_values.get(field);
        if (value == null) {
            value = new Value();
            m_values.put(field, value);
        }
        return value;
    }

    /**
     * Sets the data type's single value, here the percentage of body fat.
     */
    public DataPoint setFloatValues(float... values) {
        getValue(Field.FIELD_PERCENTAGE).setFloat(values[0]);
        return this;
    }
}
