package net.mivorio.dev594165.app913207;

final class Audio481696ResultListener implements ResultLoader.ResultListener {
	final Audio481679 audio;
	final AudioItem item;

	Audio481696ResultListener(final Audio481679 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String result, int errorCode) {
		// Only error codes -3 and -1 store the message. Any other code leaves lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = result;
		}
	}

	@Override
	public final void onResult(LoadResult result) {
		this.audio.showTrackInfoDialog(this.item, result);
	}
}
