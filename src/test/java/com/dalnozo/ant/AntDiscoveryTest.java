package com.dalnozo.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AntDiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Engine.reset();
        AsyncScanController.putInRangeForTest("AntPlusHeartRatePcc", 0, null);
    }

    @Test
    public void discoveryReportsDevicesInRangeUntilTimeout() throws Exception {
        assertNull(ANTDiscovery.create(app));
        PackageInfo plugins = new PackageInfo();
        plugins.packageName = ANTManager.ANT_PLUGINS_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(plugins);
        AsyncScanController.putInRangeForTest("AntPlusHeartRatePcc", 12345, "Strap");

        ANTDiscovery discovery = ANTDiscovery.create(app);
        assertTrue(discovery.start(70, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{70L, "StrapHRM", "12345:HRM"}, Engine.last("ANTDiscovery.onDeviceFound").args);
        assertEquals(1, Engine.calls("ANTDiscovery.onDeviceFound").size());

        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Engine.calls("ANTDiscovery.onDiscoveryFinished").size());
        assertNull(ANTManager.GetInstance().mHRScanController);
        discovery.stop();
        assertEquals(1, Engine.calls("ANTDiscovery.onDiscoveryFinished").size());
    }
}
