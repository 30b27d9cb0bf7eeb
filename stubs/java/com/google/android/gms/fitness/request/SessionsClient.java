// Stand-in for Google Fit's sessions (not served): sessions kept in memory.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public final class SessionsClient {
    private final List<Session> m_sessions = new ArrayList<>();

    public synchronized Task<Void> insertSession(SessionInsertRequest request) {
        m_sessions.add(request.m_session);
        return Task.forResult(null);
    }

    /**
     * For tests: every session stored so far.
     */
    public synchronized List<Session> getStoredSessions() {
        return new ArrayList<>(m_sessions);
    }
}
