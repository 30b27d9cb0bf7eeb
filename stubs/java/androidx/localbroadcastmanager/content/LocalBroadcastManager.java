// Stand-in for androidx.localbroadcastmanager (not served): delivers broadcasts inside the process
// to the receivers whose filter matches, on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context m_context;
    private final Handler m_handler;
    private final List<BroadcastReceiver> m_receivers = new ArrayList<>();
    private final List<IntentFilter> m_filters = new ArrayList<>();

    private LocalBroadcastManager(Context context) {
        m_context = context;
        m_handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // one manager per application
        if (instance == null || instance.m_context != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        m_receivers.add(receiver);
        m_filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = m_receivers.size() - 1; i >= 0; i--) {
            if (m_receivers.get(i) == receiver) {
                m_receivers.remove(i);
                m_filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean delivered = false;
        for (int i = 0; i < m_receivers.size(); i++) {
            IntentFilter filter = m_filters.get(i);
            if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(m_context.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                final BroadcastReceiver receiver = m_receivers.get(i);
                // The post still calls a receiver that was unregistered after sendBroadcast; the
                // library skips receivers unregistered before delivery.
                m_handler.post(() -> receiver.onReceive(m_context, intent));
                delivered = true;
            }
        }
        return delivered;
    }
}
