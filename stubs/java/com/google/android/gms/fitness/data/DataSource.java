// Stand-in for Google Fit (not served): where data comes from: its kind, app and device.
package com.google.android.gms.fitness.data;

import android.content.Context;

import java.util.Objects;

/**
 * build never checks that a data type was set, unlike the library's Builder, which throws without
 * one. Equality compares only data type, package, device and type, so two sources that differ in
 * nothing else count as equal.
 */
public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final DataType m_dataType;
    private final String m_strPackageName;
    private final Device m_device;
    private final int m_nType;

    private DataSource(Builder builder) {
        m_dataType = builder.m_dataType;
        m_strPackageName = builder.m_strPackageName;
        m_device = builder.m_device;
        m_nType = builder.m_nType;
    }

    public DataType getDataType() {
        return m_dataType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataSource)) {
            return false;
        }
        DataSource s = (DataSource) o;
        return m_dataType == s.m_dataType && Objects.equals(m_strPackageName, s.m_strPackageName)
                && Objects.equals(m_device, s.m_device) && m_nType == s.m_nType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_dataType, m_strPackageName, m_device, m_nType);
    }

    public static final class Builder {
        private DataType m_dataType;
        private String m_strPackageName;
        private Device m_device;
        private int m_nType;

        public Builder setDataType(DataType dataType) {
            m_dataType = dataType;
            return this;
        }

        public Builder setAppPackageName(Context context) {
            m_strPackageName = context.getPackageName();
            return this;
        }

        public Builder setDevice(Device device) {
            m_device = device;
            return this;
        }

        public Builder setType(int type) {
            m_nType = type;
            return this;
        }

        public DataSource build() {
            return new DataSource(this);
        }
    }
}
