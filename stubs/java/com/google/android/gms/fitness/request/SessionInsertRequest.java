// Stand-in for Google Fit (not served): a session to insert.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.Session;

public final class SessionInsertRequest {
    final Session m_session;

    private SessionInsertRequest(Session session) {
        m_session = session;
    }

    public static final class Builder {
        private Session m_session;

        public Builder setSession(Session session) {
            m_session = session;
            return this;
        }

        /**
         * No check here; Google Fit's build throws without a session.
         */
        public SessionInsertRequest build() {
            return new SessionInsertRequest(m_session);
        }
    }
}
