// Stand-in for Google Fit (not served): which data to read, by kind and time.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    final DataType m_type;
    final long m_startMillis;
    final long m_endMillis;

    private DataReadRequest(Builder builder) {
        m_type = builder.m_type;
        m_startMillis = builder.m_startMillis;
        m_endMillis = builder.m_endMillis;
    }

    public static final class Builder {
        private DataType m_type;
        private long m_startMillis;
        private long m_endMillis;

        /**
         * A second call replaces the type here, while Google Fit's builder adds each type to the
         * request.
         */
        public Builder read(DataType type) {
            m_type = type;
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            m_startMillis = unit.toMillis(start);
            m_endMillis = unit.toMillis(end);
            return this;
        }

        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
