// Stand-in for Google Fit (not served): the device a data source belongs to.
package com.google.android.gms.fitness.data;

import java.util.Objects;

public final class Device {
    private final String m_strManufacturer;
    private final String m_strModel;
    private final String m_strUid;
    private final int m_nType;

    public Device(String manufacturer, String model, String uid, int type) {
        m_strManufacturer = manufacturer;
        m_strModel = model;
        m_strUid = uid;
        m_nType = type;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Device)) {
            return false;
        }
        Device d = (Device) o;
        return Objects.equals(m_strManufacturer, d.m_strManufacturer) && Objects.equals(m_strModel, d.m_strModel)
                && Objects.equals(m_strUid, d.m_strUid) && m_nType == d.m_nType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_strManufacturer, m_strModel, m_strUid, m_nType);
    }
}
