package com.zaldatia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zaldatia.widget.ZaldatiaStateListDrawable;

/**
 * Backgrounds of the app's own look, built in code from plain colours: screen bodies, header
 * bars, buttons, tabs and the dashboard's pressable areas. Each call returns a new drawable, since
 * a drawable keeps the state of the one view that shows it.
 */
public class Resource {

	/** Type codes of setComponentBackground. */
	private static final int TYPE_BODY = 1;
	private static final int TYPE_HEADER = 2;
	private static final int TYPE_BUTTON = 6;

	private static final int COLOR_BODY = 0xFFF2F2F2;
	private static final int COLOR_HEADER = 0xFF2B2B2B;
	private static final int COLOR_BUTTON = 0xFFFFFFFF;
	private static final int COLOR_PRESSED = 0xFFB5DC8E;
	private static final int COLOR_TAB = 0xFF333333;
	private static final int COLOR_TAB_SELECTED = 0xFF5FA52D;
	private static final int COLOR_USER_INFO = 0xFFFFFFFF;
	private static final int COLOR_BALANCE = 0xFFE8E8E8;

	/**
	 * Sets the background of view by type: 1 a screen body, 2 a header bar, 6 a button or option
	 * row that shows when it is pressed. Other types leave the background as it is.
	 */
	public static void setComponentBackground(Context context, View view, int type) {
		switch (type) {
		case TYPE_BODY:
			view.setBackgroundDrawable(new ZaldatiaStateListDrawable(colorBitmap(COLOR_BODY)));
			break;
		case TYPE_HEADER:
			view.setBackgroundDrawable(new ZaldatiaStateListDrawable(colorBitmap(COLOR_HEADER)));
			break;
		case TYPE_BUTTON:
			view.setBackgroundDrawable(new ZaldatiaStateListDrawable(colorBitmap(COLOR_BUTTON),
					colorBitmap(COLOR_PRESSED)));
			break;
		default:
			break;
		}
	}

	/** A new tab background for each tab, marked when its tab is selected. */
	public static Drawable getTabSelectorDrawable(Context context) {
		return new ZaldatiaStateListDrawable(colorBitmap(COLOR_TAB), new ColorDrawable(COLOR_TAB_SELECTED));
	}

	/** The dashboard's user info area, marked while pressed. */
	public static Drawable getUserInfoSelectorDrawable(Context context) {
		return new ZaldatiaStateListDrawable(colorBitmap(COLOR_USER_INFO), colorBitmap(COLOR_PRESSED));
	}

	/** The dashboard's balance button, marked while pressed. */
	public static Drawable getBalanceSelectorDrawable(Context context) {
		return new ZaldatiaStateListDrawable(colorBitmap(COLOR_BALANCE), colorBitmap(COLOR_PRESSED));
	}

	/** One pixel of the colour; ZaldatiaStateListDrawable tiles it over the whole view. */
	private static Bitmap colorBitmap(int color) {
		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
