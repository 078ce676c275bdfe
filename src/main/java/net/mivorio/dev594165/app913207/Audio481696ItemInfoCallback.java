/*
 * Callback that fills the track-info fields of the Audio481679 from the item and the fetched info.
 * It then closes dialog 3 and the progress display and shows dialog 2.
 */
package net.mivorio.dev594165.app913207;

final class Audio481696ItemInfoCallback implements ItemInfoCallback {
	final Audio481679 audio;
	final AudioItem item;
	Audio481696ItemInfoCallback(final Audio481679 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo itemInfo) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null info result still shows the dialog, with artist, album and year blank.
		if (itemInfo != null) {
			this.audio.trackInfoArtist = itemInfo.artist;
			this.audio.trackInfoAlbum = itemInfo.album;
			this.audio.trackInfoYear = itemInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Item info carries no stream details, so this field is always set to empty here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.populateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.dismissTrackInfoProgress();
		this.audio.showDialog(2);
	}
}
