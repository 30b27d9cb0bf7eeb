/*
 * Drives a created and started HealthActivity under Robolectric and checks what its
 * LayoutEngineView, and the activity itself, pass to the Engine double, which records calls by
 * name and returns answers set in advance. setUp clears the view's static editing flag and sets 42
 * as the answer to GetNativeCallback before the activity is built, so that handle is available
 * from the start. Most checks read the last recorded call of a given name and compare its
 * arguments, many of which begin with 42. Engine is reset after each test.
 */
package com.norvolin.layoutengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ralnovio.diary.HealthActivity;
import com.ralnovio.diary.HealthView;
import com.ralnovio.diary.R;

import engine.Engine;
import engine.ShadowLayoutEngineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LayoutEngineTest {
    private ActivityController<HealthActivity> controller;
    private HealthActivity activity;

    @Before
    public void setUp() throws Exception {
        // m_bEditing is set through a null receiver, so it is static and would keep an earlier
        // test's open edit; a leftover true would refuse StartEditing, as the second call in the
        // editing test is refused while a field is open.
        Field editing = LayoutEngineView.class.getDeclaredField("m_bEditing");
        editing.setAccessible(true);
        editing.set(null, false);
        // The answer for GetNativeCallback comes back as the first argument of Mouse, SetText and
        // OnDeactivated, which makes those argument arrays predictable.
        Engine.answer("HealthActivity.GetNativeCallback", 42L);
        // Only create and start run here; the back, activation and surface tests call
        // controller.resume themselves.
        controller = Robolectric.buildActivity(HealthActivity.class, new Intent()).create().start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        Engine.reset();
    }

    private LayoutEngineView view() {
        // The engine view is looked up on every call as child 0 of @id/context, so a view put
        // there on resume is the one returned.
        return (LayoutEngineView) ((ViewGroup) activity.findViewById(R.id.context)).getChildAt(0);
    }

    private EditText edit() {
        return activity.findViewById(R.id.edittext);
    }

    @Test
    public void setViewPutsTheViewWithTheEngineHandleAndTouchesReachMouse() {
        assertTrue(view() instanceof HealthView);
        long t = SystemClock.uptimeMillis();
        // Mouse receives the MotionEvent action codes unchanged, DOWN 0, UP 1 and MOVE 2, so the
        // three events record 0, 2 and 1, each with its float coordinates as ints.
        view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 11, 21, 0));
        view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 12, 22, 0));
        assertEquals(3, Engine.calls("LayoutEngineView.Mouse").size());
        assertArrayEquals(new Object[]{42L, 0, 10, 20}, Engine.calls("LayoutEngineView.Mouse").get(0).args);
        assertArrayEquals(new Object[]{42L, 2, 11, 21}, Engine.calls("LayoutEngineView.Mouse").get(1).args);
        assertArrayEquals(new Object[]{42L, 1, 12, 22}, Engine.last("LayoutEngineView.Mouse").args);
    }

    @Test
    public void editingPlacesFormatsSendsTextAndHides() {
        LayoutEngineView view = view();
        // The rectangle 10,20 to 110,60 becomes a field 100 wide and 40 high with a top margin of
        // 20; NUMBER with SECURE gives a numeric password input type, and READONLY disables the
        // field.
        assertTrue(view.StartEditing(10, 20, 110, 60, "ab", 0xff000000, 14,
                LayoutEngineView.ECO_NUMBER | LayoutEngineView.ECO_SECURE | LayoutEngineView.ECO_READONLY, LayoutEngineView.CAF_CX, 5));
        EditText edit = edit();
        assertFalse(edit.isEnabled());
        assertEquals(View.VISIBLE, edit.getVisibility());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) edit.getLayoutParams();
        assertEquals(100, lp.width);
        assertEquals(40, lp.height);
        assertEquals(20, lp.topMargin);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        // While this field is still open, a second StartEditing returns false.
        assertFalse(view.StartEditing(0, 0, 1, 1, "", 0, 0, 0, 0, 0));

        // Typing reports the text with false as the third argument; FinishEditing(true) sends it
        // again with true and hides the field.
        edit.setText("abc");
        assertArrayEquals(new Object[]{42L, "abc", false}, Engine.last("LayoutEngineView.SetText").args);
        // ShowHidePassword(false) must leave the password transformation that SECURE set.
        view.ShowHidePassword(false);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);

        view.FinishEditing(true);
        assertArrayEquals(new Object[]{42L, "abc", true}, Engine.last("LayoutEngineView.SetText").args);
        assertEquals(View.GONE, edit.getVisibility());

        // a later field without a limit keeps none of the earlier one
        assertTrue(view.StartEditing(0, 0, 10, 10, "correct horse", 0, 0, 0, 0, 0));
        assertTrue(edit.isEnabled());
        assertEquals("correct horse", edit.getText().toString());
    }

    @Test
    public void editingIsRefusedWithoutTheEditField() {
        // A HealthView built outside the layout has no @id/edittext to show, so StartEditing
        // returns false.
        LayoutEngineView detached = new HealthView(activity);
        assertFalse(detached.StartEditing(0, 0, 10, 10, "", 0, 0, 0, 0, 0));
    }

    @Test
    public void touchClosesOpenEdit() {
        view().StartEditing(0, 0, 10, 10, "x", 0, 0, 0, 0, 0);
        long t = SystemClock.uptimeMillis();
        // A DOWN touch during an edit closes it as if confirmed: SetText gets true as its third
        // argument and the field is hidden.
        view().onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(true, Engine.last("LayoutEngineView.SetText").arg(2));
        assertEquals(View.GONE, edit().getVisibility());
    }

    @Test
    public void backClosesEditThenAsksEngineThenFinishes() {
        controller.resume();
        view().StartEditing(0, 0, 10, 10, "x", 0, 0, 0, 0, 0);
        // The first back press only closes the open edit; OnBack is never called and the activity
        // keeps running.
        activity.onBackPressed();
        assertNull(Engine.last("LayoutEngineActivity.OnBack"));
        assertFalse(activity.isFinishing());

        // When OnBack returns true the activity stays; when it returns false the default back
        // handling finishes it.
        Engine.answer("LayoutEngineActivity.OnBack", true);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        Engine.answer("LayoutEngineActivity.OnBack", false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeAndPauseReportActivation() {
        controller.resume();
        // OnActivated carries the activity itself as its second argument, and OnDeactivated
        // carries handle 42 first.
        assertSame(activity, Engine.last("LayoutEngineActivity.OnActivated").arg(1));
        controller.pause();
        assertEquals(42L, Engine.last("LayoutEngineActivity.OnDeactivated").arg(0));
    }

    @Test
    public void orientationIsForcedAndReappliedOnRotation() {
        ((LayoutEngineActivity) activity).setScreenOrientation(LayoutEngineActivity.ORF_PORTRAIT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // After a configuration change the orientation comes from GetUnitedOrientation, not from
        // the new configuration: the config says portrait, the engine answers landscape, and
        // landscape is requested.
        Engine.answer("LayoutEngineActivity.GetUnitedOrientation", LayoutEngineActivity.ORF_LANDSCAPE);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(config);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void fullscreenFlag() {
        ((LayoutEngineActivity) activity).setFullscreen(true);
        // setFullscreen sets FLAG_FULLSCREEN on the window attributes for true and clears it for
        // false.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ((LayoutEngineActivity) activity).setFullscreen(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void themeReportsNightMode() {
        // The night-mode configuration is built first but delivered only through
        // controller.configurationChange, so InitTheme with handle 9 still sees the current mode
        // and reports false.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        LayoutEngineActivity.InitTheme(activity, 9L);
        assertEquals(false, Engine.last("LayoutEngineActivity.OnThemeChanged").arg(1));
        controller.configurationChange(config);
        assertArrayEquals(new Object[]{9L, true}, Engine.last("LayoutEngineActivity.OnThemeChanged").args);
    }

    @Test
    public void surfaceChangesReachEngineForCurrentViewOnly() {
        // The view from before resume is checked against the one after it; a surface change from a
        // view that is no longer current must not reach the engine.
        LayoutEngineView old = view();
        controller.resume();
        LayoutEngineView current = view();
        ((ShadowLayoutEngineView) Shadow.extract(old)).getFakeSurfaceHolder().emitSurfaceChanged(1, 2, 3);
        assertNull(Engine.last("LayoutEngineView.SetScreenSurface"));

        ((ShadowLayoutEngineView) Shadow.extract(current)).getFakeSurfaceHolder().emitSurfaceChanged(1, 200, 300);
        // emitSurfaceChanged takes format, width and height: the current view's 200 by 300 lands
        // at arguments 4 and 5 of SetScreenSurface, with the view at argument 1, while
        // SetDisplayResolution gets the display's pixel width, not the surface width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, Engine.last("LayoutEngineView.SetDisplayResolution").arg(1));
        Engine.Call surface = Engine.last("LayoutEngineView.SetScreenSurface");
        assertSame(current, surface.arg(1));
        assertEquals(200, surface.arg(4));
        assertEquals(300, surface.arg(5));
    }
}
