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

/**
 * Uploads local files into mDropboxDirectory, each under a timestamped ".db" name.
 */
public class DropboxFileUploader extends AsyncTask<Void, Long, Boolean> {

    private Context mContext;
    private final ProgressDialog mDialog;
    private final DbxClientV2 mDbxClient;
    private ArrayList<String> mPaths;
    private String mErrorMsg;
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

    public interface IDropboxDownloader {
        void onFinishDownloading(Boolean success, String message);
    }

    public IDropboxDownloader delegate = null;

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
            // The name is "setlistHelper" plus Date.toString() plus ".db". Two uploads in the same
            // second get the same name, and OVERWRITE replaces the earlier file.
            String dropboxPath = mDropboxDirectory + "/setlistHelper" + currentDate.toString() + ".db";
            try (InputStream inStream = new FileInputStream(path)) {
                mDbxClient.files().uploadBuilder(dropboxPath)
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(inStream);
                // Returns after the first successful upload, so later paths in mPaths are not
                // sent.
                return true;
            }
            catch(DbxException | IOException e)
            {
                // After a failure the next path is tried. The task returns true either way, so the
                // toast in onPostExecute is not reached from here.
                mErrorMsg = String.format("Error uploading file: %s", e.getMessage());
            }
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mDialog.dismiss();

        if (!result) {
            showToast(mErrorMsg);
        }
    }
}
