/*
 * SurfaceView that forwards its drawing surface and touch events to a native object, and drives
 * one EditText overlay for text entry placed where native code asks. Every construction bumps a
 * static counter, and only the newest view passes surface events on, so callbacks from a replaced
 * view are ignored. StartEditing shows and configures the overlay. While the user types, each
 * change goes to SetText with bFinished false, and FinishEditing sends the final text with true,
 * then hides the keyboard and the overlay. The editing flag is static, so only one edit session
 * can be open across all views.
 */
package com.norvolin.layoutengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class LayoutEngineView extends SurfaceView {

	/**
	 * Compared with each view's m_nViewID to tell which view is the newest.
	 */
	private static int m_nGlobalViewID = 0;
	private final int m_nViewID;

	// mouse input definitions
	static final int MEVT_DOWN = 0;
	static final int MEVT_UP = 1;
	static final int MEVT_MOVE = 2;

	// edit control flags
	static final int ECO_SECURE = 1;
	static final int ECO_READONLY = 2;
	static final int ECO_NUMBER = 4;
	static final int ECO_DECIMAL = 8;
	static final int ECO_SIGNED = 16;
	static final int ECO_EMAIL = 32;
	static final int ECO_PERSON_NAME = 64;
	static final int ECO_MULTILINE = 128;
	static final int ECO_BOLD = 256;

	// alignment flags
	static final int CAF_CX = 0x40;
	static final int CAF_CY = 0x80;
	static final int CAF_HIX = 0x04;
	static final int CAF_HIY = 0x08;
	static final int CAF_LOX = 0x01;
	static final int CAF_LOY = 0x02;

	private long m_nNativePtr = 0;
	private EditText m_editView;
	/**
	 * Static, so a session open in one view makes StartEditing fail in every other view.
	 */
	private static boolean m_bEditing = false;
	/**
	 * Looked up in the root view on the first StartEditing call.
	 */
	private final int m_nEditResID;

	/**
	 * native interface
	 */
	private static native void Mouse(long nNativePtr, int nEventType, int nX, int nY);
	private static native void SetDisplayResolution(long nNativePtr, int nBestWidth, int nBestHeight);
	private static native void SetScreenSurface(long nNativePtr, View view, Surface surface, int nFormat, int nWidth, int nHeight);
	private static native void SetText(long nNativePtr, String sz, boolean bFinished);

	class EditTextActionListener implements TextView.OnEditorActionListener {

		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Returning false keeps the platform's own handling of the action as well.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				FinishEditing(false);
			}
			return false;
		}
	}

	class EditTextChangeListener implements TextWatcher {

		public void afterTextChanged(Editable s) {
			// setText in StartEditing also fires this, so native code gets the preset text as an
			// unfinished update.
			setText(s.toString(), false);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}

	protected void setDisplayResolution(int nWidth, int nHeight) {
		SetDisplayResolution(m_nNativePtr, nWidth, nHeight);
	}
	protected void mouse(int nEventType, int nX, int nY) {
		Mouse(m_nNativePtr, nEventType, nX, nY);
	}
	protected void setText(String sz, boolean bFinished) {
		SetText(m_nNativePtr, sz, bFinished);
	}

	/**
	 * LayoutEngine surface view implementation
	 */
	public LayoutEngineView(Context context, int nEditResID) {
		super(context);

		m_nEditResID = nEditResID;
		// Pre-increment, so the first view gets 1 and becomes the current one.
		m_nViewID = ++m_nGlobalViewID;

		setBackgroundColor(Color.TRANSPARENT);
		getHolder().setFormat(PixelFormat.RGBA_8888);
	    getHolder().addCallback(new SurfaceHolder.Callback() {

	    	public void surfaceChanged(SurfaceHolder holder, int nFormat, int w, int h) {
	    		if (m_nViewID == m_nGlobalViewID) // only process if it's current view
	    		{
	    			// The full display size in pixels goes in as the best resolution, separately
	    			// from the surface's own w and h.
	    			setDisplayResolution(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
					SetScreenSurface(m_nNativePtr, LayoutEngineView.this, holder.getSurface(), nFormat, w, h);
				}
		    }

			public void surfaceCreated(SurfaceHolder holder) {}

			public void surfaceDestroyed(SurfaceHolder holder) {
				if (m_nViewID == m_nGlobalViewID) // only process if it's current view
				{
					// A null surface with zero sizes tells native code the surface is gone.
					SetScreenSurface(m_nNativePtr, LayoutEngineView.this, null, 0, 0, 0);
				}
		    }
		});
	}

	public void setNativeCallback(long nNativePtr) {
		m_nNativePtr = nNativePtr;
	}

	/**
	 * Returns false when a session is already open or the edit view cannot be found in the root
	 * view; the listeners are attached only once, at that first lookup.
	 */
	boolean StartEditing(int nX, int nY, int nWidth, int nHeight, final String strText, int dwTextColor, int dwTextHeight, int dwEditExtraOptions, int dwEditAlignOptions, int nMaxLength) {
		if (m_bEditing) {
			return false;
		}

		if (m_editView == null) {
			m_editView = getRootView().findViewById(m_nEditResID);
			if (m_editView == null) {
				return false;
			}

			m_editView.addTextChangedListener(new EditTextChangeListener());
			m_editView.setOnEditorActionListener(new EditTextActionListener());
		}

		m_bEditing = true;

		// alignment & formatting options
		final EditText editView = m_editView;

		int nGravity = Gravity.NO_GRAVITY;

		// horizontal
		if ((dwEditAlignOptions & CAF_LOX) != 0) {
			nGravity |= Gravity.START;
		} else if ((dwEditAlignOptions & CAF_HIX) != 0) {
			nGravity |= Gravity.END;
		} else if ((dwEditAlignOptions & CAF_CX) != 0) {
			nGravity |= Gravity.CENTER_HORIZONTAL;
		}

		// vertical
		if ((dwEditAlignOptions & CAF_LOY) != 0) {
			nGravity |= Gravity.TOP;
		} else if ((dwEditAlignOptions & CAF_HIY) != 0) {
			nGravity |= Gravity.BOTTOM;
		} else if ((dwEditAlignOptions & CAF_CY) != 0) {
			nGravity |= Gravity.CENTER_VERTICAL;
		}

		editView.setGravity(nGravity);

		// nWidth and nHeight are right and bottom edges: nX 10 and nWidth 110 give width 100 with
		// left margin 10.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(nWidth - nX, nHeight - nY);
		lp.leftMargin = nX;
		lp.topMargin = nY;
		editView.setLayoutParams(lp);
		editView.requestLayout();

		// set text; an earlier session's length filter is dropped first so it cannot cut the text
		editView.setFilters(new InputFilter[0]);
		editView.setText(strText);

		// check for multi-line
		boolean bMultiline = (dwEditExtraOptions & ECO_MULTILINE) != 0;
		editView.setSingleLine(!bMultiline);

		// set colors
		editView.setTextColor(dwTextColor);

		Typeface font = Typeface.defaultFromStyle((dwEditExtraOptions & ECO_BOLD) != 0 ? Typeface.BOLD : Typeface.NORMAL);
		editView.setTypeface(font);

		// text size
		if (dwTextHeight > 0) {
			// Sizes are in pixels; 0 or less keeps the current size.
			editView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dwTextHeight);
		}

		// a read-only field shows its text but takes no input
		editView.setEnabled((dwEditExtraOptions & ECO_READONLY) == 0);

		// make sure visible and get focus
		editView.setVisibility(View.VISIBLE);
		// Puts the caret after the preset text.
		editView.setSelection(strText.length());
		editView.requestFocus();

		// set keyboard type
		int nInputType = InputType.TYPE_CLASS_TEXT; // default
		// Any numeric flag selects the number class; for example ECO_SIGNED | ECO_DECIMAL gives
		// number class with both signed and decimal flags.
		if ((dwEditExtraOptions & (ECO_NUMBER | ECO_DECIMAL | ECO_SIGNED)) != 0) {
			nInputType = InputType.TYPE_CLASS_NUMBER;
		}
		if ((dwEditExtraOptions & ECO_PERSON_NAME) != 0) {
			nInputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}

		if ((dwEditExtraOptions & ECO_SIGNED) != 0) {
			nInputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
		}

		if ((dwEditExtraOptions & ECO_DECIMAL) != 0) {
			nInputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}

		if ((dwEditExtraOptions & ECO_SECURE) != 0) {
			nInputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		}

		if ((dwEditExtraOptions & ECO_EMAIL) != 0) {
			nInputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		}

		if (bMultiline) {
			// multi-line input needs this flag in addition to setSingleLine(false)
			nInputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editView.setInputType(nInputType);

		// maximum text length
		if (nMaxLength > 0) {
			editView.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(nMaxLength)
		    });
		} else {
			editView.setFilters(new InputFilter[0]);
		}

		// show keyboard
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editView, 0);
		}

		return true;
	}

	/**
	 * Acts only while a session is open. It is reached from the Done key, from back, from a touch
	 * down and from the activity's pause.
	 */
	void FinishEditing(boolean bAccept) {
		if (m_editView != null && m_bEditing) {
			setText(m_editView.getText() != null ? m_editView.getText().toString() : "", true);

			// hide keyboard
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(m_editView.getWindowToken(), 0);
			}

			m_editView.setVisibility(View.GONE);

			m_bEditing = false;
		}
	}

	void ShowHidePassword(boolean bShow) {
		if (m_editView != null) {
			// true shows the characters and false masks them.
			m_editView.setTransformationMethod(bShow ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		}
	}

	boolean onBack() {
		if (!m_bEditing) {
			// Returns true, consuming back, only while an edit session is open.
			return false; // not eaten back button, nothing to do here
		}

		// just abort edit control with back
		FinishEditing(false);
		return true;
	}

	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (m_editView != null) {
					// FinishEditing does nothing when no session is open, so this only closes an
					// edit before the press goes on.
					FinishEditing(false); // close edit view with "cancel"
				}
				mouse(MEVT_DOWN, (int)e.getX(), (int)e.getY());
				return true;
			case MotionEvent.ACTION_UP:
				mouse(MEVT_UP, (int)e.getX(), (int)e.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				mouse(MEVT_MOVE, (int)e.getX(), (int)e.getY());
				return true;
		}

		// Other actions, such as cancel, get the default handling.
		return super.onTouchEvent(e);
	}
}
