/*
 * Resolves the app's display name: getThemeColor returns the application's label resource id, and
 * getAppName reads that string, or falls back to the label loaded through the package manager.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Context;

/** The app's display name, used in the share text when no track is playing. */
public final class AppNames {
	private AppNames() {
	}

	/** The resource id of the app's label (0 when the label is plain text). */
	public static int getThemeColor(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context ctx, int themeColor) {
		if (themeColor != 0 && themeColor != -1) {
			return ctx.getString(themeColor);
		}
		return String.valueOf(ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()));
	}
}
