package com.app.slh.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.fileExplorer.DbxFile;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.fileExplorer.DropboxFileDownloader;

import java.util.ArrayList;

/**
 * Refreshes the local copies of the songs' Dropbox audio files and documents. DropboxFileDownloader
 * fetches each file whose Dropbox revision differs from the stored one (or whose local copy is
 * missing), showing its progress dialog over the calling activity. The service runs for as long as
 * the download does, so isMyServiceRunning tells that an update is under way.
 */
public class DropboxUpdateService extends Service {

    public static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DropboxUpdateService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must be called on the main thread with an activity (the progress dialog needs its window).
     * Throws IllegalStateException when no Dropbox client can be made.
     */
    public static void syncDropbox(final Context context) {
        DropboxClientFactory.init(MyApplication.getAccessToken(context));

        final Context appContext = context.getApplicationContext();
        final Intent service = new Intent(appContext, DropboxUpdateService.class);
        appContext.startService(service);

        DropboxFileDownloader downloader = new DropboxFileDownloader(context,
                DropboxClientFactory.getClient(), getDropboxFiles(appContext));
        downloader.delegate = new DropboxFileDownloader.IDropboxDownloader() {
            @Override
            public void onFinishDownloading(Boolean success, String message) {
                appContext.stopService(service);
                appContext.getContentResolver().notifyChange(SongProvider.CONTENT_URI, null);
                Toast.makeText(appContext, appContext.getString(R.string.dropbox_files_updated), Toast.LENGTH_LONG).show();
            }
        };
        downloader.execute();
    }

    /**
     * The Dropbox audio files and documents of all songs that are not deleted.
     */
    static ArrayList<DbxFile> getDropboxFiles(Context context) {
        ArrayList<DbxFile> files = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Uri.parse(SongProvider.CONTENT_URI + "/"),
                new String[]{SongDBAdapter.KEY_SONG_ID, SongDBAdapter.AUDIO_LOCATION, SongDBAdapter.DBX_AUDIO_REV,
                        SongDBAdapter.DOCUMENT_LOCATION, SongDBAdapter.DBX_DOCUMENT_REV},
                "(" + SongDBAdapter.DELETED + " != 1 or " + SongDBAdapter.DELETED + " IS NULL) and ("
                        + SongDBAdapter.AUDIO_LOCATION + " like ? or " + SongDBAdapter.DOCUMENT_LOCATION + " like ?)",
                new String[]{"%[DROPBOX%", "%[DROPBOX%"}, null);
        if (cursor == null) {
            return files;
        }
        while (cursor.moveToNext()) {
            long songId = cursor.getLong(0);
            addDropboxFile(files, cursor.getString(1), cursor.getString(2), songId, DbxFile.AUDIO_FILE);
            addDropboxFile(files, cursor.getString(3), cursor.getString(4), songId, DbxFile.DOCUMENT_FILE);
        }
        cursor.close();
        return files;
    }

    private static void addDropboxFile(ArrayList<DbxFile> files, String location, String revision, long songId, long fileType) {
        if (location != null && location.contains("[DROPBOX")) {
            files.add(new DbxFile(location, revision == null ? "" : revision, songId, fileType));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
