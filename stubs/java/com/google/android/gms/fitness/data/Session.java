// Stand-in for Google Fit (not served): an activity over a time range, such as sleep.
package com.google.android.gms.fitness.data;

import java.util.concurrent.TimeUnit;

public final class Session {
    private final long m_startMillis;
    private final long m_endMillis;
    private final String m_strActivity;

    private Session(Builder builder) {
        m_startMillis = builder.m_startMillis;
        m_endMillis = builder.m_endMillis;
        m_strActivity = builder.m_strActivity;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(m_startMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(m_endMillis, TimeUnit.MILLISECONDS);
    }

    public String getActivity() {
        return m_strActivity;
    }

    public static final class Builder {
        private long m_startMillis;
        private long m_endMillis;
        private String m_strActivity;

        public Builder setStartTime(long time, TimeUnit unit) {
            m_startMillis = unit.toMillis(time);
            return this;
        }

        public Builder setEndTime(long time, TimeUnit unit) {
            m_endMillis = unit.toMillis(time);
            return this;
        }

        public Builder setActivity(String activity) {
            m_strActivity = activity;
            return this;
        }

        /**
         * build checks nothing here, while Google Fit's Session.Builder.build throws when no start
         * time was set.
         */
        public Session build() {
            return new Session(this);
        }
    }
}
