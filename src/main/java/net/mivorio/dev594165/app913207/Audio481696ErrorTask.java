/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev594165.app913207;

import android.widget.Toast;

final class Audio481696ErrorTask implements Runnable {
	final Audio481679 audio; 
	Audio481696ErrorTask(final Audio481679 audio) { 
		this.audio = audio; 
	}	
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
