package net.mivorio.dev594165.app913207;

/**
 * Shows the info dialog using only the item's title and description. Artist, album, genre and
 * comment are left blank.
 */
final class Audio481696ShowInfoTask implements Runnable {
	final Audio481696 audio; 
	final AudioItem item; 
	Audio481696ShowInfoTask(final Audio481696 audio, final AudioItem item) { 
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearInfoRequest();
		this.audio.prepareInfoDialog();
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoGenre = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.applyInfo();
		this.audio.infoRequested = true;
		this.audio.showDialog(2);
	}
}
