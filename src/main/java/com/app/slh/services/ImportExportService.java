package com.app.slh.services;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.app.slh.MainActivity;
import com.app.slh.MyApplication;
import com.app.slh.R;
import com.app.slh.contentprovider.SongProvider;
import com.app.slh.data.ArtistDBAdapter;
import com.app.slh.data.SongDBAdapter;
import com.app.slh.data.TagDBAdapter;
import com.app.slh.fileExplorer.DropboxClientFactory;
import com.app.slh.helpers.DateConverter;
import com.app.slh.model.Artist;
import com.app.slh.model.Song;
import com.app.slh.utility.DropboxUtil;
import com.app.slh.utility.SystemUtil;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Runs one import or export per intent on a background thread. A "[DROPBOX]" prefix on the
 * directory sends the work through the Dropbox client, with files mirrored under a local root.
 */
public class ImportExportService extends IntentService {
    private static final String CHANNEL_ID = "import_export_channel";
    private static DbxClientV2 mDbxClient;
    private String mErrorMsg = "";

    private void createChannel(Context context) {
        // Creating a channel whose ID already exists does not create a second one, so calling this
        // on every run is harmless.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "ImportExportFiles";
        String description = "Final notification of Import or Export files in Setlist Helper.";
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(mChannel);
    }

    private String downloadDropboxFile(String rootPath, String fileName, String revNumber) {
        String result = "";

        try {
            // The Dropbox path doubles as a path under the local root. Root "/x/dbx" and file
            // "/songs/a.pro" give "/x/dbx/songs/a.pro".
            result = String.format("%s%s", rootPath, fileName);

            File newFile = new File(result);
            String parentPath = newFile.getParent();
            File parentDirectory = new File(parentPath);
            if (!newFile.exists()) {
                parentDirectory.mkdirs();
                newFile.createNewFile();
            }

            // Opening a FileOutputStream truncates any earlier copy, so a re-download replaces the
            // local file.
            try (OutputStream outputStream = new FileOutputStream(result)) {
                mDbxClient.files().download(fileName)
                        .download(outputStream);
            }
        } catch (DbxException | IOException ex) {
            // On failure the local path is still returned. A caller that reads it may find an
            // empty or partly written file.
            Log.e(this.getClass().toString(), String.format("Problem importing dropbox file: %s", ex.getMessage()));
        }

        return result;
    }

    /**
     * Exports all songs in the appropriate phone-visible directory.
     *
     * @param mainContext      The application / activity context
     * @param exportDirectory  The directory the files are to be exported into
     */
    public static void exportSongs(final Context mainContext, final String exportDirectory) {
        Boolean isDropbox = StringUtils.contains(exportDirectory, DropboxUtil.DROPBOX);
        String directoryPath = DropboxUtil.getDropboxPath(mainContext, exportDirectory);

        ContentResolver contentResolver = mainContext.getContentResolver();

        String[] projection = {
                "song_type",
                "name",
                "artist_id",
                "lyrics",
                "song_key",
                "tempo",
                "deleted",
                "document_location",
                "auto_scroll_speed",
                "audio_location"
        };
        Cursor songCursor = contentResolver.query(Uri.parse(SongProvider.CONTENT_URI + "/"), projection, null, null, null);

        if (songCursor != null) {
            // The count starts at 1, so the logged total is the number of songs reached plus one.
            // It is incremented before the write, so songs whose write throws are counted as well.
            int singleSongCount = 1;

            if (songCursor.moveToFirst()) {
                do {
                    try {
                        String songName = songCursor.getString(songCursor.getColumnIndex("name"));
                        int songType = songCursor.getInt(songCursor.getColumnIndex("song_type"));
                        String lyrics = songCursor.getString(songCursor.getColumnIndex("lyrics"));
                        String songKey = songCursor.getString(songCursor.getColumnIndex("song_key"));
                        String audioLocation = songCursor.getString(songCursor.getColumnIndex("audio_location"));
                        String documentLocation = songCursor.getString(songCursor.getColumnIndex("document_location"));
                        Long tempo = songCursor.getLong(songCursor.getColumnIndex("tempo"));
                        Long artistID = songCursor.getLong(songCursor.getColumnIndex("artist_id"));
                        Long deleted = songCursor.getLong(songCursor.getColumnIndex("deleted"));
                        Long autoScrollSpeed = songCursor.getLong(songCursor.getColumnIndex("auto_scroll_speed"));

                        // Skip songs of type 1 and songs that have been deleted.
                        if ((songType == 1) || (deleted == 1)) {
                            // In a do-while, continue jumps to the moveToNext() condition, so
                            // skipped songs still advance the cursor.
                            continue;
                        }

                        singleSongCount++;

                        Log.i("Import export service", String.format("Song name: %s", songName));

                        // Remove annotations from the exported lyrics file.
                        String[] arrLyrics = lyrics.split("\n");
                        StringBuilder revisedLyrics = new StringBuilder();

                        for (String singleLine : arrLyrics) {
                            String trimmedLine = singleLine.trim();
                            // Key, tempo, scroll speed, title and subtitle lines are dropped
                            // because they are regenerated below from the database columns. A
                            // leading "[" and one space are tolerated, so "[ {key:G}" is treated
                            // as a key line.
                            String checkLine = StringUtils.removeStart(trimmedLine, "[");
                            checkLine = StringUtils.removeStart(checkLine, " ");
                            if (!StringUtils.startsWithIgnoreCase(checkLine, "{key")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ key")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{tempo")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ tempo")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{scrollspeed")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ scrollspeed")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{t:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{title:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ t:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ title:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{st:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{subtitle")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ st:")
                                    && !StringUtils.startsWithIgnoreCase(checkLine, "{ subtitle")
                                    ) {
                                revisedLyrics.append(trimmedLine).append("\r\n");
                            }
                        }

                        revisedLyrics.append(String.format("\r\n{key:%s}\r\n", songKey));
                        revisedLyrics.append(String.format("\r\n{tempo:%s}\r\n", tempo));
                        if (!documentLocation.isEmpty()) {
                            revisedLyrics.append(String.format("\r\n{document:%s}\r\n", documentLocation));
                        }
                        if (!audioLocation.isEmpty()) {
                            revisedLyrics.append(String.format("\r\n{audio:%s}\r\n", audioLocation));
                        }
                        // Locale.US keeps the scroll-speed digits ASCII whatever the device locale
                        // is.
                        revisedLyrics.append(String.format(Locale.US, "\r\n{scrollspeed:%d}\r\n", autoScrollSpeed));

                        String artistName = "";
                        Artist artist = ArtistDBAdapter.getArtistByID(contentResolver, artistID);
                        if (artist != null) {
                            artistName = artist.getName();
                        }

                        // Example header for a song "Hello" by an unknown artist:
                        // "{t:Hello}\r\n{st:}\r\n\r\n" followed by the lyrics and directives.
                        lyrics = String.format("{t:%s}\r\n{st:%s}\r\n\r\n%s", songName, artistName, revisedLyrics.toString());

                        writeLyricsToFile(exportDirectory, isDropbox, directoryPath, songName, lyrics);

                    } catch (Exception ex) {
                        // A song that fails to export is skipped.
                    }

                } while (songCursor.moveToNext());
            }

            songCursor.close();

            Log.i("Import export service", String.format("Song count: %s", singleSongCount));

        }
    }

    /**
     * Imports all of the document files found in the passed in file array list.
     *
     * @param mainContext  The main context
     * @param importedDocumentList  The full list of files found during the search
     * @param tags     The tag list to apply to the imported files
     */
    private void importDocuments(final Context mainContext, ArrayList<File> importedDocumentList, String tags) {
        ContentResolver contentResolver = mainContext.getContentResolver();
        String documentFileName;
        Long existingFileID;
        Song fileSong;

        for (File documentFile : importedDocumentList) {
            documentFileName = FilenameUtils.getBaseName(documentFile.getName());
            // Documents are matched by file name including extension. A result of 0 means no song
            // exists for it yet.
            existingFileID = SongDBAdapter.findDocument(contentResolver, documentFile.getName());

            if (existingFileID == 0) {
                fileSong = new Song(-1L, documentFileName,
                        0, -1, -1,
                        120, 120,
                        "", 0, "", "",
                        0, "A", -1L, DateConverter.getCurrentUTCDate());

                String origAbsolutePath = documentFile.getAbsolutePath();
                Map<String, String> storageLocations = SystemUtil.getAllStorageLocations(mainContext);
                // The absolute path is rewritten against the device storage roots before being
                // stored with the song.
                origAbsolutePath = SongDBAdapter.setReplacementFilePath(origAbsolutePath, storageLocations);
                fileSong.setDocumentLocation(origAbsolutePath);

                TagDBAdapter.addSongTags(contentResolver, SongDBAdapter.insertSong(contentResolver, fileSong), tags);
            } else {
                String filePath = documentFile.getAbsolutePath();
                Map<String, String> storageLocations = SystemUtil.getAllStorageLocations(mainContext);
                SongDBAdapter.updateDocumentLocation(contentResolver, existingFileID, filePath, "", storageLocations);
                TagDBAdapter.addSongTags(contentResolver, existingFileID, tags);
            }
        }
    }

    /**
     * Imports all of the document files found in the passed in file array list.
     *
     * @param mainContext  The main context
     * @param dropboxRootFolder  The local folder the dropbox files are downloaded into
     * @param importedDocumentList  The full list of files found during the search
     * @param tags     The tag list to apply to the imported files
     */
    private void importDropboxDocuments(final Context mainContext, final String dropboxRootFolder,
                                        ArrayList<Metadata> importedDocumentList, String tags) {
        ContentResolver contentResolver = mainContext.getContentResolver();
        String documentFileName;
        Long existingFileID;
        Song fileSong;

        for (Metadata entry : importedDocumentList) {
            if(entry instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) entry;

                existingFileID = SongDBAdapter.findDocument(contentResolver, fileMetadata.getName());
                documentFileName = FilenameUtils.getBaseName(fileMetadata.getName());


                // getPathLower() is lower-cased, so the stored location looks like
                // "[DROPBOX]/songs/a.pdf", and that path is the one downloaded.
                String dropboxPath = DropboxUtil.DROPBOX + fileMetadata.getPathLower();

                if (existingFileID == 0) {
                    fileSong = new Song(-1L, documentFileName,
                            0, -1, -1,
                            120, 120,
                            "", 0, "", "",
                            0, "A", -1L, DateConverter.getCurrentUTCDate());

                    fileSong.setDocumentLocation(dropboxPath);
                    fileSong.setDbxDocumentRev(fileMetadata.getRev());

                    // insertSong's return value replaces the 0 "not found" ID, so the tags below
                    // attach to the new song.
                    existingFileID = SongDBAdapter.insertSong(contentResolver, fileSong);
                } else {
                    fileSong = SongDBAdapter.getSongFromID(contentResolver, existingFileID);
                    Map<String, String> storageLocations = SystemUtil.getAllStorageLocations(mainContext);
                    SongDBAdapter.updateDocumentLocation(contentResolver, existingFileID, dropboxPath,
                            fileMetadata.getRev(), storageLocations);
                }

                TagDBAdapter.addSongTags(contentResolver, existingFileID, tags);

                if (StringUtils.contains(dropboxPath, "[DROPBOX")) {
                    String documentLocation = "";
                    // Splitting "[DROPBOX]/songs/a.pdf" on "]" gives "/songs/a.pdf" as the second
                    // element. If there is no second element, the empty string is passed on.
                    String[] arrFileName = dropboxPath.split("]");
                    if (arrFileName.length > 1) {
                        documentLocation = arrFileName[1];
                    }
                    downloadDropboxFile(dropboxRootFolder, documentLocation, fileMetadata.getRev());
                }
            }
        }
    }

    /**
     * Iterates through all of the dropbox import files to place in the phone local directories.
     * @param dbxClient  The reference to the Dropbox client
     * @param mainContext    The main context
     * @param dropboxRootPath    The drop box root folder
     * @param importDirectory    The directory to import from
     * @param tags       The tag list to apply to the imported files
     * @return  An array list of all of the dropbox file metadata objects that will be imported
     */
    private ArrayList<Metadata> importDropboxFiles(final DbxClientV2 dbxClient, final Context mainContext,
                                                   final String dropboxRootPath, final String importDirectory, final String tags) {
        ArrayList<Metadata> importedFileList = new ArrayList<>();

        try {
            String directoryPath = importDirectory;
            // The marker is only used by this app, so it is stripped to get the path the Dropbox
            // API expects.
            directoryPath = StringUtils.remove(directoryPath, DropboxUtil.DROPBOX);

            ListFolderResult result = dbxClient.files().listFolder(directoryPath);

            // listFolder returns results in pages. The loop follows the cursor until getHasMore()
            // is false, so large folders are fully read.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    if (metadata instanceof FolderMetadata) {
                        FolderMetadata folder = (FolderMetadata) metadata;
                        String nextPath = folder.getPathLower();

                        // Each subfolder gets its own recursive call with its own paging and
                        // catch. A failure inside one subfolder loses only that subtree's files.
                        importedFileList.addAll(importDropboxFiles(dbxClient, mainContext, dropboxRootPath, nextPath, tags));
                    } else if (metadata instanceof FileMetadata) {
                        FileMetadata fileMetadata = (FileMetadata) metadata;
                        String ext = FilenameUtils.getExtension(fileMetadata.getName()).toLowerCase();

                        // Text files are downloaded and imported immediately; only document types
                        // are collected for importDropboxDocuments.
                        if (ext.equals("txt") || ext.equals("pro") || ext.equals("crd") || ext.equals("chopro")) {
                            // The imported text file is processed at this point and not returned as part of the
                            // full file list to import.
                            String downloadedFilePath = downloadDropboxFile(dropboxRootPath, fileMetadata.getPathLower(), "");
                            processTextFile(mainContext, downloadedFilePath, tags);

                            continue;
                        }

                        if (ext.toLowerCase(Locale.getDefault()).equals("pdf")
                                || ext.toLowerCase(Locale.getDefault()).equals("rtf")
                                || ext.toLowerCase().equals("docx")
                                || ext.toLowerCase().equals("doc")
                                || ext.toLowerCase().equals("jpg")
                                || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png")
                        ) {
                            importedFileList.add(fileMetadata);
                        }
                    }
                }

                if (!result.getHasMore()) {
                    break;
                }

                result = dbxClient.files().listFolderContinue(result.getCursor());
            }
        } catch (DbxException ex) {
            Log.e(this.getClass().toString(), String.format("Problem importing dropbox file: %s", ex.getMessage()));
        }

        return importedFileList;
    }


    /**
     * Iterates through all of the import files in the phone local directories.
     * Text files are imported directly; document files are collected and returned.
     *
     * This is a recursive method that will recurse down through all sub-directories
     * in the passed in parent directory looking for files.
     *
     * @param mainContext  The main context
     * @param parentDirectory    The directory to import from
     * @param tags       The tag list to apply to the imported files
     *
     * @return   An array list containing references to all of the document files to process (pdf, doc, etc)
     */
    private ArrayList<File> importSongs(final Context mainContext, String parentDirectory, String tags) {
        ContentResolver contentResolver = mainContext.getContentResolver();

        ArrayList<File> importedDocumentList = new ArrayList<>();

        try {
            File allSongFiles = new File(parentDirectory);
            // listFiles() returns null for a path that is not a readable directory. The loop then
            // throws and the catch returns an empty list.
            File[] allSongFilesList = allSongFiles.listFiles();

            for (File file : allSongFilesList) {
                // Directories are searched before the hidden check, so hidden directories are
                // still searched. A directory then falls through to the extension test.
                if (file.isDirectory()) {
                    importedDocumentList.addAll(importSongs(mainContext, file.getAbsolutePath(), tags));
                }

                if (file.isHidden()) {
                    continue;
                }

                String ext = FilenameUtils.getExtension(file.getName());
                ext = ext.toLowerCase();

                if (ext.equals("txt") || ext.equals("pro") || ext.equals("crd") || ext.equals("chopro")) {
                    // The imported text file is processed at this point and not returned as part of the
                    // full file list to import.
                    processTextFile(mainContext, file.getAbsolutePath(), tags);
                } else if (ext.toLowerCase(Locale.getDefault()).equals("pdf")
                        || ext.toLowerCase(Locale.getDefault()).equals("rtf")
                        || ext.toLowerCase().equals("docx")
                        || ext.toLowerCase().equals("doc")
                        || ext.toLowerCase().equals("jpg")
                        || ext.toLowerCase().equals("jpeg")
                        || ext.toLowerCase().equals("png")
                ) {
                    importedDocumentList.add(file);
                }
            }

            // Observers of the song provider are notified once per directory level, after that
            // level has been processed.
            contentResolver.notifyChange(SongProvider.CONTENT_URI, null);
        } catch (Exception ex) {
            // Import stops at the first error; the files collected so far are returned.
        }

        return importedDocumentList;
    }

    /**
     * The service is found by its fully qualified class name, so this string must change if the
     * class is renamed or moved. On Android O and later the call returns the app's own services,
     * which is all this check needs.
     */
    public static boolean isMyServiceRunning(Context mainContext) {
        ActivityManager manager = (ActivityManager) mainContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager == null) {
            return false;
        }

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.app.slh.services.ImportExportService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports a single text file
     *
     * @param mainContext          The main context
     * @param textFilePath    The file to import
     * @param tags                The tag list to apply to the imported files
     */
    private void processTextFile(final Context mainContext, String textFilePath, String tags) {
        ContentResolver contentResolver = mainContext.getContentResolver();
        String songName, fullFileData = "";


        try {
            File textFileToImport = new File(textFilePath);

            InputStream fis = new FileInputStream(textFilePath);
            // Each line is trimmed and the lines are rejoined with CRLF, so the stored lyrics
            // always use "\r\n" line endings.
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"), 8192);
            String line;

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                fullFileData = fullFileData + line + "\r\n";
            }

            reader.close();

            SongDBAdapter.SongHolder songHolder = SongDBAdapter.processLyricsForSave(fullFileData);

            songName = textFileToImport.getName();
            // Only the last extension is removed: "My Song.chopro" becomes "My Song". With pos >
            // 0, a name such as ".pro" is kept whole.
            int pos = songName.lastIndexOf(".");
            if (pos > 0) {
                songName = songName.substring(0, pos);
            }

            // A title directive in the file wins; the file name is used only when the file has
            // none.
            if (songHolder.title.isEmpty()) {
                songHolder.title = songName;
            }

            // An attempt is made to find the song first by name.
            Song existingSong = SongDBAdapter.getSongFromName(contentResolver, songHolder.title);
            if (existingSong == null) {
                Song newSong = new Song(-1L,
                        songHolder.title,
                        0,
                        -1,
                        -1,
                        120,                // tempo needs to be set to a baseline of 120
                        120,
                        "",
                        0,
                        fullFileData,
                        "",
                        0,
                        songHolder.songKey,
                        -1,
                        DateConverter.getCurrentUTCDate());
                Long newSongID = SongDBAdapter.insertSong(contentResolver, newSong);
                // The song is re-read to get a Song with its new ID, so tags and the holder's
                // fields are applied the same way for new and existing songs.
                existingSong = SongDBAdapter.getSongFromID(contentResolver, newSongID);
            }

            TagDBAdapter.addSongTags(contentResolver, existingSong.getID(), tags);
            SongDBAdapter.updateSongFromSongHolder(contentResolver, existingSong.getID(), songHolder);

        } catch (FileNotFoundException ex1) {
            ex1.printStackTrace();
        } catch (UnsupportedEncodingException ex2) {
            ex2.printStackTrace();
        } catch (IOException ex3) {
            ex3.printStackTrace();
        }
    }

    /**
     * Static method used to start the import/export service
     *
     * @param currentContext    The context of the current activity
     * @param isImport       A flag to determine if an import or an export
     * @param importExportDirectory  The directory to export or import files into/from
     * @param tags           The selected tags in the import file list
     */
    public static void startImportExport(Activity currentContext,
                                         Boolean isImport,
                                         String importExportDirectory,
                                         String tags) {
        // Handler's no-argument constructor binds to the calling thread's Looper, so this must be
        // called from a thread that has one, such as the main thread.
        ImportExportHandler handler = new ImportExportHandler(currentContext);

        try {
            Context applicationContext = currentContext.getApplicationContext();
            Intent intentMyService = new Intent(applicationContext, ImportExportService.class);

            intentMyService.putExtra("isimport", isImport);
            intentMyService.putExtra("tags", tags);
            intentMyService.putExtra("importexportdirectory", importExportDirectory);
            // The Messenger carries the result back to the handler. The handler holds the activity
            // only weakly, so a closed activity is not kept alive.
            intentMyService.putExtra("MESSENGER", new Messenger(handler));

            // IntentService queues intents and handles them one at a time on its worker thread, so
            // repeated calls run in sequence.
            currentContext.startService(intentMyService);

        } catch (Exception ex) {
            Log.i("SyncService", currentContext.getString(R.string.bad_import_export));
        }
    }

    /**
     * Private static method used to write lyrics to the phone local export directory.
     *
     * @param exportDirectory      The export directory to store files into
     * @param isDropbox            A flag to determine if the target directory is in the dropbox service
     * @param directoryPath   The actual target directory where the files will be put
     *                              i.e. [DROPBOX] excluded
     * @param songName             The name of the song, also used to set the filename
     * @param lyrics               The lyrics of the song
     */
    private static void writeLyricsToFile(String exportDirectory, Boolean isDropbox, String directoryPath, String songName, String lyrics)
            throws IOException {
        File exportDirectoryFile = new File(directoryPath);
        exportDirectoryFile.mkdirs();

        // Every run of non-word characters is removed, so "Don't Stop (Live)" becomes
        // "DontStopLive.pro". Java's \W also matches non-ASCII letters, so those are dropped from
        // the file name.
        String songFileName = String.format("%s.pro", songName.replaceAll("\\W+", ""));

        File myFile = new File(exportDirectoryFile, songFileName);

        // createNewFile returns false when the file already exists. An existing local file is then
        // written again and uploaded, so a new export replaces what an earlier one left. When two
        // song names reduce to the same file name, the later song's lyrics are kept.
        if (myFile.createNewFile() || myFile.isFile()) {
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut, "UTF-8");
            myOutWriter.append(lyrics);
            myOutWriter.close();
            fOut.close();

            if (isDropbox) {
                // The remote path is the export directory without the marker plus the file name,
                // for example "/setlists" gives "/setlists/Hello.pro".
                directoryPath = DropboxUtil.removeDropboxFromPath(exportDirectory);
                String dropboxFile = String.format("%s/%s", directoryPath, songFileName);

                // Upload the exported file to Dropbox
                try (InputStream in = new FileInputStream(myFile)) {
                    // OVERWRITE replaces any remote file of the same name instead of creating a
                    // renamed copy.
                    mDbxClient.files().uploadBuilder(dropboxFile)
                            .withMode(WriteMode.OVERWRITE)
                            .uploadAndFinish(in);
                } catch (DbxException | IOException ex) {
                    Log.e("Import export", String.format("Error uploading file: %s", ex.getMessage()));
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The extras are assumed present; startImportExport always puts all four keys.
        Bundle extras = workIntent.getExtras();
        String exportDirectory = extras.getString("importexportdirectory");
        String tags = extras.getString("tags");
        // isimport defaults to true when the extra is missing.
        Boolean isImport = extras.getBoolean("isimport", true);
        // A "[DROPBOX]" marker in the directory selects the Dropbox path for both import and
        // export.
        Boolean isDropbox = StringUtils.contains(exportDirectory, DropboxUtil.DROPBOX);
        Context mainContext = getApplicationContext();

        if (isDropbox) {
            String accessToken = MyApplication.getAccessToken(getApplicationContext());
            // Returning here also skips building and sending the completion message further down,
            // so the calling activity receives no message in this case.
            if (accessToken == null) {
                mErrorMsg = "The dropbox account must be linked before the service can be run.";
                Log.e(this.getClass().toString(), mErrorMsg);
                return;
            }
            DropboxClientFactory.init(accessToken);
            // The client is kept in a static field because the static writeLyricsToFile and
            // downloadDropboxFile read it directly. It must be set here before any Dropbox import
            // or export runs.
            mDbxClient = DropboxClientFactory.getClient();

            String dropboxFolder = DropboxUtil.getDropboxRootPath(mainContext);
            if (isImport) {
                ArrayList<Metadata> importedDocumentList = importDropboxFiles(mDbxClient, mainContext, dropboxFolder, exportDirectory, tags);
                importDropboxDocuments(mainContext, dropboxFolder, importedDocumentList, tags);
            } else {
                // Export songs
                exportSongs(mainContext, exportDirectory);
            }
        } else {
            // this is a non-dropbox import / export
            if (isImport) {
                ArrayList<File> importedDocumentList = importSongs(mainContext, exportDirectory, tags);
                importDocuments(mainContext, importedDocumentList, tags);
            } else {
                // Export songs
                exportSongs(mainContext, exportDirectory);
            }
        }

        Messenger messenger = (Messenger) extras.get("MESSENGER");
        Message msg = Message.obtain();
        // RESULT_OK means success (no error message) and RESULT_CANCELED failure. ImportExportHandler
        // checks arg1 == RESULT_OK to show the success toast. mErrorMsg is only set when the Dropbox
        // token is missing.
        int success_code = mErrorMsg.isEmpty() ? Activity.RESULT_OK : Activity.RESULT_CANCELED;

        msg.arg1 = success_code;
        msg.obj = mErrorMsg;
        // arg2 tells the handler which strings to show: 1 for import, 0 for export.
        msg.arg2 = isImport ? 1 : 0;

        // Build and post the import/export completion notification (id 1; a finished sync posts id 0).
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // NotificationChannel exists only from API 26. On older versions the channel ID passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(mainContext);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        if (isImport) {
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.import_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        } else {
            builder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.export_notification_desc))
                    .setSmallIcon(R.drawable.slh);
        }

        builder.setContentIntent(pendingIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, builder.build());

        if (messenger != null) {
            try {
                // Post this message object to the target.
                messenger.send(msg);
            } catch (RemoteException ignored) {
                // Thrown if the receiving side (the client) no longer exists.
            }
        }
    }

    /**
     * The system creates IntentService instances through this no-argument constructor; the name
     * labels its worker thread.
     */
    public ImportExportService() {
        super("SLHImportExportService");
    }

    /**
     * Import export handler used to pass in the current context and service results.
     */
    public static class ImportExportHandler extends Handler {
        private final WeakReference<Activity> mActivity;

        ImportExportHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has already been destroyed, the result is silently dropped.
            Activity activity = mActivity.get();
            boolean isImport;

            if (activity != null) {
                isImport = msg.arg2 == 1;

                // IF successful, display success, else display failure
                if (msg.arg1 == Activity.RESULT_OK) {
                    String successMsg =
                            isImport
                                    ? activity.getString(R.string.import_notification_desc)
                                    : activity.getString(R.string.export_notification_desc);
                    Toast noteSongAdded = Toast.makeText(activity, successMsg, Toast.LENGTH_LONG);
                    noteSongAdded.show();
                } else {
                    String errorMsg =
                            isImport
                                    ? activity.getString(R.string.bad_import)
                                    : activity.getString(R.string.bad_export);
                    Toast noteFileError = Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG);
                    noteFileError.show();
                }
            }
        }
    }
}
