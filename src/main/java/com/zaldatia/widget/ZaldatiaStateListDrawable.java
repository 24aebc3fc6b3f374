/*
 * Builds state-list drawables from bitmaps, tiling each bitmap in both directions so that it fills
 * whatever bounds it is given. Each constructor adds its state-specific drawable first and the
 * default empty-state drawable last. A state list uses the first entry that matches, and an empty
 * state set matches every state, so adding the default first would hide the other state.
 */
package com.zaldatia.widget;

import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class ZaldatiaStateListDrawable extends StateListDrawable {

	public ZaldatiaStateListDrawable(final Bitmap butttonBitmap, final Drawable selectedDrawable) {
		// The selected-state drawable is used as given, without tiling.
		addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
		addState(new int[] { /*empty set*/ }, prepareNormalState(butttonBitmap));
	}

	public ZaldatiaStateListDrawable(final Bitmap butttonBitmap, final Bitmap pressedBitmap) {
		addState(new int[] { android.R.attr.state_pressed }, prepareSelectedState(pressedBitmap));
		addState(new int[] { /*empty set*/ }, prepareNormalState(butttonBitmap));
	}

	public ZaldatiaStateListDrawable(final Bitmap butttonBitmap) {

		addState(new int[] { /*empty set*/ }, prepareNormalState(butttonBitmap));

	}

	private BitmapDrawable prepareNormalState(final Bitmap butttonBitmap) {
		return prepareState(butttonBitmap);
	}

	private BitmapDrawable prepareSelectedState(final Bitmap pressedBitmap) {
		return prepareState(pressedBitmap);
	}

	/**
	 * Mutating first keeps the tile mode on this drawable only, and REPEAT on both axes repeats
	 * the bitmap instead of stretching it.
	 */
	private BitmapDrawable prepareState(final Bitmap pressedBitmap) {
		final BitmapDrawable drawable = new BitmapDrawable(pressedBitmap);
		drawable.mutate();
		drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		return drawable;

	}

}
