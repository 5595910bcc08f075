/*
 * Handles each intent on the IntentService worker thread. It reads the item, asset folder and
 * sound type from extras and inserts a MediaStore row in that type's directory. It then streams
 * the track into the row through copy and makes the row the default sound. Every path ends in
 * exactly one local broadcast: RINGTONE_SET with the item and type, or ERROR with the message.
 */
package turtle.oldies.onlinemusic.in;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the asset or the
 * downloaded file to shared storage, adds it to MediaStore and sets it through RingtoneManager.
 * Sends RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "turtle.oldies.onlinemusic.in.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Live streams have no file to copy, so they fail the same way as a missing item and
            // end in ERROR.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("no file to set");
            }
            // Any type other than notification or alarm, TYPE_RINGTONE or an unknown value alike,
            // goes to the ringtones directory.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URI's last segment, e.g. "sounds/song.mp3" gives "song.mp3"; it
            // names both the MediaStore entry and, before Android 10, the file itself.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // From Android 10, MediaStore places the file from RELATIVE_PATH; earlier versions
            // take a full path in DATA, so the directory is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Exactly one of these flags is true for the three known types, matching the directory
            // chosen above.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // The row exists before any bytes are written, which is why a failed copy below must
            // delete it.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try {
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } catch (IOException | RuntimeException e) {
                // No broken sound is left behind.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Runs only after the copy succeeded, so the default never points at a partly written
            // file.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "AUDIO_ITEM", item)
                    .putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null" rather than a null extra.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both result intents carry CATEGORY_DEFAULT, so a receiver's filter must list that
        // category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into shared storage: an asset from the app, a file downloaded from its URL.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        // The caller hands over the output stream, so this method closes it even when opening the
        // input throws.
        try {
            // An asset is looked up under the folder when one is given, e.g. folder "music" and
            // uri "a.mp3" open "music/a.mp3"; a null or empty folder opens the uri as is.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
    }
}
