// Stand-in for Google Fit (not served): data points from one data source.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

/**
 * add accepts any point without checking its data source or timestamp, which the library's DataSet
 * checks.
 */
public final class DataSet {
    private final DataSource m_source;
    private final List<DataPoint> m_points = new ArrayList<>();

    private DataSet(DataSource source) {
        m_source = source;
    }

    public static DataSet create(DataSource source) {
        return new DataSet(source);
    }

    public DataSource getDataSource() {
        return m_source;
    }

    public DataPoint createDataPoint() {
        return new DataPoint(m_source);
    }

    public void add(DataPoint point) {
        m_points.add(point);
    }

    public List<DataPoint> getDataPoints() {
        return m_points;
    }
}
