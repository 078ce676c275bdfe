/*
 * Runs each request on the IntentService worker thread, one at a time: onHandleIntent takes the
 * item, asset folder and sound type from the intent, fetch copies the audio into a cache file,
 * addToMediaStore publishes it and returns its content URI, and RingtoneManager makes that URI the
 * default. Any I/O or runtime failure along the way ends in the ERROR action instead of
 * RINGTONE_SET. The outcome is broadcast locally and shown in a toast posted to the main thread.
 */
package net.mivorio.dev594165.app913207;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies its audio to the shared folder
 * for that kind of sound, adds it to the media store as that kind and makes it the default. It
 * tells the result by local broadcast and in a toast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev594165.app913207.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev594165.app913207.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type extra means ringtone; any type other than alarm or notification is also
        // named a ringtone in the messages.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        final String kind = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The action is set only once the outcome is known, RINGTONE_SET or ERROR; only ERROR
        // carries the message as an extra.
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        String message;
        try {
            // addToMediaStore deletes the cache copy, so no temporary file is left after either
            // outcome of that call.
            final Uri uri = addToMediaStore(fetch(item, folder), item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(RINGTONE_SET);
            message = getString(R.string.sound_set, item.title, kind);
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Unable to set " + item.uri, e);
            message = getString(R.string.unable_to_set_sound, item.title, kind);
            result.setAction(ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String toast = message;
        // The worker thread has no looper for a toast, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Fetches the track's audio into a file of the app's cache. */
    private File fetch(final AudioItem item, final String folder) throws IOException {
        // The extension is taken from the last dot of the address: clips/bell.mp3 gives .mp3, and
        // an address without a dot gives none.
        final String extension = item.uri.contains(".") ? item.uri.substring(item.uri.lastIndexOf('.')) : "";
        // Each character outside letters, digits, space, dot, underscore and hyphen becomes an
        // underscore: title Rock & Roll with .mp3 gives Rock _ Roll.mp3. Two tracks with the same
        // title share this cache file.
        final File file = new File(getCacheDir(), item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + extension);
        if (item.isAsset()) {
            // With folder audio and uri bell.mp3 the asset opened is audio/bell.mp3; a null or
            // empty folder opens the uri as given.
            try (InputStream in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        } else {
            // Items that are not assets are downloaded into the same cache file; the listener
            // gives an 8192-byte buffer, answers false to every progress report and ignores the
            // total size.
            HttpDownloader.download(item.uri, file, "audio/*", Collections.singletonList("text/html"),
                    new HttpDownloader.DownloadListener() {
                        @Override
                        public int getBufferSize() {
                            return 8192;
                        }

                        @Override
                        public boolean onProgress(final long bytesTransferred) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(final long totalBytes) {
                        }
                    });
        }
        return file;
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Puts the audio in the shared folder for its kind of sound and adds it to the media store as
     * that kind: through the media store itself from Android 10 on, as a file before.
     */
    private Uri addToMediaStore(final File audio, final String title, final int type) throws IOException {
        // The shared folder is chosen like the message text: alarms, notifications, or ringtones
        // for every other type.
        final String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // Only names ending in .wav are marked as WAV; every other file is stored as MPEG audio.
        values.put(MediaStore.MediaColumns.MIME_TYPE, audio.getName().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final Uri uri;
        // From Android 10 the row is inserted with a relative path and the audio is then written
        // through the returned URI; older versions move the file first and register its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, audio.getName());
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // When the insert returns null nothing is copied and the null check further down
            // throws.
            if (uri != null) {
                try (InputStream in = new FileInputStream(audio); OutputStream out = getContentResolver().openOutputStream(uri)) {
                    copy(in, out);
                }
            }
        } else {
            final File folder = Environment.getExternalStoragePublicDirectory(directory);
            final File file = new File(folder, audio.getName());
            // Either a missing folder that cannot be created or a failed move aborts before
            // anything is inserted.
            if ((!folder.isDirectory() && !folder.mkdirs()) || !audio.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        // After a successful move the cache file no longer exists, so this delete only removes the
        // copy left in the Android 10 branch or after a failed insert.
        audio.delete();
        // A refused insert becomes an IOException, which onHandleIntent reports as ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + title);
        }
        return uri;
    }
}
