/*
 * Copies a chosen track into shared storage and makes it the system default sound of the requested
 * kind, one request at a time on the IntentService worker thread. onHandleIntent reads the extras
 * and calls openTrack to get a stream from the right source. It then calls copyToSharedStorage,
 * which finds or creates the media store entry and writes the bytes into it. The returned content
 * uri becomes the default, and one local broadcast reports the outcome.
 */
package com.mivorio.dev137436.app249763;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager type).
 * The track is copied into the shared Ringtones, Notifications or Alarms folder through the media
 * store, from the assets (named relative to AUDIO_FOLDER), from the audio cache for a downloaded
 * track, or from its own file. The answer is a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app249763.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR_MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app249763.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app249763.SetRingtoneService.ERROR";

    /**
     * The name passed up to IntentService names its worker thread.
     */
    public SetRingtoneService() {
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The reply starts as an error and is switched to RINGTONE_SET only after the default has
        // been set, so an IOException at any step leaves it as an error carrying the exception's
        // message.
        Intent result = new Intent(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type is echoed in both outcomes so a receiver knows which sound the reply is about.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        try {
            InputStream in = openTrack(item, folder);
            try {
                Uri ringtoneUri = copyToSharedStorage(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
                result.setAction(BROADCAST_RINGTONE_SET);
                result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
            } finally {
                // The input stream is closed whether or not the copy succeeded.
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "sounds" and uri "bell.ogg" the asset opened is "sounds/bell.ogg"; a
            // null or empty folder opens uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A downloadable item is read from its audio cache path; any other non-asset item's uri is
        // taken as a local file path.
        File source = new File(item.isDownloadable() ? AudioCacheMap.createPath(item.uri) : item.uri);
        if (!source.exists()) {
            // The localized message becomes the ERROR_MESSAGE extra of the reply.
            throw new FileNotFoundException(getString(R.string.error_track_file_not_found));
        }
        return new FileInputStream(source);
    }

    /**
     * A copy of the same name set before is written over and keeps its media store entry. Before
     * Android 10 the file is written into the public folder by path.
     */
    private Uri copyToSharedStorage(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than notification or alarm, the ringtone type included, goes to the
        // Ringtones folder.
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        // Only the last path segment is kept, so "sounds/bell.ogg" is stored as "bell.ogg"; this
        // name is what an earlier copy is matched by.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type is guessed from the file extension, with audio/mpeg when the extension is
        // unknown.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Exactly one of the three role flags is true, so an entry that is reused for another role
        // gets its flags reset.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        String selection;
        String[] selectionArgs;
        File file = null;
        // From Android 10 on, entries are matched by display name plus relative path, and the
        // media store creates the file itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            selectionArgs = new String[]{name, directory + "/"};
        } else {
            // Before Android 10 the file is addressed by its absolute path, stored in the DATA
            // column; the folder is created if it is missing, and the result of mkdirs is ignored.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri ringtoneUri = null;
        // Only the id of the first matching row is used.
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ringtoneUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            cursor.close();
        }
        if (ringtoneUri != null) {
            resolver.update(ringtoneUri, values, null, null);
        } else {
            ringtoneUri = resolver.insert(contentUri, values);
        }
        // insert can return null, and that case is reported with the file name as the message.
        if (ringtoneUri == null) {
            throw new IOException(name);
        }

        // Mode "wt" truncates, so a shorter track written over a longer earlier copy leaves no
        // stale bytes at the end; FileOutputStream truncates as well.
        OutputStream out = file != null ? new FileOutputStream(file) : resolver.openOutputStream(ringtoneUri, "wt");
        try {
            byte[] buffer = new byte[16384];
            int count;
            // Copies in 16 KiB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
        return ringtoneUri;
    }
}
