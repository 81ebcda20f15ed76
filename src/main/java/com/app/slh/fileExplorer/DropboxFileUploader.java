/*
 * Uploads local files to a Dropbox folder, each under a new name built from "setlistHelper", the
 * current time and ".db". The constructor shows a progress dialog. doInBackground tries every path
 * and keeps only the last error message. onPostExecute dismisses the dialog and shows that message
 * as a toast when any upload failed.
 */
package com.app.slh.fileExplorer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

public class DropboxFileUploader extends AsyncTask<Void, Long, Boolean> {

    private Context mContext;
    private final ProgressDialog mDialog;
    private final DbxClientV2 mDbxClient;
    private ArrayList<String> mPaths;
    private String mErrorMsg;
    /**
     * Dropbox folder prefix. With "/Backups", the first file goes to "/Backups/setlistHelper" plus
     * the date text plus ".db".
     */
    String mDropboxDirectory;

    public DropboxFileUploader(Context context, DbxClientV2 dbxClient, ArrayList<String> paths, String dropboxDirectory) {
        mContext = context.getApplicationContext();
        mDbxClient = dbxClient;
        mPaths = paths;
        mDropboxDirectory = dropboxDirectory;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Uploading to dropbox");
        mDialog.show();
    }

    public interface IDropboxUploader {
        void onFinishUploading(Boolean success, String message);
    }

    public IDropboxUploader delegate = null;

    private void showToast(String msg) {
        Toast error = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
        error.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        for(String path: mPaths)
        {
            File inputFile = new File(path);
            Date currentDate = new Date();
            // The name is "setlistHelper" plus Date.toString() plus ".db". Later paths add
            // "-<position>", so uploads in the same second do not replace each other.
            int position = mPaths.indexOf(path);
            String dropboxPath = mDropboxDirectory + "/setlistHelper" + currentDate.toString() + (position > 0 ? "-" + position : "") + ".db";
            try (InputStream inStream = new FileInputStream(path)) {
                // OVERWRITE makes an upload replace any existing file at the computed path instead
                // of failing.
                mDbxClient.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inStream);
            }
            catch(DbxException | IOException e)
            {
                // After a failure the next path is tried. The task then returns false, so
                // onPostExecute shows the last error.
                mErrorMsg = String.format("Error uploading file: %s", e.getMessage());
            }
        }
        // False if any upload failed, even when later uploads succeeded. An empty path list gives
        // true.
        return mErrorMsg == null;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();

        // Success shows nothing, and the delegate is not called here.
        if (!result) {
            showToast(mErrorMsg);
        }
    }
}
