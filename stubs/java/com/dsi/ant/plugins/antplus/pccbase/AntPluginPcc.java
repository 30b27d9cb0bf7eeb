// Stand-in for the ANT+ plugins (a radio device, not served): a device profile's plugin access.
package com.dsi.ant.plugins.antplus.pccbase;

public abstract class AntPluginPcc {
    /**
     * Empty here; the real plugin releases access to the device.
     */
    public void releaseAccess() {
    }
}
