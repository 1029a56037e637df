/*
 * Gives the screens ad calls that do nothing: loadContentAd leaves the passed container untouched
 * and refresh has no effect, so both can be called at any point without setup.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network: this build shows no ads. The screens call it where an ad is
 * loaded into their content ad container or refreshed; the container stays empty.
 */
public final class AdHelper {
	private AdHelper() {
	}

	public static void loadContentAd(Activity activity, ViewGroup container) {
	}

	public static void refresh() {
	}
}
