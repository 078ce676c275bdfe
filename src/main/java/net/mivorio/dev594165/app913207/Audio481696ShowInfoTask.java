package net.mivorio.dev594165.app913207;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, year and
 * stream details are left blank.
 */
final class Audio481696ShowInfoTask implements Runnable {
	final Audio481679 audio; 
	final AudioItem item; 
	Audio481696ShowInfoTask(final Audio481679 audio, final AudioItem item) { 
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfo();
		this.audio.dismissTrackInfoProgress();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.populateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
