// Stand-in for Google Play services (not served): connect reports onConnected on the main thread,
// or onConnectionFailed when Play services are not available.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

/**
 * Both addApi methods ignore their arguments, so connect depends only on the availability code.
 * The library's client connects the APIs that were added. Each connect call posts onConnected,
 * with a null bundle, or onConnectionFailed to every listener. No connected state is kept.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context m_context;
    private final List<ConnectionCallbacks> m_callbacks;
    private final List<OnConnectionFailedListener> m_failedListeners;

    private GoogleApiClient(Builder builder) {
        m_context = builder.m_context;
        m_callbacks = builder.m_callbacks;
        m_failedListeners = builder.m_failedListeners;
    }

    public Context getContext() {
        return m_context;
    }

    public void connect() {
        final int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(m_context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (availability == ConnectionResult.SUCCESS) {
                for (ConnectionCallbacks callbacks : m_callbacks) {
                    callbacks.onConnected(null);
                }
            } else {
                for (OnConnectionFailedListener listener : m_failedListeners) {
                    listener.onConnectionFailed(new ConnectionResult(availability));
                }
            }
        });
    }

    public static final class Builder {
        private final Context m_context;
        private final List<ConnectionCallbacks> m_callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> m_failedListeners = new ArrayList<>();

        public Builder(Context context) {
            m_context = context;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            m_failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
