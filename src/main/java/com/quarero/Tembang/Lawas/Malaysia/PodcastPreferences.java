/*
 * Reads the chosen player type from the app's private shared preferences.
 */
package com.quarero.Tembang.Lawas.Malaysia;

import android.content.Context;

/** The stored playback settings. */
public final class PodcastPreferences {
	private static final String PREFS_NAME = "com.quarero.Tembang.Lawas.Malaysia.PodcastPreferences";
	private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

	private PodcastPreferences() {
	}

	public static PlayerType getPlayerType(Context context) {
		String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		// STREAM is the default when nothing is stored; a stored name that is not a PlayerType
		// constant makes valueOf throw.
		return PlayerType.valueOf(name);
	}
}
