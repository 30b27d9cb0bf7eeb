/*
 * Base activity that forwards lifecycle, back, menu and configuration events to a native object
 * identified by m_nNativePtr, and hosts one LayoutEngineView inside a FrameLayout container.
 * Resume and pause become OnActivated and OnDeactivated, and pause first closes any open text
 * edit. Back goes to the view, then to native code, and finishes the activity only if neither
 * consumes it. A configuration change re-enforces the orientation that native code wants and
 * reports dark mode through a static pointer set by InitTheme.
 */
package com.norvolin.layoutengine;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.dalnozo.logger.Logger;

public abstract class LayoutEngineActivity extends FragmentActivity {

	/**
	 * Copied into the view when setView runs, so it must be set before that call; later changes do
	 * not reach the current view.
	 */
	protected long m_nNativePtr = 0;
	protected LayoutEngineView m_view = null;
	/**
	 * Static and shared by every instance; while it is 0, theme changes are not reported.
	 */
	private static long m_nThemeNativePtr;

	// screen orientation flags
	static final int ORF_ANY = 0, ORF_PORTRAIT = 1, ORF_LANDSCAPE = 2;

	// events for callback
	protected void onActivated() {
		OnActivated(m_nNativePtr, this);
	}
	protected void onDeactivated() {
		OnDeactivated(m_nNativePtr);
	}
	protected boolean onBack() {
		return OnBack(m_nNativePtr);
	}
	protected boolean onMenu() {
		return OnMenu(m_nNativePtr);
	}
	protected int getUnitedOrientation() {
		return GetUnitedOrientation();
	}
	protected boolean isPauseTimersOnDeactivate() {
		return true;
	}

	// native interface
	private static native void OnActivated(long nNativePtr, Object activity);
	private static native void OnDeactivated(long nNativePtr);
	private static native boolean OnBack(long nNativePtr);
	private static native boolean OnMenu(long nNativePtr);
	private static native int GetUnitedOrientation();
	private static native void OnThemeChanged(long nNativePtr, boolean bIsDark);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.str("Activity.onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		Logger.str("Activity.onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		Logger.str("Activity.onResume, elapsedRealtime = " + SystemClock.elapsedRealtime());
		super.onResume();

		onActivated();
	}

	@Override
	protected void onPause() {
		Logger.str("Activity.onPause, elapsedRealtime = " + SystemClock.elapsedRealtime());
		super.onPause();

		if (m_view != null) {
			// Closing the edit first means native code gets the final text before the deactivation
			// notice.
			m_view.FinishEditing(false);
		}

		onDeactivated();
	}

	public static void InitTheme(Context ctx, long nNativePtr) {
		m_nThemeNativePtr = nNativePtr;

		if (ctx != null) {
			CallbackTheme(ctx.getResources().getConfiguration());
		}
	}

	private static void CallbackTheme(Configuration config) {
		if (m_nThemeNativePtr == 0 || config == null) {
			return;
		}
		// UI_MODE_NIGHT_YES reports dark; NIGHT_NO or UNDEFINED report light.
		int nUIMode = config.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		OnThemeChanged(m_nThemeNativePtr, nUIMode == Configuration.UI_MODE_NIGHT_YES);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// re-apply the wanted orientation if the device was rotated away from it
		int nWantedOrientation = getUnitedOrientation();
		// For example, wanting ORF_LANDSCAPE while the device turned portrait requests landscape
		// again; ORF_ANY re-requests an unspecified orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && nWantedOrientation != ORF_PORTRAIT) {
			setScreenOrientation(nWantedOrientation);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && nWantedOrientation != ORF_LANDSCAPE) {
			setScreenOrientation(nWantedOrientation);
		}

		CallbackTheme(newConfig);
	}

	@Override
	public void onBackPressed() {
		// Short-circuits, so native code is asked only when the view did not consume the press.
		if ((m_view != null && m_view.onBack()) || onBack()) {
			return; // back button handled by the view or native code
		}

		Intent returnIntent = new Intent();
		((this.getParent() == null) ? this : this.getParent()).setResult(RESULT_OK, returnIntent);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		onMenu();
		// Returning false shows no options menu; the menu key only notifies native code.
		return false;
	}

	protected void setView(int nContainerResID, LayoutEngineView newView) {
		FrameLayout container = findViewById(nContainerResID);
		if (container == null) {
			return;
		}

		if (m_view != null) {
			container.removeView(m_view);
		}
		m_view = newView;
		// Index 0 puts the surface below the container's other children, such as the edit overlay.
		container.addView(m_view, 0);

		if (m_view != null) {
			m_view.setNativeCallback(m_nNativePtr);
		}
	}

	void setFullscreen(boolean bFullscreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (bFullscreen) {
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}
		getWindow().setAttributes(attrs);
	}

	void setScreenOrientation(int nForceOrientationFlags) {
		Logger.str("setScreenOrientation(" + nForceOrientationFlags + ")");

		// force screen orientation
		switch (nForceOrientationFlags) {
		case ORF_ANY:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		case ORF_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case ORF_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	public void exit() {
		finish();
	}
}
