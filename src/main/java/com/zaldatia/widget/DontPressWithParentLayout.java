package com.zaldatia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A layout inside a pressable parent that shows its own pressed state only when it is pressed
 * itself, not when the press of its parent is passed down to it.
 */
public class DontPressWithParentLayout extends LinearLayout {

	public DontPressWithParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
