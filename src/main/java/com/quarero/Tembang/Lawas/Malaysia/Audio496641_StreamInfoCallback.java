/*
 * Receives the outcome of a remote track info request for one AudioItem. On success the item and
 * StreamInfo go to showTrackInfoDialog. On failure nothing is shown, and at most lastHtml is
 * updated.
 */
package com.quarero.Tembang.Lawas.Malaysia;

/**
 * Callback for one item's remote track info. It forwards results to the outer activity.
 */
final class Audio496641_StreamInfoCallback implements RemoteTrackInfoTask.ExpansionCallback {
	final Audio496641 outer;
	final AudioItem item;

	Audio496641_StreamInfoCallback(Audio496641 audio496641, AudioItem audioItem) {
		outer = audio496641;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamInfo trackInfo) {
		outer.showTrackInfoDialog(item, trackInfo);
	}

	@Override
	public final void onError(String uri, int errorCode) {
		//only these two error codes keep the uri
		if (errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE
				|| errorCode == RemoteTrackInfoTask.ERROR_HTTP_STATUS) {
			// Other error codes leave lastHtml unchanged.
			outer.lastHtml = uri;
		}
	}
}
