/*
 * Handles request intents one at a time on the IntentService worker thread. It reads the item, the
 * asset folder and the ringtone type from the extras, and copies the asset's bytes into a public
 * folder chosen by type. It then replaces any MediaStore row for that path with a new one and
 * points the system default for that type at the new row. One broadcast is sent in every case:
 * RINGTONE_SET, with its action switched to ERROR and a message added if any step throws.
 */
package app.brisanix;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an asset sound the default ringtone, notification or alarm sound: copies it from the
 * assets (AUDIO_FOLDER/item uri) to the shared Ringtones, Notifications or Alarms folder, registers
 * the copy in MediaStore with the flag of its RINGTONE_TYPE, sets it with RingtoneManager and
 * broadcasts RINGTONE_SET, or ERROR with the extra xq55.brisanix.extra.ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        AudioItem item = intent.getParcelableExtra("xq55.brisanix.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("xq55.brisanix.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra, the sound becomes the ringtone.
        int type = intent.getIntExtra("xq55.brisanix.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Built up front, so the catch only needs to change the action and add the message.
        Intent result = new Intent("xq55.brisanix.SetRingtoneService.RINGTONE_SET");

        try {

            // Example: folder "sounds" and uri "bell.ogg" give the asset path "sounds/bell.ogg".
            // Without a folder, the uri alone is the path.
            String path = (folder != null && folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri();
            // The notification and alarm types get their own folders. Any other type value goes to
            // Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // If the folder cannot be made, opening the output file below throws and the error
            // broadcast is sent.
            dir.mkdirs();
            // Only the file name is kept, so copying the same asset again overwrites the earlier
            // copy.
            File file = new File(dir, new File(path).getName());

            InputStream in = getAssets().open(path);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
                out.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            // The MIME type is guessed from the file extension and may be null for an unknown
            // extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Exactly one flag is true for each of the three known types. Any other type value
            // leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // An entry left from setting the same sound before is replaced.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Matches on the absolute path, the same DATA value that is inserted next.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + file.getAbsolutePath());

            // The new row's content URI, not the file path, becomes the default for that type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        } catch (Exception e) {

            // A missing asset, unwritable storage, a refused MediaStore insert or settings write.
            e.printStackTrace();
            result.setAction("xq55.brisanix.SetRingtoneService.ERROR");
            result.putExtra("xq55.brisanix.extra.ERROR_MESSAGE", e.toString());

        }

        // The broadcast carries the default category, so a receiving filter must list that
        // category to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);

    }
}
