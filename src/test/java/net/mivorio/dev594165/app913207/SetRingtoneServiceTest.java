/*
 * Robolectric tests that run SetRingtoneService once per case through set and then check two
 * things: which broadcast it sent, read back through broadcasts.last, and the bytes stored behind
 * the new system default for the requested sound type. Every intent extra and broadcast action is
 * named by appending a suffix to P.
 */
package net.mivorio.dev594165.app913207;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's extra keys and broadcast actions are this prefix plus a suffix, so renaming
     * the service's constants means changing these strings too.
     */
    private static final String P = "net.mivorio.dev594165.app913207.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Built as a field, so it exists before any test sends its intent, and it is given both action
     * names that the tests later query.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, P + "RINGTONE_SET", P + "ERROR");

    private void set(final AudioItem item, final int type) {
        // Building, creating and then calling handleIntent runs the service's work on the test
        // thread, so its broadcasts and settings can be checked as soon as set returns.
        Robolectric.buildIntentService(SetRingtoneService.class, new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "audio")
                .putExtra(P + "RINGTONE_TYPE", type)).create().handleIntent();
    }

    /**
     * Counts the bytes one read at a time until read returns -1; try-with-resources closes the
     * stream even when an assertion fails.
     */
    private long length(final Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            long length = 0;
            while (in.read() != -1) {
                length++;
            }
            return length;
        }
    }

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        set(new AudioItem("chime.wav", "Chime", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertNotNull(broadcasts.last(P + "RINGTONE_SET"));
        final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        // The sound behind the new ringtone default must be exactly 8044 bytes.
        assertEquals(8044, length(uri));
    }

    @Test
    public void remoteTrackBecomesTheAlarmSound() throws Exception {
        // The server is closed before the assertions, so the download has to finish inside set;
        // the checks below only read what the service stored.
        try (LoopbackServer server = new LoopbackServer()) {
            set(new AudioItem("http://localhost:8000/audio/bells.wav", "Bells", "", AudioItem.SourceType.REMOTE), RingtoneManager.TYPE_ALARM);
        }
        assertNotNull(broadcasts.last(P + "RINGTONE_SET"));
        // Choosing the alarm must leave the ringtone default unset in this fresh environment.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(12044, length(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void missingAssetEndsInError() {
        set(new AudioItem("missing.wav", "Missing", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertNull(broadcasts.last(P + "RINGTONE_SET"));
        // The message carries the item's title and the word for TYPE_NOTIFICATION, under an extra
        // key that does not use the P prefix.
        assertEquals("Unable to set Missing as the notification sound",
                broadcasts.last(P + "ERROR").getStringExtra("net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE"));
    }
}
