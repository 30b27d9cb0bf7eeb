// Stand-in for Google Fit (not served): which data to delete, by source, kind and time.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataDeleteRequest {
    final List<DataSource> m_sources;
    final List<DataType> m_types;
    final long m_startMillis;
    final long m_endMillis;

    private DataDeleteRequest(Builder builder) {
        m_sources = builder.m_sources;
        m_types = builder.m_types;
        m_startMillis = builder.m_startMillis;
        m_endMillis = builder.m_endMillis;
    }

    public static final class Builder {
        private final List<DataSource> m_sources = new ArrayList<>();
        private final List<DataType> m_types = new ArrayList<>();
        private long m_startMillis;
        private long m_endMillis;

        public Builder addDataSource(DataSource source) {
            m_sources.add(source);
            return this;
        }

        public Builder addDataType(DataType type) {
            m_types.add(type);
            return this;
        }

        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            m_startMillis = unit.toMillis(start);
            m_endMillis = unit.toMillis(end);
            return this;
        }

        /**
         * build checks nothing here, while Google Fit's builder throws when the interval is unset
         * or nothing is marked for deletion.
         */
        public DataDeleteRequest build() {
            return new DataDeleteRequest(this);
        }
    }
}
