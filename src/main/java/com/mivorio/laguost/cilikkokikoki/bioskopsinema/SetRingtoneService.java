/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * folder and ringtone type from the intent. copyToSharedStorage then writes the track's bytes into
 * the public Alarms, Notifications or Ringtones directory, and the file's Uri becomes the system
 * default for that type. The bytes come over HTTP for remote items and from the app's assets under
 * the given folder otherwise. Each request ends with a single local broadcast that carries the
 * type.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification sound or
 * alarm sound (RingtoneManager types 1, 2 and 4). Reports RINGTONE_SET or ERROR locally.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixing extras and actions with the class name keeps them from clashing with other
     * components' names.
     */
    private static final String PREFIX = "com.mivorio.laguost.cilikkokikoki.bioskopsinema.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a null item, a stream track or an IOException all report failure;
        // only a finished copy and a set Uri switch it to RINGTONE_SET.
        String action = BROADCAST_ERROR;
        try {
            if (item != null && !item.trackType.isStream()) {
                File file = copyToSharedStorage(item, folder, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The type travels with the broadcast so the receiver knows which sound the request was
        // about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(EXTRA_RINGTONE_TYPE, type));
    }

    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM (4) goes to Alarms and TYPE_NOTIFICATION (2) to Notifications; any other
        // value, TYPE_RINGTONE (1) included, goes to Ringtones.
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // mkdirs is tried only when the directory is missing, and its failure ends the request
        // with an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Can't make " + directory);
        }
        File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        HttpURLConnection connection = null;
        InputStream in;
        if (item.isRemote()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Integer division by 100 accepts any 2xx code: 204 / 100 = 2 passes, 301 / 100 = 3 is
            // refused.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        } else {
            in = getAssets().open(item.assetPath(folder));
        }
        // The output is opened only once the input is ready, so a refused HTTP response leaves no
        // empty file behind.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // Closing in finally frees both streams and the connection even when a write fails.
            out.close();
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
