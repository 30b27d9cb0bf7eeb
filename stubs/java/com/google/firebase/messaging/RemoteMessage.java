// Stand-in for Firebase messaging (not served): a push message, its sender and its data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    static final String KEY_FROM = "from";

    private final String m_strFrom;
    private final Map<String, String> m_data = new HashMap<>();

    /**
     * A message as it arrives in the messaging event's extras: "from" and the data entries.
     */
    public RemoteMessage(Bundle extras) {
        m_strFrom = extras.getString(KEY_FROM);
        for (String key : extras.keySet()) {
            if (!KEY_FROM.equals(key)) {
                m_data.put(key, extras.getString(key));
            }
        }
    }

    public String getFrom() {
        return m_strFrom;
    }

    public Map<String, String> getData() {
        return m_data;
    }
}
