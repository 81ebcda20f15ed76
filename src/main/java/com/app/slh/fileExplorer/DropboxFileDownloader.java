/*
 * Downloads a list of Dropbox files into a local "Dropbox" folder while a progress dialog is
 * shown. doInBackground first requires an access token. It then maps each stored path to a local
 * file and asks Dropbox for the current revision. It downloads only when that revision differs
 * from the stored one or the local copy is missing, and it records the new revision against the
 * song. A failure on one file is logged and the loop moves on. onPostExecute closes the dialog,
 * then calls the delegate or shows a toast.
 */
package com.app.slh.fileExplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.app.slh.MyApplication;
import com.app.slh.data.SongDBAdapter;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class DropboxFileDownloader extends AsyncTask<Void, Long, Boolean> {

    private Context mContext;
    private final ProgressDialog mDialog;
    private final DbxClientV2 mDbxClient;
    private Long mFileLen;
    private ArrayList<DbxFile> mPaths;
    private boolean mCanceled;
    private String mErrorMsg;

    public DropboxFileDownloader(Context context, DbxClientV2 dbxClient, ArrayList<DbxFile> paths) {
        mContext = context.getApplicationContext();
        mDbxClient = dbxClient;
        mPaths = paths;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Downloading dropbox files");
        mDialog.show();
    }

    public interface IDropboxDownloader {
        void onFinishDownloading(Boolean success, String message);
    }

    /**
     * Must be set before the task finishes with a true result, because onPostExecute calls it
     * without a null check.
     */
    public IDropboxDownloader delegate = null;

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (MyApplication.getAccessToken(mContext) == null) {
            mErrorMsg = "Dropbox session is not linked";
            // This missing-token case is the only way the task returns false.
            return false;
        }

        String docDir;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String dir = MyApplication.getSetlistHelperDirectory(mContext) + "/SetlistHelper/";
        docDir = sharedPref.getString("documents_directory", dir);
        // The preference value, or the app directory plus "/SetlistHelper/", gets "Dropbox"
        // appended with no separator, and the Dropbox path is then added as is.
        docDir += "Dropbox";

        for(DbxFile file: mPaths)
        {
            String filename = file.getFilePath();
            String revision = file.getFileRevision();

            // Strip the "[DROPBOX...]" prefix from the stored path
            if(StringUtils.contains(filename, "[DROPBOX"))
            {
                String parts[] = filename.split("]");
                if(parts.length > 1)
                {
                    // For example, "[DROPBOX]/Songs/a.pdf" splits into "[DROPBOX" and
                    // "/Songs/a.pdf". The local file then becomes
                    // ".../SetlistHelper/Dropbox/Songs/a.pdf".
                    filename = parts[1];
                }
            }

            File outputFile = new File(docDir + filename);
            String parentPath = outputFile.getParent();
            File parentDirectory = new File(parentPath);
            try {
                FileMetadata fileMetadata = (FileMetadata)mDbxClient.files().getMetadata(filename);
                String currentRevision = fileMetadata.getRev();
                // The download is skipped only when the stored revision matches Dropbox and the
                // local file exists. A changed revision or a deleted local copy both lead to a
                // download.
                if( !(revision.equals(currentRevision) && outputFile.exists())) {

                    if (!outputFile.exists()) {
                        parentDirectory.mkdirs();
                        outputFile.createNewFile();
                    }

                    // Opening the stream truncates any older local copy. try-with-resources closes
                    // it before the next file.
                    try (OutputStream outputStream = new FileOutputStream(outputFile)) {
                        // Save Download to file
                        if(!revision.isEmpty()) {
                            // This fetches the current revision, not the stored one, and then
                            // saves that revision for the song so the next run can skip it. An
                            // empty stored revision downloads the latest content without updating
                            // the database.
                            mDbxClient.files().download(filename, currentRevision).download(outputStream);
                            SongDBAdapter.updateSongRevision(mContext.getContentResolver(), currentRevision, file.getSongId(), file.getFileType());
                        }
                        else{
                            mDbxClient.files().download(filename).download(outputStream);
                        }
                    }
                }
            }
            catch (DbxException | IOException e) {
                // A failed file only produces a log entry; it does not change the task result.
                Log.e(getClass().toString(),String.format("Problem importing dropbox file: %s", e.getMessage()));
            }
        }
        // True even when some files failed. mErrorMsg is still null here, so the delegate receives
        // a null message.
        return true;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();

        if (result) {
            delegate.onFinishDownloading(result,mErrorMsg);
        } else {
            // Shows the missing-session message.
            showToast(mErrorMsg);
        }
    }
}
