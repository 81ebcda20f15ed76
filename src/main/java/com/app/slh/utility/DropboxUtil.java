package com.app.slh.utility;

import android.content.Context;
import android.preference.PreferenceManager;

import com.app.slh.MyApplication;

public class DropboxUtil {

    public static final String DROPBOX = "[DROPBOX]";

    /**
     * The local folder that mirrors the Dropbox files, without a trailing slash.
     */
    public static String getDropboxRootPath(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("documents_directory",
                MyApplication.getSetlistHelperDirectory(context) + "/SetlistHelper/") + "Dropbox";
    }

    /**
     * "[DROPBOX]/x/y" becomes the local mirror file; any other path is returned as it is.
     */
    public static String getDropboxPath(Context context, String path) {
        if (path != null && path.startsWith(DROPBOX))
            return getDropboxRootPath(context) + removeDropboxFromPath(path);
        return path;
    }

    public static String removeDropboxFromPath(String path) {
        return path.startsWith(DROPBOX) ? path.substring(DROPBOX.length()) : path;
    }
}
