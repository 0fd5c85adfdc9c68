/*
 * Runs as an IntentService, handling one intent at a time on a worker thread. It copies the given
 * track into the public alarms, notifications or ringtones folder and inserts it into the
 * MediaStore, flagged as that kind of sound only. It then makes the new entry the default for the
 * type. A local broadcast reports the outcome, and a toast on the main thread tells the user.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it from the assets,
 * a file or the web into the matching public folder, adds it to the MediaStore, makes it the
 * default of that type, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev335074.app379109.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no type extra, the track is set as the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        int typeName = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
        // Stays ERROR unless every step succeeds, so any exception below leaves the error
        // broadcast and message.
        String result = ERROR;
        try {
            // A live stream has no file to copy, so it fails early like a missing uri.
            if (item == null || item.uri == null || item.type.isLiveStream()) {
                throw new IOException("no file to set");
            }
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                    ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
            // Takes the text after the last slash as the file name, e.g. "music/song.mp3" gives
            // "song.mp3"; a uri with no slash gives index -1 + 1 = 0, the whole string. An
            // existing file of that name is overwritten.
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            dir.mkdirs();
            // Resources open in order, so if the source can't be opened the output file is never
            // created; both streams are closed when the copy ends or fails.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null uri from the insert is turned into an IOException, so it ends in the same
            // error path as a failed copy.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("not added to the media store");
            }
            // A SecurityException thrown here is a RuntimeException, so it is caught and reported
            // as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The broadcast goes out whether setting the sound worked or failed; only its action
        // differs.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
        final String message = getString(result.equals(RINGTONE_SET) ? R.string.sound_set : R.string.unable_to_set_sound,
                getString(typeName));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper to be
        // shown there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The track's bytes: from the assets under the folder, a local file or the web. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under the folder when one is given, e.g. folder "tracks" and
            // uri "a.mp3" open "tracks/a.mp3"; a null or empty folder uses the uri alone.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote()) {
            return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        // Anything neither asset nor remote is read as a local file path.
        return new FileInputStream(item.uri);
    }
}
