// Stand-in for the ANT+ plugins (a radio device, not served): the HeartRate profile.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusHeartRatePcc extends AntPluginPcc {
    public static AsyncScanController requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver receiver) {
        // Ignores the context and proximity threshold, unlike the real plugin's search.
        return new AsyncScanController(AntPlusHeartRatePcc.class.getSimpleName(), receiver) {
        };
    }

    /**
     * The plugin this profile needs that is not installed; the stand-in needs none.
     */
    public static String getMissingDependencyName() {
        return "";
    }
}
