package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Callback for one item's remote track info. It forwards results to the outer activity.
 */
final class Audio496641$16 implements RemoteTrackInfoTask.ExpansionCallback {
	final Audio496641 outer;
	final AudioItem item;

	Audio496641$16(Audio496641 audio496641, AudioItem audioItem) {
		outer = audio496641;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		outer.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String proxyScheme, int errorCode) {
		//only these two error codes keep the returned text
		if (errorCode == -3
				|| errorCode == -1) {
			// Other error codes leave lastHtml unchanged.
			outer.lastHtml = proxyScheme;
		}
	}
}
