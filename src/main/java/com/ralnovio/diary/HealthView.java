/*
 * Subclasses LayoutEngineView, passing R.id.edittext to the base constructor.
 */
package com.ralnovio.diary;

import android.content.Context;

import com.norvolin.layoutengine.LayoutEngineView;

public class HealthView extends LayoutEngineView {
    public HealthView (Context context) {
        super(context, R.id.edittext);
    }
}
