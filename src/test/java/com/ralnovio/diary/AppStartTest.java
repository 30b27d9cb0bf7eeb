/*
 * Launches HealthActivity with HealthService both bound and started, prints the classes, the
 * service state and every recorded engine call, and then checks the launch values the engine
 * received. Robolectric neither creates a bound service nor runs a started one by itself. The test
 * therefore builds HealthService, registers its binder for binding, and hands the activity's start
 * intent to the service.
 */
package com.ralnovio.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import engine.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: the host launches the app as Android does and prints what came up.
 * Run it alone with: mvn test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @After
    public void tearDown() {
        Engine.reset();
    }

    @Test
    public void startsLikeAndroid() {
        // Robolectric built HealthApp from the manifest before this method runs.
        HealthApp app = (HealthApp) RuntimeEnvironment.getApplication();

        // Android creates a bound service itself; Robolectric does not, so the start does.
        ServiceController<HealthService> service = Robolectric.buildService(HealthService.class).create();
        // Any bindService for HealthService now connects to this instance's binder, which the
        // check for one bound connection relies on.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HealthService.class), service.get().onBind(new Intent()));

        // setup runs create, start, postCreate, resume and visible, so the activity is resumed and
        // has already asked for the service.
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class).setup();
        HealthActivity activity = controller.get();
        // The intent the activity passed to startService goes to the service's onStartCommand with
        // flags 0 and start id 1; idling the main looper then runs work posted during start-up.
        Intent started = shadowOf(app).getNextStartedService();
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup context = activity.findViewById(R.id.context);
        System.out.println("=== Health diary start ===");
        System.out.println("application: " + app.getClass().getName());
        System.out.println("resumed activity: " + activity.getClass().getName() + " (resumed: " + activity.isResumed() + ")");
        System.out.println("@id/context child 0: " + context.getChildAt(0).getClass().getName());
        System.out.println("service started: " + started.getComponent().getClassName() + " " + started.getAction());
        System.out.println("service bound: " + shadowOf(app).getBoundServiceConnections().size() + " connection(s)");
        System.out.println("engine received:");
        // Engine.calls() with no name lists every recorded call, in the form its toString gives.
        for (Engine.Call call : Engine.calls()) {
            System.out.println("  " + call);
        }

        Engine.Call init = Engine.last("HealthApp.initApp");
        assertNotNull(init);
        // initApp carries the display width at argument 1 and the app's data directory at argument
        // 4; HealthAppTest checks its other arguments.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, init.arg(1));
        assertEquals(app.getApplicationInfo().dataDir, init.arg(4));
        assertTrue(activity.isResumed());
        assertTrue(context.getChildAt(0) instanceof HealthView);
        assertEquals(HealthService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertNotNull(Engine.last("HealthService.initHealthService"));
        assertNotNull(Engine.last("LayoutEngineActivity.OnActivated"));
        // OnActivated receives the resumed activity itself, and the started service passes 5000 to
        // setMinTimerIntervalInBG.
        assertSame(activity, Engine.last("LayoutEngineActivity.OnActivated").arg(1));
        assertEquals(5000, Engine.last("HealthService.setMinTimerIntervalInBG").arg(0));
        // ends the kiosk watchdog thread, which would otherwise outlive the test
        service.destroy();
    }
}
