/*
 * Lists the entries of one Dropbox folder off the main thread and hands them to a Callback.
 * doInBackground pages through the folder with the returned cursor until no more entries remain.
 * If that fails, it lists the Dropbox root instead. Only when both listings fail is the error
 * kept, and onPostExecute then reports it through onError instead of onDataLoaded.
 */
package com.app.slh.fileExplorer;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

class DbListFolderTask extends AsyncTask<String, Void, List<Metadata>> {


    /**
     * Listener that gets notified when the folder listing has completed (either
     * success or error).
     */
    public interface Callback {
        /**
         * Receives every page of entries merged into one list, from the requested folder or from
         * the root fallback.
         */
        void onDataLoaded(List<Metadata> result);
        void onError(Exception e);
    }


    /**
     * Used for the requested folder, the root fallback and the cursor continuations.
     */
    private final DbxClientV2 mDbxClient;
    private final Callback mCallback;
    /**
     * Set on the background thread only when the root fallback also fails, and read afterwards in
     * onPostExecute to choose which callback runs.
     */
    private Exception mException;

    public DbListFolderTask(DbxClientV2 dbxClient, Callback callback) {
        mDbxClient = dbxClient;
        mCallback = callback;
    }

    @Override
    protected List<Metadata> doInBackground(String... params) {
        try {
            // execute must be given at least one path. Only the first one is used, and an empty
            // argument list throws here without being caught.
            String path = params[0];
            // Get files and folder metadata from the given Dropbox path

            ListFolderResult result = mDbxClient.files().listFolder(path);

            List<Metadata> list = result.getEntries();
            // Each continuation uses the cursor of the previous page and adds its entries to the
            // first page's list.
            while (result.getHasMore()) {
                result = mDbxClient.files().listFolderContinue(result.getCursor());
                list.addAll(result.getEntries());
            }

            return list;
        } catch (DbxException e) {
            // Fall back to the Dropbox root directory
            try{
                ListFolderResult result = mDbxClient.files().listFolder("");
                List<Metadata> list = result.getEntries();
                while (result.getHasMore()) {
                    result = mDbxClient.files().listFolderContinue(result.getCursor());
                    list.addAll(result.getEntries());
                }

               return list;
            }catch(DbxException e1) {
                mException = e1;
            }
        }

        // Reached only after both listings threw, so onPostExecute sees a non-null mException and
        // reports onError.
        return null;
    }

    @Override
    protected void onPostExecute(List<Metadata> result) {
        super.onPostExecute(result);
        if (mException != null) {
            mCallback.onError(mException);
        } else {
            mCallback.onDataLoaded(result);
        }
    }
}
