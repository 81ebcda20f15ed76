package com.app.slh.fileExplorer;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Singleton instance to hold the DbxClientV2 instance that is used to make API
 * calls to Dropbox. init() creates the client once, and then getClient() can be
 * used from anywhere else to get the client instance.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    /**
     * Throws until init has run at least once.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * Once a client exists, later calls are ignored, even with a different token.
     */
    public static void init(String accessToken) {
        if (sDbxClient == null) {
            // "setlisthelper-3" is the client identifier sent with each request.
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("setlisthelper-3")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

}
