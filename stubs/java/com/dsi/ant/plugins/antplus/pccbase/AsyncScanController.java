// Stand-in for the ANT+ plugins (a radio device, not served): a scan reports the devices a test put
// in range for its profile, and onSearchStopped when it is closed.
package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncScanController {
    public interface IAsyncScanResultReceiver {
        void onSearchStopped(RequestAccessResult result);

        void onSearchResult(AsyncScanResultDeviceInfo deviceInfo);
    }

    public static final class AsyncScanResultDeviceInfo {
        private final int m_nDeviceNumber;
        private final String m_strName;

        AsyncScanResultDeviceInfo(int deviceNumber, String name) {
            m_nDeviceNumber = deviceNumber;
            m_strName = name;
        }

        public int getAntDeviceNumber() {
            return m_nDeviceNumber;
        }

        public String getDeviceDisplayName() {
            return m_strName;
        }
    }

    private static final Map<String, List<AsyncScanResultDeviceInfo>> inRange = new HashMap<>();

    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final IAsyncScanResultReceiver m_receiver;
    private boolean m_bClosed = false;

    /**
     * For tests: puts a device of a profile (the plugin's class name) in range, or with a null
     * name takes every device of it out of range.
     */
    public static synchronized void putInRangeForTest(String profile, int deviceNumber, String name) {
        if (name == null) {
            inRange.remove(profile);
            return;
        }
        if (!inRange.containsKey(profile)) {
            inRange.put(profile, new ArrayList<AsyncScanResultDeviceInfo>());
        }
        inRange.get(profile).add(new AsyncScanResultDeviceInfo(deviceNumber, name));
    }

    protected AsyncScanController(String profile, IAsyncScanResultReceiver receiver) {
        m_receiver = receiver;
        final List<AsyncScanResultDeviceInfo> devices;
        synchronized (AsyncScanController.class) {
            // Takes the in-range devices once, when the scan starts; unlike a real scan, devices
            // put in range later are never reported.
            devices = new ArrayList<>(inRange.containsKey(profile) ? inRange.get(profile) : new ArrayList<AsyncScanResultDeviceInfo>());
        }
        for (final AsyncScanResultDeviceInfo device : devices) {
            m_handler.post(() -> {
                if (!m_bClosed) {
                    m_receiver.onSearchResult(device);
                }
            });
        }
    }

    public void closeScanController() {
        if (!m_bClosed) {
            m_bClosed = true;
            m_handler.post(() -> m_receiver.onSearchStopped(RequestAccessResult.USER_CANCELLED));
        }
    }
}
