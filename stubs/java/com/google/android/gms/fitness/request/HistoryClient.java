// Stand-in for Google Fit's history (not served): data points kept in memory.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HistoryClient {
    private final List<DataPoint> m_points = new ArrayList<>();

    public synchronized Task<Void> insertData(DataSet dataSet) {
        // This stub stores points unchecked and only in memory. Google Fit validates them and
        // keeps them.
        m_points.addAll(dataSet.getDataPoints());
        return Task.forResult(null);
    }

    public synchronized Task<Void> deleteData(DataDeleteRequest request) {
        for (Iterator<DataPoint> it = m_points.iterator(); it.hasNext(); ) {
            DataPoint point = it.next();
            if (request.m_types.contains(point.getDataSource().getDataType())
                    && request.m_sources.contains(point.getDataSource())
                    && point.getStartTime(TimeUnit.MILLISECONDS) >= request.m_startMillis
                    && point.getEndTime(TimeUnit.MILLISECONDS) <= request.m_endMillis) {
                it.remove();
            }
        }
        return Task.forResult(null);
    }

    public synchronized Task<DataReadResponse> readData(DataReadRequest request) {
        DataSet found = null;
        for (DataPoint point : m_points) {
            if (point.getDataSource().getDataType() == request.m_type
                    && point.getStartTime(TimeUnit.MILLISECONDS) >= request.m_startMillis
                    && point.getEndTime(TimeUnit.MILLISECONDS) <= request.m_endMillis) {
                if (found == null) {
                    found = DataSet.create(point.getDataSource());
                }
                found.add(point);
            }
        }
        if (found == null) {
            found = DataSet.create(null);
        }
        return Task.forResult(new DataReadResponse(Collections.singletonMap(request.m_type, found)));
    }

    /**
     * For tests: every data point stored so far.
     */
    public synchronized List<DataPoint> getStoredDataPoints() {
        return new ArrayList<>(m_points);
    }
}
