package net.mivorio.dev594165.app913207;

final class Audio481696ItemInfoCallback implements ItemInfoCallback {
	final Audio481696 audio;
	final AudioItem item;
	Audio481696ItemInfoCallback(final Audio481696 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemInfo(ItemInfo itemInfoArg) {
		this.audio.removeDialog(3);
		this.audio.clearInfoRequest();
		this.audio.infoTitle = this.item.title;
		// A null info result still shows the dialog, with artist, album and genre blank.
		if (itemInfoArg != null) {
			this.audio.infoArtist = itemInfoArg.artist;
			this.audio.infoAlbum = itemInfoArg.album;
			this.audio.infoGenre = itemInfoArg.genre;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		// Comment is always blank, and the description always comes from the item.
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.applyInfo();
		this.audio.infoRequested = true;
		this.audio.prepareInfoDialog();
		this.audio.showDialog(2);
	}
}
