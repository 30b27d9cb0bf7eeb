// Stand-in for Google Fit's recording (not served): the data types subscribed to.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public final class RecordingClient {
    private final Set<DataType> m_subscriptions = new HashSet<>();

    public synchronized Task<Void> subscribe(DataType type) {
        m_subscriptions.add(type);
        return Task.forResult(null);
    }

    /**
     * For tests: whether the type is recorded.
     */
    public synchronized boolean isSubscribed(DataType type) {
        return m_subscriptions.contains(type);
    }
}
