package com.zaldatia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * The section header (A, B, ...) on top of a contact row: it does not take the pressed state of
 * the row it sits in, so only the contact part of the row is highlighted.
 */
public class DontPressWithHeader extends TextView {

	public DontPressWithHeader(Context context, AttributeSet attrs) {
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
