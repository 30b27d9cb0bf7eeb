// Stand-in for Google Play services (not served): a saved user name and password.
package com.google.android.gms.auth.api.credentials;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only an id and a password. The library's Credential also carries a display name, an
 * account type and a profile picture.
 */
public final class Credential implements Parcelable {

    private final String m_strId;
    private final String m_strPassword;

    private Credential(String id, String password) {
        m_strId = id;
        m_strPassword = password;
    }

    public String getId() {
        return m_strId;
    }

    public String getPassword() {
        return m_strPassword;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_strId);
        dest.writeString(m_strPassword);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            return new Credential(source.readString(), source.readString());
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };

    public static final class Builder {
        private final String m_strId;
        private String m_strPassword;

        public Builder(String id) {
            m_strId = id;
        }

        public Builder setPassword(String password) {
            m_strPassword = password;
            return this;
        }

        public Credential build() {
            return new Credential(m_strId, m_strPassword);
        }
    }
}
