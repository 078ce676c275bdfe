package net.mivorio.dev594165.app913207;

import android.content.DialogInterface;

final class Audio481696ResultListener implements ResultLoader.ResultListener {
	final Audio481679 audio;
	final AudioItem item;

	Audio481696ResultListener(final Audio481679 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only the neutral and positive buttons store the message. Any other code leaves
		// lastBadHtml unchanged.
		if (errorCode == DialogInterface.BUTTON_NEUTRAL || errorCode == DialogInterface.BUTTON_POSITIVE) {
			this.audio.lastBadHtml = message;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		this.audio.showTrackInfoDialog(this.item, result);
	}
}
