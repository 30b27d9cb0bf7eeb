// Stand-in for Google Fit (not served): the data a read found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;

import java.util.Map;

public final class DataReadResponse {
    private final Map<DataType, DataSet> m_sets;

    public DataReadResponse(Map<DataType, DataSet> sets) {
        m_sets = sets;
    }

    public DataSet getDataSet(DataType type) {
        return m_sets.get(type);
    }
}
