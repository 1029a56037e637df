/*
 * Resolves theme attributes through a context; each TypedArray is recycled in finally, so it is
 * returned even when a lookup throws.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the theme, for tinting the playback controls. */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	public static int resolveColor(Context ctx, int attrResId) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {attrResId});
		try {
			// Gives 0, a fully transparent colour, when the theme lacks the attribute.
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource that a reference attribute points to, or 0 when the theme does not set it. */
	public static int resolveResourceId(Context ctx, int attrResId) {
		TypedArray a = ctx.obtainStyledAttributes(new int[] {attrResId});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	public static Context getThemedContext(Context ctx, int themeResId) {
		// Wraps ctx rather than changing it, so ctx keeps its own theme.
		return new ContextThemeWrapper(ctx, themeResId);
	}

	/** The main text colour of the themed context: the colour of the controls. */
	public static int getPrimaryColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	/** The given colour at half strength: the colour of an indicator that is off. */
	public static int getContrastColor(Context themed, int color) {
		// Keeps the RGB and sets alpha to 0x80, which is 128 of 255: 0xFF336699 gives 0x80336699.
		return (color & 0x00FFFFFF) | 0x80000000;
	}
}
