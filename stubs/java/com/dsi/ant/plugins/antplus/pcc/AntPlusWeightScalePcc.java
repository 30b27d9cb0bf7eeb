// Stand-in for the ANT+ plugins (a radio device, not served): the WeightScale profile.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

public class AntPlusWeightScalePcc extends AntPluginPcc {
    public static AsyncScanController requestAsyncScanController(Context context, int searchProximityThreshold,
            AsyncScanController.IAsyncScanResultReceiver receiver) {
        // Ignores the context and proximity threshold, unlike the real plugin's search.
        return new AsyncScanController(AntPlusWeightScalePcc.class.getSimpleName(), receiver) {
        };
    }
}
