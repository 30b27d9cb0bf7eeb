/*
 * Runs a timed ANT+ search for blood pressure, heart rate and weight scale devices and reports the
 * results to native code. start stores the native discovery pointer, posts a runnable to the main
 * looper that opens one async scan controller per device type into the ANTManager singleton's
 * fields, and schedules stop after the timeout on a shared single-thread executor. Each device
 * found goes to the native onDeviceFound with a name and an id that both carry the device type.
 * The end of discovery can come from stop, from the timeout or from a controller's
 * onSearchStopped. It reaches native onDiscoveryFinished once per start, because the pointer is
 * cleared after the first report.
 */
package com.dalnozo.ant;

import android.content.Context;
import android.os.Handler;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBloodPressurePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusWeightScalePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dalnozo.logger.Logger;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ANTDiscovery
{
    private Context mContext = null;
    private long m_nNativeDiscoveryPtr = 0;
    private AntPlusHeartRatePcc hrPcc = null;
    private AntPlusBloodPressurePcc bpPcc = null;
    private AntPlusWeightScalePcc wsPcc = null;
    /**
     * Handle to the pending timeout, kept so that a new start or a finish can cancel it.
     */
    private ScheduledFuture m_discoveryTimeoutTaskFuture = null;
    /**
     * Search length used when start receives a zero timeout.
     */
    private static int SECONDS_TO_SEARCH = 5;
    /**
     * Static, so every ANTDiscovery shares this one scheduler thread for its timeouts.
     */
    private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    /**
     * Handler for the context's main looper; start posts the controller requests to it.
     */
    private Handler mMainHandler;

    /**
     * Receives blood pressure scan results. When this search stops, discovery is reported finished
     * and the shared field is cleared, without closing the other two controllers.
     */
    AsyncScanController.IAsyncScanResultReceiver mBPScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver()
    {
        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult)
        {
            Logger.str("mBPScanResultReceiver::onSearchStopped, result = " + requestAccessResult);
            onDiscoveryFinished();
            // Cleared so that a later stop does not close a controller whose search has already
            // ended.
            ANTManager.GetInstance().mBPScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo)
        {
            onDeviceFound(asyncScanResultDeviceInfo, asyncScanResultDeviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.BPM);
        }
    };

    /**
     * Receives heart rate scan results, with the same stop handling as the blood pressure
     * receiver.
     */
    AsyncScanController.IAsyncScanResultReceiver mHRScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult)
        {
            Logger.str("mHRScanResultReceiver::onSearchStopped, result = " + requestAccessResult);
            onDiscoveryFinished();
            ANTManager.GetInstance().mHRScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo)
        {
            onDeviceFound(asyncScanResultDeviceInfo, asyncScanResultDeviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.HRM);
        }
    };

    /**
     * Receives weight scale scan results, with the same stop handling as the other receivers.
     */
    AsyncScanController.IAsyncScanResultReceiver mWSScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {
        @Override
        public void onSearchStopped(RequestAccessResult requestAccessResult)
        {
            Logger.str("mWSScanResultReceiver::onSearchStopped, result = " + requestAccessResult);
            onDiscoveryFinished();
            ANTManager.GetInstance().mWSScanController = null;
        }

        @Override
        public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo)
        {
            onDeviceFound(asyncScanResultDeviceInfo, asyncScanResultDeviceInfo.getAntDeviceNumber(), ANTManager.DeviceType.WEIGHT);
        }
    };

    public ANTDiscovery(Context c)
    {
        mContext = c;
        ReleasePCC();
        mMainHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Returns null when ANT is not available, so callers must check the result before calling
     * start.
     */
    public static ANTDiscovery create(Context c)
    {
        if (ANTManager.isANTAvailable(c))
            return new ANTDiscovery(c);
        return null;
    }

    /**
     * Returns true on every call; results arrive only through the native callbacks.
     */
    public boolean start(long nDiscoveryPtr, int nTimeoutMillis)
    {
        Logger.str("ANT discovery start");
        m_nNativeDiscoveryPtr = nDiscoveryPtr;

        Logger.str("Missing Dependency:"+AntPlusHeartRatePcc.getMissingDependencyName());

        Runnable discoveryRunnable = new Runnable() {
            @Override
            public void run()
            {
                try {
                    // Scan controllers are requested on the main looper; a RuntimeException from
                    // any of them ends discovery at once, closing those already opened.
                    ANTManager.GetInstance().mBPScanController = AntPlusBloodPressurePcc.requestAsyncScanController(mContext, 0, mBPScanResultReceiver);
                    ANTManager.GetInstance().mHRScanController = AntPlusHeartRatePcc.requestAsyncScanController(mContext, 0, mHRScanResultReceiver);
                    ANTManager.GetInstance().mWSScanController = AntPlusWeightScalePcc.requestAsyncScanController(mContext, 0, mWSScanResultReceiver);
                    // Logs whether all three requests returned a controller.
                    Logger.str("ANTDiscovery::start() every controller initialized = " +((ANTManager.GetInstance().mBPScanController != null
                            && ANTManager.GetInstance().mHRScanController != null
                            && ANTManager.GetInstance().mWSScanController != null)));
                } catch (RuntimeException e)
                {
                    Logger.str("RuntimeException " +e.getLocalizedMessage());
                    stop();
                }
            }
        };
        // The requests run later on the main thread, so start returns before any controller
        // exists, and the timeout below counts from now.
        mMainHandler.post(discoveryRunnable);

        // Example: 0 gives 5 * 1000 = 5000 ms, while 12000 stays 12000 ms.
        int timeoutMillis = nTimeoutMillis != 0 ? nTimeoutMillis: SECONDS_TO_SEARCH * 1000;
        // Cancels any timeout left from an earlier start so that it cannot end this one early.
        cancelTimeoutTask();
        m_discoveryTimeoutTaskFuture = executor.schedule(new Runnable() {
        @Override
        public void run() {
            // Runs on the executor thread, not the main thread.
            stop();
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * Closes and clears each open controller, then reports the end. A second call finds the fields
     * null and the pointer 0, so it only logs.
     */
    public void stop()
    {
        Logger.str("ANT discovery stop");
        if (ANTManager.GetInstance().mBPScanController != null) {
            ANTManager.GetInstance().mBPScanController.closeScanController();
            ANTManager.GetInstance().mBPScanController = null;
        }
        if (ANTManager.GetInstance().mHRScanController != null) {
            ANTManager.GetInstance().mHRScanController.closeScanController();
            ANTManager.GetInstance().mHRScanController = null;
        }
        if (ANTManager.GetInstance().mWSScanController != null) {
            ANTManager.GetInstance().mWSScanController.closeScanController();
            ANTManager.GetInstance().mWSScanController = null;
        }
        onDiscoveryFinished();
    }

    public static native void onDiscoveryFinished(long nDiscoveryPtr);
    public static native void onDeviceFound(long nDiscoveryPtr, String deviceName, String devId);

    /**
     * Example: a device numbered 1234 of type HRM is reported as its display name followed by
     * "HRM", with id "1234:HRM". Nothing is sent once the pointer is 0, such as for results that
     * arrive after discovery has finished.
     */
    private void onDeviceFound(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo, int deviceNumber, ANTManager.DeviceType devType)
    {
        Logger.str("ANT device found: "+asyncScanResultDeviceInfo.getDeviceDisplayName()+"("+asyncScanResultDeviceInfo.getAntDeviceNumber()+") "+devType.name());
        if (m_nNativeDiscoveryPtr != 0)
        {
            onDeviceFound(m_nNativeDiscoveryPtr, asyncScanResultDeviceInfo.getDeviceDisplayName()+devType.name(), Integer.toString(deviceNumber)+":"+devType.name());
        }
    }

    // Synchronized, so the timeout's stop and a scan's stop callback cannot both pass the pointer
    // check.
    private synchronized void onDiscoveryFinished()
    {
        Logger.str("ANT discovery finished");
        cancelTimeoutTask();
        if (m_nNativeDiscoveryPtr != 0)
            onDiscoveryFinished(m_nNativeDiscoveryPtr);
        // Zeroing here turns later finish paths and late device results into no-ops until the next
        // start.
        m_nNativeDiscoveryPtr = 0;
    }

    private synchronized void cancelTimeoutTask() {
        if (m_discoveryTimeoutTaskFuture != null) {
            // cancel(false) does not interrupt a stop that is already running on the executor.
            m_discoveryTimeoutTaskFuture.cancel(false);
            m_discoveryTimeoutTaskFuture = null;
            // purge drops the cancelled task from the executor's queue instead of leaving it there
            // until its delay expires.
            executor.purge();
        }
    }

    /**
     * Releases each device access handle that is held and sets its field back to null.
     */
    private void ReleasePCC()
    {
        if (bpPcc != null) {
            bpPcc.releaseAccess(); bpPcc = null;
        }
        if (hrPcc != null) {
            hrPcc.releaseAccess(); hrPcc = null;
        }
        if (wsPcc != null) {
            wsPcc.releaseAccess(); wsPcc = null;
        }
    }
}
